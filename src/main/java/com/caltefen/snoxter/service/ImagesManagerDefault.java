/*
 * Image-album content manager that fills the shared per-album item lists either from a cached list
 * file or from the server, and builds thumbnail and full-size image URLs from the token parts.
 * Each list line holds fields split on |#|. Lines with at least 13 fields and more than 10
 * characters become ItemDescription entries in m_itemPerAlbumLists under the album name, and for
 * items shared with friends the facebookPublic value is recorded by hash. initAlbums chooses which
 * albums of m_allAlbums go into m_albumList, the list the count methods search. URL building needs
 * m_tokenParts filled, with index 1 ending in three digits.
 */
package com.caltefen.snoxter.service;

import android.content.Context;

import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ServerUtilities;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

public class ImagesManagerDefault extends ContentManager {
	

	private final java.lang.String TAG = "currentImageAlbum";
	private static final java.lang.String	JPG = ".jpg";
	private static final java.lang.String	SHARKEY_FRIENDS = "friends";
	private static final java.lang.String	NO_THUMB_AFFIX = ".2";
	private static final java.lang.String	THUMBS = "/THUMBS/";
	private static final java.lang.String	HTTPS = "https://";
	private static final java.lang.String	SLASH = "/";
	private static final java.lang.String	THESHARIUM_COM_USERS = ".snoxter.com/users/";
	private static final java.lang.String	VALUE_FOLDERS = "folders";
	private static final java.lang.String	KEY_FILTER = "filter";
	private static final java.lang.String	TYPE = "type";
	private static final java.lang.String	KEY_TOKEN = "token";
	private static final java.lang.String	HTTP = "http";
	private static final java.lang.String	EMPTY_STRING = "";
	/**
	 * split takes a regex, so the pipes are escaped; the divider it matches is the literal text
	 * |#|.
	 */
	private static final java.lang.String	PATTERN_DESCRIPTION_DIVIDER = "\\|\\#\\|";
	private static final java.lang.String	IMAGE = "image";

	public ImagesManagerDefault(Context context, java.lang.String token) {
		super(context, token);
	}

	@Override
	public java.lang.String getItemUrl(int position, boolean full_size) {
		// The last three characters of m_tokenParts[1] become the folder number: for "u1007" they
		// are "007", which parses to 7, so the path reads users/7/u1007/THUMBS/<hash>.jpg, or
		// <hash>.2.jpg at full size. currentAlbum must have a loaded list, and position must lie
		// within it.
		int tmp = Integer.parseInt(m_tokenParts[1].substring(m_tokenParts[1]
				.length() - 3));
		return HTTPS+ m_tokenParts[2] + THESHARIUM_COM_USERS
				+ tmp + SLASH + m_tokenParts[1] + THUMBS
				+ m_itemPerAlbumLists.get(currentAlbum).get(position).hash
				+ (full_size ? NO_THUMB_AFFIX : EMPTY_STRING) + JPG;
	}

	@Override
	public ArrayList<java.lang.String> getItemURLsByAlbum(java.lang.String albumName, boolean full_size) {
		
			// albumName must already have a list loaded by getItemsListFromFile or
			// getItemsListFromServer, since the loop needs a non-null Vector.
			Vector<ItemDescription> idscr = m_itemPerAlbumLists.get(albumName);

			int tmp = Integer.parseInt(m_tokenParts[1].substring(m_tokenParts[1]
					.length() - 3));
			ArrayList<java.lang.String> urls = new ArrayList<java.lang.String>();
			for (ItemDescription descr : idscr) {
				java.lang.String u = HTTPS + m_tokenParts[2] + THESHARIUM_COM_USERS
						+ tmp + SLASH + m_tokenParts[1] + THUMBS + descr.hash
						+ (full_size ? NO_THUMB_AFFIX : EMPTY_STRING) + JPG;
				urls.add(u);
			}
			return urls;
		
	}

	@Override
	public int getItemCount(java.lang.String albumName) {
		// Matches on name, not fullName, and returns the photocount of the first match, or 0 when
		// no album in m_albumList has that name.
		synchronized (m_albumList) {
			Iterator<AlbumDescription> it = m_albumList.iterator();
			while (it.hasNext()) {
				AlbumDescription albumDescr = it.next();
				if (albumDescr.name.equals(albumName)) {
					return albumDescr.photocount;
				}
			}
		}
		return 0;
	}

	@Override
	public void setItemCount(java.lang.String albumName) {
		// Every album with this name loses one from its photocount, which stops at zero: 1 gives
		// 0, and 0 stays 0.
		synchronized (m_albumList) {
			Iterator<AlbumDescription> it = m_albumList.iterator();
			while (it.hasNext()) {
				AlbumDescription albumDescr = it.next();
				if (albumDescr.name.equals(albumName)) {
					int pos = m_albumList.indexOf(albumDescr);
					int currcnt = albumDescr.photocount;
					if (currcnt >= 1) {
						currcnt--;
					}
					albumDescr.photocount = currcnt;
					// indexOf finds the first equal element and set puts the same object back
					// there; the assignment above has already changed it in place.
					m_albumList.set(pos, albumDescr);
				}
			}
		}

	}

	@Override
	public void setAdapter(java.lang.String albumName) {
		m_adapter = new ContentGalleryAdapter(albumName, TAG, IMAGE);
	}

	/**
	 * catalogNumber needs at least three characters; userNumber takes the host-prefix place that
	 * m_tokenParts[2] has in getItemUrl.
	 */
	public static java.lang.String getImageUrl(java.lang.String userNumber, java.lang.String catalogNumber, java.lang.String imgHash, boolean full_size) {
		// Drops the leading zeros, as getItemUrl's number does: "045" gives "45" and "007" gives
		// "7".
		java.lang.String tmp = catalogNumber.substring(catalogNumber.length() - 3);
		while (tmp.length() > 1 && tmp.charAt(0) == '0') {
			tmp = tmp.substring(1, tmp.length());
		}
		return HTTPS + userNumber + THESHARIUM_COM_USERS + tmp + SLASH
				+ catalogNumber + THUMBS + imgHash
				+ (full_size == true ? NO_THUMB_AFFIX : EMPTY_STRING) + JPG;

	}

	@Override
	public ContentManager.AlbumsSpinnerAdapter getSpinnerAdapter(Context context, int spinnerItem){
		return new AlbumsSpinnerAdapter(context, spinnerItem);
		
	}

	@Override
	public void initAlbums() {
		// Rebuilds m_albumList from scratch, keeping albums that have photos and also Pictures
		// even when it has none: an empty Vacation album is dropped, but an empty Pictures stays.
		m_albumList.clear();
		synchronized (m_allAlbums) {

			Iterator<AlbumDescription> it = m_allAlbums.iterator();
			while (it.hasNext()) {
				AlbumDescription ad = it.next();
				if (ad.photocount == 0 && !ad.fullName.equals("Pictures"))
					continue;
				m_albumList.add(ad);
			}
		}

	}

	@Override
	public boolean getItemsListFromFile(AlbumDescription ad) {

		final int maxItemsPerAlbumList = 300;
		ItemDescription item;
		Vector<ItemDescription> descr = new Vector<ItemDescription>();
		File list;
		list = new File(Storage.LISTS_IMAGES_DIR, ad.name + ".list");
		if (list.exists()) {
			try {
				FileInputStream fis = new FileInputStream(list);

				BufferedReader inReader = new BufferedReader(
						new InputStreamReader(fis));

				int linectr = 0;
				java.lang.String line;
				// readLine runs before the counter test, so at most 300 lines are examined, and
				// short or malformed lines still count toward that cap.
				while ((line = inReader.readLine()) != null
						&& linectr++ < maxItemsPerAlbumList) {
					if (line.length() <= 10)
						continue;
					java.lang.String[] parts = line.split(PATTERN_DESCRIPTION_DIVIDER);
					if (parts.length >= 13) {
						item = new ContentManager.ItemDescription(line);
						descr.add(item);
						if (item.shared.equals(SHARKEY_FRIENDS)&& item.facebookPublic!=null) {
							m_fbPubByItemHash.put(item.hash, item.facebookPublic);
						}
					}

				}

				// The album's previous list is replaced whole, not merged.
				if (m_itemPerAlbumLists.containsKey(ad.name)) {
					m_itemPerAlbumLists.replace(ad.name, descr);
				} else {
					m_itemPerAlbumLists.put(ad.name, descr);
				}
				fis.close();
				inReader.close();
				// Returns true once the file is read, even if no line gave an item; a missing file
				// or an I/O error gives false.
				return true;
			} catch (FileNotFoundException e) {
				Logger.log(this, new java.lang.String[] {"File not found exception at update images album contents: "
						+ (e != null ? e.getLocalizedMessage() : "")});

			} catch (IOException e) {
				Logger.log(this, new java.lang.String[] {"IO exception at update images album contents: "
						+ (e != null ? e.getLocalizedMessage() : "")});

			}
		}
		return false;

	}

	@Override
	public void getItemsListFromServer(AlbumDescription ad) {
		final int maxItemsPerAlbumList = 300;
		ItemDescription item;
		java.lang.String line;
		int linectr = 0;
		java.lang.String[] parts;
		Vector<ItemDescription> descr = new Vector<ItemDescription>();

		// mkdir creates only the last directory, and the FileOutputStream below needs that
		// directory to exist.
		if (!Storage.LISTS_IMAGES_DIR.exists()) {
			Storage.LISTS_IMAGES_DIR.mkdir();
		}
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();

		params.add(new BasicNameValuePair(KEY_TOKEN, m_token));
		params.add(new BasicNameValuePair(KEY_FILTER, ad.fullName));
		params.add(new BasicNameValuePair("sel", "yes"));
		// The query carries the token, the album's fullName as the filter, and sel=yes; the
		// resulting address is also kept in the url field.
		url = HTTPS + m_tokenParts[2]
				+ ".snoxter.com/scripts/mginfo.cgi?"
				+ URLEncodedUtils.format(params, null);

		BufferedReader inReader = ServerUtilities.getResponseFromURL(url);
		try {
			// The list is written whole into a .part file that then replaces the list file, so that
			// a gallery reading the list meanwhile never sees it partial. With a null response the
			// list file stays as it was.
			File part = new File(Storage.LISTS_IMAGES_DIR, ad.name + ".list.part");
			FileOutputStream fos = new FileOutputStream(part);
			OutputStreamWriter osr = new OutputStreamWriter(fos);

			// the album's item list is only replaced when the server answered
			if (inReader != null) {
				while ((line = inReader.readLine()) != null
						&& linectr++ < maxItemsPerAlbumList) {
					parts = line.split(PATTERN_DESCRIPTION_DIVIDER);
					// The acceptance rules and the 300-line cap match getItemsListFromFile, and
					// only accepted lines are copied to the .part file, so a later file read
					// yields the same items.
					if (parts.length >= 13 && line.length() > 10) {
						item = new ItemDescription(line);
						descr.add(item);
						osr.append(line + "\n");
							// Unlike the file reader, this stores the facebookPublic value even
							// when it is null.
							if (item.shared.equals(SHARKEY_FRIENDS)) {
								m_fbPubByItemHash.put(item.hash, item.facebookPublic);
							}
					}
				}

				if (m_itemPerAlbumLists.containsKey(ad.name)) {
					m_itemPerAlbumLists.replace(ad.name, descr);
				} else {
					m_itemPerAlbumLists.put(ad.name, descr);
				}
				osr.flush();
				osr.close();
				// close comes before the rename, so every buffered line is already in the file
				// that takes the list's name.
				part.renameTo(new File(Storage.LISTS_IMAGES_DIR, ad.name + ".list"));
			}

		} catch (FileNotFoundException e) {
			Logger.log(this, new java.lang.String[] {"File not found exception at update images album contents: "
					+ (e != null ? e.getLocalizedMessage() : "")});

		} catch (IOException e) {
			Logger.log(this, new java.lang.String[] {"IO exception at update images album contents: "
					+ (e != null ? e.getLocalizedMessage() : "")});

		}

	}

	
}
