package com.calteto.m74ef9271d;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads the station's API: a GET of a resource under the API base URL setting.
 */
public class APIManager {

    /**
     * Returns the body of the resource as a JSONObject, or null on any network or JSON failure.
     */
    public static JSONObject getDataFromServer(String resource) {
        // The resource is appended as is, so the base setting must end with the separator: a base
        // ending in "/" and "NowPlaying" read "<base>NowPlaying".
        try {
            URL url = new URL(ConfigSingleton.getInstance().getApiUrl() + resource);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // For an HTTP error status such as 404, getInputStream throws an IOException, so error
            // bodies are never parsed.
            try (InputStream input = connection.getInputStream()) {
                ByteArrayOutputStream body = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                for (int n; (n = input.read(buffer)) != -1; ) {
                    body.write(buffer, 0, n);
                }
                // The body is decoded as UTF-8 whatever the response says.
                return new JSONObject(body.toString("UTF-8"));
            } finally {
                // Runs on every path, so a failed read still releases the connection.
                connection.disconnect();
            }
        } catch (IOException | JSONException e) {
            e.printStackTrace();
            // Callers must treat null as "no data this time".
            return null;
        }
    }
}
