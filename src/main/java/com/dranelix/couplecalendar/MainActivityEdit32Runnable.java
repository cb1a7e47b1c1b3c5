/*
 * Defers a call to the instance method _lambda$edit$32 on the captured MainActivity. The
 * constructor stores fifteen further references, among them a flag array, a dialog, two events,
 * two lists, a map, a date, an index and four edit texts, and run() forwards them in the order the
 * target expects.
 */
package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.time.LocalDate;
import java.util.ArrayList;

public final class MainActivityEdit32Runnable implements java.lang.Runnable {
    private final MainActivity activity;
    /**
     * Arrays, lists and the map are kept by reference, not copied, so the target sees their
     * contents as they are when run() executes, not as they were when this object was built.
     */
    private final boolean[] flags;
    private final AlertDialog dialog;
    private final Event event;
    private final ArrayList list;
    private final java.util.HashMap map;
    private final LocalDate date;
    private final Event otherEvent;
    /**
     * index is a primitive copied at construction, so later changes to the caller's variable don't
     * reach run().
     */
    private final int index;
    private final EditText editText;
    private final EditText editText1;
    private final EditText editText2;
    private final ArrayList otherList;
    private final EditText editText3;
    private final TextView textView;
    private final LinearLayout layout;

    public MainActivityEdit32Runnable(MainActivity activity, boolean[] flags, AlertDialog dialog, Event event, ArrayList list, java.util.HashMap map, LocalDate date, Event otherEvent, int index, EditText editText, EditText editText1, EditText editText2, ArrayList otherList, EditText editText3, TextView textView, LinearLayout layout) {
        this.activity = activity;
        this.flags = flags;
        this.dialog = dialog;
        this.event = event;
        this.list = list;
        this.map = map;
        this.date = date;
        this.otherEvent = otherEvent;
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
        activity._lambda$edit$32$com_dranelix_couplecalendar_MainActivity(flags, dialog, event, list, map, date, otherEvent, index, editText, editText1, editText2, otherList, editText3, textView, layout);
    }
}
