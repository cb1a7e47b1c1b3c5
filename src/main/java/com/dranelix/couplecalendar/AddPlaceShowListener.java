package com.dranelix.couplecalendar;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Show listener for the add-place dialog. It forwards the dialog, the text fields, both spinners,
 * the regions and the shown DialogInterface to the page's bindSave.
 */
public final class AddPlaceShowListener implements DialogInterface.OnShowListener {
    private final NativePages.TravelPage page;
    private final AlertDialog dialog;
    private final EditText name;
    private final Spinner region;
    private final Spinner tagChoice;
    private final EditText address;
    private final EditText memo;
    private final String[] regions;

    public AddPlaceShowListener(NativePages.TravelPage page, AlertDialog dialog, EditText name, Spinner region, Spinner tagChoice, EditText address, EditText memo, String[] regions) {
        this.page = page;
        this.dialog = dialog;
        this.name = name;
        this.region = region;
        this.tagChoice = tagChoice;
        this.address = address;
        this.memo = memo;
        this.regions = regions;
    }

    @Override
    public final void onShow(DialogInterface di) {
        // region and tagChoice share a type, as do the three EditTexts, so swapping them here
        // would still compile.
        page.bindSave(dialog, name, region, tagChoice, address, memo, regions, di);
    }
}
