package com.mimelor.soundbird.finchsoundbird;

import android.media.MediaMetadataRetriever;
import android.webkit.URLUtil;

import java.util.HashMap;

/**
 * Reads the tags of a track that is not an asset: execute(uri) with a local file path or an
 * http(s) url, which the retriever fetches itself.
 */
final class RemoteMetadataTask extends FileInfoTask<String> {

    RemoteMetadataTask(Callback callback) {
        super(callback);
    }

    RemoteMetadataTask(AssetInfoCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, String uri) {
        if (URLUtil.isNetworkUrl(uri)) {
            retriever.setDataSource(uri, new HashMap<String, String>());
        } else {
            retriever.setDataSource(uri);
        }
    }
}
