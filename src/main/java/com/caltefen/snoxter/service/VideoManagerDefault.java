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
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/** Extension of the ContentManager
 * @see ContentManager
 */
public class VideoManagerDefault extends ContentManager {

	private final String TAG = "currentVideoAlbum";
	private static final String EMPTY_STRING = "";
	private static final String HTTP = "http://";
	private static final String HTTPS = "https://";
	private static final String JPG = ".jpg";
	private static final String KEY_FILTER = "filter";
	private static final String KEY_HASH = "hash";
	private static final String KEY_TOKEN = "token";
	private static final String KEY_TYPE = "type";
	private static final String KEY_UID = "uid";
	private static final String NO_THUMB_AFFIX = ".2";
	private static final String PATTERN_DESCRIPTION_DIVIDER = "\\|\\#\\|";
	private static final String PATTERN_DIGITS = "[0-9]";
	private static final String SHARKEY_FRIENDS = "friends";
	private static final String SLASH = "/";
	private static final String THESHARIUM_COM_USERS = ".mediavault.example/users/";
	private static final String THUMBS = "/THUMBS/";
	private static final String TYPE = "type";
	private static final String VIDEO = "video";
	private final static String WEB_VIDEO = "/WEB_VIDEO/";
	private static final String M4V_PHPSESSID = ".m4v?PHPSESSID=";
	private static final String URL_VIDEO_MAINPART = "http://mediavault.example/mwv?PHPSESSID=";

	/**
	 * @param context
	 *            activity context
	 * @param token
	 *            authentication token string
	 */
	public VideoManagerDefault(Context context, String token) {
		super(context, token);
	}

	@Override
	public int getItemCount(String albumName) {
		// The first album with a matching name wins; an unknown name gives 0.
		synchronized (m_albumList) {
			for (AlbumDescription item : m_albumList) {
				if (item.name.equals(albumName)) {
					return item.videocount;
				}
			}
		}
		return 0;
	}

	@Override
	public void setItemCount(String name) {
		synchronized (m_albumList) {
			for (AlbumDescription albumDescr : m_albumList) {
				if (albumDescr.name.equals(name)) {
					int pos = m_albumList.indexOf(albumDescr);
					int currcnt = albumDescr.videocount;
					// The count never drops below zero. The loop continues, so every album with
					// this name is decremented.
					albumDescr.videocount = (currcnt >= 1) ? currcnt - 1 : currcnt;
					m_albumList.set(pos, albumDescr);
				}
			}
		}
	}

	@Override
	public String getItemUrl(int v, boolean thum) {
		// The token parts are used in this order: session id, user directory, then server host.
		String[] tokenParts = m_token.split("\\.");
		// The last three characters are parsed as an int, so leading zeros drop: "...045" gives
		// 45, and a non-digit throws NumberFormatException.
		String tmp = m_tokenParts[1].substring(m_tokenParts[1].length() - 3);
		int j = Integer.parseInt(tmp);
		return thum ? new StringBuilder(HTTPS).append(tokenParts[2]).append(THESHARIUM_COM_USERS).append(j)
				.append(SLASH).append(tokenParts[1]).append(THUMBS).append(m_itemPerAlbumLists.get(currentAlbum).get(v).hash)
				.append(JPG).toString() : new StringBuilder(HTTP).append(tokenParts[2])
				.append(THESHARIUM_COM_USERS).append(j)
				.append(SLASH).append(tokenParts[1]).append(WEB_VIDEO).append(m_itemPerAlbumLists.get(currentAlbum).get(v).hash)
				.append(M4V_PHPSESSID).append(tokenParts[0]).toString();

	}

	@Override
	public ArrayList<String> getItemURLsByAlbum(String albumName, boolean full) {
		String[] tokenParts = m_token.split("\\.");
		// The directory number is derived from the user part, just as in getItemUrl.
		String tmp = m_tokenParts[1].substring(m_tokenParts[1].length() - 3);
		int j = Integer.parseInt(tmp);
		Vector<ItemDescription> idscr = m_itemPerAlbumLists.get(albumName);
		ArrayList<String> urls = new ArrayList<String>();
		for (ItemDescription descr : idscr) {
			// Not full gives the thumbnail, full the video itself.
			urls.add(!full ? new StringBuilder(HTTP).append(tokenParts[2]).append(THESHARIUM_COM_USERS).append(j).append(SLASH)
					.append(tokenParts[1]).append(THUMBS).append(descr.hash).append(JPG).toString() : 
						new StringBuilder(HTTP).append(tokenParts[2]).append(THESHARIUM_COM_USERS).append(j)
					.append(SLASH).append(tokenParts[1]).append(WEB_VIDEO)
					.append(descr.hash)
					.append(M4V_PHPSESSID)
					.append(tokenParts[0])
					.toString());
		}
		return urls;
	}

	@Override
	public int getAlbumsCount() {
		// The count is taken from getAlbumNames, not from m_albumList.
		return getAlbumNames().size();
	}

	@Override
	public ConcurrentHashMap<String, Vector<ItemDescription>> getItemPerAlbumDescriptionLists() {
		return m_itemPerAlbumLists;
	}

	@Override
	public void setAdapter(String currentAlbum) {
		m_adapter = new ContentGalleryAdapter(currentAlbum, TAG, VIDEO);
	}

	/**
	 * Builds the thumbnail url from server number, user directory and hash; the last parameter is not used
	 * @return thumbnail url query string
	 */
	public static String getThumUrl(String sv, String uid, String hash, boolean full) {
		// The last three characters of uid are taken and their leading zeros are dropped, as in
		// getItemUrl. For example, "ab12045" gives "045", then "45", and "1007" gives "7".
		String tmp = uid.substring(uid.length() - 3);
		while (tmp.length() > 1 && tmp.charAt(0) == '0')
			tmp = tmp.substring(1, tmp.length());
		return new StringBuilder().append(HTTPS).append(sv).append(THESHARIUM_COM_USERS).append(tmp)
				.append(SLASH).append(uid).append(THUMBS).append(hash).append(JPG).toString();
	}

	/** Get video path by index
	 * @param v - video index
	 * @return return video path as a String
	 */
	public String getVideoPath(int v) {
		return getItemUrls().get(v);
	}

	/** Get video path by video index and album name
	 * @param v - video index
	 * @param _name - album name
	 * @return return video path as a String
	 */
	public String getVideoPath(int v, String _name) {
		return getItemURLsByAlbum(_name, true).get(v);
	}

	/**
	 * Builds the thumbnail url from server number, user id, hash code of thumbnail and param if full or small
	 * @return thumbnail url query string
	 */
	public static String getThumbUrl(String sv, String uid, String hash, boolean full) {
		// Only the digits of uid are kept, and the last three of them, without leading zeros as in
		// getItemUrl, form the directory. For example, "ab1207" gives "1207" and then "207", and
		// "1007" gives "7".
		Pattern p = Pattern.compile(PATTERN_DIGITS);
		Matcher m = p.matcher(uid);
		StringBuilder builder = new StringBuilder();
		while (m.find()) {
			builder.append(m.group());
		}
		String dir = builder.toString();
		String tmp = dir.substring(dir.length() - 3);
		while (tmp.length() > 1 && tmp.charAt(0) == '0')
			tmp = tmp.substring(1, tmp.length());
		// A full-size thumbnail has no affix; a small one gets ".2" before ".jpg".
		return new StringBuilder().append(HTTPS).append(sv).append(THESHARIUM_COM_USERS).append(tmp).append(SLASH)
				.append(dir).append(THUMBS).append(hash).append(full ? EMPTY_STRING : NO_THUMB_AFFIX).append(JPG)
				.toString();
	}

	/**
	 * Gets client video url by user id , hash code and PHP session id
	 * @param sv - server number
	 * @param uid - user id
	 * @param hash - thumbnail file name
	 * @param PHPSESSID - session id
	 * @return video url query string
	 */
	public static String getVideoUrl(String sv, String uid, String hash, String PHPSESSID) {
		ArrayList<NameValuePair> nvps = new ArrayList<NameValuePair>();
		nvps.add(new BasicNameValuePair(KEY_UID, uid));
		nvps.add(new BasicNameValuePair(KEY_HASH, hash));
		String paramString = URLEncodedUtils.format(nvps, null);
		// The encoded uid/hash pairs follow the session id after an '&'.
		return new StringBuilder(URL_VIDEO_MAINPART).append(PHPSESSID).append("&").append(paramString).toString();
	}

	@Override
	public AlbumsSpinnerAdapter getSpinnerAdapter(Context context, int textViewResourceId) {
		return new AlbumsSpinnerAdapter(context, textViewResourceId);
	}

	@Override
	public void initAlbums() {
		m_albumList.clear();
		synchronized (ContentManager.m_allAlbums) {
			for (AlbumDescription descr : ContentManager.m_allAlbums) {
				// Albums are kept only if they hold videos, except the one named "Video", which is
				// kept even when empty.
				if (descr.videocount != 0 || descr.fullName.equals("Video")) {
					Logger.log(this, descr.name);
					m_albumList.add(descr);
				}
			}
		}
	}

	@Override
	public boolean getItemsListFromFile(AlbumDescription album) {
		Vector<ItemDescription> descr = new Vector<ItemDescription>();
		File f = new File(Storage.LISTS_VIDEOS_DIR, new StringBuilder(String.valueOf(album.name)).append(".list").toString());
		if (!f.exists()) return false;
		FileInputStream fis;
		try {
			fis = new FileInputStream(f);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			String line;
			int i = 0;
			// At most 300 lines are taken; the counter is checked after readLine, so the 301st
			// line is read but dropped, and skipped lines count toward the limit.
			while ((line = in.readLine()) != null && i++ < MAX_LAST_ITEMS) {
				// A line becomes an item only if it is longer than 10 characters and splits on
				// "|#|" into at least 13 fields; other lines are skipped.
				if (line.length() > 10 && line.split(PATTERN_DESCRIPTION_DIVIDER).length >= 13) {
					ItemDescription item = new ItemDescription(line);
					descr.add(item);
					if (item.shared.equals(SHARKEY_FRIENDS) && item.facebookPublic != null
							&& !item.facebookPublic.equals(TYPE) && !item.facebookPublic.equals(HTTP)) {
						m_fbPubByItemHash.put(item.hash, item.facebookPublic);
					}
				}
			}
			// The fully built vector is stored in one step, so readers of the map never see a
			// half-filled album.
			if (m_itemPerAlbumLists.containsKey(album.name)) {
				m_itemPerAlbumLists.replace(album.name, descr);
			}
			else {
				m_itemPerAlbumLists.put(album.name, descr);
			}
			fis.close();
			in.close();
		} catch (FileNotFoundException e) {			
			Logger.log(this, "File not found exception at update images album contents: " + 
					(e != null ? e.getLocalizedMessage() : ""));
		} catch (IOException e) {
			Logger.log(this, "IO exception at update images album contents: " + 
					(e != null ? e.getLocalizedMessage() : ""));		}
		// This returns true whenever the list file exists, even if reading it failed; false means
		// only that no cached file exists.
		return true;
	}

	@Override
	public void getItemsListFromServer(AlbumDescription album) {
		// mkdir creates only the last directory level, so the parent directory must already exist.
		if (!Storage.LISTS_VIDEOS_DIR.exists())
			Storage.LISTS_VIDEOS_DIR.mkdir();
		Vector<ItemDescription> descr = new Vector<ItemDescription>();
		ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
		vars.add(new BasicNameValuePair(KEY_TOKEN, m_token));
		vars.add(new BasicNameValuePair(KEY_FILTER, album.fullName));
		vars.add(new BasicNameValuePair(KEY_TYPE, VIDEO));
		vars.add(new BasicNameValuePair("sel", "yes"));
		// The host is the third dot-separated part of the token. The result is stored in the url
		// field.
		url = new StringBuilder().append(HTTPS).append(m_tokenParts[2]).append(".mediavault.example")
				.append("/scripts/mginfo.cgi?")
				.append(URLEncodedUtils.format(vars, null)).toString();
		BufferedReader in;
		in = ServerUtilities.getResponseFromURL(url);
		try {
			File part = new File(Storage.LISTS_VIDEOS_DIR, album.name + ".list.part");
			FileOutputStream fos = new FileOutputStream(part);
			OutputStreamWriter osw = new OutputStreamWriter(fos);
			int i = 0;
			String line;
			// The list is written whole into a .part file that then replaces the list file, so that
			// a gallery reading the list meanwhile never sees it partial. On a null response the list
			// file and the in-memory album list are left unchanged.
			if (in != null) {
				while ((line = in.readLine()) != null && i++ < MAX_LAST_ITEMS) {
					if (line.split(PATTERN_DESCRIPTION_DIVIDER).length >= 13 && line.length() > 10) {
						ItemDescription item = new ItemDescription(line);
						descr.add(item);
						// Only accepted lines are written, and they pass the same test that
						// getItemsListFromFile applies when reading the cache back.
						osw.append(new StringBuilder(line).append("\n").toString());
						if (item.shared.equals(SHARKEY_FRIENDS) && item.facebookPublic != null
								&& !item.facebookPublic.equals(TYPE) && !item.facebookPublic.equals(HTTP)) {
							m_fbPubByItemHash.put(item.hash, item.facebookPublic);
						}
					}
				}
				if (m_itemPerAlbumLists.containsKey(album.name)) {
					m_itemPerAlbumLists.replace(album.name, descr);
				} else {
					m_itemPerAlbumLists.put(album.name, descr);
				}
				osw.flush();
				osw.close();
				part.renameTo(new File(Storage.LISTS_VIDEOS_DIR, album.name + ".list"));
			}
		}catch (FileNotFoundException e) {			
			Logger.log(this, "File not found exception at update images album contents: " + 
					(e != null ? e.getLocalizedMessage() : ""));
		} catch (IOException e) {
			Logger.log(this, "IO exception at update images album contents: " + 
					(e != null ? e.getLocalizedMessage() : ""));
		}
	}
}
