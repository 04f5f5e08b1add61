/*
 * Socket.io connect handler for the city chat: it logs the connect and asks to join the city's
 * room through the activity's own socket.
 */
package ru.fenretia.talnoria.activities;

import android.util.Log;

import io.socket.emitter.Emitter;

/**
 * On connect, joins the city's room, named like its push topic: "city-" and the city id.
 */
public class SocketConnectListener implements Emitter.Listener {
    private final CityMessageActivity activity;

    public SocketConnectListener(CityMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void call(Object... args) {
        Log.v("talnoria-socket", "socket.io connected");
        // cityId is read at each connect, so every reconnect emits again; e.g. cityId 12 sends
        // "city-12".
        activity.socket.emit("room", "city-" + activity.cityId);
    }
}
