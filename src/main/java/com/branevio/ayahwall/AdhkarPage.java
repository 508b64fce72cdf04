/*
 * Builds the adhkar screen and keeps per-item tap counts that apply only to the current day.
 * build() lays out the header, an optional time-of-day card, reminder rows, section chips, a
 * summary line and an empty list box, then calls render(). render() fills the list box for the
 * chosen section from Adhkar.all and the stored counts. Each tap raises a stored count through
 * setProgress and calls render() again, so cards are redrawn from SharedPreferences rather than
 * updated in place. The section field is the state shared by the chips, the jump button and
 * render().
 */
package com.branevio.ayahwall;

import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.Calendar;
import java.util.List;

/**
 * Adhkar page, grouped by sections, plus a compact "now" panel that jumps to the section
 * suited to the current prayer window. Each dhikr has a tap counter up to its target, a
 * visible "تمّ ✓" on completion, and a short vibration. Progress resets per day.
 */
public class AdhkarPage {

    /**
     * Chip labels, matched by position to the rows of SECTIONS.
     */
    static final String[] SECTION_NAMES = {"الصباح والمساء","تسبيح وصلوات","النوم والاستيقاظ","المسجد","الخلاء","الوضوء","الطعام والشراب","المنزل","السفر","الهم والكرب","الاستغفار","الرقية الشرعية"};
    /**
     * Each row lists positions in the Adhkar.all list. Counts are stored by position, so items 0
     * and 1, which are in both the first and last rows, show the same progress in both.
     */
    static final int[][] SECTIONS = {
        {0,1,2,3,4,5,6,7,8,9,10,11,12,13,14,15,20,22}, {16,17,18,19,21,23},
        {24,25,26,27,28,29,30,31,32,33,34,35,36,37,38,39,40}, {41,42,43},
        {44,45}, {46,47,48,49}, {50,51,52,53}, {54,55,56},
        {57,58,59,60,61,62,63,64,65,66,67,68}, {69,70,71,72,73,74},
        {75,76,77,78,79,80}, {0,1,81,82}
    };
    LinearLayout listBox;
    TextView summary;
    /**
     * Index into SECTIONS, set by the chips and the jump button and clamped by render() before
     * use.
     */
    int section = 0;

    static SharedPreferences p(Context c){ return c.getSharedPreferences("ayahwall",Context.MODE_PRIVATE); }
    /**
     * Day stamp as year-dayOfYear, so each calendar day gives a different string.
     */
    static String dayKey(){ Calendar c=Calendar.getInstance(); return c.get(Calendar.YEAR)+"-"+c.get(Calendar.DAY_OF_YEAR); }
    /**
     * A stored count is used only when the stamp matches today; otherwise 0 is returned and
     * nothing is written, so yesterday's values are ignored.
     */
    static int progress(Context c,int i){ SharedPreferences p=p(c); if(!dayKey().equals(p.getString("adhDay",""))) return 0; return p.getInt("adh_"+i,0); }
    /**
     * On the first write of a new day, keys adh_0 to adh_199 are removed and the stamp is updated
     * in the same edit before the new count is put, so the new count survives the clear.
     */
    static void setProgress(Context c,int i,int n){ SharedPreferences p=p(c); SharedPreferences.Editor e=p.edit(); if(!dayKey().equals(p.getString("adhDay",""))){ for(int k=0;k<200;k++) e.remove("adh_"+k); e.putString("adhDay",dayKey()); } e.putInt("adh_"+i,n); e.apply(); }
    /**
     * Clears the same 200 keys and stamps today, so progress() returns 0 for items 0 to 199.
     */
    static void resetDay(Context c){ SharedPreferences.Editor e=p(c).edit(); for(int k=0;k<200;k++) e.remove("adh_"+k); e.putString("adhDay",dayKey()); e.apply(); }

    /** Which prayer window we're in, and which section is most relevant right now. */
    static String windowLabel(Context c){
        try{
            long now=System.currentTimeMillis();
            // Needs at least six times from PrayerManager.dayMillis; otherwise it returns an empty
            // label, and build() then skips the card.
            long[] t=PrayerManager.dayMillis(c,0); if(t==null||t.length<6) return "";
            // The checks run in order against t[0], t[3] and t[5]; times before t[0] and times at
            // or after t[5] get the same night label.
            if(now<t[0]) return "الليل — وقت هادي للذكر والصلاة على النبي";
            if(now<t[3]) return "الصباح — ده وقت أذكار الصباح";
            if(now<t[5]) return "بعد العصر — ده وقت أذكار المساء";
            return "الليل — وقت هادي للذكر والصلاة على النبي";
        }catch(Throwable z){ return ""; }
    }
    static int windowSection(Context c){
        try{
            long now=System.currentTimeMillis();
            long[] t=PrayerManager.dayMillis(c,0); if(t==null||t.length<6) return 0;
            // Returns 1 only when now is at or past both t[3] and t[5]; every earlier time returns
            // 0.
            if(now>=t[3]&&now>=t[5]) return 1; // tasbih and salawat
            return 0; // morning and evening adhkar
        }catch(Throwable z){ return 0; }
    }

    final MainActivity a;
    AdhkarPage(MainActivity activity){ a=activity; }

    View build(){
        LinearLayout root=new LinearLayout(a);
        ScrollView s=a.scroll(root);

        root.addView(a.text("الأذكار",30,a.TXT,true));
        TextView sub=a.text("من حصن المسلم  •  كل ذكر بعدّاده، والعدد بيتحفظ لليوم",13,a.SUB,false);
        sub.setPadding(0,a.dp(4),0,a.dp(14)); root.addView(sub);

        // ---- Now: jump to the relevant section ----
        String win=windowLabel(a);
        // The card is shown only when windowLabel could read today's times.
        if(!win.isEmpty()){
            LinearLayout now=a.card();
            now.addView(a.text("الوقت الآن",14,a.TXT,true));
            TextView w=a.text(win,13,a.SUB,false); w.setPadding(0,a.dp(6),0,a.dp(10)); w.setLineSpacing(0,1.3f); now.addView(w);
            Button go=a.button("افتح القسم المناسب",true);
            now.addView(go,new LinearLayout.LayoutParams(-1,a.dp(44)));
            go.setOnClickListener(v->{ section=windowSection(a); render(); });
            root.addView(now);
        }

        LinearLayout nc=a.card();
        nc.addView(a.text("تذكير بالإشعارات",15,a.TXT,true));
        nc.addView(a.reminderRow("أذكار الصباح",true));
        nc.addView(a.reminderRow("أذكار المساء",false));
        TextView nn=a.text("الإشعار بيظهر قريب من الوقت وفيه ذكر قصير. اضغط عليه يفتح القائمة كاملة.",12,a.SUB,false);
        nn.setPadding(0,a.dp(8),0,0); nc.addView(nn);
        root.addView(nc);

        a.buildRemember(root);

        root.addView(a.section("الأقسام"));
        LinearLayout secRow=new LinearLayout(a);
        root.addView(a.cardWrap(secRow));
        // Choosing a chip changes section and redraws only the list box; the chips are built once,
        // with the section current at build time.
        a.chipsScroll(secRow, SECTION_NAMES, section, i-> { section=i; render(); });

        summary=a.text("",12,a.SUB,false); summary.setPadding(a.dp(4),a.dp(12),0,0); root.addView(summary);
        // Created before the final render() call, because render() returns early while listBox is
        // null.
        listBox=new LinearLayout(a); listBox.setOrientation(LinearLayout.VERTICAL); root.addView(listBox);

        TextView reset=a.text("ابدأ عدّ اليوم من جديد",13,a.SUB,true); reset.setGravity(Gravity.CENTER); reset.setPadding(0,a.dp(18),0,0);
        reset.setOnClickListener(v-> new AlertDialog.Builder(a).setMessage("نصفّر عدّاد أذكار النهاردة؟").setPositiveButton("أيوة",(d,w)->{ resetDay(a); render(); }).setNegativeButton("لأ",null).show());
        root.addView(reset);

        render();
        return s;
    }

    void render(){
        if(listBox==null) return;
        listBox.removeAllViews();
        List<Adhkar.D> all=Adhkar.all(a);
        // Clamps section into 0..11, so an out-of-range value falls back to the first or last row.
        int[] idx=SECTIONS[Math.min(Math.max(0,section),SECTIONS.length-1)];
        int done=0,total=0;
        for(int i:idx){
            // Positions past the end of the loaded list are skipped and left out of the total.
            if(i>=all.size()) continue;
            Adhkar.D d=all.get(i);
            // A count of 0 or less is treated as 1, and a stored count above the target is capped:
            // n=3 with 5 stored shows 3/3 and counts as done.
            int target=Math.max(1,d.n);
            int have=Math.min(target,progress(a,i));
            if(have>=target) done++;
            total++;
            listBox.addView(item(i,d,have,target));
        }
        if(summary!=null) summary.setText("خلّصت "+MushafData.ar(done)+" من "+MushafData.ar(total));
    }

    View item(int idx,Adhkar.D d,int have,int target){
        boolean finished=have>=target;
        LinearLayout c=a.card();
        if(finished) c.setBackground(a.round(a.dark?0xFF24361F:0xFFF3F7EA,26,1,a.ACC));

        TextView t=a.text(d.t,17,a.TXT,false);
        t.setLineSpacing(0,1.45f); c.addView(t);

        // counter row: [ state text ][ +1 button ]
        LinearLayout row=new LinearLayout(a); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(0,a.dp(10),0,0);
        TextView cnt=a.text(finished? "تمّ ✓" : (MushafData.ar(have)+" / "+MushafData.ar(target)),13,finished? a.ACC : a.SUB,true);
        row.addView(cnt, new LinearLayout.LayoutParams(0,-2,1));
        if(!finished){
            TextView plus=a.text("عدّ  +",13,Color.WHITE,true); plus.setGravity(Gravity.CENTER);
            plus.setPadding(a.dp(16),a.dp(7),a.dp(16),a.dp(7)); plus.setBackground(a.round(a.ACC,18,0,0));
            row.addView(plus);
        }
        c.addView(row);

        View.OnClickListener tap=v->{
            // Reads the stored count again rather than the captured have, so fast repeated taps
            // before the redraw still stop at the target.
            int nowHave=progress(a,idx);
            if(nowHave>=target) return;
            int nh=nowHave+1; setProgress(a,idx,nh);
            // The tap that reaches the target gets a 60 ms pulse; other taps get 10 ms.
            buzz(nh>=target?60:10);
            render();
        };
        // The listener is set on the card and on each row child, so taps on the counter text or
        // the pill also count.
        c.setOnClickListener(tap); for(int k=0;k<row.getChildCount();k++) row.getChildAt(k).setOnClickListener(tap);
        return c;
    }

    void buzz(int ms){
        // Uses VibrationEffect from API 26 and the millisecond overload below that; a missing
        // vibrator or any thrown error skips the pulse.
        try{ Vibrator v=(Vibrator)a.getSystemService(Context.VIBRATOR_SERVICE); if(v!=null&&v.hasVibrator()){ if(Build.VERSION.SDK_INT>=26) v.vibrate(VibrationEffect.createOneShot(ms,VibrationEffect.DEFAULT_AMPLITUDE)); else v.vibrate(ms); } }catch(Throwable z){}
    }
}
