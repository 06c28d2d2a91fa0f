/*
 * Declares what a content manager offers: loading albums and per-album item lists, choosing the
 * current album, building item URLs, counting items and albums, and supplying a gallery adapter
 * and a spinner adapter. Albums are passed around as ContentManager.AlbumDescription.
 */
package com.caltefen.snoxter.service;

import android.content.Context;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;

import java.util.ArrayList;

public interface IContentManager {
	/**
	 * As an interface field this is implicitly static and final.
	 */
	public static String LAST_SPINNER_ITEM = "Latest";

	/**
	 * Declares nothing beyond BaseAdapter.
	 */
	public abstract class Adapter extends BaseAdapter{
		
		
	}

	public abstract boolean initAlbumsAll();

	public abstract void initAlbums();

	public abstract void updateData(int flag);

	public abstract void getItemsListFromServer(ContentManager.AlbumDescription ad);

	/**
	 * In ImagesManagerDefault, true means the album's cached list file was read, and false means
	 * it was missing or the read failed.
	 */
	public abstract boolean getItemsListFromFile(ContentManager.AlbumDescription ad);

	public abstract void setAdapter(String album);

	public abstract BaseAdapter getAdapter();

	public abstract void selectAlbum(final int position);

	public abstract ArrayList<String> getAlbumNames();

	public abstract ArrayList<String> getItemUrls();

	public abstract String getItemUrl(int position, boolean full_size);

	public abstract ArrayList<String> getItemURLsByAlbum(String album,
			boolean isFull);

	public abstract int getItemCount(String album);

	public abstract void setItemCount(String album);

	public abstract int getAlbumsCount();

	public abstract int getLastItemsCount();

	public abstract ArrayAdapter<String> getSpinnerAdapter(Context context,
			int spinnerItem);

	public abstract void setCurrentAlbum(String albumName);

	public abstract String getCurrentAlbum();

}
