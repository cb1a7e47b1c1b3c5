/*
 * Defers a call to the instance method _lambda$edit$34 on the captured MainActivity. It holds the
 * same kinds of references as the edit-32 runnable, except that a JSONObject takes the place of
 * the second Event, and it uses a different argument order that starts with the list and the JSON.
 */
package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;

import org.json.JSONObject;

public final class MainActivityEdit34Runnable implements java.lang.Runnable {
    private final MainActivity activity;
    private final ArrayList list;
    private final JSONObject json;
    private final Event event;
    private final java.util.HashMap map;
    private final boolean[] flags;
    private final AlertDialog dialog;
    private final LocalDate date;
    private final int index;
    private final EditText editText;
    private final EditText editText1;
    private final EditText editText2;
    private final ArrayList otherList;
    private final EditText editText3;
    private final TextView textView;
    private final LinearLayout layout;

    public MainActivityEdit34Runnable(MainActivity activity, ArrayList list, JSONObject json, Event event, java.util.HashMap map, boolean[] flags, AlertDialog dialog, LocalDate date, int index, EditText editText, EditText editText1, EditText editText2, ArrayList otherList, EditText editText3, TextView textView, LinearLayout layout) {
        this.activity = activity;
        this.list = list;
        this.json = json;
        this.event = event;
        this.map = map;
        this.flags = flags;
        this.dialog = dialog;
        this.date = date;
        this.index = index;
        this.editText = editText;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.otherList = otherList;
        this.editText3 = editText3;
        this.textView = textView;
        this.layout = layout;
    }

    @Override
    public final void run() {
        // Order here is list, json, event, map, flags, dialog, then the rest as stored. Swapping
        // two arguments of the same type, such as the two lists or any of the edit texts, still
        // compiles, so any reorder must be checked against the target's parameter list.
        activity._lambda$edit$34$com_dranelix_couplecalendar_MainActivity(list, json, event, map, flags, dialog, date, index, editText, editText1, editText2, otherList, editText3, textView, layout);
    }
}
