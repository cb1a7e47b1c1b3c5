/*
 * A Runnable that holds fifteen values fixed at construction and, when run, hands them unchanged
 * and in field order to MainActivity._lambda$edit$42$com_dranelix_couplecalendar_MainActivity on
 * f$0.
 */
package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

public final class MainActivity$$ExternalSyntheticLambda23 implements Runnable {
    public final MainActivity f$0;
    public final boolean[] f$1;
    public final AlertDialog f$2;
    public final Event f$3;
    public final ArrayList f$4;
    public final HashMap f$5;
    public final LocalDate f$6;
    public final Event f$7;
    public final int f$8;
    public final EditText f$9;
    public final EditText f$10;
    public final EditText f$11;
    public final ArrayList f$12;
    public final EditText f$13;
    public final TextView f$14;
    public final LinearLayout f$15;

    /**
     * Each argument goes to the field at the matching position, so reordering parameters or fields
     * would shift every value the target method receives.
     */
    public MainActivity$$ExternalSyntheticLambda23(MainActivity activity, boolean[] zs, AlertDialog dialog, Event event,
            ArrayList list, HashMap map, LocalDate date, Event event1, int i, EditText text, EditText text1,
            EditText text2, ArrayList list1, EditText text3, TextView view, LinearLayout layout) {
        f$0 = activity;
        f$1 = zs;
        f$2 = dialog;
        f$3 = event;
        f$4 = list;
        f$5 = map;
        f$6 = date;
        f$7 = event1;
        f$8 = i;
        f$9 = text;
        f$10 = text1;
        f$11 = text2;
        f$12 = list1;
        f$13 = text3;
        f$14 = view;
        f$15 = layout;
    }

    @Override
    public final void run() {
        // Arrays, lists, the map and views are held by reference, so changes made to them after
        // construction are what the call sees.
        f$0._lambda$edit$42$com_dranelix_couplecalendar_MainActivity(f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8, f$9, f$10,
                f$11, f$12, f$13, f$14, f$15);
    }
}
