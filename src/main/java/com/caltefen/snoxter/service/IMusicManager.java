/*
 * Package-private contract for stepping through playlists and songs by index: counts, the current
 * playlist and song positions, and names. getSongsCount and getSongName each have an overload that
 * takes an extra index.
 */
package com.caltefen.snoxter.service;

interface IMusicManager {
	public abstract int getPlaylistCount();

	public abstract int getSongsCount();

	public abstract int getCurrentPlaylist();

	public abstract void setCurrentPlaylist(int index);

	public abstract int getCurrentSong();

	public abstract void setCurrentSong(int index);

	public abstract int getSongsCount(int index);

	public abstract String getCurrentPlaylistName();

	public abstract String getPlaylistName(int index);

	public abstract String getSongName(int index);
	public abstract String getSongName(int playlistIndex, int songIndex);

}
