/*
 * A click listener that keeps twenty-three values given to its constructor, among them CheckBoxes,
 * EditTexts, two MainActivity.ChoiceStrip instances, an EventColorPicker, an Event and the
 * AlertDialog, and on each click passes them, followed by the clicked View, to
 * MainActivity._lambda$edit$45$com_dranelix_couplecalendar_MainActivity on f$0. It holds no logic of
 * its own, and the same stored values are reused on every click.
 */
package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

public final class MainActivity$$ExternalSyntheticLambda38 implements View.OnClickListener {
    public final MainActivity f$0;
    public final boolean[] f$1;
    public final int[] f$2;
    public final CheckBox f$3;
    public final CheckBox f$4;
    public final EditText f$5;
    public final EditText f$6;
    public final String[] f$7;
    public final MainActivity.ChoiceStrip f$8;
    public final CheckBox f$9;
    public final ArrayList f$10;
    public final EditText f$11;
    public final EditText f$12;
    public final EditText f$13;
    public final EditText f$14;
    public final EditText f$15;
    public final EventColorPicker f$16;
    public final Event f$17;
    public final EditText f$18;
    public final MainActivity.ChoiceStrip f$19;
    public final AlertDialog f$20;
    public final TextView f$21;
    public final HashMap f$22;
    public final LinearLayout f$23;

    /**
     * Parameters map to fields strictly by position, f$1 through f$23 after the activity in f$0,
     * and the target call uses that same order.
     */
    public MainActivity$$ExternalSyntheticLambda38(MainActivity activity, boolean[] zs, int[] is, CheckBox box,
            CheckBox box1, EditText text, EditText text1, String[] ss, MainActivity.ChoiceStrip strip, CheckBox box2,
            ArrayList list, EditText text2, EditText text3, EditText text4, EditText text5, EditText text6,
            EventColorPicker picker, Event event, EditText text7, MainActivity.ChoiceStrip strip1, AlertDialog dialog,
            TextView view, HashMap map, LinearLayout layout) {
        f$0 = activity;
        f$1 = zs;
        f$2 = is;
        f$3 = box;
        f$4 = box1;
        f$5 = text;
        f$6 = text1;
        f$7 = ss;
        f$8 = strip;
        f$9 = box2;
        f$10 = list;
        f$11 = text2;
        f$12 = text3;
        f$13 = text4;
        f$14 = text5;
        f$15 = text6;
        f$16 = picker;
        f$17 = event;
        f$18 = text7;
        f$19 = strip1;
        f$20 = dialog;
        f$21 = view;
        f$22 = map;
        f$23 = layout;
    }

    @Override
    public final void onClick(View view) {
        // The picker and input widgets are references, so the call reads whatever color or text
        // they hold at the moment of the click, not at construction.
        f$0._lambda$edit$45$com_dranelix_couplecalendar_MainActivity(f$1, f$2, f$3, f$4, f$5, f$6, f$7, f$8, f$9, f$10,
                f$11, f$12, f$13, f$14, f$15, f$16, f$17, f$18, f$19, f$20, f$21, f$22, f$23, view);
    }
}
