/*
 * Shows a searchable, checkable list of friends in a dialog and reports the chosen friend ids as
 * one comma-separated string to an OnFriendsSelectedListener. GetFriendsAsync loads the list from
 * the friends service when online, or from the cached Storage.LISTS_FRIENDS file when offline,
 * then installs FriendsAdapter. The adapter reads m_friends, the filter swaps m_friends for a
 * filtered copy of m_loadedFriends, and row clicks edit m_selectedIDs. Done joins m_selectedIDs,
 * notifies the listener, and, when a share URL was supplied, appends the ids to that URL and
 * requests it in the background.
 */
package com.caltefen.snoxter.facebook;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Parcelable;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Filter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.facebook.FacebookWorker.Friend;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SelectedFriendsDialogFragment extends DialogFragment {
	/**
	 * Bundle key for the preselected ids; onCreate falls back to an empty list when it is absent.
	 */
	private static final String KEY_SELECTED_FRIENDS = "key_friends";

	/**
	 * List the adapter shows; it is the full list after loading and the filtered copy while a
	 * search is active.
	 */
	ArrayList<Friend> m_friends;
	/**
	 * Full loaded list, kept unchanged so that clearing the search can restore every friend.
	 */
	ArrayList<Friend> m_loadedFriends;
	/**
	 * Ids currently ticked, shared by the rows' click listeners and the Done button.
	 */
	ArrayList<String> m_selectedIDs;
	FriendsAdapter m_adapter;
	private Context m_context;
	private OnFriendsSelectedListener m_friendsSelectedListener;
	private String m_sharURL;
	public static final String URL_GET_FRIENDS = "https://friends-service.example/get_friends?token=";
	
	/**
	 * Packs the preselected ids, share URL and mode into the arguments so they survive fragment
	 * recreation; onCreate reads them back.
	 */
	public static  SelectedFriendsDialogFragment newInstance(ArrayList<String> friends, String changeSharURL, int shareMode) {
	SelectedFriendsDialogFragment fragment = new SelectedFriendsDialogFragment();
	Bundle args = new Bundle();
	args.putStringArrayList(KEY_SELECTED_FRIENDS, friends);
	args.putString("KEY_SHARE_URL", changeSharURL);
	args.putInt("KEY_CURR_SHARE_MODE", shareMode);
	fragment.setArguments(args);
	
	return fragment;
	}
	
	public void setOnFriendsListener(OnFriendsSelectedListener listener) {
	m_friendsSelectedListener = listener;
	}
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
	super.onCreate(savedInstanceState);
	// Keeps this instance across configuration changes, so fields such as m_friends survive and
	// onCreateView skips reloading once the list is filled.
	setRetainInstance(true);
	m_context = getActivity();
	m_friends = new ArrayList<Friend>();
	m_sharURL = getArguments().getString("KEY_SHARE_URL");
	if (getArguments().containsKey(KEY_SELECTED_FRIENDS)) {
		m_selectedIDs = getArguments().getStringArrayList(KEY_SELECTED_FRIENDS);
		} else {
		m_selectedIDs = new ArrayList<String>();
		}
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
	Bundle savedInstanceState) {
	getDialog().requestWindowFeature(Window.FEATURE_NO_TITLE);
	getDialog().setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				m_friendsSelectedListener.onFriendsSelected(null);
				
			}
		});
	
	RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.selected_friends_dialog, null);
	ListView lv = (ListView) rl.findViewById(R.id.selected_friends_dialog_lv);
	
	lv.setCacheColorHint(0);
	
	final EditText et = (EditText) rl.findViewById(R.id.selected_friends_dialog_search);
	// Search stays disabled until GetFriendsAsync installs m_adapter and m_loadedFriends, which
	// the text watcher and filter depend on.
	et.setEnabled(false);
	
	Button btn = (Button) rl.findViewById(R.id.selected_friends_dialog_done);
	btn.setOnClickListener(new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			StringBuffer sb = new StringBuffer("");
			// Joins the ids with commas, skipping any entry equal to "selected" and adding a comma
			// after every id that differs from the last element; for example ["1","2","3"] gives
			// "1,2,3".
			for (String s: m_selectedIDs) {
				if (s.equals("selected"))
					continue;
				sb.append(s);
				if (!m_selectedIDs.get(m_selectedIDs.size() - 1).equals(s))
					sb.append(',');
			}
	
			if (m_sharURL == null) {
				m_friendsSelectedListener.onFriendsSelected(sb.toString());
			}
			else 
			{
				m_friendsSelectedListener.onFriendsSelected(sb.toString());
				// Issues a GET on the share URL and reads the body into a string; nothing consumes
				// the returned text.
				AsyncTask<String, Void, String> task = new AsyncTask<String, Void, String>() {
					@Override
					protected String doInBackground(String... params) {
						dismiss();
						StringBuffer sb = new StringBuffer("");
						if (params.length >= 1) {
							try {
	
								HttpClient client = new DefaultHttpClient();
								HttpGet get = new HttpGet(params[0]);
								HttpResponse response = client.execute(get);
								HttpEntity resEntityGet = response.getEntity();
								if (resEntityGet != null) {
								BufferedReader in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
								String line = null;
								while ((line = in.readLine()) != null)
									sb.append(line);
								}
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						return sb.toString();
					}
				};
				// The joined ids go straight onto the end of the share URL, so it must already end
				// where the id list belongs.
				m_sharURL +=sb.toString();
				Logger.log(this, "SELSHARURL: " + m_sharURL);
				task.execute(m_sharURL);

			}
			
			dismiss();
			
		}
	});
	// Loads only when nothing is held yet; a retained instance that already loaded friends reuses
	// them.
	if (m_friends.isEmpty()) {
		GetFriendsAsync task = new GetFriendsAsync(lv, et);
		task.execute();
	}
	
	et.addTextChangedListener(new TextWatcher() {
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			
			m_adapter.notifyDataSetChanged();
			// Filtering runs asynchronously; the list changes when FriendsFilter.publishResults
			// swaps m_friends.
			m_adapter.getFilter().filter(s);
			m_adapter.notifyDataSetChanged();
			
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			
			
		}
	});
	
	
	return rl;
	}
	
	/**
	 * Builds rows from whatever list m_friends currently refers to, so filter results show up
	 * without a new adapter.
	 */
	private class FriendsAdapter extends BaseAdapter {
	
		LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		Filter m_filter = new FriendsFilter();
	
	
	
		public FriendsAdapter() {
	
		}
	
	
	
		@Override
		public int getCount() {
	
			return m_friends.size();
		}
	
		@Override
		public Parcelable getItem(int pos) {
	
			return m_friends.get(pos);
		}
	
		@Override
		public long getItemId(int pos) {
	
			// Ids are parsed as decimal longs; an id that is not a number throws
			// NumberFormatException here.
			return Long.valueOf(m_friends.get(pos).getId());
		}
	
		@Override
		public View getView(final int pos, View view, ViewGroup viewGroup) {
			// A fresh row is inflated on every call; the recycled view passed in is never reused.
			RelativeLayout rl = (RelativeLayout) inflater.inflate(R.layout.selected_friends_dialog_item, null);
			ImageView iv = (ImageView) rl.findViewById(R.id.selected_friend_dialog_item_iv);
			TextView tv = (TextView) rl.findViewById(R.id.selected_friend_dialog_item_tv);
			final CheckBox cb = (CheckBox) rl.findViewById(R.id.selected_friend_dialog_item_cb);
			tv.setText(m_friends.get(pos).getName());
			cb.setChecked(m_friends.get(pos).isSelected());
			
			// Text and avatar both toggle the row; the listener captures the position in the list
			// current when the row was built.
			tv.setOnClickListener(new OnItemCheckedListener(pos, cb));
			tv.bringToFront();
			iv.setOnClickListener(new OnItemCheckedListener(pos, cb));
			
			final String id = m_friends.get(pos).getId();
		
			// A row is ticked if the friend reports itself selected or its id is already in
			// m_selectedIDs.
			if (m_selectedIDs.contains(id)) {
				cb.setChecked(true);
			}
			
			if (!Storage.CONTENT_AVATARS.exists())
				Storage.CONTENT_AVATARS.mkdir();
			// Avatars are cached as "<id>_small" in the avatars directory, so the first display
			// downloads and later ones decode the file.
			File avatar = new File(Storage.CONTENT_AVATARS, id + "_small");
			// An id containing path parts such as "../" can resolve outside the avatars directory;
			// such rows are returned without an avatar and nothing is read or written.
			if (!isInAvatarsDir(avatar)) {
				return rl;
			}
			if (avatar.exists()) {
				Bitmap bitmap = BitmapFactory.decodeFile(avatar.getAbsolutePath());
				
				if (bitmap != null) {
					iv.setImageBitmap(bitmap);
				}
			} else if (ShariumUtils.isOnline()){
			String url = m_friends.get(pos).getUrl();
	
			AvatarTask task = new AvatarTask(iv, avatar);
			task.execute(url);
	
			
			}
			return rl;
	
		}
	
	
		/**
		 * Compares canonical paths against the avatars directory with a trailing separator added,
		 * so "/a/avatars/x" matches but a sibling such as "/a/avatarsOld/x" does not; any
		 * IOException counts as outside.
		 */
		private boolean isInAvatarsDir(File file) {
			try {
				String base = Storage.CONTENT_AVATARS.getCanonicalPath();
				if (!base.endsWith(File.separator))
					base += File.separator;
				return file.getCanonicalPath().startsWith(base);
			} catch (IOException e) {
				return false;
			}
		}
	
		class OnItemCheckedListener implements View.OnClickListener {
			int m_pos;
			CheckBox m_cb;
			OnItemCheckedListener(int pos, CheckBox cb) {
	
				m_pos = pos;
				m_cb = cb;
			}
	
			@Override
			public void onClick(View view) {
				String id = m_friends.get(m_pos).getId();
				if (m_cb.isChecked()) {
					if (view.getId() != m_cb.getId())
					m_cb.setChecked(false);
					m_selectedIDs.remove(id);
				} else {
					if (view.getId() != m_cb.getId())
					m_cb.setChecked(true);
					m_selectedIDs.add(id);
				}
				Logger.log(this, m_selectedIDs.toString());
					
			}
	
		}
	
	
		class FriendsFilter extends Filter {
			@Override
			protected FilterResults performFiltering(CharSequence constraint) {
	
				FilterResults results = new FilterResults();
				if (constraint.length() == 0) {
	
					results.values = m_loadedFriends;
					results.count = m_loadedFriends.size();
				} else {
	
					ArrayList<Friend> friends = new ArrayList<Friend>();
					String filterString = constraint.toString().toLowerCase();
	
					String filterableString ;
					for (int i=0; i<m_loadedFriends.size();i++) {
						
						filterableString = m_loadedFriends.get(i).getName();
	
						if (filterableString.toLowerCase().contains(filterString)) {
	
							friends.add(m_loadedFriends.get(i));
						}
					}
	
					results.values = friends;
					results.count = friends.size();
	
				}
				return results;
			}
	
			@Override
			protected void publishResults(CharSequence constraint, FilterResults results) {
	
				// Replaces the adapter's list, so positions used by rows built earlier refer to
				// the previous list.
				m_friends = (ArrayList<Friend>) results.values;
				notifyDataSetChanged();
			}
	
		}
	
		public Filter getFilter() {
	
			return m_filter;
		}
	
	
		private class AvatarTask extends AsyncTask<String, Void, Bitmap> {
			private ImageView m_iv;
			private File m_avatarFile;
			@Override
			protected void onPostExecute(Bitmap result) {
				if (result != null) {
					m_iv.setImageBitmap(result);
					ByteArrayOutputStream bos = new ByteArrayOutputStream();  
					result.compress(Bitmap.CompressFormat.PNG, 0, bos); 
					byte[] bitmapdata = bos.toByteArray();
					FileOutputStream fos;
					try {
						fos = new FileOutputStream(m_avatarFile);
						fos.write(bitmapdata);
						fos.close();
					} catch (FileNotFoundException e) {
						e.printStackTrace();
					} catch (IOException e) {
					e.printStackTrace();
					}
					
				}
				super.onPostExecute(result);
			}
	
			AvatarTask(ImageView iv, File avatarFile) {
	
				m_iv = iv;
				m_avatarFile = avatarFile;
	
			}
	
			@Override
			protected Bitmap doInBackground(String... params) {
				
				return getBitmapFromUrl(params[0]);
	
			}
	
		    /**
		     * Returns null when the URL is malformed, the connection fails or the data does not
		     * decode; errors are only logged.
		     */
		    private Bitmap getBitmapFromUrl(String imageUrl) {
	
		        URL url;
		        BufferedInputStream is = null;
		        Bitmap bitmap = null;
		        InputStream stream = null;
		        try {
		            url = new URL(imageUrl);
		            URLConnection connection =  url.openConnection();
		            connection.connect();
		            stream = connection.getInputStream();
		            is = new BufferedInputStream(stream);
		            is.mark(1 << 16); // 64 KB mark limit
		            bitmap = BitmapFactory.decodeStream(is);
		            if (bitmap != null)
		            	bitmap = Bitmap.createBitmap(bitmap);
	
	
		        } catch (MalformedURLException e) {
		            Log.e("LOG", "Bad ad URL", e);
		        } catch (IOException e) {
		            Log.e("LOG", "Could not get remote ad image", e);
		        } finally {
		            try {
		                if (stream != null) {
		                    stream.close();
		                }
		                if (is != null) {
		                    is.close();
		                }
		            } catch (IOException e) {
		                Log.w("LOG", "Error closing stream.");
		            }
		        }
	
		        return bitmap;
		    }
	
	
		}
	
	}
	
	/**
	 * Receives the comma-separated ids on Done, or null when the dialog is cancelled.
	 */
	public interface OnFriendsSelectedListener {
	public void onFriendsSelected(String selectedFriends);
	}
	
	private class GetFriendsAsync extends AsyncTask<Void, Void, ArrayList<Friend>> {
		private ListView m_lv;
		private EditText m_ed;
	
		public GetFriendsAsync(ListView lv, EditText ed) {
			m_lv = lv;
			m_ed = ed;
		}
	
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			LayoutInflater inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			// Shows the empty-view layout while the list has no rows, which covers the time before
			// loading finishes.
			m_lv.setEmptyView(inflater.inflate(R.layout.selected_friends_empty_view, null));
		}
	
		@Override
		protected ArrayList<Friend> doInBackground(Void...arg0) {
			return getFriends();
		}
	
		@Override
		protected void onPostExecute(ArrayList<Friend> result) {
			// Both fields start as the same list; later filtering replaces only m_friends.
			m_friends = m_loadedFriends = result;
			m_adapter = new FriendsAdapter();
			m_lv.setAdapter(m_adapter);
			// Search is enabled only now that the adapter and the full list exist.
			m_ed.setEnabled(true);
	
			super.onPostExecute(result);
		}
	
		/**
		 * Online, each response line is both appended and written to Storage.LISTS_FRIENDS, giving
		 * the offline branch a cache to read; lines are joined without line breaks.
		 */
		public ArrayList<Friend> getFriends() {
			ArrayList<Friend> friends = new ArrayList<Friend>();
			try {
				StringBuffer sb = new StringBuffer("");
				BufferedReader br;
				OutputStreamWriter osw = null;
				if (ShariumUtils.isOnline()) {
				String url = URL_GET_FRIENDS + m_context.getSharedPreferences("pref", Context.MODE_PRIVATE).getString("token", null);
				br = getResponseFromURL(url);
				// A failed request yields an empty list and leaves the cache file untouched.
				if (br == null)
					return friends;
				FileOutputStream fos = new FileOutputStream(Storage.LISTS_FRIENDS);
				osw = new OutputStreamWriter(fos);
				} else {
				br = new BufferedReader(new InputStreamReader(new FileInputStream(Storage.LISTS_FRIENDS))); 
				}
				
				String line = null;
				while ((line = br.readLine()) != null) {
					sb.append(line);
					if (ShariumUtils.isOnline())
					osw.write(line);
					
					
				}
				if (osw != null)
				osw.close();
				br.close();
				// Expects a JSON array of objects with string fields "id", "name" and "url"; each
				// becomes a Friend with an empty fourth argument.
				JSONArray ja = new JSONArray(sb.toString().trim());
				for (int i=0; i<ja.length(); i++) {
					JSONObject jo = ja.getJSONObject(i);
					
					friends.add(new Friend(jo.getString("id"), jo.getString("name"), jo.getString("url"), ""));
				}
	
			} catch(IOException e){
				Logger.log(this, "ioex");
			} catch(JSONException e){
				Logger.log(this, "jsonex");
			}
			return friends;
		}
	}
	
	
	/**
	 * Returns a reader over the response body, or null when the request throws or the response has
	 * no entity; the caller closes the reader.
	 */
	public BufferedReader getResponseFromURL(String url) {
	
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response = null;
		try {
			response = client.execute(get);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		HttpEntity resEntityGet = null;
		if (response != null)
		resEntityGet = response.getEntity();
		BufferedReader in = null;
		if (resEntityGet != null) {
			try {
				in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
			} catch (IllegalStateException e) {
				
			} catch (IOException e) {
				
			}
		}
		
		return in;
	
	}
	
	/**
	 * This and the remaining overrides only call the DialogFragment implementation and add no
	 * behaviour.
	 */
	@Override
	public void onCancel(DialogInterface dialog) {
		
		super.onCancel(dialog);
	}
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		
		return super.onCreateDialog(savedInstanceState);
	}
	
	@Override
	public void onDestroyView() {
		
		super.onDestroyView();
	}
	
	@Override
	public void onDetach() {
		
		super.onDetach();
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		
		super.onSaveInstanceState(outState);
	}
	
	@Override
	public void onStart() {
		
		super.onStart();
	}
	
	@Override
	public void onStop() {
		
		super.onStop();
	}
	
	
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onPause() {
		
		super.onPause();
	}
	
	@Override
	public void onResume() {
	
		super.onResume();
	}
	
	

}
