package com.mimelor.soundbird.finchsoundbird;

import android.text.Html;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Reads a live stream's statistics from its SHOUTcast status page: execute(streamUrl) fetches
 * http://host:port/7.html of that stream, whose body holds seven comma-separated values.
 */
final class MetadataFetchTask extends TrackInfoTask<String, TrackResult> {

    static final int ERROR_STATUS = -1;
    static final int ERROR_NETWORK = -2;
    static final int ERROR_PAGE = -3;

    /** SHOUTcast servers send the page only to browsers; other clients get the audio. */
    private static final String USER_AGENT = "Mozilla/5.0 (Linux; Android) AppleWebKit/537.36"
            + " (KHTML, like Gecko) Chrome/90.0 Mobile Safari/537.36";
    /** Lookups run one at a time, so a server that never answers must not hold up later ones. */
    private static final int TIMEOUT_MILLIS = 15000;

    private final Callback callback;
    private String url;
    private int error;

    MetadataFetchTask(Callback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackResult doInBackground(String... urls) {
        url = urls[0];
        HttpURLConnection connection = null;
        try {
            URL stream = new URL(url);
            connection = (HttpURLConnection) new URL(stream.getProtocol(), stream.getHost(),
                    stream.getPort(), "/7.html").openConnection();
            connection.setRequestProperty("User-Agent", USER_AGENT);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                error = ERROR_STATUS;
                return null;
            }
            StringBuilder page = new StringBuilder();
            BufferedReader reader = new BufferedReader(
                    new InputStreamReader(connection.getInputStream(), "UTF-8"));
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                page.append(line);
            }
            reader.close();
            // The title may hold commas itself, so it takes whatever follows the sixth one.
            String[] values = Html.fromHtml(page.toString()).toString().trim().split(",", 7);
            if (values.length < 7) {
                error = ERROR_PAGE;
                return null;
            }
            return new TrackResult(Integer.parseInt(values[0].trim()),
                    Integer.parseInt(values[1].trim()), Integer.parseInt(values[2].trim()),
                    Integer.parseInt(values[3].trim()), Integer.parseInt(values[4].trim()),
                    Integer.parseInt(values[5].trim()), values[6].trim());
        } catch (NumberFormatException e) {
            error = ERROR_PAGE;
            return null;
        } catch (IOException e) {
            error = ERROR_NETWORK;
            return TrackResult.empty();
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(TrackResult result) {
        if (error != 0) {
            callback.onError(url, error);
        }
        callback.onTrackInfo(result);
    }
}
