/*
 * Passes every broadcast it receives to the city chat screen's reloadMessages, ignoring the
 * intent's contents, so which broadcasts arrive depends only on the filter it is registered with.
 */
package ru.fenretia.talnoria.activities;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Registered while the city chat is shown: an "fcm_citymessage" broadcast reloads the messages.
 */
public class CityMessageReceiver extends BroadcastReceiver {
    private final CityMessageActivity activity;

    public CityMessageReceiver(CityMessageActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        activity.reloadMessages();
    }
}
