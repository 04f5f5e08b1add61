/*
 * ListView adapter for the city picker: setItems swaps in the list of city maps, and getView shows
 * each map's "city_name" in a stock one-line row, reusing recycled rows.
 */
package ru.fenretia.talnoria.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Map;

/**
 * Cities found by getCities, one city name a row. Each item is the city's map of string values.
 */
public class CityAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private ArrayList<Map<String, Object>> items = new ArrayList<>();

    public CityAdapter(Context context) {
        inflater = LayoutInflater.from(context);
    }

    /**
     * Keeps the caller's list object itself and does not notify, so the caller must call
     * notifyDataSetChanged afterwards.
     */
    public void setItems(ArrayList<Map<String, Object>> cities) {
        items = cities;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The row position doubles as the id, so ids are not stable across setItems.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_1, parent, false);
        }
        ((TextView) convertView.findViewById(android.R.id.text1)).setText((String) items.get(position).get("city_name"));
        return convertView;
    }
}
