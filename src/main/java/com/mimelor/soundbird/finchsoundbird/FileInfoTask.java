package com.mimelor.soundbird.finchsoundbird;

import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * The common part of AssetInfoTask and RemoteMetadataTask: reads a file's tags with
 * MediaMetadataRetriever. A tag callback gets them; a statistics callback gets
 * TrackResult.empty(), as a file has no stream statistics, and the file is then not read.
 */
abstract class FileInfoTask<Params> extends TrackInfoTask<Params, AudioMetaData> {

    private final Callback callback;
    private final AssetInfoCallback tagCallback;

    FileInfoTask(Callback callback) {
        this.callback = callback;
        this.tagCallback = null;
    }

    FileInfoTask(AssetInfoCallback tagCallback) {
        this.callback = null;
        this.tagCallback = tagCallback;
    }

    /** Opens the source on the retriever. */
    abstract void setSource(MediaMetadataRetriever retriever, Params source) throws IOException;

    @SafeVarargs
    @Override
    protected final AudioMetaData doInBackground(Params... sources) {
        if (tagCallback == null) {
            return AudioMetaData.empty;
        }
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            setSource(retriever, sources[0]);
            return new AudioMetaData(retriever);
        } catch (IOException | RuntimeException e) {
            return AudioMetaData.empty;
        } finally {
            try {
                retriever.release();
            } catch (IOException ignored) {
                // declared since API 29; the tags are read by now
            }
        }
    }

    @Override
    protected void onPostExecute(AudioMetaData info) {
        if (tagCallback != null) {
            tagCallback.handleInfo(info);
        } else {
            callback.onTrackInfo(TrackResult.empty());
        }
    }
}
