/*
 * Turns a tap in the country list into a SelectCityActivity start, passing the country as a string
 * id.
 */
package ru.fenretia.talnoria.activities;

import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;

/**
 * Opens the city choice for the tapped country; countries are numbered from 1 in list order.
 */
public class CountryClickListener implements AdapterView.OnItemClickListener {
    private final SelectCountryActivity activity;

    public CountryClickListener(SelectCountryActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent(activity, SelectCityActivity.class);
        // Position 0 gives country_id "1" and position 4 gives "5". The list's own id argument is
        // not used.
        intent.putExtra("country_id", String.valueOf(position + 1));
        activity.startActivity(intent);
    }
}
