package com.dranelix.couplecalendar;

import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click listener that forwards the captured fields and the clicked view to the page's
 * _lambda$addPlace$30. It holds the page for as long as the listener is registered.
 */
public final class NativePagesTravelPageAddPlace30OnClickListener implements android.view.View.OnClickListener {
    private final NativePages.TravelPage page;
    private final EditText editText;
    private final String[] items;
    private final Spinner spinner;
    private final EditText editText1;

    public NativePagesTravelPageAddPlace30OnClickListener(NativePages.TravelPage page, EditText editText, String[] items, Spinner spinner, EditText editText1) {
        this.page = page;
        this.editText = editText;
        this.items = items;
        this.spinner = spinner;
        this.editText1 = editText1;
    }

    @Override
    public final void onClick(android.view.View view) {
        page._lambda$addPlace$30$com_dranelix_couplecalendar_NativePages$TravelPage(editText, items, spinner, editText1, view);
    }
}
