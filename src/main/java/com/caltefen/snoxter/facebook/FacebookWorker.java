/*
 * Likes and unlikes files, fetches their like and comment counts, and posts, lists and removes
 * comments through HTTP GET requests to a remote service. It also keeps the most recently fetched
 * comments for a list adapter. Every request sends the dot-separated token given to the
 * constructor, and most name the file as the current UID plus the file hash, so setUID or
 * getFacebookUID should run before the per-file calls. All requests block on the network.
 * getComments refills the shared m_comments vector that CommentListAdapter reads, so
 * updateCommentsAdapter should follow it.
 */
package com.caltefen.snoxter.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Parcel;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.service.ContentManager;
import com.caltefen.snoxter.utils.Logger;
import com.facebook.android.FacebookError;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Vector;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class FacebookWorker implements IFacebookWorker {
	private final String URL_POST_LIKE = "https://service.example/post_like_m.php?";
	private final String URL_POST_UNLIKE = "https://service.example/del_like_m.php?";
	private final String URL_GET_LC_COUNTS = "https://service.example/check_lc_m.php?";
	private final String URL_POST_COMMENT = "https://service.example/post_comm_m.php?";
	private final String URL_REMOVE_COMMENT = "https://service.example/rm_comm_m.php?";
	private final String URL_GET_COMMENTS = "https://service.example/get_comm_m.php?";
	public static final String FB_UID = "facebook fb uid";
	public static final String FB_USER_NAME = "facebook user name";
	public static final String FBTOKEN = "fbtoken";
	public static final String ACCESS_EXPIRES = "access_expires";
	
	/**
	 * Created lazily by getCommentsAdapter; updateCommentsAdapter dereferences it, so the adapter
	 * must exist before that call.
	 */
	private CommentListAdapter m_commentAdapter;
	
	/**
	 * Sent as the token parameter on every request; its second dot-separated piece is the account
	 * UID.
	 */
	public String m_sharToken;
	private Context m_context;
	private String m_fbToken;
	private String m_uid;
	private ArrayList<Friend> m_friends;
	private String fbUID;
	private String myFBUID;
	
	private FacebookType m_fbType;
	public String getSharToken(){
	    return m_sharToken;
	}
	
	/**
	 * Contains comments that are shown in last request
	 */
	protected Vector<Comment> m_comments;
	
	public ArrayList<Friend> getFriends() {
		return m_friends;
	}

	public void setFriends(ArrayList<Friend> friends) {
		this.m_friends = friends;
	}

	/**
	 * Second dot-separated piece of the token, fixed at construction; setUID() and
	 * getUID(FB_CONTENT) return it.
	 */
	private String m_shariumUID;
	
	/**
	 * Set through setCurrentItem; FacebookWorker2 builds and reads it.
	 */
	protected ContentManager.ItemDescription currItem;
		
	public FacebookWorker(Context context, String sharToken) {
		m_context = context;
		// Read from the private "pref" preferences; it is null when never stored, and
		// getFacebookUID falls back to it.
		m_fbToken = context.getSharedPreferences("pref", Context.MODE_PRIVATE)
							.getString(FBTOKEN, null);
		m_comments = new Vector<Comment>();
		
		m_sharToken = sharToken;
		
		// A token with no dot makes sPieces[1] throw ArrayIndexOutOfBoundsException; e.g. "a.b.c"
		// gives the UID "b".
		String[] sPieces = m_sharToken.split("\\.");
		m_shariumUID = sPieces[1];
	}

	@Override
	public void setUID() {
		m_uid = m_shariumUID;
	}

	@Override
	public void setUID(String uid) {
		m_uid = uid;
	}
	
	/**
	 * Falls back to the stored Facebook token when no UID has been set.
	 */
	@Override
	public String getFacebookUID() {
		// The fallback is written into m_uid, so later like, count and comment requests also build
		// their file parameter from it.
		if (m_uid == null) {
			m_uid = m_fbToken;
		}
		return m_uid;
	}
	
	@Override
	public BaseAdapter getCommentsAdapter(Context context) {
		if (m_commentAdapter == null) {
			m_commentAdapter = new CommentListAdapter(context);
		}
		return m_commentAdapter;
	}

	/**
	 * Throws NullPointerException unless getCommentsAdapter ran first; call it after getComments
	 * so the list redraws with the refilled m_comments.
	 */
	public void updateCommentsAdapter() {
		m_commentAdapter.notifyDataSetChanged();
	}

	@Override
	public void setCurrentItem(ContentManager.ItemDescription item) {
		currItem = item;
	}

	@Override
	public boolean setLike(String filehash) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", m_sharToken));
        // The file parameter is "<m_uid>.<filehash>"; while m_uid is still null, Java string
        // concatenation puts the text "null" before the dot.
        params.add(new BasicNameValuePair("file", m_uid+"."+filehash));
        
        BufferedReader responce = getResponseFromURL(URL_POST_LIKE + URLEncodedUtils.format(params, null));
        // The logged query uses subList(1, ...), so the token parameter is left out of the log.
        Logger.log(this, "LIKE: " + URL_POST_LIKE + URLEncodedUtils.format(params.subList(1, params.size()), null));
        String s;
        StringBuffer sbres = new StringBuffer("");
        try {
			// Lines are joined with no separator; a null reader from a failed request leaves the
			// buffer empty, and an IOException keeps whatever was read so far.
			if (responce != null) while ((s=responce.readLine())!=null){
				sbres.append(s);
			}
		} catch (IOException e) {}
        Logger.log(this, sbres.toString());
        // Success needs the joined body to equal "ok" exactly; unlike postComment and
        // removeComment, there is no trimming here.
        return sbres.toString().equals("ok");
	}

	@Override
	public boolean setUnlike(String filehash) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", m_sharToken));
        params.add(new BasicNameValuePair("file", m_uid+"."+filehash));
        
        // Same request shape and success rule as setLike, sent to the unlike endpoint.
        BufferedReader responce = getResponseFromURL(URL_POST_UNLIKE + URLEncodedUtils.format(params, null));
        Logger.log(this, "UNLIKE: " + URL_POST_UNLIKE + URLEncodedUtils.format(params.subList(1, params.size()), null));
        String s;
        StringBuffer sbres = new StringBuffer("");
        try {
			if (responce != null) while ((s=responce.readLine())!=null){
				sbres.append(s);
			}
		} catch (IOException e) {}
        Logger.log(this, sbres.toString());
        return sbres.toString().equals("ok");
	}
	
	@Override
	public int[] getLCCounts(String filehash) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", m_sharToken));
        params.add(new BasicNameValuePair("file", m_uid+"."+filehash));
        
        BufferedReader responce = getResponseFromURL(URL_GET_LC_COUNTS + URLEncodedUtils.format(params, null));
        Logger.log(this, URL_GET_LC_COUNTS + URLEncodedUtils.format(params.subList(1, params.size()), null));
        String s;
        StringBuffer sbres = new StringBuffer("");
        try {
			// When there is no reader, the else branch returns three zeros at once.
			if (responce!=null) while ((s = responce.readLine())!=null){
				Logger.log(this, s);
				sbres.append(s);
			}
			else return new int[]{0,0,0};
		} catch (IOException e) {}
		Logger.log(this, sbres.toString());
		// The body is split on the literal "|#|" delimiter; e.g. "12|#|3|#|0" gives counts {12, 3,
		// 0}.
		String[] rescounts = sbres.toString().split("\\|\\#\\|");
		int counts[];
		// Fewer than three fields yields {0, 0, 0}. Exactly three are parsed, and a non-numeric
		// field throws NumberFormatException out of the method. More than three gives an array of
		// that length holding only zeros.
		if (rescounts.length > 2)
		{
			counts = new int[rescounts.length];
			counts[0] = counts.length == 3 ? Integer.parseInt(rescounts[0]) : 0;
			counts[1] = counts.length == 3 ? Integer.parseInt(rescounts[1]) : 0;
			counts[2] = counts.length == 3 ? Integer.parseInt(rescounts[2]) : 0;
		}
		else counts = new int[]{0, 0, 0};
		
		
		return counts;
		
	}

	@Override
	public boolean postComment(String filehash, String comment) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", m_sharToken));
        params.add(new BasicNameValuePair("file", m_uid+"."+filehash));
        params.add(new BasicNameValuePair("comment", comment));
        // Only this request encodes its parameters as UTF-8, so comment text outside ASCII is
        // percent-encoded from its UTF-8 bytes.
        BufferedReader responce = getResponseFromURL(URL_POST_COMMENT + URLEncodedUtils.format(params, "UTF-8"));
        String s;
        StringBuffer sbres = new StringBuffer("");
        try {
			if (responce != null) while ((s=responce.readLine())!=null){
				sbres.append(s);
			}
		} catch (IOException e) {}
		Logger.log(this, "COMMENT SENDER: " + sbres.toString());
        // Trimmed before comparison, so whitespace around "ok" still counts as success.
        return sbres.toString().trim().equals("ok");
	}

	@Override
	public HashMap<String, Comment> getComments(String filehash) {
		HashMap<String, Comment> comments = new HashMap<String, Comment>();
		
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", m_sharToken));
        params.add(new BasicNameValuePair("file", m_uid+"."+filehash));
        BufferedReader responce = getResponseFromURL(URL_GET_COMMENTS + URLEncodedUtils.format(params, null));
        Logger.log(this, "IO COMMENTS: " + URL_GET_COMMENTS + URLEncodedUtils.format(params.subList(1, params.size()), null));
		String s;
		try {
			// Cleared before reading, so the adapter shows only this request's comments; a failed
			// request leaves it empty.
			m_comments.clear();
			if (responce != null) while ((s=responce.readLine())!=null){
				Logger.log(this, "IO COMMENTS: " + s);
				// Each usable line has at least four "|#|"-separated fields: name, UID, time in
				// epoch seconds and text. Shorter lines are skipped.
				String[] fields = s.split("\\|\\#\\|");
				if (fields.length > 3)
				{
					// fields[3] goes into the text slot and fields[2] into the time slot of the
					// Comment constructor. Each Comment downloads its avatar, so every line adds
					// another network fetch.
					Comment comment = new Comment(fields[0], fields[1], fields[3], fields[2], filehash);
					// The map is keyed by the name field, so two comments under one name keep only
					// the last in the map, while m_comments keeps both.
					comments.put(fields[0], comment);
					m_comments.add(comment);
				}
			}
		} catch (IOException e) {}
		return comments;
	}
	
	/*
	 * This method return BufferedReader
	 */
	public BufferedReader getResponseFromURL(String url) {
		// Builds a fresh client per call and returns null when the request throws or the response
		// has no entity; every caller treats that null as an empty body.
		HttpClient client = new DefaultHttpClient();
		HttpGet get = new HttpGet(url);
		HttpResponse response=null;
		
		BufferedReader in = null;
		
		try {
			response = client.execute(get);
		} catch (ClientProtocolException e1) {
			e1.printStackTrace();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		
		HttpEntity resEntityGet = null;
		if(response != null)
			resEntityGet = response.getEntity();
		
		if (resEntityGet != null) {  
        // The reader decodes with the platform default charset; an exception from getContent also
        // leaves the result null.
        try {
        		in = new BufferedReader(new InputStreamReader(response.getEntity().getContent()));
        } catch (IllegalStateException e) {
        } catch (IOException e) {}
		}
		return in;
	}
	
	@Override
	public boolean removeComment(String file, String tid) {
		List<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair("token", m_sharToken));
        // Unlike the other requests, file is sent exactly as given and is not prefixed with m_uid.
        params.add(new BasicNameValuePair("file", file));
        params.add(new BasicNameValuePair("tid", tid));
        
        BufferedReader responce = getResponseFromURL(URL_REMOVE_COMMENT + URLEncodedUtils.format(params, null));
        Logger.log(this, "COMMENT REMOVER: " + URL_REMOVE_COMMENT + URLEncodedUtils.format(params.subList(1, params.size()), null));
        String s;
        StringBuffer sbres = new StringBuffer("");
        try {
			if (responce != null) while ((s=responce.readLine())!=null){
				sbres.append(s);
			}
		} catch (IOException e) {}
		Logger.log(this, "COMMENT REMOVER: " + sbres.toString());
        return sbres.toString().trim().equals("ok");
	}

	
	@Override
	public String getUID(FacebookType ft) {
	    // FB_CONTENT gives the account UID from the token and FB_FEED the current m_uid, which may
	    // be null; any other value gives null.
	    if (ft== FacebookType.FB_CONTENT) return m_shariumUID;
	    else if (ft== FacebookType.FB_FEED) return m_uid;
	    return null;
	}

	@Override
	public String getMyUID() {
		// Recomputes the same second token piece that the constructor stored in m_shariumUID.
		String[] sPieces = m_sharToken.split("\\.");
		return sPieces[1];
	}
	
	public enum FacebookType {FB_FEED, FB_CONTENT};
	
	/**
	 * This class is responsible for storing
	 * information about current friend
	 *
	 */
	public static class Friend implements Parcelable {
		private String m_name;
		private String m_id;
		private String m_selected;
		
		
		/**
		 * Rebuilds a Friend through Friend(Parcel), which reads the fields in the order
		 * writeToParcel writes them.
		 */
		public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
			public Friend createFromParcel(Parcel in)
			{
				return new Friend(in);
			}
			public Friend[] newArray(int size) {
				return new Friend[size];
			}
		};
		
	    /**
	     * Values are positional: id, name, URL, selection marker. Fewer than four throws
	     * ArrayIndexOutOfBoundsException.
	     */
	    Friend(String... params) {
	    	m_id = params[0];
	    	m_name = params[1];
	    	m_url = params[2];
	    	m_selected = params[3];
		}
	    
	    public Friend(Parcel in)  {
	    	m_id = in.readString();
	    	m_name = in.readString();
	    	m_url = in.readString();
	    	m_selected = in.readString();
	    }
	    
		@Override
		public int describeContents() {
			return 0;
		}

		@Override
		public void writeToParcel(Parcel dest, int flags) {
			// This write order must match the read order in Friend(Parcel), or the fields come
			// back shifted.
			dest.writeString(m_id);
			dest.writeString(m_name);
			dest.writeString(m_url);
			dest.writeString(m_selected);
		}
		
		public void setId(String id) {
			m_id = id;
		}
		
		public void setName(String name) {
			m_name = name;
		}
		
		public void setURL(String url) {
			m_url = url;
		}

		public boolean isSelected() {
			// Any non-empty marker counts as selected; a null marker throws NullPointerException.
			return !m_selected.isEmpty();
		}
		
		public String getName() {
			return m_name;
		}
		
		public String getId() {
			return m_id;
		}
		
		public String getUrl() {
			return m_url;
		}
		
		public String getSelected() {
			// Returns null rather than an empty string when the friend is not selected.
			return (isSelected() ? m_selected : null);
		}
		
		private String m_url;
		
	}
	
	/**
	 * BaseAdapter for comments that were received
	 * from the server
	 *
	 */
	private class CommentListAdapter extends BaseAdapter {

		private Context m_context;
		
		CommentListAdapter(Context context) {
			m_context = context;
		}
		
		@Override
		public int getCount() {
			// Reads the outer worker's m_comments live, so the count follows whatever getComments
			// or setComments last left there.
			return m_comments.size();
		}

		@Override
		public Comment getItem(int index) {
			return m_comments.get(index);
		}

		@Override
		public long getItemId(int index) {
			// Comment does not override hashCode, so the ID is the instance's identity hash and
			// stays stable only while that same instance stays in the list.
			return m_comments.get(index).hashCode();
		}

		@Override
		public View getView(int pos, View v, ViewGroup parent) {
			 // Reuses the recycled row when one is given; otherwise it inflates
			 // comment_dialog_item without a parent.
			 if (v == null) {  
		         LayoutInflater vi = (LayoutInflater)
		         m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE); 
		         v = vi.inflate(R.layout.comment_dialog_item, null);      
			 }
			 
			 RelativeLayout rl = (RelativeLayout)v;
			 ImageView iv = (ImageView)rl.findViewById(R.id.comment_dialog_item_avatar);
			 TextView tv_uname = (TextView)rl.findViewById(R.id.comment_dialog_item_uname);
			 TextView tv_text = (TextView)rl.findViewById(R.id.comment_dialog_item_text);
			 TextView tv_time = (TextView)rl.findViewById(R.id.comment_dialog_item_time);
			 
			 Comment comment = m_comments.get(pos);
			 // Set data in views
			 iv.setImageBitmap(comment.m_avatar);
			 tv_uname.setText(comment.m_uname);
			 tv_text.setText(comment.m_text);
			 Logger.log(this, "OUTPUT: " + pos + " : " + comment.m_text);
			 tv_time.setText(comment.m_time);
			 
			return v;
		}
	}
	
	/**
	 * This class stores information about single comment
	 *
	 */
	public class Comment {
		String m_uid = null;
		String m_uname = null;
		String m_text = null;
		String m_time = null;
		String m_fileHash = null;
		String m_posixTime = null;
		String m_myFbID = null;
		Bitmap m_avatar;
		
		/**
		 * Values are positional: name, UID, text, time in epoch seconds, file hash. Construction
		 * reads preferences through the outer worker's context and downloads the avatar, so it
		 * blocks on the network.
		 */
		Comment(String... values) {
			m_uid = values[1];
			m_uname = values[0];
			m_text = values[2];
			// m_time holds the relative label computed once at construction; m_posixTime keeps the
			// raw seconds.
			m_time = convertTime(values[3]);
			m_avatar = getAvatar(values[1]);
			m_fileHash = values[4];
			m_posixTime = values[3];
			
			SharedPreferences prefs = m_context.
					getSharedPreferences("pref"
											, Context.MODE_PRIVATE); 
			// The stored FB_UID preference, or null if it was never saved.
			m_myFbID = prefs.getString(FacebookWorker.FB_UID, null);
		}
		
		
		
		private String convertTime(String time) 
		{
			// Both values are in seconds. A non-numeric time throws NumberFormatException, and a
			// time in the future gives a negative age, which shows as "Just now".
			long now = System.currentTimeMillis() / 1000L;
			long then = now - Long.parseLong(time);
			
			String s = "";
			
	        // The buckets use 30-day months (2592000 s) and 360-day years (31104000 s). For
	        // example, an age of 7500 s is under 86400, and 7500/3600 = 2 gives "2 hours ago".
	        if (then < 10L) {
	        	s = "Just now";
	        }
	        else 
	        if (then < 60L) {
	        	s = then + " seconds ago"; 
	        }
	        else if (then < 3600L) {
	            s = (then / 60L) + " minutes ago";
	        } else if (then < 86400L) {
	            s = (then / 3600L) + " hours ago";
	        } else if (then < 2592000L) {
	            s = (then / 86400L) + " days ago";
	        } else if (then < 31104000L) {
	            s = (then / 2592000L) + " months ago";
	        } else {
	            s = (then / 31104000L) + " years ago";
	        }
	        
	        return s;
		}
		
        /**
         * Method returns user's icon
         * @return Bitmap of icon or null
         */
        private Bitmap getAvatar(String uid) {
            Bitmap bitmap = null;
            final String SMALL = "small";
            String imageType = SMALL;
            try {
    			URL imgUrl = new URL(
    					"http://graph.facebook.com/" + uid + "/picture?type=" +
                        imageType);
    			
    			// Returns null when the URL or the connection fails or the stream cannot be
    			// decoded as an image; errors are only printed.
    			bitmap = BitmapFactory.decodeStream(imgUrl.openConnection().getInputStream());
    			} catch (MalformedURLException e) {
    			e.printStackTrace();
    			} catch (IOException e) {
    			e.printStackTrace();
    			} catch (FacebookError e) {
                e.printStackTrace();
                }
            return bitmap;
        }
	}
}
