package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Show listener for the add-place dialog. It forwards the dialog, the text fields, both spinners,
 * items and the shown DialogInterface to the page's _lambda$addPlace$35.
 */
public final class NativePagesTravelPageAddPlace35OnShowListener implements DialogInterface.OnShowListener {
    private final NativePages.TravelPage page;
    private final AlertDialog dialog;
    private final EditText editText;
    private final Spinner spinner;
    private final Spinner otherSpinner;
    private final EditText editText1;
    private final EditText editText2;
    private final String[] items;

    public NativePagesTravelPageAddPlace35OnShowListener(NativePages.TravelPage page, AlertDialog dialog, EditText editText, Spinner spinner, Spinner otherSpinner, EditText editText1, EditText editText2, String[] items) {
        this.page = page;
        this.dialog = dialog;
        this.editText = editText;
        this.spinner = spinner;
        this.otherSpinner = otherSpinner;
        this.editText1 = editText1;
        this.editText2 = editText2;
        this.items = items;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // spinner and otherSpinner share a type, as do the three EditTexts, so swapping them here
        // would still compile.
        page._lambda$addPlace$35$com_dranelix_couplecalendar_NativePages$TravelPage(dialog, editText, spinner, otherSpinner, editText1, editText2, items, di);
    }
}
