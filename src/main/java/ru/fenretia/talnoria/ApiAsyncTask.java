/*
 * Gives the older background requests one shared way to report a reply: a missing reply shows a
 * connection toast, and any other reply is passed on to ApiClient's error handling.
 */
package ru.fenretia.talnoria;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import org.json.JSONObject;

import app.talnoria.ApiClient;

/**
 * Base of the older screens' requests, which run on a background thread and hand the parsed reply
 * to onPostExecute.
 */
public abstract class ApiAsyncTask extends AsyncTask<String, Void, JSONObject> {
    // A null reply (no connection or no JSON) shows the connection error; otherwise the server's
    // error is shown and needAuth clears the stored login, as ApiClient does.
    protected void processResponse(Context context, JSONObject response) {
        if (response == null) {
            Toast.makeText(context, context.getText(R.string.failed_to_establish_connection), Toast.LENGTH_LONG).show();
            return;
        }
        // Every non-null reply reaches this call, successful ones included, so what is shown for
        // them depends on showError.
        ApiClient.Companion.showError(context, response);
    }
}
