/*
 * Socket.io disconnect handler for the city chat: it only writes a verbose log line and leaves the
 * activity and its list untouched.
 */
package ru.fenretia.talnoria.activities;

import android.util.Log;

import io.socket.emitter.Emitter;

public class SocketDisconnectListener implements Emitter.Listener {
    public SocketDisconnectListener(CityMessageActivity activity) {
    }

    @Override
    public void call(Object... args) {
        Log.v("talnoria-socket", "socket.io disconnected");
    }
}
