/*
 * Builds form layouts that depend on screen width: under 600dp the content is wrapped in one
 * scroll view, and at 600dp or more it is split into two weighted, separately scrolling columns in
 * a horizontal row. The size method fits a dialog's window to the display using the same width
 * test.
 */
package com.dranelix.couplecalendar;

import android.app.Dialog;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;

/** Responsive sheet/panel layouts: keep the phone flow, but place forms side by side on wide screens. */
final class AdaptiveForms {
    /**
     * screenWidthDp reflects the current configuration, so rotating a device can switch between
     * the phone and wide layouts.
     */
    static boolean wide(MainActivity a) { return a.getResources().getConfiguration().screenWidthDp >= 600; }

    static ScrollView scroll(MainActivity a, View content) {
        ScrollView scrollView = new ScrollView(a);
        scrollView.setFillViewport(false);
        scrollView.addView(content);
        return scrollView;
    }

    // Place the day schedule and event editor side by side on wide screens; phones keep a vertical flow.
    static View event(MainActivity a, LinearLayout detail, LinearLayout editor) {
        if (!wide(a)) return scroll(a, detail);
        // The editor starts as a child of detail; it must be detached before going into its own
        // scroll view, because a view with a parent cannot be added elsewhere.
        detail.removeView(editor);
        LinearLayout row = new LinearLayout(a);
        row.setOrientation(LinearLayout.HORIZONTAL);
        row.setBaselineAligned(false);
        row.addView(scroll(a, detail), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        editor.setPadding(a.dp(16), a.dp(8), a.dp(20), a.dp(20));
        // Weights 1 and 1.25 give the editor 1.25/2.25, about 56%, of the row width.
        row.addView(scroll(a, editor), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1.25f));
        return row;
    }

    static View place(MainActivity a, LinearLayout content) {
        if (!wide(a)) return scroll(a, content);
        LinearLayout left = new LinearLayout(a), right = new LinearLayout(a);
        left.setOrientation(LinearLayout.VERTICAL); right.setOrientation(LinearLayout.VERTICAL);
        left.setPadding(a.dp(18), a.dp(8), a.dp(12), a.dp(16));
        right.setPadding(a.dp(12), a.dp(8), a.dp(18), a.dp(16));
        int i = 0;
        // Always taking index 0 keeps the original order; the first three children go left and the
        // rest go right, so five children split three and two.
        while (content.getChildCount() > 0) {
            View child = content.getChildAt(0); content.removeViewAt(0);
            (i++ < 3 ? left : right).addView(child);
        }
        LinearLayout row = new LinearLayout(a);
        row.setBaselineAligned(false);
        row.addView(scroll(a, left), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        row.addView(scroll(a, right), new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f));
        return row;
    }

    static void size(MainActivity a, Dialog dialog) {
        Window window = dialog.getWindow();
        if (window == null) return;
        window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        int width = a.getResources().getDisplayMetrics().widthPixels, height = a.getResources().getDisplayMetrics().heightPixels;
        // On wide screens the width is the smaller of 920dp and 94% of the display, and the height
        // is 83%; on phones the width is 96% and the height wraps the content.
        window.setLayout(wide(a) ? Math.min(a.dp(920), (int)(width * .94f)) : (int)(width * .96f),
            wide(a) ? (int)(height * .83f) : ViewGroup.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);
    }
}
