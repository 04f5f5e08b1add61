/*
 * Shows a fixed list of four country names through CountryAdapter. Item clicks are handed to
 * CountryClickListener, which receives this activity; no selection state is kept here.
 */
package ru.fenretia.talnoria.activities;

import android.os.Bundle;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import ru.fenretia.talnoria.R;
import ru.fenretia.talnoria.adapters.CountryAdapter;

public class SelectCountryActivity extends AppCompatActivity {
    private ListView listView;
    CountryAdapter countryAdapter;
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectcountry);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        listView = findViewById(R.id.list_view);

        String[] values = new String[] { "Россия", "Украина", "Республика Беларусь", "Казахстан" };
        countryAdapter = new CountryAdapter(this, values);
        listView.setAdapter(countryAdapter);

        // Everything a click does, including any result returned to the caller, happens in
        // CountryClickListener.
        listView.setOnItemClickListener(new CountryClickListener(this));
    }
}
