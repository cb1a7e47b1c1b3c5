/*
 * A Runnable that stores fifteen constructor values, including a JSONObject, an Event, two
 * ArrayLists and a HashMap, and when run passes them unchanged in field order to
 * MainActivity._lambda$edit$44$com_dranelix_couplecalendar_MainActivity on f$0.
 */
package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public final class MainActivity$$ExternalSyntheticLambda50 implements Runnable {
    public final MainActivity f$0;
    public final ArrayList f$1;
    public final JSONObject f$2;
    public final Event f$3;
    public final HashMap f$4;
    public final boolean[] f$5;
    public final AlertDialog f$6;
    public final LocalDate f$7;
    public final int f$8;
    public final EditText f$9;
    public final EditText f$10;
    public final EditText f$11;
    public final ArrayList f$12;
    public final EditText f$13;
    public final TextView f$14;
    public final LinearLayout f$15;

    /**
     * Arguments land in fields by position; the order here differs from the similar Runnable that
     * calls _lambda$edit$42, so the two are not interchangeable.
     */
    public MainActivity$$ExternalSyntheticLambda50(MainActivity activity, ArrayList list, JSONObject object,
            Event event, HashMap map, boolean[] zs, AlertDialog dialog, LocalDate date, int i, EditText text,
            EditText text1, EditText text2, ArrayList list1, EditText text3, TextView view, LinearLayout layout) {
        f$0 = activity;
        f$1 = list;
        f$2 = object;
        f$3 = event;
        f$4 = map;
        f$5 = zs;
        f$6 = dialog;
        f$7 = date;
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
        // Nothing is copied: the lists, map, JSON object and views are the same instances given to
        // the constructor.
        f$0._lambda$edit$44$com_dranelix_couplecalendar_MainActivity(f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8, f$9, f$10,
                f$11, f$12, f$13, f$14, f$15);
    }
}
