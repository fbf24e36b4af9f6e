/*
 * Fetches directions off the main thread and returns the parsed result on it. getDirections starts
 * a new HttpCommunicatorTask for each request. Its doInBackground builds a GET URL from
 * directionsUrl and the URL-encoded origin, destination, mode and key, reads the body and hands it
 * to DirectionApiResult.parseFromString. onPostExecute then passes the outcome, null on any
 * failure, to the ResponseCallback.
 */
package cz.dorvezo.softphone.wifimap;

import android.os.AsyncTask;
import android.support.annotation.MainThread;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class DirectionApiService {

    /**
     * The Directions web service's address.
     */
    public static String directionsUrl = "https://maps.googleapis.com/maps/api/directions/json";

    /**
     * Receives the parsed result, or null when the request failed or answered with a status other
     * than 200.
     */
    interface ResponseCallback {
        void onResponse(DirectionApiResult result);
    }

    @MainThread
    void getDirections(String from, String to, String mode, String apiKey, ResponseCallback callback) {
        // A fresh task is needed per call because an AsyncTask instance can be executed only once.
        final HttpCommunicatorTask httpCommunicatorTask = new HttpCommunicatorTask(from, to, mode, apiKey, callback);
        httpCommunicatorTask.execute();
    }

    private static class HttpCommunicatorTask extends AsyncTask<Void, Void, DirectionApiResult> {
        final String origin;
        final String destination;
        final String mode;
        final String apiKey;
        final ResponseCallback responseCallback;

        public HttpCommunicatorTask(String origin, String destination, String mode, String apiKey, ResponseCallback responseCallback) {
            this.origin = origin;
            this.destination = destination;
            this.mode = mode;
            this.apiKey = apiKey;
            this.responseCallback = responseCallback;
        }

        @Override
        protected DirectionApiResult doInBackground(Void... voids) {
            try {
                StringBuilder queryStringBuilder = new StringBuilder();
                final String charset = "UTF-8";

                // Every value goes through URLEncoder, so spaces or '&' in a place name cannot
                // split the query.
                queryStringBuilder.append("?")
                        .append("origin=").append(URLEncoder.encode(origin, charset))
                        .append("&destination=").append(URLEncoder.encode(destination, charset))
                        .append("&mode=").append(URLEncoder.encode(mode, charset))
                        .append("&key=").append(URLEncoder.encode(apiKey, charset));

                URL url = new URL(directionsUrl + queryStringBuilder.toString());

                final HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
                try {
                    int responseCode = urlConnection.getResponseCode();
                    if (responseCode == HttpURLConnection.HTTP_OK) {
                        BufferedReader in = new BufferedReader(
                                new InputStreamReader(urlConnection.getInputStream()));
                        String inputLine;
                        StringBuilder response = new StringBuilder();

                        // Lines are joined without separators; for JSON this is harmless, since
                        // raw line breaks can only occur between tokens.
                        while ((inputLine = in.readLine()) != null) {
                            response.append(inputLine);
                        }
                        in.close();

                        return DirectionApiResult.parseFromString(response.toString());
                    }
                } finally {
                    // Runs after a successful parse, a non-200 status or a read error alike, so
                    // the connection is released in each case.
                    urlConnection.disconnect();
                }
            } catch (MalformedURLException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }

            return null;
        }

        @Override
        @MainThread
        protected void onPostExecute(DirectionApiResult directionApiResult) {
            super.onPostExecute(directionApiResult);
            // Runs on the main thread and calls the callback even when the result is null.
            responseCallback.onResponse(directionApiResult);
        }
    }

}
