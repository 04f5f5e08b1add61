/*
 * Lets the user pick a city within a country passed in by the caller, searching the server by name
 * as they type, and returns the choice with RESULT_OK. The first load, pull-to-refresh and every
 * text change all go through one LoadCitiesTask slot, which cancels the previous request so that
 * the newest result fills the list. Each city row is a map of four strings that the adapter
 * displays and the click handler reads back.
 */
package ru.fenretia.talnoria.activities;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import ru.fenretia.talnoria.ApiAsyncTask;
import ru.fenretia.talnoria.R;
import ru.fenretia.talnoria.adapters.CityAdapter;

public class SelectCityActivity extends AppCompatActivity implements SwipeRefreshLayout.OnRefreshListener {
    private ListView listView;
    EditText searchInput;
    /**
     * Holds the latest search; it is replaced on every refresh or keystroke.
     */
    protected LoadCitiesTask loadTask;
    protected String countryId;
    /**
     * Last typed text; null or empty means no filter is sent.
     */
    protected String query;
    public SwipeRefreshLayout refreshLayout;
    CityAdapter cityAdapter;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selectcity);
        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        Bundle extras = getIntent().getExtras();
        // A country_id extra is required, and it is sent with every search.
        countryId = extras.getString("country_id");

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        // Posted so that the spinner and the first load start once the refresh layout is attached;
        // calling setRefreshing directly does not trigger onRefresh.
        refreshLayout.post(new Runnable() {
            @Override public void run() {
                refreshLayout.setRefreshing(true);
                onRefresh();
            }
        });

        listView = findViewById(R.id.list_view);
        searchInput = findViewById(R.id.inputSearch);

        cityAdapter = new CityAdapter(this);
        listView.setAdapter(cityAdapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @SuppressWarnings("unchecked")
            public void onItemClick(AdapterView<?> parentView, View view,
                                    int position, long id) {

                // Rows come back as the maps built in onPostExecute, hence the unchecked cast.
                HashMap<String, String> item = (HashMap<String, String>) cityAdapter.getItem(position);

                Intent intent = new Intent(SelectCityActivity.this, SelectCityActivity.class);
                // The chosen city's id and name are returned under the country_id and country_name
                // keys.
                intent.putExtra("country_id", item.get("city_id"));
                intent.putExtra("country_name", item.get("city_name"));
                setResult(RESULT_OK, intent);
                finish();
            }
        });
        searchInput.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable s) {
                // Every edit restarts the search with the whole current text.
                query = s.toString();
                if (loadTask != null) loadTask.cancel(true);
                loadTask = new LoadCitiesTask();
                loadTask.execute();
            }
            @Override
            public void beforeTextChanged(CharSequence s, int start,
                                          int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start,
                                      int before, int count) {

            }
        });
    }

    class LoadCitiesTask extends ApiAsyncTask {
        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                OkHttpClient client = new OkHttpClient();
                FormBody.Builder formBuilder = new FormBody.Builder();

                // An empty query is left out, so the server receives only the country filter.
                if (query != null && query.length() > 0)
                    formBuilder.add("query",query);

                formBuilder.add("country_id",countryId);

                FormBody body = formBuilder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(getString(R.string.api_url) + "getCities");
                requestBuilder.post(body);
                String result = client.newCall(requestBuilder.build()).execute().body().string();

                return new JSONObject(result);

            } catch (Exception e) {
                Log.v("talnoria", "network error",e);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // The spinner is shown for each search, including ones triggered by typing.
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(JSONObject results) {
            processResponse(SelectCityActivity.this,results);
            refreshLayout.setRefreshing(false);
            // A fresh list is built on each response and always handed to the adapter. A success
            // of false yields an empty list, and a parse error keeps only the cities read before
            // it and shows a toast.
            ArrayList<Map<String, Object>> cities = new ArrayList<Map<String, Object>>();

            try {
                if (results.getBoolean("success")) {
                    JSONArray cityArray = results.getJSONArray("cities");
                    for (int i = 0; i < cityArray.length(); i++) {
                        JSONObject cityJson = cityArray.getJSONObject(i);
                        // Pulling items from the array
                        HashMap<String, Object> city = new HashMap<String, Object>();
                        city.put("city_name", cityJson.getString("city_name"));
                        city.put("city_id", cityJson.getString("city_id"));
                        city.put("region_id", cityJson.getString("region_id"));
                        city.put("region_name", cityJson.getString("region_name"));
                        cities.add(city);
                    }
                }
            } catch (Exception e) {
                Log.v("talnoria", "json error", e);
                Toast.makeText(SelectCityActivity.this, getText(R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show();
            }

            cityAdapter.setItems(cities);
            cityAdapter.notifyDataSetChanged();
        }

    }

    @Override
    public void onRefresh() {
        // Pull-to-refresh reruns the current query after cancelling any search in flight.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadCitiesTask();
        loadTask.execute();
    }
}
