/*
 * Runs the instance method _lambda$edit$36 on the captured MainActivity when the dialog is
 * displayed. It captures the same twenty-four references as the edit-35 click listener, but the
 * dialog sits right after the activity. onShow passes them along with the DialogInterface the
 * framework supplies. Work placed here runs after the dialog's views exist; for example,
 * AlertDialog.getButton returns null before the dialog is shown.
 */
package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

public final class MainActivityEdit36OnShowListener implements DialogInterface.OnShowListener {
    private final MainActivity activity;
    /**
     * dialog is the AlertDialog captured at construction; onShow also receives a DialogInterface,
     * and both are passed, the captured one first and the framework's one last.
     */
    private final AlertDialog dialog;
    private final boolean[] flags;
    private final int[] values;
    private final CheckBox checkBox;
    private final CheckBox otherCheckBox;
    private final EditText editText;
    private final EditText editText1;
    private final String[] items;
    private final MainActivity.ChoiceStrip strip;
    private final CheckBox checkBox2;
    private final ArrayList list;
    private final EditText editText2;
    private final EditText editText3;
    private final EditText editText4;
    private final EditText editText5;
    private final EditText editText6;
    private final String[] otherItems;
    private final MainActivity.ChoiceStrip otherStrip;
    private final Event event;
    private final EditText editText7;
    private final MainActivity.ChoiceStrip lastStrip;
    private final TextView textView;
    private final java.util.HashMap map;
    private final LinearLayout layout;

    public MainActivityEdit36OnShowListener(MainActivity activity, AlertDialog dialog, boolean[] flags, int[] values, CheckBox checkBox, CheckBox otherCheckBox, EditText editText, EditText editText1, String[] items, MainActivity.ChoiceStrip strip, CheckBox checkBox2, ArrayList list, EditText editText2, EditText editText3, EditText editText4, EditText editText5, EditText editText6, String[] otherItems, MainActivity.ChoiceStrip otherStrip, Event event, EditText editText7, MainActivity.ChoiceStrip lastStrip, TextView textView, java.util.HashMap map, LinearLayout layout) {
        this.activity = activity;
        this.dialog = dialog;
        this.flags = flags;
        this.values = values;
        this.checkBox = checkBox;
        this.otherCheckBox = otherCheckBox;
        this.editText = editText;
        this.editText1 = editText1;
        this.items = items;
        this.strip = strip;
        this.checkBox2 = checkBox2;
        this.list = list;
        this.editText2 = editText2;
        this.editText3 = editText3;
        this.editText4 = editText4;
        this.editText5 = editText5;
        this.editText6 = editText6;
        this.otherItems = otherItems;
        this.otherStrip = otherStrip;
        this.event = event;
        this.editText7 = editText7;
        this.lastStrip = lastStrip;
        this.textView = textView;
        this.map = map;
        this.layout = layout;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // The framework calls onShow each time the dialog is shown, so a dialog that is dismissed
        // and shown again runs the target again with the same captured references.
        activity._lambda$edit$36$com_dranelix_couplecalendar_MainActivity(dialog, flags, values, checkBox, otherCheckBox, editText, editText1, items, strip, checkBox2, list, editText2, editText3, editText4, editText5, editText6, otherItems, otherStrip, event, editText7, lastStrip, textView, map, layout, di);
    }
}
