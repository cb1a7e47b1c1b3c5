/*
 * Defers a call to the static MainActivity._lambda$edit$27: the constructor captures ten
 * references (a choice strip, two layouts, two check boxes, two edit texts, a text view, an event
 * and a raw list), and run() hands them on in that same order with nothing added.
 */
package com.dranelix.couplecalendar;

import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * Fields are final and set once, so run() gets the objects given at construction, though the views
 * and list may have changed state since then.
 */
public final class MainActivityEdit27Runnable implements java.lang.Runnable {
    private final MainActivity.ChoiceStrip strip;
    private final LinearLayout layout;
    private final CheckBox box;
    private final EditText firstText;
    private final TextView textView;
    private final EditText secondText;
    private final CheckBox extraBox;
    private final Event event;
    private final LinearLayout extraLayout;
    private final ArrayList list;

    public MainActivityEdit27Runnable(MainActivity.ChoiceStrip strip, LinearLayout layout, CheckBox box, EditText firstText, TextView textView, EditText secondText, CheckBox extraBox, Event event, LinearLayout extraLayout, ArrayList list) {
        this.strip = strip;
        this.layout = layout;
        this.box = box;
        this.firstText = firstText;
        this.textView = textView;
        this.secondText = secondText;
        this.extraBox = extraBox;
        this.event = event;
        this.extraLayout = extraLayout;
        this.list = list;
    }

    @Override
    public final void run() {
        MainActivity._lambda$edit$27(strip, layout, box, firstText, textView, secondText, extraBox, event, extraLayout, list);
    }
}
