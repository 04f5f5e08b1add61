/*
 * ArrayAdapter over the given array of country names, each shown as plain text in the stock
 * one-line row.
 */
package ru.fenretia.talnoria.adapters;

import android.content.Context;
import android.widget.ArrayAdapter;

/**
 * Country names, one a row.
 */
public class CountryAdapter extends ArrayAdapter<String> {
    public CountryAdapter(Context context, String[] values) {
        super(context, android.R.layout.simple_list_item_1, values);
    }
}
