/*
 * Supplies the per-playlist values and objects that Audio267944's hooks ask for: a fixed id
 * string, resource ids for the title, the four track arrays and the row layout, and the
 * Audio267916_PlaylistManager class. Status queries and the current playlist are forwarded to that
 * manager's static methods. The four factories return this screen's own callbacks and runnables,
 * each bound to this activity.
 */
package com.mimelor.soundbird.finchsoundbird;

/**
 * The player screen of playlist 267916: Audio267944's screen with this id's playlist, cache and key
 * files, resources and PlaylistManager.
 */
public class Audio267916 extends Audio267944 {

	@Override
	protected String getAudioId() {
		return "267916";
	}

	@Override
	protected int getTitleResId() {
		return R.string.Audio267916_activity_title;
	}

	@Override
	protected int getTrackFilesResId() {
		return R.array.Audio267916_track_files;
	}

	@Override
	protected int getTrackTitlesResId() {
		return R.array.Audio267916_track_titles;
	}

	@Override
	protected int getTrackDescriptionsResId() {
		return R.array.Audio267916_track_descriptions;
	}

	@Override
	protected int getTrackTypesResId() {
		return R.array.Audio267916_track_types;
	}

	@Override
	protected int getRowLayoutResId() {
		return R.layout.audio_list_row_audio267916;
	}

	@Override
	protected Class<?> getPlaylistManagerClass() {
		return Audio267916_PlaylistManager.class;
	}

	/**
	 * Loading, expanding and saving flags and the status are read with this activity as context;
	 * the playlist getter and setter take none.
	 */
	@Override
	protected boolean isManagerLoading() {
		return Audio267916_PlaylistManager.isLoading(this);
	}

	@Override
	protected boolean isManagerExpanding() {
		return Audio267916_PlaylistManager.isExpanding(this);
	}

	@Override
	protected boolean isManagerSaving() {
		return Audio267916_PlaylistManager.isSaving(this);
	}

	@Override
	protected PlaylistStatus readManagerStatus() {
		return Audio267916_PlaylistManager.readStatus(this);
	}

	@Override
	protected Playlist getManagerPlaylist() {
		return Audio267916_PlaylistManager.getCurrentPlaylist();
	}

	@Override
	protected void setManagerPlaylist(Playlist playlist) {
		Audio267916_PlaylistManager.setCurrentPlaylist(playlist);
	}

	/**
	 * The stream callback stores error HTML in lastBadHtml only for codes -3 and -1.
	 */
	@Override
	protected TrackInfoTask.Callback newStreamCallback(AudioItem item) {
		return new Audio267916LoadCallback(this, item);
	}

	@Override
	protected AssetInfoCallback newFileTagsCallback(AudioItem item) {
		return new Audio267916TrackInfoCallback(this, item);
	}

	@Override
	protected Runnable newAssetFailedRunnable(AudioItem item) {
		return new Audio267916ResetRunnable(this, item);
	}

	@Override
	protected Runnable newNoItemRunnable() {
		return new Audio267916ErrorRunnable(this);
	}
}
