package com.dranelix.couplecalendar;

import android.view.View;
import android.widget.EditText;
import android.widget.Spinner;

/**
 * Click listener that forwards the captured fields and the clicked view to the page's
 * searchAddress. It holds the page for as long as the listener is registered.
 */
public final class AddressSearchListener implements View.OnClickListener {
    private final NativePages.TravelPage page;
    private final EditText address;
    private final String[] regions;
    private final Spinner region;
    private final EditText name;

    public AddressSearchListener(NativePages.TravelPage page, EditText address, String[] regions, Spinner region, EditText name) {
        this.page = page;
        this.address = address;
        this.regions = regions;
        this.region = region;
        this.name = name;
    }

    @Override
    public final void onClick(View view) {
        page.searchAddress(address, regions, region, name, view);
    }
}
