/*
 * Shows the signed-in user's account screen: profile name and avatar, account type and storage
 * figures from the service, progress of the caching queue, purchase buttons for the Pro account,
 * and a list of purchased items. UserInfoDownloader fetches the figures and profile in the
 * background and fills the views, and onCreateView and onResume start it only when the cached
 * values are missing. Billing goes through BillingService, with DungeonsPurchaseObserver
 * registered with ResponseHandler between onStart and onStop. Owned items are read from
 * PurchaseDatabase on a worker thread and handed to the UI thread through mHandler. LogoutTask
 * wipes local data and preferences, then finishes the host activity.
 */
package com.caltefen.snoxter.options;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Paint;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SimpleCursorAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.options.billing.BillingService;
import com.caltefen.snoxter.options.billing.Consts;
import com.caltefen.snoxter.options.billing.PurchaseDatabase;
import com.caltefen.snoxter.options.billing.PurchaseObserver;
import com.caltefen.snoxter.options.billing.ResponseHandler;
import com.caltefen.snoxter.options.billing.Security;
import com.caltefen.snoxter.service.SnoxterService;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ServerUtilities;
import com.caltefen.snoxter.utils.ShariumUtils;
import com.facebook.android.Facebook;
import com.facebook.android.FacebookError;
import com.facebook.android.Util;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class OptionsFragment extends Fragment implements CachingManager.CachingEnqueueListener {

    private static final int NEED_UPDATE_AVATAR = 0;
    private static final int NEED_UPDATE_MYSELF = 2;
    private static final int NEED_UPDATE_SHARINF = 4;
    private static final String TAG = "Dungeons";
    /**
     * Static, so it outlives this fragment; it is filled from the "whoiam" preference in
     * onCreateView and by m_fbAvatarHandler.
     */
    private static String m_myName;
    public static final String TOKEN = "access_token";
    /**
     * Account type from the service. It is static and shared by every instance, and onCreateView
     * resets it so a new view downloads fresh figures unless saved state supplies them.
     */
    protected static String m_tAcc;
    protected String name;
    protected String facebookId;
    private ProgressBar m_avatarProgress;
    private TextView m_progressName;
    private ProgressBar m_tasksProgress;
    protected String sharToken;
    private AlertDialog m_dialog;
    protected String m_fbid;
    private ProgressBar m_userSpace;
  	private Button m_logOutButton;
  	private TextView m_userNameTv;
  	private TextView m_currSharAcc;
  	private UserInfoDownloader m_accountInfoTask;
  	private TextView m_barLeftIndicator;
  	private TextView m_barRightIndicator;
  	private ImageView m_userIv;
  	private TextView m_taskEmpty;
  	private TextView m_fbUrl;
	private ImageButton m_newBuyAnnual;
	private ImageButton m_newBuyPerMonth;
	private final String SAVE_KEY_NAME = "m_name";
	private final String SAVE_KEY_FBID = "m_fbid";
	private final String SAVE_KEY_ACC_TYPE = "acc_type";
	private final String SAVE_KEY_USED_SPACE = "used_space";
	private final String SAVE_KEY_FREE_SPACE = "free_space";
	/**
	 * Used and free space in the service's units, kept as strings. onPostExecute parses them and
	 * shows values above 3000 as GB.
	 */
	protected String m_usedSpace;
	protected String m_freeSpace;
	private RelativeLayout m_billingLayout;
	private Context m_context;
    /**
     * Not read anywhere in this file.
     */
    int size = 0;
	private Facebook facebook = new Facebook("YOUR_FACEBOOK_APP_ID");
    private SnoxterService.LocalBinder m_sharService;
	private CatalogAdapter mCatalogAdapter;
	private DungeonsPurchaseObserver mDungeonsPurchaseObserver;
	private BillingService mBillingService;
	private PurchaseDatabase mPurchaseDatabase;
	private Cursor mOwnedItemsCursor;
	/**
	 * Product ids known to be bought. It is filled from the database and from purchase callbacks,
	 * and it is only touched on the UI thread.
	 */
	private Set<String> mOwnedItems = new HashSet<String>();
	private String m_subscr_name;
	private String m_subscr_keycode;
	private Managed m_subscr_type;
	/**
	 * The annual button reads index 0 and the monthly button reads index 1, so reordering the
	 * entries swaps what each button buys. Both are UNMANAGED, so purchases take the "inapp"
	 * branch and CatalogAdapter never disables them.
	 */
	private static final CatalogEntry[] CATALOG = new CatalogEntry[] {
	    new CatalogEntry("pro_y", "Pro Account - annual, 39,50$", Managed.UNMANAGED),
	    new CatalogEntry("pro_m", "Pro Account - monthly, 3,95$", Managed.UNMANAGED),

	};
	private SimpleCursorAdapter mOwnedItemsAdapter;
	private Handler mHandler;
	/**
	 * Sent as the developer payload with every purchase request.
	 */
	private String mPayloadContents = "DEVELOPER_PAYLOAD";
    private Handler m_fbAvatarHandler;
	private static final String DB_INITIALIZED = "db_initialized";
    private final String CHECK_BILLING_SUPPORTED = "CHECK_BILLING_SUPPORTED";
    private final String REQUEST_PURCHASE = "REQUEST_PURCHASE";
    private final String GET_PURCHASE_INFORMATION = "GET_PURCHASE_INFORMATION";
    private final String CONFIRM_NOTIFICATIONS = "CONFIRM_NOTIFICATIONS";
	private final String RESTORE_TRANSACTIONS = "RESTORE_TRANSACTIONS";
	private static final String AVATAR = "avatar";
	/**
	 * Has the same value as Context.MODE_PRIVATE and is used for the "pref" reads below.
	 */
	private final int MODE_PRIVATE = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Everything built here outlives view recreation: the billing service, the purchase
		// database and the observer all use the activity captured in m_context.
		super.onCreate(savedInstanceState);
		m_context = getActivity();
		mHandler = new Handler();
        mDungeonsPurchaseObserver = new DungeonsPurchaseObserver(mHandler);
        mBillingService = new BillingService();
        mBillingService.setContext(m_context);
        m_accountInfoTask = new UserInfoDownloader();
        mPurchaseDatabase = new PurchaseDatabase(m_context);
        // The observer must be registered before checkBillingSupported, so that the
        // onBillingSupported answer reaches it.
        ResponseHandler.register(mDungeonsPurchaseObserver);
        // A false return means the request could not be sent, as opposed to billing being
        // unsupported, which arrives later through onBillingSupported.
        if (!mBillingService.checkBillingSupported()) {
        	Toast.makeText(m_context, getString(R.string.cannot_connect_message), Toast.LENGTH_LONG).show();
        }
        // This fragment receives onTaskAdded and onTaskEnded, which drive the task progress bar.
        CachingManager.getInstance().setCachingListener(this);
        m_fbAvatarHandler = new Handler(){
        	@Override
        	public void handleMessage(Message msg) {
        		// Expects msg.obj to be a Pair of user name and avatar bitmap. It hides the avatar
        		// spinner, shows both values and caches the name in m_myName.
        		if (msg.obj!=null) {
					Pair<String,Bitmap> pair = (Pair<String, Bitmap>) msg.obj;
					m_avatarProgress.setVisibility(View.GONE);
					m_userIv.setImageBitmap(pair.second);
					m_userNameTv.setText(pair.first);
					m_myName = pair.first;
				}
        	}
        };
	}


    @Override
    public void onTaskAdded(int taskSize) {
			CachingManager.getInstance().getCachingQueueSize();
    }

	@Override
	public void onTaskEnded(int currentTasksSize) {
		// Each finished task advances the bar by one toward the max that onResume set from the
		// queue size. No step is added once the remaining count reaches zero.
		if (m_tasksProgress!=null&&currentTasksSize!=0)
			m_tasksProgress.incrementProgressBy(1);
		CachingManager.getInstance().getCachingQueueSize();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.options_layout, container, false);
		m_tAcc = null; // a new view shows the server's figures afresh (onResume downloads them)
		m_logOutButton = (Button) v.findViewById(R.id.logout_button);
		m_currSharAcc = (TextView) v.findViewById(R.id.options_account_info_tv_myacc_curr);
		 	m_userSpace = (ProgressBar) v.findViewById(R.id.options_shar_space_bar);
		 	m_barLeftIndicator = (TextView) v.findViewById(R.id.options_shar_space_bar_left_indicator);
		 	m_barRightIndicator = (TextView) v.findViewById(R.id.options_shar_space_bar_right_indicator);
			m_avatarProgress = (ProgressBar) v.findViewById(R.id.options_progress_bar);
			m_progressName = (TextView) v.findViewById(R.id.options_info_progress);
			m_tasksProgress = (ProgressBar) v.findViewById(R.id.options_progress_tasks);
			m_userNameTv = (TextView) v.findViewById(R.id.logout_text);
			m_userIv = (ImageView) v.findViewById(R.id.logout_image_view);
			m_taskEmpty = (TextView)v.findViewById(R.id.options_progress_tasks_empty_tv);
	 		m_newBuyAnnual = (ImageButton) v.findViewById(R.id.options_billing_sublayout_yellow_right_annual);
	 		m_newBuyPerMonth = (ImageButton) v.findViewById(R.id.options_billing_sublayout_yellow_left_monthly);
	 		m_billingLayout = (RelativeLayout) v.findViewById(R.id.options_billing_sublayout);
		 	m_fbUrl = (TextView) v.findViewById(R.id.options_fburl);
		 	// Adds an underline so the text reads as a link; the click opens the app or web page
		 	// chosen by getOpenFacebookIntent.
		 	m_fbUrl.setPaintFlags(m_fbUrl.getPaintFlags()|Paint.UNDERLINE_TEXT_FLAG);
		 	m_fbUrl.setOnClickListener(new OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent(getOpenFacebookIntent(m_context));
					startActivity(intent);
				}
			});
		 	m_fbUrl.setMovementMethod(LinkMovementMethod.getInstance());
		 m_logOutButton.setOnClickListener(new OnClickListener() {
			 
			 @Override
			 public void onClick(View v) {
				 new LogoutTask().execute();
			 }
		});
		Button debugBtn = (Button) v.findViewById(R.id.debug_btn);
		debugBtn.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CachingManager.getInstance().debug();
			}
		});
		m_newBuyPerMonth.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
	            // Records which catalog entry is being bought before the request is sent. Only the
	            // billing service's callbacks report the result.
	            m_subscr_name = CATALOG[1].nameId;
	            m_subscr_keycode = CATALOG[1].sku;
	            m_subscr_type = CATALOG[1].managed;
	            Logger.log(this,TAG, "buying: " + m_subscr_name + " sku: " + m_subscr_keycode);
	            if (m_subscr_type == Managed.SUBSCRIPTION) {
	                // A false return means the request never reached billing. Any open dialog is
	                // dismissed first so m_dialog holds at most one shown dialog.
	                if (!mBillingService.requestPurchase(m_subscr_keycode, "subs", mPayloadContents))
	                {
	                	if (m_dialog!=null) {
							if (m_dialog.isShowing())
								m_dialog.dismiss();
						}
	                       AlertDialog.Builder diag = new AlertDialog.Builder(m_context);
	                       diag.setTitle(R.string.subscriptions_not_supported_title);
	                       diag.setMessage(R.string.subscriptions_not_supported_message);
	                       m_dialog = diag.show();
	                }
	            } else {
	                if (!mBillingService.requestPurchase(m_subscr_keycode, "inapp", mPayloadContents)) {
	                	if (m_dialog!=null) {
							if (m_dialog.isShowing())
								m_dialog.dismiss();
						}
	                	AlertDialog.Builder diag = new AlertDialog.Builder(m_context);
					       diag.setTitle(R.string.billing_not_supported_title);
					       diag.setMessage(R.string.billing_not_supported_message);
					       m_dialog = diag.show();
	                }
					
	            }
			}
		});
		m_newBuyAnnual.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View arg0) {
	            // Same flow as the monthly button, but for catalog index 0.
	            m_subscr_name = CATALOG[0].nameId;
	            m_subscr_keycode = CATALOG[0].sku;
	            m_subscr_type = CATALOG[0].managed;
	            Logger.log(this,TAG, "buying: " + m_subscr_name + " sku: " + m_subscr_keycode);
	            if (m_subscr_type == Managed.SUBSCRIPTION) {
	                if (!mBillingService.requestPurchase(m_subscr_keycode, "subs", mPayloadContents))
	                {
	                	if (m_dialog!=null) {
							if (m_dialog.isShowing())
								m_dialog.dismiss();
						}
	                       AlertDialog.Builder diag = new AlertDialog.Builder(m_context);
	                       diag.setTitle(R.string.subscriptions_not_supported_title);
	                       diag.setMessage(R.string.subscriptions_not_supported_message);
	                       m_dialog = diag.show();
	                }
	            } else {
	                if (!mBillingService.requestPurchase(m_subscr_keycode, "inapp", mPayloadContents)) {
	                	if (m_dialog!=null) {
							if (m_dialog.isShowing())
								m_dialog.dismiss();
						}
	                	AlertDialog.Builder diag = new AlertDialog.Builder(m_context);
					       diag.setTitle(R.string.billing_not_supported_title);
					       diag.setMessage(R.string.billing_not_supported_message);
					       m_dialog = diag.show();
	                }
					
	            }
			}
		});
		mCatalogAdapter = new CatalogAdapter(m_context, CATALOG);
		// Set up the "owned items" view, which displays the items that have been
        // purchased.
        mOwnedItemsCursor = mPurchaseDatabase.queryAllPurchasedItems();
        // Hands the cursor's lifecycle to the activity. onPurchaseStateChange calls requery on it
        // so the owned list refreshes after a purchase.
        getActivity().startManagingCursor(mOwnedItemsCursor);
        // Maps the product id column to item_name and the quantity column to item_quantity in each
        // item_row.
        String[] from = new String[] { "_id",
                "quantity" };
        int[] to = new int[] { R.id.item_name, R.id.item_quantity };
        mOwnedItemsAdapter = new SimpleCursorAdapter(m_context,
                R.layout.item_row, mOwnedItemsCursor, from, to);
		ListView mOwnedItemsTable = (ListView) v.findViewById(R.id.options_owned_items);
		mOwnedItemsTable.setCacheColorHint(0);
		mOwnedItemsTable.setBackgroundColor(getResources().getColor(R.color.white));
		mOwnedItemsTable.setAdapter(mOwnedItemsAdapter);
		
        // Saved values override the null set above. onResume then sees m_tAcc non-null and skips
        // the download, so a rotation keeps the earlier figures.
        if (savedInstanceState!=null) {
			if (savedInstanceState.containsKey(SAVE_KEY_FBID)) {
				Logger.log(this, "CONTAINS id");
				m_fbid = savedInstanceState.getString(SAVE_KEY_FBID);
			}
			if (savedInstanceState.containsKey(SAVE_KEY_ACC_TYPE)) {
				Logger.log(this, "CONTAINS id");
				m_tAcc = savedInstanceState.getString(SAVE_KEY_ACC_TYPE);
			}
			if (savedInstanceState.containsKey(SAVE_KEY_USED_SPACE)) {
				Logger.log(this, "CONTAINS id");
				m_usedSpace = savedInstanceState.getString(SAVE_KEY_USED_SPACE);
			}
			if (savedInstanceState.containsKey(SAVE_KEY_FREE_SPACE)) {
				Logger.log(this, "CONTAINS id");
				m_freeSpace = savedInstanceState.getString(SAVE_KEY_FREE_SPACE);
			} 
			
		}
        m_myName = m_context.getSharedPreferences("pref", MODE_PRIVATE).getString("whoiam", null);
        // When online, a cached avatar file together with the saved name is shown directly. If
        // either is missing, UserInfoDownloader fetches them; offline, only a toast appears.
        if (ShariumUtils.isOnline()) {
        	if (!Storage.FACEBOOK_USER_AVATAR_PATH.exists()) {
				Storage.FACEBOOK_USER_AVATAR_PATH.mkdirs();
			}
			File resultFile = new File(Storage.FACEBOOK_USER_AVATAR_PATH,AVATAR);
			if (resultFile.exists()&&m_myName!=null){
				if (resultFile.exists()) {
					m_avatarProgress.setVisibility(View.GONE);
					m_userIv.setImageBitmap(BitmapFactory.decodeFile(resultFile.getPath()));
				}
				if (m_myName!=null) {
					m_avatarProgress.setVisibility(View.INVISIBLE);
					m_userNameTv.setText(m_myName);
				}
			}
			else {
				m_accountInfoTask = new UserInfoDownloader();
	 			m_accountInfoTask.execute();
			}
        } 
        else  
        	Toast.makeText(m_context, "You are in offline", Toast.LENGTH_LONG).show();
		return v;
	}
	@Override
    public void onStart() {
        super.onStart();
        // Reloads the cached avatar on every start, so one written by UserInfoDownloader appears
        // after returning to the screen.
        File resultFile = new File(Storage.FACEBOOK_USER_AVATAR_PATH,AVATAR);
		if (resultFile.exists()){
			m_userIv.setImageBitmap(BitmapFactory.decodeFile(resultFile.getAbsolutePath()));
			m_avatarProgress.setVisibility(View.INVISIBLE);
		}
        // Paired with the unregister in onStop, so purchase callbacks only reach this fragment
        // while it is started.
        ResponseHandler.register(mDungeonsPurchaseObserver);
        // Re-reads owned items on each start, on a worker thread.
        initializeOwnedItems();
    }
	@Override
    public void onStop() {
        ResponseHandler.unregister(mDungeonsPurchaseObserver);
        super.onStop();
    }
	@Override
	public void onDestroy() {
		// Releases what onCreate opened: the purchase database and the billing service binding.
		mPurchaseDatabase.close();
        mBillingService.unbind();
		super.onDestroy();
	}
	@Override
	public void onPause() {
		super.onPause();
	}
	@Override
	public void onResume() {
		super.onResume();
		// An empty queue shows the empty label, with max 1 and progress 0 so the bar reads as
		// empty. Otherwise the max equals the pending task count, and onTaskEnded steps toward it.
		int cachSize = CachingManager.getInstance().getCachingQueueSize();
		if (cachSize==0) {
			m_taskEmpty.setVisibility(View.VISIBLE);
			m_tasksProgress.setMax(1);
			m_tasksProgress.setProgress(0);
		}
		else {
			m_tasksProgress.setMax(cachSize);
			m_taskEmpty.setVisibility(View.GONE);
		}
		// Known figures only toggle the billing area: it is hidden when the trimmed type equals
		// "Pro". Unknown figures start a download when online.
		if (m_tAcc!=null) {
			if (m_tAcc.trim().equals("Pro")) {
				m_currSharAcc.setText(m_tAcc);
				m_billingLayout.setVisibility(View.GONE);
			}
			else 
				m_billingLayout.setVisibility(View.VISIBLE);
			
		}
		else {
			if (ShariumUtils.isOnline()) {
				m_accountInfoTask = new UserInfoDownloader();
				m_accountInfoTask.execute();
			}
		}
	}

	public Intent getOpenFacebookIntent(Context context) {

		// getPackageInfo throws when the app is not installed, and any exception falls back to a
		// web page intent.
		try {
			context.getPackageManager()
					.getPackageInfo("com.facebook.katana", 0); // Checks if FB is even installed.
			return new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/000000000000000")); // Trys to make intent with FB's URI
		} catch (Exception e) {
			return new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/examplepage")); // catches and opens a url to the desired page
		}
		}
	
	private class LogoutTask extends AsyncTask<Void, Void, Void>{
		private ProgressDialog m_pd;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			m_pd = new ProgressDialog(m_context);
			m_pd.setMessage("Logout");
			m_pd.show();
		}
		
		@Override
		protected Void doInBackground(Void... arg0) {
			try {
				// Order: app data except the lib folder, then the downloaded content directory,
				// then the SDK logout. IO errors are only printed and the remaining steps are
				// skipped.
				clearApplicationData();
				if (Storage.CONTENT_FULL.exists()) {
					deleteDir(Storage.CONTENT_FULL);
				}
				facebook.logout(m_context); 
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Clears the "pref" and "phedt_settings" files, which removes the tokens and cached
			// name. The activity's own preferences, which hold DB_INITIALIZED, are not cleared
			// here, so a restore of transactions is not repeated after the next login.
			SharedPreferences.Editor editor = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).edit();
			editor.clear();
			editor.commit();
			SharedPreferences.Editor photoEditorSettings = getActivity().getSharedPreferences("phedt_settings", Context.MODE_PRIVATE).edit();
			photoEditorSettings.clear();
			photoEditorSettings.commit();
			m_pd.dismiss();
			// Closing the host activity ends the logged-in session on screen.
			getActivity().finish();
		}
		public void clearApplicationData() {
		    // The lib entry is skipped, so every other child of APP_DATA is removed. The result of
		    // each deletion is ignored.
		    File cacheDirectory = new File(Storage.APP_DATA);
		    if (cacheDirectory.exists()) {
		        String[] children = cacheDirectory.list();
		        for (String s : children) {
		        	if (!s.equals("lib")) 
		        		deleteDir(new File(cacheDirectory, s));
		        }
		    }
		}
		/**
		 * Deletes depth-first, because a directory can only be deleted once empty. It returns
		 * false at the first child that fails, leaving later siblings in place.
		 */
		public boolean deleteDir(File dir) {
		    if (dir != null && dir.isDirectory()) {
		        String[] children = dir.list();
		        for (int i = 0; i < children.length; i++) {
		            boolean success = deleteDir(new File(dir, children[i]));
		            if (!success) {
		                return false;
		            }
		        }
		    }
		    return dir.delete();
		}

	}
		
/**
 * Downloads and decodes an image from the URL. It returns null when decoding fails or on a network
 * error, which is logged. Both streams are closed in finally.
 */
public Bitmap getBitmapFromUrl(URL imageUrl){   

	   Bitmap bit= null;   
	   InputStream in = null;   
	   BufferedInputStream bis = null;
	   try {
	   URLConnection conn = imageUrl.openConnection(); 
	   conn.connect(); 
	   in = conn.getInputStream(); 
	   bis = new BufferedInputStream(in);
	   // Marks 64 KiB (1 << 16) of the buffered stream so it can be reset while decoding.
	   bis.mark(1<<16); 
	   bit = BitmapFactory.decodeStream(bis);
	   if (bit != null)
	   bit = Bitmap.createBitmap(bit);
	   } catch (MalformedURLException e) {
	   Log.e("LOG", "Bad ad URL", e); 
	   } catch (IOException e) 
	   {
	   Log.e("LOG", "Could not get remote ad image", e); 
	   }finally 
	   { 
	   try { 
	   if (in != null) 
	   { in.close(); 
	   } 
	   if (bis != null) 
	   { bis.close(); 
	   } 
	   } catch (IOException e) { Log.w("LOG", "Error closing stream.");
	   } 
	   } 
	   return bit; 
}

    /**
     * Fills the placeholders with the default locale in lower case. For Locale.US,
     * "%lang%-%region%" becomes "en-us"; strings without placeholders are returned unchanged.
     */
    private String replaceLanguageAndRegion(String str) {
        if (str.contains("%lang%") || str.contains("%region%")) {
            Locale locale = Locale.getDefault();
            str = str.replace("%lang%", locale.getLanguage().toLowerCase());
            str = str.replace("%region%", locale.getCountry().toLowerCase());
        }
        return str;
    }

private enum AccType {BASIC, PRO}

/**
 * Decides enabling in CatalogAdapter.isEnabled: MANAGED items are disabled once owned,
 * SUBSCRIPTION items while subscriptions are unsupported, and UNMANAGED items never.
 */
private enum Managed {MANAGED, UNMANAGED, SUBSCRIPTION}

//
// The following code supports in-app billing.
//

private class DungeonsPurchaseObserver extends PurchaseObserver {
	/**
	 * Hands the activity and the UI-thread handler to PurchaseObserver, which this file does not
	 * show.
	 */
	public DungeonsPurchaseObserver(Handler handler) {
		super(getActivity(), handler);
	}

	@Override
	public void onBillingSupported(boolean supported, String type) {
	    Log.i(TAG, "supported: " + supported);
	    // A null type is treated as "inapp". Support triggers a one-time transaction restore,
	    // while no support shows the billing dialog. "subs" only updates the adapter flag, and any
	    // other type shows the subscriptions dialog.
	    if (type == null || type.equals("inapp")) {
	        if (supported) {
	            restoreDatabase();
	        } else {
	        	if (m_dialog!=null) {
					if (m_dialog.isShowing())
						m_dialog.dismiss();
				}
	        	AlertDialog.Builder diag = new AlertDialog.Builder(m_context);
			       diag.setTitle(R.string.billing_not_supported_title);
			       diag.setMessage(R.string.billing_not_supported_message);
			       m_dialog = diag.show();
	        }
	    } else if (type.equals("subs")) {
	        if (mCatalogAdapter != null) {
	            mCatalogAdapter.setSubscriptionsSupported(supported);
	        }
	    } else {
    		if (m_dialog!=null) {
				if (m_dialog.isShowing())
					m_dialog.dismiss();
			}
            AlertDialog.Builder diag = new AlertDialog.Builder(m_context);
		       diag.setTitle(R.string.subscriptions_not_supported_title);
		       diag.setMessage(R.string.subscriptions_not_supported_message);
		       m_dialog = diag.show();
	    }
	}

	@Override
	public void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
	        int quantity, long purchaseTime, String developerPayload) {
	    Logger.log(this, "onPurchaseStateChange() itemId: " + itemId
	            + " " + purchaseState);
	    if (developerPayload == null) {
	    	Logger.log(this, itemId, purchaseState.toString());
	    } else {
	    	Logger.log(this, itemId, purchaseState + "\n\t" + developerPayload);
	    }
	    
	    // Only the PURCHASED state adds the item. Every call then pushes the set to the adapter
	    // and requeries the owned cursor so both views refresh.
	    if (purchaseState == Consts.PurchaseState.PURCHASED) {
			mOwnedItems.add(itemId);
			for (CatalogEntry e : CATALOG) {
				if (e.sku.equals(itemId)) {
					if (e.managed.equals(Managed.SUBSCRIPTION))
						;
				}
			}
	    	
	    }
	    mCatalogAdapter.setOwnedItems(mOwnedItems);
	    mOwnedItemsCursor.requery();
	}

	@Override
	public void onRequestPurchaseResponse(BillingService.RequestPurchase request,
	        Consts.ResponseCode responseCode) {
			Logger.log(this, "PURCHASE RESPONCE: " + request.mProductId + ": " + responseCode);
	    if (responseCode == Consts.ResponseCode.RESULT_OK) {
	        Logger.log(this, "purchase was successfully sent to server");
	        // When the purchase is confirmed, all three cached figures are cleared. Otherwise
	        // doInBackground would skip getSharInfo and keep showing the old account type.
	        if (Security.s_isOk) {
				m_freeSpace = m_usedSpace = m_tAcc = null;
				m_accountInfoTask = new UserInfoDownloader();
				m_accountInfoTask.execute();
			}
	        Logger.log(this, request.mProductId, "sending purchase request");
	    } else if (responseCode == Consts.ResponseCode.RESULT_USER_CANCELED) {
	        Logger.log(this, "user canceled purchase");
	        Logger.log(this, request.mProductId, "dismissed purchase dialog");
	    } else {
	        Logger.log(this, "purchase failed");
	        Logger.log(this, request.mProductId, "request purchase returned " + responseCode);
	    }
	}

	@Override
	public void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
	        Consts.ResponseCode responseCode) {
	    // Only a successful restore sets DB_INITIALIZED, so restoreDatabase asks again after any
	    // failure.
	    if (responseCode == Consts.ResponseCode.RESULT_OK) {
	        Logger.log(this, "completed RestoreTransactions request");
	        // Update the shared preferences so that we don't perform
	        // a RestoreTransactions again.
	        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
	        SharedPreferences.Editor edit = prefs.edit();
	        edit.putBoolean(DB_INITIALIZED, true);
	        edit.commit();
	    } else {
	        Logger.log(this, "RestoreTransactions error: " + responseCode);
	    }
	}
}

/**
 * Lists the catalog display names in spinner layouts and greys out entries that cannot be bought.
 */
private static class CatalogAdapter extends ArrayAdapter<String> {
    private CatalogEntry[] mCatalog;
    private Set<String> mOwnedItems = new HashSet<String>();
    private boolean mIsSubscriptionsSupported = false;

    public CatalogAdapter(Context context, CatalogEntry[] catalog) {
        super(context, android.R.layout.simple_spinner_item);
        mCatalog = catalog;
        for (CatalogEntry element : catalog) {
            add(element.nameId);
        }
        setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
    }

    public void setOwnedItems(Set<String> ownedItems) {
        // Keeps a reference to the caller's set rather than a copy, then redraws.
        mOwnedItems = ownedItems;
        notifyDataSetChanged();
    }

    public void setSubscriptionsSupported(boolean supported) {
        mIsSubscriptionsSupported = supported;
    }

    /**
     * Disable items that are already purchased or that are unsupported.
     */
    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes list widgets ask isEnabled for each position.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // For example, a MANAGED entry whose sku is in mOwnedItems returns false. A SUBSCRIPTION
        // entry returns false until setSubscriptionsSupported(true) is called.
        CatalogEntry entry = mCatalog[position];
        return
            !(entry.managed == Managed.MANAGED && mOwnedItems.contains(entry.sku))
                && !(entry.managed == Managed.SUBSCRIPTION && !mIsSubscriptionsSupported);
    }

    @Override
    public View getDropDownView(int position, View convertView, ViewGroup parent) {
        View view = super.getDropDownView(position, convertView, parent);
        // Matches the drop-down row's look to isEnabled.
        view.setEnabled(isEnabled(position));
        return view;
    }
}

/**
 * Pairs a billing product id (sku) with the text shown for it (nameId) and its Managed kind.
 */
private static class CatalogEntry {
    public String sku;
    public String nameId;
    public Managed managed;

    public CatalogEntry(String sku, String nameId, Managed managed) {
        this.sku = sku;
        this.nameId = nameId;
        this.managed = managed;
    }
}

    private void restoreDatabase() {
        // Uses the activity's own preferences, not the "pref" file, so the flag outlives logout.
        SharedPreferences prefs = getActivity().getPreferences(Context.MODE_PRIVATE);
        boolean initialized = prefs.getBoolean(DB_INITIALIZED, false);
        if (!initialized) {
            mBillingService.restoreTransactions();
        }
    }
    
    private void initializeOwnedItems() {
        new Thread(new Runnable() {
            public void run() {
                doInitializeOwnedItems();
            }
        }).start();
    }
    
    /**
     * Runs off the UI thread. A null cursor leaves the owned set unchanged, and the cursor is
     * closed even if the column lookup throws.
     */
    private void doInitializeOwnedItems() {
        Cursor cursor = mPurchaseDatabase.queryAllPurchasedItems();
        if (cursor == null) {
            return;
        }

        final Set<String> ownedItems = new HashSet<String>();
        try {
            int productIdCol = cursor.getColumnIndexOrThrow(
                    "_id");
            while (cursor.moveToNext()) {
                String productId = cursor.getString(productIdCol);
                ownedItems.add(productId);
            }
        } finally {
            cursor.close();
        }

        // We will add the set of owned items in a new Runnable that runs on
        // the UI thread so that we don't need to synchronize access to
        // mOwnedItems.
        mHandler.post(new Runnable() {
            public void run() {
                // Adds to the set rather than replacing it, so items added by purchase callbacks
                // are kept.
                mOwnedItems.addAll(ownedItems);
                mCatalogAdapter.setOwnedItems(mOwnedItems);
            }
        });
    }
	
	/**
	 * Loads the service figures and the profile on a background thread, then onPostExecute fills
	 * the views. Each half runs only when its values are still missing.
	 */
	private class UserInfoDownloader extends AsyncTask<Void, Void, Void>{
		Bitmap icon = null;
		/**
		 * Does nothing without an activity or with an invalid session. The profile request runs
		 * only when both name and facebookId are unset. The avatar comes from the cached file if
		 * present, otherwise it is downloaded and written to that file as JPEG at quality 100.
		 */
		private void getFbInfo() {
			if (getActivity()!=null) {
				String fbToken = getActivity().getSharedPreferences("pref",MODE_PRIVATE).getString("fbtoken", "");
				facebook.setAccessToken(fbToken);
				URL imgUrl = null;
				if (facebook.isSessionValid()){
					try {
						if (name==null&&facebookId==null) {
							String jsonUser = facebook.request("me");
							JSONObject obj = Util.parseJson(jsonUser);
							facebookId = obj.optString("id");
							name = obj.optString("name");
						}
						imgUrl = new URL("http://graph.facebook.com/"+facebookId+"/picture?type=square");
						Logger.log(this, imgUrl.toExternalForm());
						
					} catch (MalformedURLException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (FacebookError e) {
						e.printStackTrace();
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					if (!Storage.FACEBOOK_USER_AVATAR_PATH.exists()) {
						Storage.FACEBOOK_USER_AVATAR_PATH.mkdirs();
					}
					File resultFile = new File(Storage.FACEBOOK_USER_AVATAR_PATH,AVATAR);
					if (resultFile.exists()){
						icon = BitmapFactory.decodeFile(resultFile.getPath());
					} else {
						try {
							if (imgUrl!=null) {
								icon = getBitmapFromUrl(imgUrl);
								FileOutputStream fos = new FileOutputStream(resultFile);
								if (icon!=null) {
									// If JPEG compression fails, an image decoded from
									// Storage.EMPTY_FILE is used; a failed download uses the
									// bundled account icon. The file is flushed and closed either
									// way.
									if (!icon.compress(Bitmap.CompressFormat.JPEG, 100, fos))
										icon = BitmapFactory.decodeFile(Storage.EMPTY_FILE.getAbsolutePath());
								}
								else 
									icon = BitmapFactory.decodeResource(getResources(), R.drawable.ic_tab_account);
								fos.flush();
								fos.close();
							}
						} catch (MalformedURLException e) {
							e.printStackTrace();
						} catch (IOException e) {
							e.printStackTrace();
						} catch (FacebookError e) {
							e.printStackTrace();
						}
					}
				}
			}
		}
		
		private void getSharInfo() {
			// The stored token is also handed to Security before the request.
			String token = getActivity().getSharedPreferences("pref", MODE_PRIVATE).getString("token", "");
			Security.setSharToken(token);
			List<NameValuePair> vars = new ArrayList<NameValuePair>();
			vars.add(new BasicNameValuePair("token",token));
			String url = "https://service.example/get_space_m?" + URLEncodedUtils.format(vars, null);
			// the query carries the session token, so only the endpoint is logged
			Logger.log(this, "https://service.example/get_space_m");
			BufferedReader in = ServerUtilities.getResponseFromURL(url);
			String line;
			StringBuffer sb = new StringBuffer("");
			try {
				while (in != null && (line=in.readLine())!=null) {
					Logger.log(this, line);
					sb.append(line);
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
			// The response is split on the literal "|#|". Field 0 is the account type, field 1
			// free space, field 2 used space, field 3 is not read, and field 4 "yes" marks premium
			// frames as bought.
			String[] arr = sb.toString().split("\\|\\#\\|");
			if (arr.length < 5)
				return; // no figures came: they stay unset, and the next resume asks again
			m_tAcc = arr[0];
        	m_freeSpace = arr[1];
        	m_usedSpace = arr[2];
        	// Only "yes" writes the bought flag, and any other value leaves an existing flag as it
        	// was.
        	if (arr[4].equals("yes")) {
				String PREMIUM_FRAMES_SETTINGS = getString(R.string.premium_frames_settings);
				String KEY = getString(R.string.premium_frames_bought_key);
				SharedPreferences pref = getActivity().getSharedPreferences(PREMIUM_FRAMES_SETTINGS, Activity.MODE_PRIVATE);
				SharedPreferences.Editor ed = pref.edit();
				ed.putBoolean(KEY, true); 
				ed.commit();
			}
        }
		
		@Override
		protected Void doInBackground(Void... params) {
			// Any one missing figure refetches all three together.
			if (m_tAcc ==null||(m_usedSpace == null||m_freeSpace == null)) {
				getSharInfo();
			}
			if (icon == null || name == null) {
				getFbInfo();	
			}
			return null;
		}
		@Override
		protected void onPostExecute(Void result) {
			// The figures are shown only when getSharInfo filled them. The bar's max is the
			// free-space value and its progress the used value.
			if (m_tAcc != null) {
				m_currSharAcc.setText(m_tAcc);
				if (m_tAcc.trim().equals("Pro")) {
					m_billingLayout.setVisibility(View.GONE);
				}
				else
					m_billingLayout.setVisibility(View.VISIBLE);
				Logger.log(this, "ACCOUNT TYPE: " + m_tAcc);
				m_userSpace.setMax(Integer.parseInt(m_freeSpace));
				m_userSpace.setProgress(Integer.parseInt(m_usedSpace));
				if (Integer.parseInt(m_freeSpace) > 3000) {
					int  fr = Integer.parseInt(m_freeSpace); 
					// Values above 3000 are divided by 1000 and shown with one truncated decimal:
					// 4567 gives 4 and (567 / 100) = 5, so "4.5 GB". A value of 3000 or less is
					// shown as is with "MB".
					m_barRightIndicator.setText(fr / 1000 + "." + (fr % 1000) / 100 +" GB");
				} else m_barRightIndicator.setText(m_freeSpace + " MB");
				if (Integer.parseInt(m_usedSpace) > 3000) {
					int  used = Integer.parseInt(m_usedSpace); 
					m_barLeftIndicator.setText(used / 1000 + "." + (used % 1000) / 100 +" GB");
				} else m_barLeftIndicator.setText(m_usedSpace + " MB");
			}
			// The name and avatar views update independently, so a failed avatar download still
			// shows the name.
			if (icon!=null){
				m_avatarProgress.setVisibility(View.INVISIBLE);
				m_userIv.setImageBitmap(icon);
				}
			if (name!=null) m_userNameTv.setText(name);
			super.onPostExecute(result);
		}
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves the download results so that onCreateView can restore them after recreation
		// without calling the service again.
		outState.putString(SAVE_KEY_FBID, m_fbid);
		outState.putString(SAVE_KEY_ACC_TYPE, m_tAcc);
		outState.putString(SAVE_KEY_USED_SPACE, m_usedSpace);
		outState.putString(SAVE_KEY_FREE_SPACE, m_freeSpace);
	}
	 
}
