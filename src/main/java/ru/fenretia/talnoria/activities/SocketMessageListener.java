/*
 * Socket.io handler for incoming city chat messages. It parses the first event argument as JSON on
 * the socket's thread and builds a CityMessage there. It then posts a Runnable that appends the
 * message to the activity's adapter, so lastMessageId and the list are only touched on the UI
 * thread. Any parse failure is logged and the event is dropped.
 */
package ru.fenretia.talnoria.activities;

import android.util.Log;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import app.talnoria.Prefs;
import io.socket.emitter.Emitter;
import ru.fenretia.talnoria.CityMessage;

/**
 * Each socket event carries one city message with the fields of getCityMessageList. It is added
 * on the UI thread, unless its id is not above the last one already shown. One's own messages are
 * skipped: the saveCityMessage reply (getOnlySent) shows them.
 */
public class SocketMessageListener implements Emitter.Listener {
    private final CityMessageActivity activity;

    public SocketMessageListener(CityMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object... args) {
        Log.v("talnoria-socket", "socket.io message");
        try {
            JSONObject obj = new JSONObject(args[0].toString());
            if (obj.getString("user_fromid").equals(Prefs.INSTANCE.getPreference(activity, "__USER__", ""))) return;
            // Parsed before posting, so a non-numeric id throws here and the event is only logged,
            // never shown.
            final int id = Integer.parseInt(obj.getString("citymessage_id"));
            final CityMessage message = new CityMessage(
                    obj.getString("citymessage_id"),
                    obj.getString("user_toid"),
                    obj.getString("user_fromid"),
                    obj.getString("citymessage_text"),
                    obj.getString("citymessage_insdate"),
                    obj.getString("user_name"),
                    obj.getString("user_photo")
            );
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // Checked on the UI thread, where lastMessageId is also written. With
                    // lastMessageId 40, ids 40 and 39 are dropped, while 41 is shown and becomes
                    // the new last id.
                    if (activity.lastMessageId != null && id <= activity.lastMessageId) return;
                    activity.lastMessageId = id;
                    List<CityMessage> messages = new ArrayList<CityMessage>();
                    messages.add(message);
                    activity.adapter.addItems(messages);
                    activity.adapter.notifyDataSetChanged();
                }
            });
        } catch (Exception e) {
            Log.v("talnoria-socket", "socket.io json error", e);
        }
    }
}
