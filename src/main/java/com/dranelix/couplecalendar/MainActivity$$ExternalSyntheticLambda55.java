/*
 * A dialog show listener holding twenty-three constructor values, with the AlertDialog and Event
 * first, followed by the checkboxes, text fields, choice strips, the EventColorPicker and layout
 * objects. When the dialog appears, onShow passes them in field order, plus the DialogInterface
 * that fired, to MainActivity._lambda$edit$46$com_dranelix_couplecalendar_MainActivity on f$0.
 */
package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class MainActivity$$ExternalSyntheticLambda55 implements DialogInterface.OnShowListener {
    public final MainActivity f$0;
    public final AlertDialog f$1;
    public final Event f$2;
    public final boolean[] f$3;
    public final int[] f$4;
    public final CheckBox f$5;
    public final CheckBox f$6;
    public final EditText f$7;
    public final EditText f$8;
    public final String[] f$9;
    public final MainActivity.ChoiceStrip f$10;
    public final CheckBox f$11;
    public final ArrayList f$12;
    public final EditText f$13;
    public final EditText f$14;
    public final EditText f$15;
    public final EditText f$16;
    public final EditText f$17;
    public final EventColorPicker f$18;
    public final EditText f$19;
    public final MainActivity.ChoiceStrip f$20;
    public final TextView f$21;
    public final HashMap f$22;
    public final LinearLayout f$23;

    /**
     * Field positions follow the parameter list exactly; the dialog sits at f$1 here but at f$20
     * in the click listener that takes much the same values, so the two constructors are not
     * interchangeable.
     */
    public MainActivity$$ExternalSyntheticLambda55(MainActivity activity, AlertDialog dialog, Event event, boolean[] zs,
            int[] is, CheckBox box, CheckBox box1, EditText text, EditText text1, String[] ss,
            MainActivity.ChoiceStrip strip, CheckBox box2, ArrayList list, EditText text2, EditText text3,
            EditText text4, EditText text5, EditText text6, EventColorPicker picker, EditText text7,
            MainActivity.ChoiceStrip strip1, TextView view, HashMap map, LinearLayout layout) {
        f$0 = activity;
        f$1 = dialog;
        f$2 = event;
        f$3 = zs;
        f$4 = is;
        f$5 = box;
        f$6 = box1;
        f$7 = text;
        f$8 = text1;
        f$9 = ss;
        f$10 = strip;
        f$11 = box2;
        f$12 = list;
        f$13 = text2;
        f$14 = text3;
        f$15 = text4;
        f$16 = text5;
        f$17 = text6;
        f$18 = picker;
        f$19 = text7;
        f$20 = strip1;
        f$21 = view;
        f$22 = map;
        f$23 = layout;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // Runs each time the dialog is shown; the captured arrays and widgets are shared
        // references, so state set by earlier code is visible to the target call.
        f$0._lambda$edit$46$com_dranelix_couplecalendar_MainActivity(f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8, f$9, f$10,
                f$11, f$12, f$13, f$14, f$15, f$16, f$17, f$18, f$19, f$20, f$21, f$22, f$23, di);
    }
}
