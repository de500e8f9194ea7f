package com.mimelor.soundbird.finchsoundbird;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;

import java.io.IOException;

/**
 * Reads the tags of an asset: execute(afd) with a descriptor from getAssets().openFd, which the
 * task closes.
 */
final class AssetInfoTask extends FileInfoTask<AssetFileDescriptor> {

    AssetInfoTask(Callback callback) {
        super(callback);
    }

    AssetInfoTask(AssetInfoCallback callback) {
        super(callback);
    }

    @Override
    void setSource(MediaMetadataRetriever retriever, AssetFileDescriptor afd) throws IOException {
        try {
            retriever.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
        } finally {
            afd.close();
        }
    }
}
