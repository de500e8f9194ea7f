package com.mimelor.soundbird.finchsoundbird;

/**
 * Receives the tags an AssetInfoTask or RemoteMetadataTask read, on the main thread; never null,
 * AudioMetaData.empty when the file could not be read.
 */
interface AssetInfoCallback {
    void handleInfo(AudioMetaData info);
}
