/*
 * Builds a short direct link for a shared file and offers it through a share dialog. The
 * constructor derives the server request address from the token and hash. onPreExecute lists every
 * activity that accepts an image send intent and shows a dialog whose header holds SMS and
 * clipboard rows, with the list disabled. doInBackground either asks the server for a code, when
 * the unlink argument is "-", or reuses that argument as the code. onPostExecute turns a non-empty
 * code into the link, shows it, enables the list and wires the unlink button to a second request.
 * The dialog, list view and directURL fields are shared across these steps, so the task must be
 * started with execute for onPreExecute to build them first.
 */
package com.caltefen.snoxter.content;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ServerUtilities;

import java.io.BufferedReader;
import java.io.IOException;
import java.util.List;

public class DirectLinkCreator  extends AsyncTask<Void, Void, String> {
	

	String url;
	AlertDialog dialog;
	AlertDialog.Builder builder;
	String m_token;
	String m_hash;
	String m_unlink;
	Button unlinkButton;
	Activity m_act;
	TextView m_linkView;
	String directURL;
    ListAdapter adapter;
    ListItem[] items;
    static final int ICON_SIZE = 25;
    ListView listView;
    
	/**
	 * params must hold at least three strings: token, hash and unlink value. The token needs at
	 * least three dot-separated parts: part 2 becomes the host prefix here and part 1 the link
	 * prefix in onPostExecute, so a token "a.b.c" gives host prefix "c" and link prefix "b".
	 */
	public DirectLinkCreator(Activity act, String...params){
		m_token = params[0];
		m_hash = params[1];
		m_unlink = params[2];
		m_act = act;
		// The address ends with "unlink=" left empty, so the unlink button can append "yes" to the
		// same request.
		url = "https://"+m_token.split("\\.")[2]+".fileserver.example/scripts/mlink.cgi?token="+m_token+"&hash="+m_hash+"&unlink=";		
		// the query carries the token, so only the address part is logged
		Logger.log(this, "TEST DIRECT LINK: "+url.substring(0, url.indexOf('?')));
	}

	@Override
	protected void onPreExecute() {
		super.onPreExecute();
		String action = android.content.Intent.ACTION_SEND;
		Intent intent = new Intent(action);
		intent.setType("image/*");
	    PackageManager pm = m_act.getPackageManager();
	    List<ResolveInfo> activityList = pm.queryIntentActivities(intent, 0);
	    // The array is sized to the query result, and i fills it in the same order the activities
	    // were returned.
	    items = new ListItem[activityList.size()];
	    int i=0;
	    for (ResolveInfo app : activityList) {
	        String packageName = app.activityInfo.packageName;
	        String packageClassName = app.activityInfo.name;
	        CharSequence label = app.loadLabel(pm);
	        Drawable icon = app.loadIcon(pm);
	        items[i] = new ListItem(label.toString(), icon, packageName, packageClassName);
	        i++;
	    }
		
		builder = new AlertDialog.Builder(m_act);
		LayoutInflater li = m_act.getLayoutInflater();
		View titleView = li.inflate(R.layout.direct_link_dialog_title, null);
		m_linkView = (TextView)titleView.findViewById(R.id.direct_link_dialog_title_link);
		unlinkButton = (Button)titleView.findViewById(R.id.direct_link_dialog_title_unlink_btn);
		builder.setCustomTitle(titleView);
		builder.setIcon(android.R.drawable.ic_menu_share);
	    // ArrayAdapter would show only toString() text; getView also sets each row's icon from the
	    // item at the same position.
	    adapter = new ArrayAdapter<ListItem>(m_act.getBaseContext(), R.layout.direct_link_dialog_item, R.id.direct_link_dialog_item_tv, items) {
	        public View getView(int position, View convertView, ViewGroup parent) {
	            View v = super.getView(position, convertView, parent);
	            TextView tv = (TextView)v.findViewById(R.id.direct_link_dialog_item_tv);
	            ImageView iv = (ImageView)v.findViewById(R.id.direct_link_dialog_item_icon);
	            iv.setImageDrawable(items[position].icon);
	            tv.setText(items[position].name);
	            return v;
	        }
	    };
	    
		builder.setAdapter(adapter, new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int item ) {
	        	dialog.dismiss();
	        	// the header row takes position 0, so shift back into items
	        	Intent intent = new Intent(android.content.Intent.ACTION_SEND);
	    		// directURL is read at click time, not when the listener is made, so it holds the
	    		// link set in onPostExecute.
	    		intent.putExtra(Intent.EXTRA_TEXT, directURL);
	    	    intent.setClassName(items[item-1].packageName, items[item-1].packageClassName );
	    	    m_act.startActivity(intent);
	        }
	    });
	    dialog = builder.create();
	    dialog.setCanceledOnTouchOutside(false);
	    listView = dialog.getListView();
	    listView.setCacheColorHint(0);
	    // The list stays disabled until onPostExecute has a link, so no app row can be picked
	    // before directURL is set.
	    listView.setEnabled(false);
	    
	    AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.MATCH_PARENT);
	    // Both extra rows go into one vertical layout added as a single header, which is why that
	    // header takes only one list position.
	    LinearLayout ll = new LinearLayout(m_act);
	    ll.setLayoutParams(params);
	    ll.setOrientation(LinearLayout.VERTICAL);
	    View v = li.inflate(R.layout.direct_link_dialog_item, null);
        TextView tv = (TextView)v.findViewById(R.id.direct_link_dialog_item_tv);
        ImageView iv = (ImageView)v.findViewById(R.id.direct_link_dialog_item_icon);
        iv.setImageDrawable(m_act.getResources().getDrawable(android.R.drawable.ic_menu_send));
        tv.setText("Send SMS");
        v.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
				// The SMS row opens a composer with the link as the message body; a device with no
				// handler raises ActivityNotFoundException, shown as a toast instead of a crash.
				try {
					Intent sendIntent = new Intent(Intent.ACTION_VIEW);         
	                sendIntent.putExtra("sms_body", directURL);
	                sendIntent.setType("vnd.android-dir/mms-sms");
	                m_act.startActivity(sendIntent);
				} catch (ActivityNotFoundException e) {
					Toast.makeText(m_act.getApplicationContext(), 
						"This action not avialable in this device", Toast.LENGTH_LONG).show();
				}
			}
		});
        ll.addView(v);
        
        View v1 = li.inflate(R.layout.direct_link_dialog_item, null);
        TextView tv1 = (TextView)v1.findViewById(R.id.direct_link_dialog_item_tv);
        ImageView iv1 = (ImageView)v1.findViewById(R.id.direct_link_dialog_item_icon);
        iv1.setImageDrawable(m_act.getResources().getDrawable(android.R.drawable.ic_input_get));
        tv1.setText("Copy to clipboard");
        v1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				ClipboardManager clipboard = 
					(ClipboardManager) m_act.getSystemService(Context.CLIPBOARD_SERVICE);
				// This is the older android.text.ClipboardManager, whose setText takes plain text.
				clipboard.setText(directURL);
				dialog.dismiss();
			}
		});
        ll.addView(v1);
        // The header joins the list the dialog built from the adapter, ahead of the first app row.
        listView.addHeaderView(ll);
	    dialog.show();
	}
	
	@Override
	protected String doInBackground(Void... params) {
		BufferedReader in;
		String buffer = "";
		// "-" means no code exists yet, so one is fetched; any other value is used as the code
		// itself.
		if(m_unlink.equals("-")){
			try {
				in = ServerUtilities.getResponseFromURL(url);
				// an error reply or a failed connection gives no reader
				if(in == null) throw new IOException("no reply");
				StringBuffer sb = new StringBuffer("");
				while(true){
					String s = in.readLine();
					if(s==null)
						break;
					sb.append(s);
					Logger.log(this, "TEST DIRECT LINK: "+s);
				}
				in.close();
				// The reply lines are joined and split on "|"; a reply "OK|CODE|x7" gives "x7".
				// Any other shape leaves buffer empty.
				String codeValue[] = sb.toString().split("\\|");
				if(codeValue.length > 2 && codeValue[1].equals("CODE")){
					buffer = codeValue[2];
				}				
			} catch (IOException e) {
				// A failed request also ends with an empty result.
				e.printStackTrace();
			}
		} else {
			buffer = m_unlink;
		}
		return buffer;
	}
	
	@Override
	protected void onPostExecute(String result) {
		super.onPostExecute(result);
		// On an empty result the link text stays unset and the list stays disabled.
		if(!result.isEmpty()){
			if(m_unlink.equals("-"))
				m_unlink = result;
			// The link is the fixed short-link host, then token part 1, "-" and the code.
			directURL = "http://shortlink.example/"+m_token.split("\\.")[1]+"-"+result;
			m_linkView.setText(directURL);
			unlinkButton.setVisibility(android.view.View.VISIBLE);
			listView.setEnabled(true);
			unlinkButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The unlink request runs in its own task so the network call stays off the UI
					// thread. The reply is read and discarded, and the dialog is dismissed even
					// after an IOException.
					new AsyncTask<Void, Void, Void>(){
						@Override
						protected Void doInBackground(Void... params) {
							try {
								BufferedReader in = ServerUtilities.getResponseFromURL(url+"yes");
								if(in == null) throw new IOException("no reply");
								StringBuffer sb = new StringBuffer("");
								String s = "";
								while((s=in.readLine())!=null){
									sb.append(s);
								}
								in.close();
							} catch (IOException e) {
								e.printStackTrace();
							}
							return null;
						}
						@Override
						protected void onPostExecute(Void result) {
							super.onPostExecute(result);
							dialog.dismiss();
						}
					}.execute();
				}
			});
		}		
		Logger.log(this, "TEST DIRECT LINK: "+result);
	}

	/**
	 * One share target. packageName is the package and packageClassName is the activity class,
	 * both passed to setClassName. toString() supplies the row text.
	 */
	class ListItem  {
	     public final String name;
	     public final Drawable icon;
	     public final String packageName;
	     public final String packageClassName;
	     
		public ListItem(String text, Drawable icon, String packageName,
				String packageClassName) {
			this.name = text;
			this.icon = icon;
			this.packageName = packageName;
			this.packageClassName = packageClassName;
		}
		
		@Override
		public String toString() {
			return name;
		}
	}
	
}
