/*
 * Runs one city's chat screen. Messages are fetched over HTTP into a list anchored at the bottom,
 * new ones are posted with the send button, and a mute option toggles a push topic subscription.
 * The city id and token come from stored preferences. lastMessageId, the highest message id seen
 * so far, is shared by both tasks: each request asks only for messages after it, and each response
 * moves it forward. onResume reloads, connects the socket and registers the broadcast receiver,
 * and onPause undoes the socket and the receiver, so the two must stay paired.
 */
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

import com.google.firebase.messaging.FirebaseMessaging;

import io.socket.client.IO;
import io.socket.client.Socket;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import app.talnoria.Prefs;
import okhttp3.FormBody;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import ru.fenretia.talnoria.ApiAsyncTask;
import ru.fenretia.talnoria.CityMessage;
import ru.fenretia.talnoria.R;
import ru.fenretia.talnoria.adapters.CityMessageAdapter;

public class CityMessageActivity extends BaseDrawerActivity implements SwipeRefreshLayout.OnRefreshListener {
    /**
     * Set from preferences in onCreate. It is sent as city_id, used in the push topic name and
     * parsed as an int notification id, so it must hold a decimal integer.
     */
    public String cityId = null;
    public SwipeRefreshLayout refreshLayout;
    Toolbar toolbar;
    EditText messageInput;
    ImageButton sendButton;
    CityMessageAdapter adapter;
    List<CityMessage> messages;
    /**
     * Highest citymessage_id received. Null means nothing has loaded yet, which makes
     * reloadMessages clear the list and makes both requests leave out start_id.
     */
    public Integer lastMessageId;
    public RecyclerView recyclerView;
    /**
     * Kept so that a new reload can cancel the one still running.
     */
    protected LoadMessagesTask loadTask;
    Socket socket;

    @Override
    public void onRefresh() {
        reloadMessages();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getLayoutInflater().inflate(R.layout.activity_citymessage, getDrawerFrame(), true);
        setContentView(getNavBinding().getRoot());
        cityId = Prefs.INSTANCE.getPreference(this,"__CITY__","");
        String cityName = Prefs.INSTANCE.getPreference(this,"__CITYNAME__","");

        setupDrawer();

        refreshLayout = findViewById(R.id.refresh);
        refreshLayout.setOnRefreshListener(this);
        refreshLayout.setEnabled(true);

        adapter = new CityMessageAdapter();
        recyclerView = findViewById(R.id.rv);
        recyclerView.setAdapter(adapter);

        LinearLayoutManager llm = new LinearLayoutManager(this);
        // Stacking from the end keeps the newest messages, which are appended last, in view at the
        // bottom.
        llm.setStackFromEnd(true);
        recyclerView.setLayoutManager(llm);

        messageInput = findViewById(R.id.editText);

        toolbar = findViewById(R.id.toolbar);
        toolbar.setTitle("Городской чат");
        toolbar.setSubtitle(cityName);

        sendButton = findViewById(R.id.button);
        sendButton.setOnClickListener(new View.OnClickListener(){
            public void onClick(View v) {
                // The text is read at click time and passed as params[0]; the field is not cleared
                // here.
                new SendMessageTask().execute(messageInput.getText().toString());
            }
        });

        try {
            Log.v("talnoria-socket", "begin");
            IO.Options opts = new IO.Options();
            // Socket options: a 30-second connect timeout, up to 10 reconnect attempts 1000 ms
            // apart, and a fresh connection rather than a shared one.
            opts.timeout = 30000;
            opts.reconnection = true;
            opts.reconnectionAttempts = 10;
            opts.reconnectionDelay = 1000;
            opts.forceNew = true;
            socket  = IO.socket("http://chat-server.example:7071", opts);
            Log.v("talnoria-socket", "socket created");

            // Listeners are registered before any connect, which happens only in onResume.
            socket.on("connect", new SocketConnectListener(this));
            socket.on("message", new SocketMessageListener(this));
            socket.on("disconnect", new SocketDisconnectListener(this));

            Log.v("talnoria-socket", "end");

        } catch (Exception e) {
            Log.v("talnoria-socket", "socket.io error",e);
        }

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_citymessage, menu);
        // Brings menu item visibility and the topic subscription in line with the stored mute
        // value as soon as the menu exists.
        updateMuteMenu();
        return true;
    }

    @Override
    public final boolean onOptionsItemSelected(MenuItem item) {
        // Stores "1" to mute and "0" to unmute. The menu is resynced for every item, including
        // items this switch ignores, before the item is passed on.
        switch (item.getItemId()) {
            case R.id.menu_item_unblock:
                Prefs.INSTANCE.setPreference(this,"__MUTE_CITYCHAT__","0");
                break;
            case R.id.menu_item_block:
                Prefs.INSTANCE.setPreference(this,"__MUTE_CITYCHAT__","1");
                break;
        }
        updateMuteMenu();

        return super.onOptionsItemSelected(item);
    }

    protected void onPause()
    {
        super.onPause();
        Log.v("talnoria-socket", "socket.io begin disconnect");
        // The receiver is unregistered on every pause because onResume registers it again, and
        // unregistering a receiver that is not registered throws.
        socket.disconnect();

        getApplicationContext().unregisterReceiver(messageReceiver);
    }
    @Override
    public void onResume()
    {
        super.onResume();
        // Reloads first so that messages missed while paused are fetched from after lastMessageId.
        reloadMessages();

        Log.v("talnoria-socket", "socket.io begin connect");
        socket.connect();

        // Registered on the application context, so onPause must unregister it from that same
        // context.
        getApplicationContext().registerReceiver(messageReceiver,
                new IntentFilter("fcm_citymessage"));
    }

    public void updateMuteMenu() {
        // Only "1" means muted. Any other value, including the empty default, is rewritten to "0"
        // and treated as unmuted.
        String mute = Prefs.INSTANCE.getPreference(this,"__MUTE_CITYCHAT__","");

        if (mute.equals("1")) {
            // The push topic is "city-" plus the city id; unsubscribing stops city chat pushes for
            // this city.
            FirebaseMessaging.getInstance().unsubscribeFromTopic("city-" + cityId);

            toolbar.getMenu().findItem(R.id.menu_item_block).setVisible(false);
            toolbar.getMenu().findItem(R.id.menu_item_unblock).setVisible(true);
        } else {
            if (!mute.equals("0")) {
                Prefs.INSTANCE.setPreference(this, "__MUTE_CITYCHAT__", "0");
            }
            FirebaseMessaging.getInstance().subscribeToTopic("city-" + cityId);
            toolbar.getMenu().findItem(R.id.menu_item_block).setVisible(true);
            toolbar.getMenu().findItem(R.id.menu_item_unblock).setVisible(false);
        }
    }
    protected void reloadMessages() {
        // Only a first load clears the list; later loads append whatever the server returns after
        // lastMessageId.
        if (lastMessageId == null) {
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
        NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
        // Dismisses any pending notification for this city, tagged "citymessage" and numbered with
        // the city id.
        notificationManager.cancel("citymessage", Integer.parseInt(cityId));

        // Only one load is meant to be active, so the older one is asked to cancel before its
        // replacement starts.
        if (loadTask != null) loadTask.cancel(true);
        loadTask = new LoadMessagesTask();
        loadTask.execute();
    }
    private class LoadMessagesTask extends ApiAsyncTask {
        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                String token = Prefs.INSTANCE.getPreference(CityMessageActivity.this,"__TOKEN__","");

                FormBody.Builder formBuilder = new FormBody.Builder();

                formBuilder.add("city_id",cityId);
                formBuilder.add("token",token);
                if (lastMessageId != null)
                formBuilder.add("start_id",String.valueOf(lastMessageId));
                FormBody body = formBuilder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(getString(R.string.api_url) + "getCityMessageList");
                requestBuilder.post(body);
                String result = client.newCall(requestBuilder.build()).execute().body().string();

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
            refreshLayout.setRefreshing(false);
            // A null result only stops the spinner and leaves the list, the input and the send
            // button as they were.
            if (results == null) {
                return;
            }
            processResponse(CityMessageActivity.this,results);
            messages = new ArrayList<CityMessage>();
            CityMessage message;
            try {
                // Input and sending are switched on once any non-null response has arrived.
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
                    // Tracks the maximum id whatever the order. For example, ids 5, 9, 7 set
                    // lastMessageId to 5, then 9, and it stays 9 as the next start_id.
                    if (lastMessageId == null || Integer.parseInt(obj.getString("citymessage_id")) > lastMessageId)
                        lastMessageId = Integer.parseInt(obj.getString("citymessage_id"));
                }
            } catch (Exception e) {
                // If a field is missing, the messages parsed before it are still appended below,
                // and a connection toast is shown.
                Log.v("talnoria", "json error", e);
                Toast.makeText(CityMessageActivity.this, getText(R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show();
            }

            // Appends rather than replaces, so a reload adds only what this response contains.
            adapter.addItems(messages);
            adapter.notifyDataSetChanged();
        }
    }

    class SendMessageTask extends ApiAsyncTask {
        @Override
        protected JSONObject doInBackground(String... params) {
            try {
                OkHttpClient client = new OkHttpClient();

                String token = Prefs.INSTANCE.getPreference(CityMessageActivity.this,"__TOKEN__","");

                MultipartBody.Builder bodyBuilder  = new MultipartBody.Builder();
                bodyBuilder.setType(MultipartBody.FORM);
                // The reply is read for a citymessages array, which onPostExecute merges exactly
                // like a load.
                bodyBuilder.addFormDataPart("token",token);
                bodyBuilder.addFormDataPart("city_id",cityId);
                bodyBuilder.addFormDataPart("getOnlySent","1");

                bodyBuilder.addFormDataPart("citymessage_text",params[0]);

                if (lastMessageId != null)
                    bodyBuilder.addFormDataPart("start_id",String.valueOf(lastMessageId));

                MultipartBody body = bodyBuilder.build();

                Request.Builder requestBuilder = new Request.Builder();
                requestBuilder.url(getString(R.string.api_url) + "saveCityMessage");
                requestBuilder.post(body);
                String result = client.newCall(requestBuilder.build()).execute().body().string();

                Log.v("talnoria-result", result);

                return new JSONObject(result);

            } catch (Exception e) {
                Log.v("talnoria", "network error",e);
                return null;
            }
        }

        @Override
        protected void onPreExecute() {
            // Disabling the button blocks a second send until this one returns.
            sendButton.setEnabled(false);
            refreshLayout.setRefreshing(true);
        }

        @Override
        protected void onPostExecute(JSONObject results) {
            processResponse(CityMessageActivity.this,results);
            // The typed text is kept until the server has saved it.
            if (results != null && results.optBoolean("success")) messageInput.setText("");
            // Re-enabled whether or not the save succeeded, so the user can retry with the text
            // still in place.
            sendButton.setEnabled(true);

            messages = new ArrayList<CityMessage>();
            CityMessage message;
            try {

                // A reply without citymessages lands in the catch, which only logs; whatever was
                // parsed before that is still appended and still advances lastMessageId.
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

            adapter.addItems(messages);
            adapter.notifyDataSetChanged();
            refreshLayout.setRefreshing(false);
        }
    }

    /**
     * Created with this activity so that "fcm_citymessage" broadcasts can reach it; registration
     * follows onResume and onPause.
     */
    private BroadcastReceiver messageReceiver = new CityMessageReceiver(this);
}
