package com.mimelor.soundbird.finchsoundbird;

import android.os.AsyncTask;

/**
 * A running "Track info" lookup, of a stream's statistics (MetadataFetchTask) or of a file's
 * tags (AssetInfoTask, RemoteMetadataTask). Results reach the callbacks in onPostExecute, on the
 * main thread, so a task stopped with cancel(true) delivers nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /** Receives a lookup's statistics. */
    interface Callback {

        /**
         * A stream's statistics; null when its status page was unusable, TrackResult.empty()
         * when it could not be fetched or the track is a file (which has no statistics).
         */
        void onTrackInfo(TrackResult result);

        /**
         * Called just before onTrackInfo when a stream's status page failed. url is the stream
         * url the task was given. code -1: the server answered with another status than 200;
         * -3: the page was not the seven values (these two will fail again); -2: the page could
         * not be fetched (network).
         */
        default void onError(String url, int code) {
        }
    }
}
