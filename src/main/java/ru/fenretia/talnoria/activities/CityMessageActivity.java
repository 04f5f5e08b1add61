package ru.fenretia.talnoria.activities;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.fenretia.talnoria.ApiAsyncTask;
import ru.fenretia.talnoria.CityMessage;
import ru.fenretia.talnoria.Preferences;
import ru.fenretia.talnoria.R;
import ru.fenretia.talnoria.adapters.CityMessageAdapter;

public class CityMessageActivity extends BaseActivity implements SwipeRefreshLayout.OnRefreshListener {
    public String cityId = null;
    public SwipeRefreshLayout refreshLayout;
    Toolbar toolbar;
    EditText messageInput;
    ImageButton sendButton;
    CityMessageAdapter adapter;
    List<CityMessage> messages;
    public Integer lastMessageId;
    public RecyclerView recyclerView;
    protected LoadMessagesTask loadTask;
    d.a.b.K socket;

    @Override
    public void onRefresh() {
        reloadMessages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_citymessage);
        cityId = Preferences.get(this,"__CITY__","");
        String cityName = Preferences.get(this,"__CITYNAME__","");

        initCommonViews();

        refreshLayout = (SwipeRefreshLayout) findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setEnabled(true);

        adapter = new CityMessageAdapter();
        recyclerView = (RecyclerView) findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        llm.a(true);
        recyclerView.setLayoutManager(llm);

        messageInput = (EditText) findViewById(R.id.editText);

        toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitle("Городской чат");
        toolbar.setSubtitle(cityName);

        sendButton = findViewById(R.id.button);
        sendButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                new SendMessageTask().execute(messageInput.getText().toString());
            }
        });

        try {
            Log.v("talnoria-socket", "begin");
            d.a.b.b_2.a_2 opts = new d.a.b.b_2.a_2();
            opts.y = 30000;
            opts.r = true;
            opts.s = 10;
            opts.t = 1000;
            opts.z = true;
            socket  = d.a.b.b_2.a("http://chat-server.example:7071", opts);
            Log.v("talnoria-socket", "socket created");

            d.a.c.a_2 emitter = socket;
            emitter.b("connect", new SocketConnectListener(this));
            emitter.b("message", new SocketMessageListener(this));
            emitter.b("disconnect", new SocketDisconnectListener(this));

            Log.v("talnoria-socket", "end");

        } catch (Exception e) {
            Log.v("talnoria-socket", "socket.io error",e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_citymessage, menu);
        updateMuteMenu();
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_item_unblock:
                Preferences.put(this,"__MUTE_CITYCHAT__","0");
                break;
            case R.id.menu_item_block:
                Preferences.put(this,"__MUTE_CITYCHAT__","1");
                break;
        }
        updateMuteMenu();

        return super.onOptionsItemSelected(item);
    }

    protected void onPause()
    {
        super.onPause();
        Log.v("talnoria-socket", "socket.io begin disconnect");
        socket.e();

        getApplicationContext().unregisterReceiver(messageReceiver);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        reloadMessages();

        Log.v("talnoria-socket", "socket.io begin connect");
        socket.d();

        getApplicationContext().registerReceiver(messageReceiver,
                new IntentFilter("fcm_citymessage"));
    }

    public void updateMuteMenu() {
        String mute = Preferences.get(this,"__MUTE_CITYCHAT__","");

        if (mute.equals("1")) {
            com.google.firebase.messaging.a_2.a().b("city-" + cityId);

            toolbar.getMenu().findItem(R.id.menu_item_block).setVisible(false);
            toolbar.getMenu().findItem(R.id.menu_item_unblock).setVisible(true);
        } else {
            if (!mute.equals("0")) {
                Preferences.put(this, "__MUTE_CITYCHAT__", "0");
            }
            com.google.firebase.messaging.a_2.a().a("city-" + cityId);
            toolbar.getMenu().findItem(R.id.menu_item_block).setVisible(true);
            toolbar.getMenu().findItem(R.id.menu_item_unblock).setVisible(false);
        }
    }
    protected void reloadMessages() {
        if (lastMessageId == null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.cancel("citymessage", Integer.parseInt(cityId));

        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadMessagesTask();
        loadTask.execute();
    }
    private class LoadMessagesTask extends ApiAsyncTask {
        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                f.F client = new f.F();

                String token = Preferences.get(CityMessageActivity.this,"__TOKEN__","");

                f.x.a_2 formBuilder = new f.x.a_2();

                formBuilder.a("city_id",cityId);
                formBuilder.a("token",token);
                if (lastMessageId != null)
                formBuilder.a("start_id",String.valueOf(lastMessageId));
                f.x body = formBuilder.a();

                f.J.a_2 order = new f.J.a_2();
                order.b(getString(R.string.api_url) + "getCityMessageList");
                order.a(body);
                String result = client.a(order.a()).execute().a().e();

                Log.v("talnoria-request", result);

                return new JSONObject(result);

            } catch (Exception e) {
                Log.v("talnoria", "network error",e);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(JSONObject results) {
            if (results == null) {
                return;
            }
            processResponse(CityMessageActivity.this,results);
            refreshLayout.setRefreshing(false);
            messages = new ArrayList<CityMessage>();
            CityMessage message;
            try {
                messageInput.setEnabled(true);
                sendButton.setEnabled(true);

                JSONArray array = results.getJSONArray("citymessages");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);

                    message = new CityMessage(
                            obj.getString("citymessage_id"),
                            obj.getString("user_toid"),
                            obj.getString("user_fromid"),
                            obj.getString("citymessage_text"),
                            obj.getString("citymessage_insdate"),
                            obj.getString("user_name"),
                            obj.getString("user_photo")
                            );
                    messages.add(message);
                    if (lastMessageId == null || Integer.parseInt(obj.getString("citymessage_id")) > lastMessageId)
                        lastMessageId = Integer.parseInt(obj.getString("citymessage_id"));
                }
            } catch (Exception e) {
                Log.v("talnoria", "json error", e);
                Toast.makeText(CityMessageActivity.this, "Не удалось установить соединение", Toast.LENGTH_LONG).show();
            }

            adapter.setItems(messages);
            adapter.notifyDataSetChanged();
        }
    }

    class SendMessageTask extends ApiAsyncTask {
        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                f.F client = new f.F();

                String token = Preferences.get(CityMessageActivity.this,"__TOKEN__","");

                f.D.a_2 bodyBuilder  = new f.D.a_2();
                bodyBuilder.a(f.D.e);
                bodyBuilder.a("token",token);
                bodyBuilder.a("city_id",cityId);
                bodyBuilder.a("getOnlySent","1");

                bodyBuilder.a("citymessage_text",params[0]);

                if (lastMessageId != null)
                    bodyBuilder.a("start_id",String.valueOf(lastMessageId));

                f.D body = bodyBuilder.a();

                f.J.a_2 order = new f.J.a_2();
                order.b(getString(R.string.api_url) + "saveCityMessage");
                order.a(body);
                String result = client.a(order.a()).execute().a().e();

                Log.v("talnoria-result", result);

                return new JSONObject(result);

            } catch (Exception e) {
                Log.v("talnoria", "network error",e);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            sendButton.setEnabled(false);
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(JSONObject results) {
            processResponse(CityMessageActivity.this,results);
            messageInput.setText("");
            sendButton.setEnabled(true);

            messages = new ArrayList<CityMessage>();
            CityMessage message;
            try {

                JSONArray array = results.getJSONArray("citymessages");
                for (int i = 0; i < array.length(); i++) {
                    JSONObject obj = array.getJSONObject(i);
                    message = new CityMessage(
                            obj.getString("citymessage_id"),
                            obj.getString("user_toid"),
                            obj.getString("user_fromid"),
                            obj.getString("citymessage_text"),
                            obj.getString("citymessage_insdate"),
                            obj.getString("user_name"),
                            obj.getString("user_photo")
                    );
                    messages.add(message);
                    if (lastMessageId == null || Integer.parseInt(obj.getString("citymessage_id")) > lastMessageId)
                        lastMessageId = Integer.parseInt(obj.getString("citymessage_id"));
                }
            } catch (Exception e) {
                Log.v("talnoria", "json error", e);
            }

            adapter.setItems(messages);
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
    }

    private BroadcastReceiver messageReceiver = new CityMessageReceiver(this);
}
