/*
 * Content manager whose only override with logic is getAlbumNames, which builds a list of album
 * names from the shared m_allAlbums list. Every other override returns null, zero or false, or
 * does nothing.
 */
package com.caltefen.snoxter.service;

import android.content.Context;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Iterator;

public class FileUploadManagerDefault extends ContentManager {
	public java.lang.String url;
	/**
	 * Albums whose hash equals this marker are left out of getAlbumNames.
	 */
	private final java.lang.String	VIRTUAL_HASH = "XXX";

	public FileUploadManagerDefault(Context context, java.lang.String token) {
		super(context, token);
		
	}

	@Override
	public java.lang.String getItemUrl(int position, boolean full_size) {
		return null;
	}

	@Override
	public ArrayList<java.lang.String> getItemURLsByAlbum(java.lang.String album, boolean full_size) {
		return null;
	}

	@Override
	public void initAlbums() {
		
	}

	@Override
	public boolean getItemsListFromFile(AlbumDescription ad) {
		
		return false;
	}

	@Override
	public void getItemsListFromServer(AlbumDescription ad) {
		
	}

	@Override
	public void updateData(int flag) {
		

	}

	@Override
	public void setAdapter(java.lang.String album) {
		

	}

	@Override
	public void selectAlbum(int position) {
		

	}

	@Override
	public ArrayList<java.lang.String> getAlbumNames() {
		// Locks m_allAlbums so that code holding the same lock cannot change the list during the
		// iteration.
		synchronized (m_allAlbums) {

			ArrayList<java.lang.String> al = new ArrayList<java.lang.String>();
			// Autoselect always comes first, so each listed album sits one position later than its
			// place among the kept albums, and each skipped virtual album moves the later ones up.
			al.add("Autoselect");
			
			Iterator<AlbumDescription> it = m_allAlbums.iterator();
			while (it.hasNext()) {
				AlbumDescription ad = it.next();
				// ad.hash must not be null here, or equals throws; the list shows fullName, not
				// name.
				if (ad.hash.equals(VIRTUAL_HASH))continue;
				al.add(ad.fullName);
			}
			return al;
		}
	}

	@Override
	public int getItemCount(java.lang.String albumName) {
		return 0;
	}

	@Override
	public int getAlbumsCount() {
		return 0;
	}

	@Override
	public void setItemCount(java.lang.String albumName) {
		
		
	}

	@Override
	public ArrayAdapter<java.lang.String> getSpinnerAdapter(Context context, int layout) {
		return null;
	}

}
