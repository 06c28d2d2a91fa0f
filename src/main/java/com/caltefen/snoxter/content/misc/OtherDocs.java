/*
 * Shows a pull-to-refresh list of miscellaneous documents for one album at a time, with the album
 * chosen from a spinner held by a FolderController fragment that onCreateView adds. onStart binds
 * to SnoxterService, and when the binder arrives its files manager (OtherDocsDefaultManager) fills
 * the spinner. Each spinner selection runs SelectSpinnerAlbumTask, which loads the album off the
 * main thread and puts the manager's adapter on the list. A pull runs OnRefreshUpdateDataTask to
 * reload data and rebuild the spinner, and the cache button switches the current album's caching
 * mode through ChangeCacheTask. The spinner position is also the index into the manager's album
 * description list, so the two must stay in the same order.
 */
package com.caltefen.snoxter.content.misc;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.content.FolderController;
import com.caltefen.snoxter.service.ContentManager;
import com.caltefen.snoxter.service.OtherDocsDefaultManager;
import com.caltefen.snoxter.service.SnoxterService;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.Vector;

/**
 * Fragment for the misc documents page; it registers itself with the files manager as the
 * album-loaded listener, though its callback does nothing.
 */
public class OtherDocs extends Fragment implements ContentManager.AlbumLoadedListener {

    /**
     * The hosting activity, captured in onCreate and used to build views, dialogs and preferences.
     */
    private Context m_context;
    private PullToRefreshListView docsList;
    /**
     * A new controller is made each time the view is created; its spinner and cache button are
     * reached directly by the tasks below.
     */
    private FolderController m_foldController;
    protected ListView m_actualListView;
    /**
     * The latest album-loading task; onRefresh reads its status to decide whether a pull may start
     * a data refresh.
     */
    protected SelectSpinnerAlbumTask m_getAlbumTask;
    protected OnRefreshUpdateDataTask m_refreshTask;

    /**
     * Spinner position of the current album, also used as the index into getAlbumDescriptionList()
     * by the cache button code and ChangeCacheTask.
     */
    int m_currentSpinnerSelection;

    /**
     * Guards against binding twice when onStart runs again before onStop.
     */
    private boolean m_isBoundShariumService;
    OtherDocsDefaultManager m_otherFilesMng;

    SnoxterService.LocalBinder m_boundShariumService;

    /**
     * Prefix put before the album name in the spinner's visible text, set to "Misc: " in onCreate.
     */
    protected String m_currentManager;

    protected ProgressBar m_pb;

    /**
     * Name of the album on show; null until the first spinner selection, which changes how
     * SelectSpinnerAlbumTask finishes.
     */
    protected String m_currentAlbum;

    protected TextView m_spinnerText;

    protected boolean m_isCachingDenied;
    /**
     * Written by the ChangeCacheTask constructor and read by that task later; true means caching
     * is being switched off.
     */
    protected boolean m_isCached;

    /**
     * Request code for the file property screen; the activity, not this fragment, starts it and so
     * receives the result.
     */
    private final int FILE_PROPERTY_ACTYVITY__REQUEST_CODE = 300;

    private static final String CURRENT_SPINNER_SELECTIN = "current_spinner_selectin";
    private static final String NO_INTERNET_CONNECTION = "No internet connection";

    private static final String GALLERY_CREATE = "============GALLERY CREATE";
    private static final String GALLERY_START = "============GALLERY START";
    private static final String GALLERY_RESUME = "============GALLERY RESUME";
    private static final String GALLERY_PAUSE = "============GALLERY PAUSE";
    private static final String GALLERY_STOP = "============GALLERY STOP";
    private static final String GALLERY_SAVE_STATE = "============GALLERY SAVE STATE";
    private static final String GALLERY_DESTROY_VIEW = "============GALLERY DESTROY VIEW";
    private static final String GALLERY_ATTACHED = "============GALLERY ATTACHED";
    private static final String GALLERY_CREATE_VIEW = "============GALLERY CREATE VIEW";
    private static final String GALLERY_DETACHED = "============GALLERY DETACHED";
    private static final String GALLERY_SERVICE_CONNECTED = "Gallery service connected";
    private static final String GALLERY_RESTORE_CACHED_STATE = "GALLERY RESTORE CACHED STATE ";
    private static final String GALLERY_RESTORE_CACHED_STATE_SHARED_PREF = "GALLERY RESTORE CACHED STATE (SHARED PREF) ";
    private static final String NO_FILES_HERE = "No files here";

    private static final String PREF = "pref";
    private static final String SPINNER_SELECTION = "spinner_selection";
    /**
     * Hash marker for albums that get no cache button.
     */
    private static final String VIRTUAL_HASH = "XXX";
    private static final String ITS_FUCKING_CLICKED = "Its fucking clicked";
    private static final String COUNT_PREFIX = " (";
    private static final String COUNT_SUFFIX = ") ";
    /**
     * Album name shown without an item count in the spinner text.
     */
    protected final String LAST_SPINNER_ITEM = "Latest";
    private static final String EMPTY = "";
    /**
     * Preference key under which the spinner position is saved on every selection.
     */
    private final String SHAREDPREF_CURRENT_SPINNERITEM = "currentSpinnerItem";

    /**
     * Installs a centred text as the list's empty view.
     */
    private void setEmptyView() {
        TextView tv = new TextView(m_context);
        tv.setGravity(Gravity.CENTER);
        tv.setText("No misc files here");
        docsList.setEmptyView(tv);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the activity as the context for the views and dialogs made later.
        m_context = getActivity();
        m_currentManager = "Misc: ";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates the page, wires the pull listener and item clicks, then adds the folder
        // controller into the page's container.
        View v = inflater.inflate(R.layout.other_docs, container, false);
        docsList = (PullToRefreshListView) v.findViewById(R.id.docsList);
        docsList.setShowIndicator(false);
        docsList.setOnRefreshListener(onRefreshListener);
        m_actualListView = docsList.getRefreshableView();
        // A zero cache colour hint makes the list draw no solid background while it scrolls.
        m_actualListView.setCacheColorHint(0);
        m_actualListView.setOnItemClickListener(new AdapterView.OnItemClickListener(){
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Intent intent = new Intent(m_context, FilePropertyActivity.class);
                // the list's first row is the pull-to-refresh header
                intent.putExtra("filenum",position-1);
                // The property screen is started from the activity, so onActivityResult for
                // request code 300 goes to the activity.
                Activity parentActivity = getActivity();
                parentActivity.startActivityForResult(intent, FILE_PROPERTY_ACTYVITY__REQUEST_CODE);
                parentActivity.overridePendingTransition(R.anim.pull_in_from_right, R.anim.pull_out_to_left);
            }

        });
        setFolderSpinner();
        return v;
    }

    @Override
    public void onStart() {
        super.onStart();
        Logger.log(this, GALLERY_START);
        // Binds through the application object so the connection is not tied to the activity; the
        // flag stops a second bind while already bound.
        if(getActivity() != null && !m_isBoundShariumService) {
            getActivity().getApplication().bindService(new Intent(getActivity(), SnoxterService.class), con, Context.BIND_AUTO_CREATE);
            m_isBoundShariumService = true;
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // Unbinds only when onStart bound, keeping bind and unbind calls paired.
        if(m_isBoundShariumService) {
            getActivity().getApplicationContext().unbindService(con);
            m_isBoundShariumService = false;
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
    }

    @Override
    public void onResume() {
        super.onResume();
        // A refresh indicator still spinning when the fragment resumes is stopped; any refresh
        // task already running is left to finish.
        if (docsList != null)
            if (docsList.isRefreshing()) {
                docsList.onRefreshComplete();
                docsList.setRefreshing(false);
            }
    }

    private void setFolderSpinner() {
        FragmentTransaction fragmentTransaction;
        // An IllegalArgumentException from the transaction is only logged, and the page then runs
        // without the new controller in place.
        try {
            m_foldController = new FolderController();
            FragmentManager fragmentManager = getFragmentManager();
            fragmentTransaction = fragmentManager.beginTransaction();


            // A controller left in the container by an earlier view of this page is replaced.
            if (fragmentManager.findFragmentById(R.id.folder_controller_fragment_otherdocs) == null) {
                fragmentTransaction.add(R.id.folder_controller_fragment_otherdocs, m_foldController);
            } else {
                fragmentTransaction.replace(R.id.folder_controller_fragment_otherdocs, m_foldController);
            }

            fragmentTransaction.commit();

        } catch (IllegalArgumentException e) {
            Logger.log(this, e != null ? e.getMessage() : EMPTY);
        }
    }

    /**
     * Runs once the service binds: it takes the files manager, installs the selection listener,
     * and either fills the spinner or shows placeholders when the static album list is empty or
     * null.
     */
    ServiceConnection con = new ServiceConnection(){
        @Override
        public void onServiceConnected(ComponentName name, IBinder binder) {
            m_boundShariumService = (SnoxterService.LocalBinder)binder;
            m_otherFilesMng = m_boundShariumService.getFilesManager();
            // The selection listener is installed before the adapter and the current album's
            // selection are applied, so the resulting selection event loads that album.
            m_foldController.m_spinner.setOnItemSelectedListener(new SpinnerItemSelectedListener());
            if (m_otherFilesMng != null) {
                // Albums already held in the static list let the spinner be filled at once;
                // otherwise the user must pull to load them.
                if (OtherDocsDefaultManager.m_allAlbums != null &&
                        OtherDocsDefaultManager.m_allAlbums.size() != 0) {
                    m_otherFilesMng.initAlbums();
                    m_otherFilesMng.setCurrentAlbum(m_currentAlbum);
                    m_foldController.m_spinner.setAdapter(m_otherFilesMng.getSpinnerAdapter(m_context, R.layout
                            .spinner_dropdown_item));
                    // The chosen album is selected after the adapter, which resets the spinner to
                    // its first item.
                    int chosen = m_otherFilesMng.getAlbumNames().indexOf(m_currentAlbum);
                    // indexOf gives -1 for an album not in the list and 0 for the first one; both
                    // leave the spinner on its first item.
                    if (chosen > 0) m_foldController.m_spinner.setSelection(chosen);
                } else {
                    TextView tv = new TextView(m_context);
                    tv.setGravity(Gravity.LEFT);
                    tv.setText("No albums here");
                    m_foldController.m_spinner.setEmptyView(tv);
                    tv = new TextView(m_context);
                    tv.setGravity(Gravity.CENTER);
                    tv.setText("Pull to update");
                    docsList.setEmptyView(tv);
                }
            }
            // Registered even when no albums were found, so the manager can call back later.
            m_otherFilesMng.setAlbumLoadedListener(OtherDocs.this);
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the binder is dropped; the manager reference and the bound flag stay as they
            // were.
            m_boundShariumService = null;
        }
    };

    /**
     * Builds a centred indeterminate spinner inside a full-size layout and makes it the list's
     * empty view, so it shows while the list has no adapter; each call replaces m_pb.
     */
    void setProgressBar() {
        m_pb = new ProgressBar(m_context);
        Drawable d = getResources().getDrawable(R.drawable.spinner);
        m_pb.setIndeterminateDrawable(d);
        m_pb.setIndeterminate(true);
        m_pb.setProgressDrawable(d);
        RelativeLayout rl = new RelativeLayout(m_context);
        rl.setGravity(Gravity.CENTER);
        rl.setLayoutParams(new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        rl.addView(m_pb);
        m_pb.bringToFront();
        docsList.setEmptyView(rl);
    }

    /**
     * Reacts to a spinner choice: records the album, starts loading it in the background, and
     * updates the spinner text, the saved position and the cache button.
     */
    protected class SpinnerItemSelectedListener implements AdapterView.OnItemSelectedListener {

        public SpinnerItemSelectedListener() { }

        @Override
        public void onItemSelected(AdapterView<?> parent, View view,
                                   int pos, long id) {
            // Clamps a position past the end of the album list to the last album; for example
            // position 5 with 3 albums becomes 2.
            while (pos >= m_otherFilesMng.getAlbumsCount())
                pos--;
            m_currentAlbum = m_otherFilesMng.getAlbumNames().get(pos);
            m_otherFilesMng.setCurrentAlbum(m_currentAlbum);
            m_getAlbumTask = new SelectSpinnerAlbumTask(pos);
            // false selects the album at pos rather than reloading all data.
            m_getAlbumTask.execute(false);

            // The view is null when the spinner has no item view to pass, so the text, saved
            // position and cache button are then left unchanged.
            if(view!=null) {
                m_spinnerText = (TextView) view.findViewById(R.id.gallery_spinner_item);
                if (m_currentAlbum != null) {
                    // For example, album "Work" with 4 items reads "Misc: Work (4) ", while
                    // "Latest" reads "Misc: Latest" with no count.
                    m_spinnerText.setText(m_currentManager + m_currentAlbum + (m_currentAlbum.equals(LAST_SPINNER_ITEM) ? EMPTY : COUNT_PREFIX + m_otherFilesMng.getItemCount(m_currentAlbum) + COUNT_SUFFIX));
                    m_spinnerText.clearFocus();
                    m_currentSpinnerSelection = m_foldController.m_spinner.getSelectedItemPosition();
                    m_context.getSharedPreferences(PREF, Context.MODE_PRIVATE).edit().putInt(SHAREDPREF_CURRENT_SPINNERITEM, m_currentSpinnerSelection).apply();
                    // The spinner position indexes the album description list, so it must point at
                    // the same album as the spinner item.
                    m_foldController.m_cacheButton.setVisibility(!m_otherFilesMng.getAlbumDescriptionList().get(m_currentSpinnerSelection).hash.equals(VIRTUAL_HASH) ? (View.VISIBLE) : (View.INVISIBLE));
                }
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {
        }
    }

    /**
     * Loads one album in the background and shows it; the spinner and pulling are locked from
     * onPreExecute until onPostExecute.
     */
    private class SelectSpinnerAlbumTask extends AsyncTask<Boolean, Integer, Void> {

        private int m_pos;

        public SelectSpinnerAlbumTask(int pos) {
            m_pos = pos;
        }

        @Override
        protected void onPreExecute() {

            setProgressBar();
            // Removing the adapter empties the list so the progress empty view appears during the
            // load.
            m_actualListView.setAdapter(null);
            m_foldController.m_spinner.setClickable(false);
            docsList.setPullToRefreshEnabled(false);
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Boolean... isFirstLaunch) {
            // true only comes from the first pull, which reloads all data from album 0; otherwise
            // the album at m_pos is selected.
            if (isFirstLaunch[0])
                m_otherFilesMng.updateData(0);
            else
                m_otherFilesMng.selectAlbum(m_pos);
            return null;
        }

        @Override
        protected void onPostExecute(Void v) {
            // When no album is current (the first pull, with no albums loaded before), the spinner
            // gets the loaded albums, and its selection event loads the first one.
            if (m_currentAlbum != null) {
                // Only hidden here; on the other branch the progress view stays until the
                // spinner's next selection loads an album.
                m_pb.setVisibility(View.GONE);
                Vector<ContentManager.ItemDescription> descr = m_otherFilesMng.getItemPerAlbumDescriptionLists().get(m_currentAlbum);
                if (descr != null && descr.size() != 0) {
                    m_otherFilesMng.setAdapter(m_currentAlbum);
                    m_actualListView.setAdapter(m_otherFilesMng.getAdapter());
                    m_otherFilesMng.getAdapter().notifyDataSetChanged();
                } else {
                    TextView tv = new TextView(m_context);
                    tv.setGravity(Gravity.CENTER);
                    tv.setText(NO_FILES_HERE);
                    docsList.setEmptyView(tv);
                }
                m_foldController.m_spinner.setClickable(true);
                // The spinner stays usable only when at least one album has item lists.
                m_foldController.m_spinner.setEnabled(m_otherFilesMng.getItemPerAlbumDescriptionLists().size()!=0);
                // setCacheButton reads resources, so it runs only while the fragment is attached
                // to its activity.
                if (!isDetached() && isAdded())
                    setCacheButton();
            } else {
                m_foldController.m_spinner.setAdapter(m_otherFilesMng.getSpinnerAdapter(m_context, R.layout.spinner_dropdown_item));
            }
            docsList.setPullToRefreshEnabled(true);
            super.onPostExecute(v);
        }

        protected void onProgressUpdate(Integer... values) {

            m_pb.setProgress(values[0]);
        }
    }

    /**
     * Sets the cache button for the album at m_currentSpinnerSelection: its icon shows the current
     * caching mode, and a click asks whether to cache the folder.
     */
    void setCacheButton() {
        ContentManager.AlbumDescription descr = m_otherFilesMng.getAlbumDescriptionList().get(m_currentSpinnerSelection);

        // Caching is offered only for albums not marked "XXX", and only while online. Offline, the
        // button is disabled but keeps its earlier visibility and listener; online enables it again.
        if (!descr.hash.equals(VIRTUAL_HASH)) {
            if (ShariumUtils.isOnline()) {

                m_isCachingDenied = false;
                m_foldController.m_cacheButton.setVisibility(View.VISIBLE);
                m_foldController.m_cacheButton.setEnabled(true);
                // Mode 1 means the album is cached, shown by the offline icon; any other mode
                // shows the online icon.
                m_foldController.m_cacheButton.setImageDrawable(getResources().getDrawable(descr.cacheMode == 1 ? R.drawable.offline : R.drawable.online));
                m_foldController.m_cacheButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Logger.log(this, ITS_FUCKING_CLICKED);
                        final AlertDialog.Builder d = new AlertDialog.Builder(m_context);
                        d.setTitle("Offline access");
                        d.setMessage("Cache contents of this folder on the device for offline access?");
                        final AlertDialog alert = d.create();
                        d.setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ContentManager.AlbumDescription descr = m_otherFilesMng.getAlbumDescriptionList().get(m_currentSpinnerSelection);
                                // Yes only starts a change when the album is not already cached;
                                // ChangeCacheTask(false) asks for mode 1.
                                if ((descr.cacheMode == 1) == false) {
                                    Logger.log(this, ITS_FUCKING_CLICKED);
                                    new ChangeCacheTask(false).execute();
                                    alert.dismiss();
                                }

                            }
                        });

                        d.setNegativeButton("No", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ContentManager.AlbumDescription descr = m_otherFilesMng.getAlbumDescriptionList().get(m_currentSpinnerSelection);
                                // No only starts a change when the album is cached;
                                // ChangeCacheTask(true) asks for mode 0.
                                if ((descr.cacheMode == 1) == true) {
                                    Logger.log(this, ITS_FUCKING_CLICKED);
                                    new ChangeCacheTask(true).execute();
                                    alert.dismiss();
                                }
                            }
                        });
                        d.show();
                    }
                });
            } else {
                m_foldController.m_cacheButton.setEnabled(false);
            }
        } else {
            // Marks the current album as one that cannot be cached and hides the button.
            m_isCachingDenied = true;
            m_foldController.m_cacheButton.setVisibility(View.INVISIBLE);
        }
    }


    /**
     * Sets the current album's caching mode in the background and, on success, mirrors the change
     * in the local album description list and the button icon.
     */
    private class ChangeCacheTask extends AsyncTask<Void, Void, Boolean> {

        ChangeCacheTask(boolean isCached) {
            // The flag is stored in the fragment field, so a later task replaces it for any task
            // still running.
            m_isCached = isCached;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... p) {
            // true asks for mode 0 (stop caching), false for mode 1.
            return m_otherFilesMng.setCachingMode(m_currentSpinnerSelection, m_isCached ? 0 : 1);
        }

        @Override
        protected void onPostExecute(Boolean isCacheChanged) {
            // On failure, the description and the icon are left as they were.
            if (isCacheChanged) {
                Vector<ContentManager.AlbumDescription> d = m_otherFilesMng.getAlbumDescriptionList();
                ContentManager.AlbumDescription current = d.get(m_currentSpinnerSelection);
                // Flips between 0 and 1; for example cacheMode 0 after Yes becomes 1, and the icon
                // switches to offline.
                current.cacheMode = current.cacheMode == 0 ? 1 : 0;
                d.set(m_currentSpinnerSelection, current);
                m_otherFilesMng.setAlbumDescriptionList(d);
                m_foldController.m_cacheButton.setImageDrawable(getResources().getDrawable(m_isCached ? R.drawable.online : R.drawable.offline));
            }
            super.onPostExecute(isCacheChanged);
        }
    }

    /**
     * A pull starts the first full load if none has run yet; otherwise it refreshes data unless an
     * album load is still running.
     */
    PullToRefreshBase.OnRefreshListener<ListView> onRefreshListener = new PullToRefreshBase.OnRefreshListener<ListView>() {

        @Override
        public void onRefresh(PullToRefreshBase<ListView> refreshView) {

            // The first pull starts a full load of album 0; execute marks the task RUNNING at
            // once, so the check below ends this pull without a second refresh.
            if (m_getAlbumTask == null) {
                m_getAlbumTask = new SelectSpinnerAlbumTask(0);
                m_getAlbumTask.execute(true);
            }
            if (!m_getAlbumTask.getStatus().equals(AsyncTask.Status.RUNNING)) {
                m_refreshTask = new OnRefreshUpdateDataTask(m_context);
                m_refreshTask.execute();
            } else {
                // Ends the pull at once when an album load is still running, so the two tasks
                // never overlap.
                docsList.onRefreshComplete();
            }
        }
    };

    /**
     * Reloads data for the current position, then rebuilds the spinner and reselects that
     * position; the spinner is disabled while it runs.
     */
    protected class OnRefreshUpdateDataTask extends AsyncTask<Void, Void, Void> {

        private static final String NO_FILES_HERE = "No files here";
        private Context m_context;

        OnRefreshUpdateDataTask(Context context) {
            m_context = context;
        }

        // ===========================================================
        // Methods for/from SuperClass/Interfaces
        // ===========================================================
        @Override
        protected void onPostExecute(Void v) {
            // Data can shrink on refresh, so the saved position is clamped; for example position 4
            // with 3 albums becomes 2.
            while (m_currentSpinnerSelection >= m_otherFilesMng.getAlbumsCount())
                m_currentSpinnerSelection--;
            m_foldController.m_spinner.setAdapter(m_otherFilesMng.getSpinnerAdapter(m_context, R.layout.spinner_dropdown_item));
            m_foldController.m_spinner.setSelection(m_currentSpinnerSelection);
            Vector<ContentManager.ItemDescription> descr = m_otherFilesMng.getItemPerAlbumDescriptionLists().get(m_currentAlbum);
            if (descr != null && descr.size() != 0) {
                // Only the manager's adapter is rebuilt here; the list view gets its adapter from
                // SelectSpinnerAlbumTask.
                m_otherFilesMng.setAdapter(m_currentAlbum);
            } else {
                TextView tv = new TextView(m_context);
                tv.setGravity(Gravity.CENTER);
                tv.setText(NO_FILES_HERE);
                docsList.setEmptyView(tv);
            }
            docsList.onRefreshComplete();
            // Re-enables the spinner only when some album has item lists; otherwise it stays
            // disabled after onPreExecute.
            m_foldController.m_spinner.setEnabled(m_otherFilesMng.getItemPerAlbumDescriptionLists().size()!=0);
            super.onPostExecute(v);
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Uses the position as it stands before the clamp in onPostExecute.
            m_otherFilesMng.updateData(m_currentSpinnerSelection);
            return null;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            m_foldController.m_spinner.setEnabled(false);
        }
    }

    @Override
    public void onAlbumLoaded() {

    }
}
