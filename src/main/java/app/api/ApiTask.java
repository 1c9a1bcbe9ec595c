package app.api;

import android.os.AsyncTask;

import com.obvaza.adminv2.arsenal.PostJsonTask;

import app.callbacks.StatusCallback;

/**
 * execute(callback, url, database, apiKey, body): POSTs the JSON body; the callback gets (true, reply) or (false, null).
 */
public class ApiTask extends AsyncTask<Object, Void, String> {
    private StatusCallback callback;

    @Override
    protected String doInBackground(Object... args) {
        // The callback is kept so onPostExecute can answer it on the main thread.
        callback = (StatusCallback) args[0];
        try {
            // Any failure, including an HTTP error status, reaches the callback as (false, null).
            // An empty reply still counts as success.
            return PostJsonTask.post((String) args[1], (String) args[2], (String) args[3], (String) args[4]);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        callback.onResult(result != null, result);
    }
}
