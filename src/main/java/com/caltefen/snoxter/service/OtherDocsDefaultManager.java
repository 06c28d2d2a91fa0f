/*
 * Loads, caches and shows the miscellaneous-file lists of each album, and changes a file's sharing
 * mode. getItemsListFromServer fetches lines from the server, keeps those with enough
 * "|#|"-separated fields, writes them to a per-album ".list" file under Storage.LISTS_MISC_DIR and
 * stores them in m_itemPerAlbumLists. getItemsListFromFile rebuilds the same map entry from that
 * file. setAdapter records currentAlbum, which the adapter, getFileName, getSharingMode and
 * changeSharingMode all use to pick the list, so it must be set before they run. A sharing change
 * updates the local item first, then sends the request on a separate thread.
 */
package com.caltefen.snoxter.service;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.caltefen.snoxter.R;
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
import java.util.Map;
import java.util.Vector;

import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class OtherDocsDefaultManager extends ContentManager {
	
	private static final String TAG = "Files manager";
	private static final String TYPE = "type";
	private static final String TOKEN = "token";
	private static final String SHARKEY_FRIENDS = "friends";
	private static final String KEY_FILTER = "filter";
	private static final String KEY_TOKEN = "token";
	private static final String MISC = "misc";
	
	
	
	
	OtherDocsDefaultManager(Context context, String token) {
		super(context, token);
	}
	

	/**
	 * Rebuilds m_albumList from m_allAlbums. It keeps albums whose othercount is not zero, and it
	 * keeps the album whose fullName is "Misc" even when that album is empty.
	 */
	@Override
	public void initAlbums() {
		
		m_albumList.clear();
		synchronized(m_allAlbums) {
			
			for(AlbumDescription elem : m_allAlbums) {
				if(elem.othercount != 0 || elem.fullName.equals("Misc")) {
					m_albumList.add(elem);
				}
			}
		}
		
	}
	
	

	/**
	 * Returns false only when the cache file does not exist; once the file is found it returns
	 * true even if reading throws. If reading fails before the list is stored, the album's entry
	 * keeps its earlier list.
	 */
	@Override
	public boolean getItemsListFromFile(AlbumDescription descr) {
		Vector<ItemDescription> itemList = new Vector<ItemDescription>();
		File file = new File(Storage.LISTS_MISC_DIR, descr.name + ".list");
		if(file.exists() == false) return false;
		FileInputStream fis;
		try {
			fis = new FileInputStream(file);
			BufferedReader in = new BufferedReader(new InputStreamReader(fis));
			String str = null;
			int cnt = 0;
			String[] strSp;
			ItemDescription id;
			// cnt counts every line read, including short or malformed ones that are skipped, so
			// at most MAX_LAST_ITEMS lines are examined; with a limit of 3 and a blank second
			// line, only two items can be added.
			while( (str = in.readLine()) != null && cnt++ < MAX_LAST_ITEMS) {
				if(str.length() > 10 ) {
					// A line is used only if it is longer than 10 characters and splits into at
					// least 13 fields on the literal separator "|#|"; ItemDescription then parses
					// the whole line.
					strSp = str.split("\\|\\#\\|");
					if(strSp.length >= 13) {
						id = new ItemDescription(str);
						itemList.add(id);
						// Items shared with "friends" also record their facebookPublic value under
						// their hash in m_fbPubByItemHash, which this method only adds to.
						if (id.shared.equals(SHARKEY_FRIENDS)) m_fbPubByItemHash.put(id.hash, id.facebookPublic);
					}
					
				}
			}
			// The album's list is replaced as a whole, so items no longer in the file disappear
			// from memory.
			if(m_itemPerAlbumLists.containsKey(descr.name)) m_itemPerAlbumLists.replace(descr.name, itemList);
			else m_itemPerAlbumLists.put(descr.name, itemList);
			fis.close();
			in.close();
		} catch (FileNotFoundException e) {
			Logger.log(this, "File not found exception at update images album contents: " + (e!=null?e.getLocalizedMessage():"")); 
		} catch (IOException e) {
			Logger.log(this, "IO exception at update images album contents: " + (e!=null?e.getLocalizedMessage():"")); 
		}
		
		return true;
	}

	/**
	 * Builds the query from the token, the album's fullName as filter, type "misc" and sel=yes,
	 * and sends it to a host whose first label is the third entry of m_tokenParts.
	 */
	@Override
	public void getItemsListFromServer(AlbumDescription descr) {
		// mkdir creates only the last directory level, so the parent Storage directory must
		// already exist for this to succeed.
		if(Storage.LISTS_MISC_DIR.exists() == false)
			Storage.LISTS_MISC_DIR.mkdir();
		Vector<ItemDescription> itemList = new Vector<ItemDescription>();
		ArrayList<NameValuePair> pairs = new ArrayList<NameValuePair>();
		pairs.add(new BasicNameValuePair(KEY_TOKEN, m_token));
		pairs.add(new BasicNameValuePair(KEY_FILTER, descr.fullName));
		pairs.add(new BasicNameValuePair(TYPE, MISC));
		pairs.add(new BasicNameValuePair("sel", "yes"));
		url = "https://"+m_tokenParts[2]+".sharehub.example/scripts/mginfo.cgi?"+URLEncodedUtils.format(pairs, null);
		// the query carries the token, so only the address part is logged
		Logger.log(this, "MISC URL: " + url.substring(0, url.indexOf('?')));
		BufferedReader in = null;
		ItemDescription id;
		
		in = ServerUtilities.getResponseFromURL(url);
		FileOutputStream fos = null;
		OutputStreamWriter osw;
		try {
			// The cache file is rewritten only when the server answered. If the response is null,
			// the file and the in-memory list for the album stay as they were.
			String str = null;
			String [] strSp;
			int cnt = 0;
			if(in != null) {
				// Opening the stream truncates the cache file at once, so if reading the response
				// then fails, the file keeps only the lines written so far.
				fos = new FileOutputStream(new File(Storage.LISTS_MISC_DIR, descr.name + ".list"));
				osw = new OutputStreamWriter(fos);
				while((str = in.readLine()) != null && cnt++ < MAX_LAST_ITEMS) {
					strSp = str.split("\\|\\#\\|");
					// Accepted lines are written back unchanged with a newline, so the cache file
					// holds exactly the format getItemsListFromFile parses.
					if(strSp.length >= 13 && str.length() > 10) {
						id = new ItemDescription(str);
						itemList.add(id);							
						osw.append(str+"\n");
						if (id.shared.equals(SHARKEY_FRIENDS)) m_fbPubByItemHash.put(id.hash, id.facebookPublic);
					}						
				}
				
				if(m_itemPerAlbumLists.containsKey(descr.name)) m_itemPerAlbumLists.replace(descr.name, itemList);
				else m_itemPerAlbumLists.put(descr.name, itemList);
				osw.flush();
				osw.close();
			}
		} catch (FileNotFoundException e) {
			Logger.log(this, "File not found exception at update images album contents: " + (e!=null?e.getLocalizedMessage():"")); 
		} catch (IOException e) {
			Logger.log(this, "IO exception at update images album contents: " + (e!=null?e.getLocalizedMessage():"")); 
		}
	}
	
	
	/**
	 * Shows the names of the current album's items. The list is taken once, when the adapter is
	 * built, so the album must already have a loaded list, and a later reload, which stores a new
	 * Vector, needs a new adapter from getAdapter.
	 */
	private class OtherFilesAdapter extends IContentManager.Adapter {

		private Vector<ItemDescription> m_items;
		
		OtherFilesAdapter() {
			// Logs each loaded album key with every item name before picking the current album's
			// list.
			for(Map.Entry<String, Vector<ItemDescription>> entry : m_itemPerAlbumLists.entrySet()) {
				for(ItemDescription id : entry.getValue()) {
					Logger.log(this, entry.getKey() + " " + id.name);
				}
			}
			m_items = m_itemPerAlbumLists.get(currentAlbum);
		}
		
		@Override
		public int getCount() {			
			return m_items.size();
		}

		@Override
		public ItemDescription getItem(int position) {						
			return m_items.get(position);
		}
		
		@Override
		public long getItemId(int position) {			
			return position;
		}

		@Override
		public View getView(int pos, View itemView, ViewGroup parent) {
			View v = itemView;
			TextView fileNameTv;
			// A recycled row view is reused; a new one is inflated only when none is passed in.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater)m_context.getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.other_docs_lst_item, null);
			}
			fileNameTv = (TextView)v.findViewById(R.id.fileNameTv);
			fileNameTv.setText(getItem(pos).name);
			return v;
		}
		
	}
	

	/**
	 * Both URL getters return null for miscellaneous files.
	 */
	@Override
	public String getItemUrl(int position, boolean full) {
		return null;
	}


	@Override
	public ArrayList<String> getItemURLsByAlbum(String album, boolean full) {
		return null;
	}


	/**
	 * Only records the album; getAdapter reads it each time it builds an adapter, as do the
	 * position-based methods below.
	 */
	@Override
	public void setAdapter(String currentAlbum) {
		this.currentAlbum = currentAlbum;
	}


	/**
	 * Returns the othercount of the first album in m_albumList with that name, or 0 when none
	 * matches, so albums left out by initAlbums also read as 0.
	 */
	@Override
	public int getItemCount(String album) {
		synchronized(m_albumList) {
			for(AlbumDescription elem : m_albumList) {
				if(elem.name.equals(album)) return elem.othercount;
			}
			return 0;
		}
	}


	/**
	 * Decrements othercount of each album with that name, leaving values under 1 unchanged: 3
	 * becomes 2, 0 stays 0.
	 */
	@Override
	public void setItemCount(String album) {
		synchronized(m_albumList) {
			for(AlbumDescription elem : m_albumList) {
				if(elem.name.equals(album)) {
					int pos = m_albumList.indexOf(elem);
					elem.othercount = elem.othercount < 1?elem.othercount:elem.othercount - 1;
					m_albumList.set(pos, elem);
				}
			}
		}
	}
	
	
	@Override
	public BaseAdapter getAdapter() {
		return new OtherFilesAdapter();
	}

	@Override
	public AlbumsSpinnerAdapter getSpinnerAdapter(Context context,
			int textViewResourceId) {
		
		return new AlbumsSpinnerAdapter(context, textViewResourceId);
	}

	/**
	 * Sets the sharing mode locally and sends request to change sharing permission for given file
	 * */
	public void changeSharingMode(int filePos, int mod) {
		
		// The request sends the value the file had before this change as the old one.
		String old = m_itemPerAlbumLists.get(currentAlbum).get(filePos).shared;
		// Only modes 0 and 1 change the local value, to empty and "friends". For any other mode
		// the local item keeps its value while the request still goes out with that mode.
		if(mod == 0) setSharingMode(filePos, "");
		if(mod == 1) setSharingMode(filePos, SHARKEY_FRIENDS);
			
		// The request runs on its own thread, so the caller does not wait for the network;
		// failures there are only printed.
		Thread thrd = new Thread(new SharingModeChanger(filePos, mod, old));
		thrd.start();
		
	}
	
	
	public String getFileName(int position) {
		synchronized(m_itemPerAlbumLists) {
			return m_itemPerAlbumLists.get(currentAlbum).get(position).name;
		}
	}
	
	/**
	 * Returns sharing mode for file at given position: 0 - not shared, 1 - friends, 2 - other
	 * */
	public int getSharingMode(int fileNum) {
		synchronized(m_itemPerAlbumLists) {
			// A null value and an empty value both count as not shared; the match against
			// "friends" is exact and case-sensitive.
			return ((m_itemPerAlbumLists.get(currentAlbum).get(fileNum).shared == null)||(m_itemPerAlbumLists.get(currentAlbum).get(fileNum).shared.length() == 0)) ? 0 : 
												(m_itemPerAlbumLists.get(currentAlbum).get(fileNum).shared.equals(SHARKEY_FRIENDS))?1:2; 
		}
	}
	
	/**
	 * Sends one sharing update for the item at m_pos. The item and its hash are looked up in
	 * currentAlbum when run executes, and m_old carries the value captured before the local
	 * change.
	 */
	class SharingModeChanger implements Runnable {

		private int m_pos;
		private int m_mode;
		private String m_old;
		
		public SharingModeChanger(int position, int mode, String old) {
			m_pos = position;
			m_mode = mode;
			m_old = old;
		}
		
		@Override
		public void run() {
			try {
				StringBuilder builder = new StringBuilder();
				builder.append("https://sharehub.example/upda-m.php?");
				ItemDescription itemDescr = m_itemPerAlbumLists.get(currentAlbum).get(m_pos);
				ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
				params.add(new BasicNameValuePair(KEY_TOKEN, m_token));
				params.add(new BasicNameValuePair("hash", itemDescr.hash));
				params.add(new BasicNameValuePair("old", m_old));
				// Mode 0 sends "-" as the new value, mode 4 "friendsplus". Every other mode sends "friends".
				if(m_mode == 0) params.add(new BasicNameValuePair("new", "-"));
				else params.add(new BasicNameValuePair("new", m_mode == 4 ? "friendsplus" : SHARKEY_FRIENDS));	
				builder.append(URLEncodedUtils.format(params, null));
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(builder.toString());
				// The response is neither read nor checked. Any exception, including a missing
				// item at m_pos, is caught and printed, and the local value stays as already set.
				client.execute(get);
								
			} catch (Exception e) {
				e.printStackTrace();
			}			
		}	
		
	}
	

	
}
