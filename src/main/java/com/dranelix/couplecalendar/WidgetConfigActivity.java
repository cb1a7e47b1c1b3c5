/*
 * Lets the user set three per-widget values with SeekBars whose labels update live: background
 * transparency 0–100, text size 70–200%, and label tint 0–40. The values are read from and written
 * to the "widget_months" preferences under "a", "s" and "g" followed by the widget id, so each
 * widget instance keeps its own settings. The result stays canceled until the apply button saves
 * the values, redraws that widget through CalendarWidget.update, and returns RESULT_OK with the
 * widget id.
 */
package com.dranelix.couplecalendar;

import android.app.Activity;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;

import java.util.function.IntConsumer;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;

public class WidgetConfigActivity extends Activity {
    int widgetId = AppWidgetManager.INVALID_APPWIDGET_ID;

    @Override public void onCreate(Bundle b) {
        super.onCreate(b);
        widgetId = getIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, AppWidgetManager.INVALID_APPWIDGET_ID);
        // Set before any UI is built, so leaving without pressing the button reports a canceled
        // configuration.
        setResult(RESULT_CANCELED);
        TextMaker t = new TextMaker();
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(24), dp(24), dp(24));
        root.setBackgroundColor(0xFFFFF8FA);
        root.addView(t.text("위젯 설정", 22), new LinearLayout.LayoutParams(MATCH_PARENT, dp(48)));

        TextView al = t.text("배경 투명도", 15), av = t.text("", 14);
        root.addView(head(al, av), new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
        SeekBar alpha = new SeekBar(this); alpha.setMax(100);
        // The stored value is clamped to 0–100, and the default is 10.
        int ac = Math.max(0, Math.min(100, getSharedPreferences("widget_months", MODE_PRIVATE).getInt("a" + widgetId, 10)));
        alpha.setProgress(ac); av.setText(ac + "%");
        alpha.setOnSeekBarChangeListener(listener(v -> av.setText(v + "%")));
        root.addView(alpha, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));

        TextView sl = t.text("글자 크기", 15), sv = t.text("", 14);
        root.addView(head(sl, sv), new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
        // 진행값 0~130을 글자 크기 70~200%로 쓴다.
        SeekBar size = new SeekBar(this); size.setMax(130);
        // The size is stored as a percent and shown on the bar as percent minus 70, so the default
        // 100 becomes progress 30.
        int sc = getSharedPreferences("widget_months", MODE_PRIVATE).getInt("s" + widgetId, 100);
        size.setProgress(sc - 70); sv.setText(sc + "%");
        size.setOnSeekBarChangeListener(listener(v -> sv.setText((v + 70) + "%")));
        root.addView(size, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));

        TextView gl = t.text("라벨 배경 진하기", 15), gv = t.text("", 14);
        root.addView(head(gl, gv), new LinearLayout.LayoutParams(MATCH_PARENT, dp(36)));
        SeekBar tint = new SeekBar(this); tint.setMax(40);
        // Clamped to 0–40 with a default of 25. The label is read back from the bar's progress.
        tint.setProgress(Math.max(0, Math.min(40, getSharedPreferences("widget_months", MODE_PRIVATE).getInt("g" + widgetId, 25))));
        gv.setText(tint.getProgress() + "%");
        tint.setOnSeekBarChangeListener(listener(v -> gv.setText(v + "%")));
        root.addView(tint, new LinearLayout.LayoutParams(MATCH_PARENT, dp(50)));

        TextView hint = t.text("글자 크기 70–200% · 큰 글씨는 위젯 높이도 늘려주세요", 12);
        hint.setTextColor(0xFF8D737B);
        root.addView(hint, new LinearLayout.LayoutParams(MATCH_PARENT, dp(46)));

        Button ok = new Button(this); ok.setText("설정 적용하기");
        ok.setTypeface(getResources().getFont(R.font.sejong_geulggot));
        ok.setTextColor(0xFFFFFFFF); ok.setBackgroundColor(0xFFA64F69);
        ok.setOnClickListener(v -> {
            // The size is saved as progress plus 70, the inverse of the earlier mapping. Example:
            // progress 130 saves 200.
            getSharedPreferences("widget_months", MODE_PRIVATE).edit()
                .putInt("a" + widgetId, alpha.getProgress())
                .putInt("s" + widgetId, size.getProgress() + 70)
                .putInt("g" + widgetId, tint.getProgress()).apply();
            CalendarWidget.update(this, AppWidgetManager.getInstance(this), widgetId);
            setResult(RESULT_OK, new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, widgetId)); finish();
        });
        root.addView(ok, new LinearLayout.LayoutParams(MATCH_PARENT, dp(52)));
        ScrollView scroll = new ScrollView(this); scroll.addView(root);
        MainActivity.ViewCompatInsets.apply(scroll); setContentView(scroll);
    }

    @Override public void finish() {
        // When this activity is the task root, the whole task is removed instead of only closing
        // the activity.
        if (isTaskRoot()) finishAndRemoveTask();
        else super.finish();
    }

    /**
     * The label takes the remaining width through weight 1, and the value sits in a fixed 72dp
     * slot aligned right.
     */
    LinearLayout head(TextView l, TextView v) {
        LinearLayout r = new LinearLayout(this); r.setGravity(Gravity.CENTER_VERTICAL); r.addView(l, new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
        v.setGravity(Gravity.RIGHT | Gravity.CENTER_VERTICAL); v.setTextColor(0xFFA64F69); r.addView(v, new LinearLayout.LayoutParams(dp(72), MATCH_PARENT)); return r;
    }
    /**
     * Passes only the progress value on to f, and ignores the touch start and stop events.
     */
    SeekBar.OnSeekBarChangeListener listener(IntConsumer f) {
        return new SeekBar.OnSeekBarChangeListener() { public void onProgressChanged(SeekBar s, int p, boolean u) { f.accept(p); } public void onStartTrackingTouch(SeekBar s) {} public void onStopTrackingTouch(SeekBar s) {} };
    }
    /**
     * Converts dp to pixels using the display density and rounds the result. Example: 24 at
     * density 2.0 gives 48.
     */
    int dp(int d) { return Math.round(d * getResources().getDisplayMetrics().density); }
    /**
     * Gives every label the same font, color and vertical centering, with the size in sp.
     */
    class TextMaker {
        TextView text(String s, int sp) { TextView v = new TextView(WidgetConfigActivity.this); v.setText(s); v.setTextSize(sp); v.setTextColor(0xFF39252C); v.setTypeface(getResources().getFont(R.font.sejong_geulggot)); v.setGravity(Gravity.CENTER_VERTICAL); return v; }
    }
}
