package com.branevio.ayahwall;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

/** Started by the launcher when a Nur widget is added: its theme and content type, and the shared refresh interval. */
public class NurConfig extends Activity {
    int id;
    RadioGroup themes, types, intervals;

    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        id = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // backing out leaves the widget unplaced
        setResult(RESULT_CANCELED, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        if (id == AppWidgetManager.INVALID_APPWIDGET_ID) { finish(); return; }

        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.VERTICAL);
        box.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        int pad = (int) (16 * getResources().getDisplayMetrics().density);
        box.setPadding(pad, pad, pad, pad);
        themes = group(box, "المظهر", NurWidget.THEMES, NurWidget.theme(this, id));
        types = group(box, "المحتوى", NurWidget.TYPES, NurWidget.type(this, id));
        intervals = group(box, "يتغيّر", NurWidget.INTERVALS, NurWidget.interval(this));
        Button done = new Button(this);
        done.setText("تمام");
        done.setOnClickListener(v -> done());
        box.addView(done);
        ScrollView sv = new ScrollView(this);
        sv.addView(box);
        setContentView(sv);
    }

    RadioGroup group(LinearLayout box, String title, String[] labels, int selected) {
        TextView t = new TextView(this);
        t.setText(title); t.setTextSize(16);
        box.addView(t);
        RadioGroup g = new RadioGroup(this);
        for (int i = 0; i < labels.length; i++) {
            RadioButton r = new RadioButton(this);
            r.setText(labels[i]); r.setId(i + 1);
            g.addView(r);
        }
        g.check(selected + 1);
        box.addView(g);
        return g;
    }

    void done() {
        NurWidget.save(this, id, themes.getCheckedRadioButtonId() - 1, types.getCheckedRadioButtonId() - 1);
        NurWidget.setInterval(this, intervals.getCheckedRadioButtonId() - 1);
        NurWidget.updateOne(this, AppWidgetManager.getInstance(this), id);
        NurWidget.schedule(this);
        setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, id));
        finish();
    }
}
