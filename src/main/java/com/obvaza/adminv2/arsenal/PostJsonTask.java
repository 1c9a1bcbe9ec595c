package com.obvaza.adminv2.arsenal;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import app.listeners.DataCallback;

/**
 * execute(url, body, database, apiKey): POSTs the JSON body; the reply or the error text goes to the callback.
 */
public class PostJsonTask extends AsyncTask<String, Void, String> {
    private final DataCallback callback;
    private String error;

    public PostJsonTask(DataCallback callback) {
        this.callback = callback;
    }

    /** POST of a JSON body with the Database and API_KEY headers; an HTTP error throws with its reason. */
    public static String post(String url, String database, String apiKey, String body) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod("POST");
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setRequestProperty("Database", database);
        connection.setRequestProperty("API_KEY", apiKey);
        try (OutputStream out = connection.getOutputStream()) {
            // The body is sent as UTF-8 bytes.
            out.write(body.getBytes("UTF-8"));
        }
        // Only 400 and above throw. The reason phrase can be null, so onError may receive null.
        if (connection.getResponseCode() >= 400) throw new IOException(connection.getResponseMessage());
        // "\\A" makes the whole stream one token. An empty reply gives "".
        Scanner reply = new Scanner(connection.getInputStream(), "UTF-8").useDelimiter("\\A");
        return reply.hasNext() ? reply.next() : "";
    }

    @Override
    protected String doInBackground(String... args) {
        try {
            // execute passes (url, body, database, apiKey), but post takes (url, database, apiKey,
            // body).
            return post(args[0], args[2], args[3], args[1]);
        } catch (Exception e) {
            error = e.getMessage();
            return null;
        }
    }

    @Override
    protected void onPostExecute(String result) {
        // Runs on the main thread. An empty reply is a success, since only null means failure.
        if (result != null) callback.onSuccess(result);
        else callback.onError(error);
    }
}
