package com.mimelor.soundbird.finchsoundbird;

import android.media.MediaMetadataRetriever;

/**
 * The tags of an asset or local audio file, as MediaMetadataRetriever reads them. Any tag the
 * file lacks is null.
 */
final class AudioMetaData {

    /** The file could not be read; callers compare results with this object by reference. */
    static final AudioMetaData empty = new AudioMetaData(null, null, null, null, null);

    private final String title;
    private final String album;
    private final String artist;
    private final String year;
    private final String genre;

    private AudioMetaData(String title, String album, String artist, String year, String genre) {
        this.title = title;
        this.album = album;
        this.artist = artist;
        this.year = year;
        this.genre = genre;
    }

    /** The tags of the file the retriever has open. */
    AudioMetaData(MediaMetadataRetriever retriever) {
        this(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR),
                retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE));
    }

    String getTitle() {
        return title;
    }

    String getAlbum() {
        return album;
    }

    String getArtist() {
        return artist;
    }

    String getYear() {
        return year;
    }

    String getGenre() {
        return genre;
    }

    /**
     * MediaMetadataRetriever has no comment tag, so there is never one; callers then show the
     * item's own description.
     */
    String getComment() {
        return null;
    }
}
