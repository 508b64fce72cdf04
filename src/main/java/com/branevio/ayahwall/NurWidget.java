/*
 * Home-screen widget logic shared by the three size subclasses. Each widget's theme, content type
 * and currently shown text are stored in SharedPreferences under keys built as "w" + id + a suffix
 * letter. update works out the size from the provider class name and picks new content from
 * Remembrance when asked or when none is cached. It then renders the text, with the next prayer
 * for medium and large and the day's times for large. One inexact repeating alarm sends ACT_TICK
 * to refresh every widget with new content, and tapping the text sends ACT_NEXT for that widget
 * alone.
 */
package com.branevio.ayahwall;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.appwidget.AppWidgetProviderInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.util.TypedValue;
import android.widget.RemoteViews;

import java.util.Random;

/** ويدجت بثلاثة مقاسات (صغير/متوسط/كبير)، أربعة مظاهر، وستة أنواع محتوى. */
public class NurWidget extends AppWidgetProvider {

    static SharedPreferences sp(Context ctx){ return ctx.getSharedPreferences("ayahwall", Context.MODE_PRIVATE); }
    static final String ACT_NEXT="com.example.ayahwall.WIDGET_NEXT";
    static final String ACT_TICK="com.example.ayahwall.WIDGET_TICK";

    public static final String[] THEMES={"زيتوني","فاتح","رمل","ليلي"};
    /**
     * A theme index picks the same position in BG, TXT and REF, so these arrays must stay parallel
     * to THEMES.
     */
    static final int[] BG={R.drawable.wbg_olive,R.drawable.wbg_light,R.drawable.wbg_sand,R.drawable.wbg_night};
    static final int[] TXT={0xFFFFFFFF,0xFF1F2B1B,0xFF3A2A14,0xFFE9EFE4};
    static final int[] REF={0xFFE8D9A8,0xFF4F6F3A,0xFF7A5324,0xFFC9B27A};

    /** 0=متنوّع 1=آيات 2=أذكار 3=البسملة 4=الصلاة على النبي 5=أحاديث */
    public static final String[] TYPES={"متنوّع","آيات","أذكار","البسملة","الصلاة على النبي","أحاديث"};
    /** دقائق بين الأذكار التلقائية: 30 دقيقة، ساعة، 3 ساعات، مرتين في اليوم (كل 12 ساعة) */
    public static final int[] INTERVAL_MIN={30,60,180,720};
    /**
     * Parallel to INTERVAL_MIN; the stored setting is an index into both.
     */
    public static final String[] INTERVALS={"كل نص ساعة","كل ساعة","كل ٣ ساعات","مرتين في اليوم"};
    static final Random RND=new Random();

    public static int theme(Context c,int id){ return sp(c).getInt("w"+id+"t",0); }
    public static int type(Context c,int id){ return sp(c).getInt("w"+id+"c",0); }
    public static void save(Context c,int id,int theme,int type){
        // Drops the cached text so the next update picks content of the newly chosen type.
        sp(c).edit().putInt("w"+id+"t",theme).putInt("w"+id+"c",type).remove("w"+id+"x").apply();
    }
    /**
     * The default index 1 means a 60-minute refresh.
     */
    public static int interval(Context c){ return sp(c).getInt("wInt",1); }
    public static void setInterval(Context c,int v){ sp(c).edit().putInt("wInt",v).apply(); }

    int layout(){ return R.layout.widget_small; }
    int size(){ return 0; }

    @Override public void onUpdate(Context ctx,AppWidgetManager am,int[] ids){
        for(int id:ids) update(ctx,am,id,false);
        schedule(ctx);
    }
    @Override public void onEnabled(Context ctx){ schedule(ctx); }
    @Override public void onDeleted(Context ctx,int[] ids){
        SharedPreferences.Editor e=sp(ctx).edit();
        // Clears every per-widget key so a later widget that reuses the id starts fresh.
        for(int id:ids) e.remove("w"+id+"t").remove("w"+id+"c").remove("w"+id+"x").remove("w"+id+"s").remove("w"+id+"r").remove("w"+id+"h");
        e.apply();
    }
    /**
     * A resize re-renders the cached content without picking a new item.
     */
    @Override public void onAppWidgetOptionsChanged(Context ctx,AppWidgetManager am,int id,Bundle o){
        update(ctx,am,id,false);
    }

    @Override public void onReceive(Context ctx,Intent intent){
        String a=intent.getAction();
        if(ACT_NEXT.equals(a)){
            int id=intent.getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,AppWidgetManager.INVALID_APPWIDGET_ID);
            if(id!=AppWidgetManager.INVALID_APPWIDGET_ID)
                update(ctx,AppWidgetManager.getInstance(ctx),id,true);
        } else if(ACT_TICK.equals(a)){
            refreshAll(ctx,true);
            schedule(ctx);
        } else super.onReceive(ctx,intent);
    }

    public static void refreshAll(Context ctx,boolean newContent){
        AppWidgetManager am=AppWidgetManager.getInstance(ctx);
        Class<?>[] kinds={NurSmall.class,NurMedium.class,NurLarge.class};
        for(Class<?> k:kinds){
            for(int id:am.getAppWidgetIds(new ComponentName(ctx,k))) update(ctx,am,id,newContent);
        }
    }

    /** جدولة تحديث دوري واحد للودجات (Inexact). */
    public static void schedule(Context ctx){
        ctx=ctx.getApplicationContext();
        AlarmManager am=(AlarmManager)ctx.getSystemService(Context.ALARM_SERVICE);
        // Always targets NurSmall with request code 80, so every call builds the same
        // PendingIntent and cancel removes the earlier alarm whichever size is present.
        PendingIntent pi=PendingIntent.getBroadcast(ctx,80,new Intent(ctx,NurSmall.class).setAction(ACT_TICK),
                PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE);
        am.cancel(pi);
        AppWidgetManager m=AppWidgetManager.getInstance(ctx);
        int ids=0;
        for(Class<?> k:new Class<?>[]{NurSmall.class,NurMedium.class,NurLarge.class})
            ids+=m.getAppWidgetIds(new ComponentName(ctx,k)).length;
        // With no widgets placed, the alarm stays cancelled.
        if(ids==0) return;
        // Converts minutes to milliseconds; index 2 gives 180 × 60,000 = 10,800,000 ms, used as
        // both the first delay and the period.
        long ms=INTERVAL_MIN[interval(ctx)]*60_000L;
        am.setInexactRepeating(AlarmManager.RTC,System.currentTimeMillis()+ms,ms,pi);
    }

    static void update(Context ctx,AppWidgetManager am,int id,boolean newContent){
        // Falls back to the small layout when no provider info is found.
        int layout=R.layout.widget_small, size=0;
        AppWidgetProviderInfo info=am.getAppWidgetInfo(id);
        if(info!=null){
            String cn=info.provider.getClassName();
            if(cn.endsWith("NurMedium")){ layout=R.layout.widget_medium; size=1; }
            else if(cn.endsWith("NurLarge")){ layout=R.layout.widget_large; size=2; }
        }
        int t=theme(ctx,id);
        int ty=type(ctx,id);
        SharedPreferences s=sp(ctx);
        String x=s.getString("w"+id+"x",null), src=s.getString("w"+id+"s",""), ref=s.getString("w"+id+"r",""), head=s.getString("w"+id+"h","");
        if(newContent || x==null){
            // Maps the widget's type to a Remembrance type number (1→1, 2→3, 3→4, 4→0, 5→2); type
            // 0 draws one of the five uniformly.
            int resolved = ty==1 ? 1 : ty==2 ? 3 : ty==3 ? 4 : ty==4 ? 0 : ty==5 ? 2 : new int[]{1,3,0,4,2}[RND.nextInt(5)];
            Remembrance.Item it=Remembrance.pickType(ctx, resolved);
            // If nothing is found for the chosen type, it retries with type 4.
            if(it==null) it=Remembrance.pickType(ctx, 4);
            x=it.text; src=it.src; head=it.title;
            s.edit().putString("w"+id+"x",x).putString("w"+id+"s",src).putString("w"+id+"h",head).apply();
        }

        RemoteViews views=new RemoteViews(ctx.getPackageName(),layout);
        views.setInt(R.id.w_root,"setBackgroundResource",BG[t]);
        views.setTextViewText(R.id.w_title,"سكينة  •  "+head);
        views.setTextColor(R.id.w_title,REF[t]);
        views.setTextViewText(R.id.w_text,x);
        views.setTextColor(R.id.w_text,TXT[t]);
        float base=size==2?20f:size==1?16f:15f;
        // Longer text gets smaller type, never under 11 sp. A 150-character text on medium gives
        // 16 − 3 = 13 sp; 250 characters on large give 15.
        float txtSize=x.length()>220?base-5f:x.length()>120?base-3f:x.length()>60?base-1f:base+1f;
        views.setTextViewTextSize(R.id.w_text,TypedValue.COMPLEX_UNIT_SP,Math.max(11f,txtSize));
        views.setTextViewText(R.id.w_ref,src);
        views.setTextColor(R.id.w_ref,REF[t]);

        // المتوسط والكبير: الصلاة الجاية
        if(size>=1){
            PrayerManager.Next np=PrayerManager.next(ctx,false);
            if(np!=null){
                // Whole minutes left, clamped at zero; 125 gives "2 س 5 د".
                long left=Math.max(0,(np.at-System.currentTimeMillis())/60_000L);
                views.setTextViewText(R.id.n_name,"الصلاة الجاية: "+PPrefs.PRAYERS[np.prayer]);
                views.setTextColor(R.id.n_name,TXT[t]);
                views.setTextViewText(R.id.n_time,PrayerManager.fmt(np.at)+"  (باقي "+(left/60)+" س "+(left%60)+" د)");
                views.setTextColor(R.id.n_time,REF[t]);
            }
        }
        if(size==2){
            long[] tm=PrayerManager.dayMillis(ctx,0);
            PrayerManager.Next np=PrayerManager.next(ctx,false);
            for(int i=0;i<5;i++){
                views.setTextViewText(PrayerWidget.IDS[i],PPrefs.PRAYERS[i]);
                // The upcoming prayer is drawn in the accent colour and the others in the text
                // colour.
                views.setTextColor(PrayerWidget.IDS[i], np!=null&&np.prayer==i?REF[t]:TXT[t]);
                // PRAYER_IDX maps each of the five shown prayers to its slot in the day's times; a
                // non-positive time shows "-".
                long ti=tm[PPrefs.PRAYER_IDX[i]];
                views.setTextViewText(PrayerWidget.TIMES[i],ti>0?PrayerManager.fmt(ti):"-");
                views.setTextColor(PrayerWidget.TIMES[i], np!=null&&np.prayer==i?REF[t]:TXT[t]);
            }
        }

        Class<?> cls=size==2?NurLarge.class:size==1?NurMedium.class:NurSmall.class;
        Intent next=new Intent(ctx,cls).setAction(ACT_NEXT).putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID,id);
        // Using the widget id as request code keeps each widget's "next" intent and its id extra
        // apart.
        views.setOnClickPendingIntent(R.id.w_text,PendingIntent.getBroadcast(ctx,id,next,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        views.setOnClickPendingIntent(R.id.w_ref,PendingIntent.getBroadcast(ctx,id,next,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        Intent open=new Intent(ctx,MainActivity.class).putExtra("tab", size==0?1:3);
        // Request code 1000 + id keeps each widget's open intent distinct; the small widget opens
        // tab 1, the others tab 3.
        views.setOnClickPendingIntent(R.id.w_title,PendingIntent.getActivity(ctx,1000+id,open,PendingIntent.FLAG_UPDATE_CURRENT|PendingIntent.FLAG_IMMUTABLE));
        am.updateAppWidget(id,views);
    }

    /**
     * Always forces a new item, unlike the resize and onUpdate paths.
     */
    public static void updateOne(Context ctx,AppWidgetManager am,int id){ update(ctx,am,id,true); }
}
