/*
 * Binds the Audio267944 player screen to playlist 267923 by returning that id, the Audio267923
 * string, array and layout resources, and Audio267923_PlaylistManager. Status checks and the
 * current playlist go through that manager's static methods, so changing the manager class means
 * changing every forwarding method below to match.
 */
package com.mimelor.soundbird.finchsoundbird;

/**
 * The player screen of playlist 267923: Audio267944's screen with this id's playlist, cache and key
 * files, resources and PlaylistManager.
 */
public class Audio267923 extends Audio267944 {

	@Override
	protected String getAudioId() {
		return "267923";
	}

	@Override
	protected int getTitleResId() {
		return R.string.Audio267923_activity_title;
	}

	@Override
	protected int getTrackFilesResId() {
		return R.array.Audio267923_track_files;
	}

	@Override
	protected int getTrackTitlesResId() {
		return R.array.Audio267923_track_titles;
	}

	@Override
	protected int getTrackDescriptionsResId() {
		return R.array.Audio267923_track_descriptions;
	}

	@Override
	protected int getTrackTypesResId() {
		return R.array.Audio267923_track_types;
	}

	@Override
	protected int getRowLayoutResId() {
		return R.layout.audio_list_row_audio267923;
	}

	/**
	 * Returned as a Class object, while the methods below call the same class directly; both have
	 * to name the same manager.
	 */
	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio267923_PlaylistManager.class;
	}

	@Override
	protected boolean isManagerLoading() {
		return Audio267923_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isManagerExpanding() {
		return Audio267923_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isManagerSaving() {
		return Audio267923_PlaylistManager.isSaving(this);
	}

	@Override
	protected PlaylistStatus readManagerStatus() {
		return Audio267923_PlaylistManager.readStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio267923_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio267923_PlaylistManager.setCurrentPlaylist(playlist);
	}

	@Override
	protected TrackInfoTask.Callback newStreamCallback(AudioItem item) {
		return new Audio267923LoadCallback(this, item);
	}

	/**
	 * The asset-tags callback blanks artist, album and year on null info; the failed-asset
	 * runnable always blanks them.
	 */
	@Override
	protected AssetInfoCallback newFileTagsCallback(AudioItem item) {
		return new Audio267923TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable newAssetFailedRunnable(AudioItem item) {
		return new Audio267923ResetRunnable(this, item);
	}

	/**
	 * The runnable made here only closes dialog 3 and shows a long toast.
	 */
	@Override
	protected Runnable newNoItemRunnable() {
		return new Audio267923ErrorRunnable(this);
	}
}
