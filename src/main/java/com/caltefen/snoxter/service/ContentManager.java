/*
 * Loads the user's albums and per-album item lists for a gallery, decides which albums go to the
 * caching manager, and backs a thumbnail grid adapter and an album spinner adapter. The
 * constructor registers this object with the CachingManager singleton and runs initAlbumsAll on a
 * one-thread executor, so album data arrives after construction returns. Server and file rows are
 * |#|-separated lines parsed by BaseDescription and its album and item subclasses. Albums are
 * indexed by position in m_albumList, and items are looked up under the album name held in
 * currentAlbum. Grid cells either reuse a saved square thumbnail through BitmapSoftRefrences or
 * queue a PreviewLoader, which downloads, crops and saves one and then posts to m_handler so the
 * icon overlay and ImageView update happen on that handler's thread.
 */
package com.caltefen.snoxter.service;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.service.caching.CachingPriorityControl;
import com.caltefen.snoxter.service.caching.PriorityCallable;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ServerUtilities;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.Callable;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

abstract public class ContentManager implements IContentManager {
    private static final String SHARKEY_FRIENDS = "friends";

    private static final String VALUE_FOLDERS = "folders";

    private static final String KEY_TOKEN = "token";

    protected static final String URL_PREFX = "https://";

    protected static final String URL_ALBUM_LIST = ".snoxter.com/scripts/mgfolders.cgi?";

    protected static final String URL_MGINFO = ".snoxter.com/scripts/mginfo.cgi?";

    private static final String KEY_FILTER = "filter";

    private static final String EMPTY_STRING = "";

    private final static String SLASH = "/";

    protected static final int MAX_LAST_ITEMS = 300;

    private static final String THESHARIUM_COM_USERS = ".snoxter.com/users/";

    private static final String THUMBS = "/THUMBS/";

    private static final String IMAGE = "image";

    private static final int LOAD_PREVIEW_TO_VIEW = 0;

    private static final int LOAD_FACEBOOK_INTO_VIEW = 2;

    /**
     * Regex for the literal separator |#| between fields; the pipes are escaped because an
     * unescaped | would act as alternation.
     */
    private static final String PATTERN_DESCRIPTION_DIVIDER = "\\|\\#\\|";

    public static final String PREVIEW_SIZE = "preview_size";

    private static final String HTTP = "http";

    private static final String JPG = ".jpg";

    private static final String HTTPS = "https://";

    private static final String NO_THUMB_AFFIX = ".2";

    private static final String EMPTY_FILE_PNG = "empty_file.png";

    /**
     * Set by initAlbumsAll to the last album-list request URL, token query included.
     */
    public String url;

    private static boolean instantiated = false;

    protected Context m_context;

    protected IContentManager.Adapter m_adapter;

    /**
     * Albums by display position; selectAlbum, updateData and setCachingMode index into it, and
     * getAlbumNames and updateData lock on it while reading.
     */
    public Vector<AlbumDescription> m_albumList;

    /**
     * Static, so it is shared by every instance and reassigned by each constructor; initAlbumsAll
     * clears and refills it while holding its lock.
     */
    public static Vector<AlbumDescription> m_allAlbums;

    /**
     * Item lists keyed by album name; currentAlbum chooses the entry that the item getters,
     * setSharingMode and getLastItemsCount read.
     */
    public ConcurrentHashMap<String, Vector<ItemDescription>> m_itemPerAlbumLists;

    public ConcurrentHashMap<String, String> m_fbPubByItemHash;

    public ArrayList<String> m_likedFB;

    public ConcurrentHashMap<String, Pair<Boolean, Boolean>> m_likedAndCommentedFBids;

    /**
     * Grid column count chosen by setColumns from the screen width, used there to derive
     * s_previewSize.
     */
    private static int m_itemsColumNumber;

    /**
     * Static side length in pixels of a square thumbnail, shared by all instances; it stays 0
     * until setColumns first runs.
     */
    public static int s_previewSize;

    /**
     * Album name used as the key into m_itemPerAlbumLists; starts as Latest and changes through
     * setCurrentAlbum, including whenever a ContentGalleryAdapter is built.
     */
    protected String currentAlbum = "Latest";

    public ArrayList<String> m_itemUrls;

    protected String m_token;

    /**
     * Token split on dots; index 2 supplies the server host label, so a token needs at least three
     * parts before initAlbumsAll builds its URL.
     */
    protected String[] m_tokenParts;

    private BlockingQueue<Runnable> m_workQueue;

    private BlockingQueue<Runnable> m_facebookQueue;

    /**
     * Keeps CORE_POOL_SIZE threads; because its queue is bounded at QUEUE_SIZE, ThreadPoolExecutor
     * adds threads above the core count only once 100 tasks are already waiting.
     */
    private ThreadPoolExecutor m_previewDownloader;

    protected CachingManager m_cachingManager;

    /**
     * Receives the posts made by sendCachingMessage and maps each to the matching CachingManager
     * queue call.
     */
    protected Handler m_cachingTaskCatcher;

    private static final int QUEUE_SIZE = 100;

    private static final int CORE_POOL_SIZE = 15;

    private static final long DNLD_THRD_KEEP_ALIVE_TIME = 10;

    public Date m_lastListUpdate;

    /**
     * Static map from album hash to its description, loaded from the saved album list file at the
     * start of each initAlbumsAll and updated in memory whenever an album is sent for caching.
     */
    public static HashMap<String, AlbumDescription> m_oldAlbumsList;

    private AlbumLoadedListener m_albumLoaded;

    private boolean albumLoaded = false;

    /**
     * Overlay icons for liked and commented thumbnails, decoded once in the constructor and drawn
     * by createLikedBitmap.
     */
    private Bitmap m_likeBmp;

    private Bitmap m_commentBmp;

    /**
     * Inset of the overlay icons from the thumbnail's left and bottom edges, one fifth of the like
     * icon's width and height.
     */
    private float m_paddingW;

    private float m_paddingH;

    /**
     * Notified by initAlbumsAll at the end of its online branch, on the executor thread that runs
     * it, whether or not the server answered.
     */
    public interface AlbumLoadedListener {
        public void onAlbumLoaded();
    }

    public void setAlbumLoadedListener(AlbumLoadedListener alListener) {
        this.m_albumLoaded = alListener;
    }

    @Override
    public String getCurrentAlbum() {
        return currentAlbum;
    }

    public String getToken() {
        return m_token;
    }

    /**
     * Must run on a thread with a Looper, because both Handlers of this class are created during
     * construction and bind to the constructing thread.
     */
    public ContentManager(Context context, String token) {
        m_lastListUpdate = new Date();
        this.m_context = context;
        m_token = token;
        m_albumList = new Vector<AlbumDescription>();
        m_allAlbums = new Vector<AlbumDescription>();
        m_itemPerAlbumLists = new ConcurrentHashMap<String, Vector<ItemDescription>>();
        m_fbPubByItemHash = new ConcurrentHashMap<String, String>();
        m_likedFB = new ArrayList<String>();
        m_likedAndCommentedFBids = new ConcurrentHashMap<String, Pair<Boolean, Boolean>>();
        m_itemUrls = new ArrayList<String>();

        m_tokenParts = m_token.split("\\.");
        m_workQueue = new ArrayBlockingQueue<Runnable>(QUEUE_SIZE);
        m_facebookQueue = new ArrayBlockingQueue<Runnable>(QUEUE_SIZE);
        m_previewDownloader = new ThreadPoolExecutor(CORE_POOL_SIZE, Integer.MAX_VALUE,
                DNLD_THRD_KEEP_ALIVE_TIME, TimeUnit.SECONDS, m_workQueue);
        // CachingManager is a shared singleton, so each new ContentManager passes its own token,
        // context and itself to the same object.
        m_cachingManager = CachingManager.getInstance();
        m_cachingManager.setToken(token);
        m_cachingManager.setContentManager(this);
        m_cachingManager.setContext(m_context);
        // The callback returns false, so after dispatching to CachingManager the Handler's own
        // handleMessage also runs, which for a plain Handler does nothing.
        m_cachingTaskCatcher = new Handler(new Handler.Callback() {
            @Override
            public boolean handleMessage(Message msg) {
                // msg.what carries a DataType ordinal set by sendCachingMessage and msg.obj the
                // album; the number is turned back into the constant by indexing values().
                DataUploader.DataType[] types = DataUploader.DataType.values();
                switch (types[msg.what]) {
                case IMAGES:
                    m_cachingManager
                            .addImagesAlbumContentsToCachingQueue((AlbumDescription) msg.obj);
                    break;
                case VIDEO:
                    m_cachingManager
                            .addVideosAlbumContentsToCachingQueue((AlbumDescription) msg.obj);
                    break;
                case OTHER_FILES:
                    m_cachingManager.addMiscContentsToCachingQueue((AlbumDescription) msg.obj);
                    break;
                default:
                    break;
                }
                return false;
            }
        });
        // Computes s_previewSize now so thumbnails created later already have a size.
        setColumns(m_context);
        FutureTask<Boolean> initAlbumsTask = new FutureTask<Boolean>(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return initAlbumsAll();
            }
        });
        // The album load runs off the calling thread and the constructor does not wait; the
        // FutureTask keeps both the result and any exception thrown inside it.
        ExecutorService es = Executors.newFixedThreadPool(1);
        es.submit(initAlbumsTask);
        instantiated = true;
        Logger.log(this, String.valueOf(instantiated));

        m_likeBmp = BitmapFactory.decodeResource(m_context.getResources(), R.drawable.grid_item_like);
        m_commentBmp = BitmapFactory.decodeResource(m_context.getResources(),
                R.drawable.grid_item_comment);
        // Integer division happens before widening to float: a 42-pixel-wide icon gives a padding
        // of 8, not 8.4.
        m_paddingW = m_likeBmp.getWidth() / 5;
        m_paddingH = m_likeBmp.getHeight() / 5;
    }

    @Override
    public ArrayList<String> getItemUrls() {
        // Builds a fresh list on each call rather than appending, one URL per item of
        // currentAlbum; getLastItemsCount requires that album to have an entry.
        m_itemUrls = new ArrayList<String>();
        for (int i = 0; i < getLastItemsCount(); i++) {
            m_itemUrls.add(getItemUrl(i, false));
        }
        return m_itemUrls;
    }

    /**
     * Background task that fetches one remote thumbnail, crops it to an s_previewSize square,
     * saves it as JPEG to the given file and then notifies m_handler; its id is the hash passed
     * in, and its queue order comes from getPriority and compareTo.
     */
    private class PreviewLoader extends PriorityCallable<String> {

        private ImageView m_imgView;

        private String m_url;

        private File m_file;

        private Pair<Boolean, Boolean> m_lc;

        private final int BUFFER_SIZE = 1024;

        private static final String TASK_TAG = "PrevieLoader";

        private String m_type;

        public PreviewLoader(ImageView iv, String url, String hash, Pair<Boolean, Boolean> lc,
                File resultFile, String type) {
            super(hash);
            this.m_imgView = iv;
            this.m_url = url;
            this.m_lc = lc;
            this.m_file = resultFile;
            // Zero means the priority has not been looked up yet; getPriority fetches the real
            // value on first use.
            this.m_priority = 0;
            this.m_type = type;
        }

        /**
         * Redirects the path sent to the view to the shared empty placeholder file; used when JPEG
         * compression reports failure.
         */
        private void loadEmptyFile() {
            m_file = Storage.EMPTY_FILE;
        }

        /**
         * Packs the like/comment pair with the target ImageView and file path, so the ImageView is
         * updated on m_handler's thread rather than on this worker.
         */
        private void sendMessage() {
            Pair<ImageView, String> p = new Pair<ImageView, String>(m_imgView,
                    m_file.getAbsolutePath());
            Message msg = m_handler.obtainMessage(LOAD_PREVIEW_TO_VIEW, new Pair(m_lc, p));
            m_handler.sendMessage(msg);
        }

        /**
         * Every path through the nested try blocks ends at sendMessage, so the view is told to
         * reload even when download or decoding fails; the file may then be missing and the
         * handler falls back to the empty placeholder.
         */
        @Override
        public String call() {
            InputStream is = null;
            Bitmap thumb;
            BufferedInputStream bis = null;
            try {
                try {
                    // get thumb
                    URL responseUrl = new URL(m_url);
                    URLConnection conn;
                    conn = responseUrl.openConnection();
                    conn.connect();
                    is = conn.getInputStream();
                    bis = new BufferedInputStream(is);
                    bis.mark(65536);
                    thumb = BitmapFactory.decodeStream(bis);
                    // Save thumb
                    Bitmap previewThumb = null;
                    // Center crop to a square: portrait or square images are scaled to the full
                    // width and cut vertically; with s_previewSize 100 and a 300x600 source, ratio
                    // 0.5 scales to 100x200 and the crop starts at row (200-100)/2 = 50.
                    float ratio = (float) thumb.getWidth() / thumb.getHeight();
                    if (ratio <= 1) {
                        previewThumb = Bitmap.createScaledBitmap(thumb, s_previewSize,
                                (int) (s_previewSize / ratio), true);
                        int y = (int) ((s_previewSize / ratio - s_previewSize) / 2);
                        previewThumb = Bitmap.createBitmap(previewThumb, 0, y, s_previewSize,
                                s_previewSize);
                    } else {
                        // Landscape images are scaled to full height and cut horizontally, so the
                        // offset named y is used as the x offset: 600x300 at size 100 scales to
                        // 200x100 and the crop starts at column 50.
                        previewThumb = Bitmap.createScaledBitmap(thumb, (int) (s_previewSize * ratio),
                                s_previewSize, true);
                        int y = (int) ((s_previewSize * ratio - s_previewSize) / 2);
                        previewThumb = Bitmap.createBitmap(previewThumb, y, 0, s_previewSize,
                                s_previewSize);
                    }
                    FileOutputStream fos;
                    fos = new FileOutputStream(m_file);
                    if (previewThumb != null) {
                        // Saves at JPEG quality 70; if compression reports failure the view is
                        // pointed at the empty placeholder instead of this file.
                        if (!previewThumb.compress(Bitmap.CompressFormat.JPEG, 70, fos)) {
                            loadEmptyFile();
                        }
                        fos.flush();
                        fos.close();
                    } else {
                        thumb = BitmapFactory.decodeFile(Storage.EMPTY_FILE.getAbsolutePath());
                    }
                } catch (MalformedURLException e) {
                    thumb = BitmapFactory.decodeFile(Storage.EMPTY_FILE.getAbsolutePath());
                } catch (IOException e) {
                    thumb = BitmapFactory.decodeFile(Storage.EMPTY_FILE.getAbsolutePath());
                } finally {
                    try {
                        if (is != null) {
                            is.close();
                        }
                        if (bis != null) {
                            bis.close();
                        }
                    } catch (IOException e) {
                        Log.w("LOG", "Error closing stream.");
                    }
                }
            } catch (Exception e) {
                // any other failure still notifies the view below
            }
            sendMessage();
            return m_hash;
        }

        /**
         * While m_priority is 0 it asks CachingPriorityControl for the gallery-thumb priority of
         * this task's type, images for the type image and videos for any other type; a later
         * setPriority(0) therefore triggers another lookup.
         */
        @Override
        public int getPriority() {
            if (m_priority == 0) {
                m_priority = CachingPriorityControl
                        .getInstance()
                        .getPriority(
                                m_type.equals(IMAGE) ? CachingPriorityControl.CachingDataType.IMAGE_GALLERY_THUMB
                                        : CachingPriorityControl.CachingDataType.VIDEO_GALLERY_THUMB);
            }
            return m_priority;
        }

        @Override
        public void setPriority(int priority) {
            m_priority = priority;
        }

        @Override
        public String getHashAsId() {
            return m_hash;
        }

        /**
         * Orders higher priorities first: with this task at 5 and another at 3, diff is -2 and the
         * result is -1, so this task sorts ahead.
         */
        @Override
        public int compareTo(PriorityCallable<String> another) {
            int diff = another.getPriority() - getPriority();
            return diff == 0 ? 0 : diff < 0 ? -1 : 1;
        }
    }

    /**
     * Unique album names in first-seen order, built under the m_albumList lock that updateData
     * also takes.
     */
    @Override
    public ArrayList<String> getAlbumNames() {
        synchronized (m_albumList) {
            ArrayList<String> list = new ArrayList<String>();
            for (AlbumDescription album : m_albumList) {
                if (!list.contains(album.name)) {
                    list.add(album.name);
                }
            }
            return list;
        }
    }

    /**
     * Grid adapter for one album: cell positions map to URLs in itemUrls and, at the same index,
     * to ItemDescription entries in items, so both lists must stay aligned.
     */
    protected class ContentGalleryAdapter extends IContentManager.Adapter {

        private Vector<ItemDescription> items;

        private ArrayList<String> itemUrls = new ArrayList<String>();

        private LayoutInflater inflater;

        private Animation anim;

        private ArrayList<Integer> arr;

        private String m_type;

        /* default */ContentGalleryAdapter(String album, String currentAlbum, String type) {
            // Only the types video and image fill itemUrls; any other type leaves it empty and the
            // grid shows no cells.
            if (type.equals("video")) {
                this.itemUrls = getItemURLsByAlbum(album, false);
            }
            else if (type.equals(IMAGE)) {
                this.itemUrls = getItemURLsByAlbum(album, false);
            }
            m_type = type;
            items = new Vector<ContentManager.ItemDescription>();
            // Read from the shared map under the album name; an album with no entry leaves items
            // null.
            items = getItemPerAlbumDescriptionLists().get(album);
            inflater = (LayoutInflater) m_context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // The parameter named currentAlbum is used as the preference key, with the album name
            // as the value; commit writes synchronously.
            m_context.getSharedPreferences("pref", Context.MODE_PRIVATE).edit()
                    .putString(currentAlbum, album).commit();
            setCurrentAlbum(album);
            anim = AnimationUtils.loadAnimation(m_context, R.anim.grid_item_anim);
            arr = new ArrayList<Integer>();
            // Recomputes sizes only if setColumns has never run, since cells are laid out at
            // s_previewSize.
            if (s_previewSize == 0) {
                setColumns(m_context);
            }
        }

        @Override
        public int getCount() {
            // The cell count comes from the URL list, not from items.
            return itemUrls.size();
        }

        @Override
        public String getItem(int position) {
            return itemUrls.get(position);
        }

        @Override
        public long getItemId(int pos) {
            return pos;
        }

        @Override
        public boolean hasStableIds() {
            return true;
        }

        @Override
        public void registerDataSetObserver(DataSetObserver observer) {
            super.registerDataSetObserver(observer);
        }

        @Override
        public void unregisterDataSetObserver(DataSetObserver observer) {
           super.unregisterDataSetObserver(observer);
        }

        @Override
        public boolean isEnabled(int position) {
            return super.isEnabled(position);
        }

        @Override
        public boolean isEmpty() {
            return super.isEmpty();
        }

        /**
         * Returns (has likes, has comments) for the icon overlay. Offline it always gives (false,
         * false); online, only the friends, friendsplus and selected sharing modes with a non-null
         * facebookPublic report the counts, and any other mode gives (false, false). Example:
         * shared friends with 3 likes and 0 comments gives (true, false).
         */
        private Pair<Boolean, Boolean> getLCPair(int position) {
            String shared = items.get(position).shared;
            String fb = items.get(position).facebookPublic;

            Pair<Boolean, Boolean> lcFb;
            // If offline
            if (!ShariumUtils.isOnline()) {
                lcFb = new Pair<Boolean, Boolean>(false, false);
            } else {
                if (shared.equals(SHARKEY_FRIENDS)) {
                    if (fb != null) {
                        lcFb = new Pair<Boolean, Boolean>(
                                items.get(position).numLikes == 0 ? false : true,
                                items.get(position).numComments == 0 ? false : true);
                    } else {
                        lcFb = new Pair<Boolean, Boolean>(false, false);
                    }
                } else if (shared.equals("friendsplus")) {
                    if (fb != null) {
                        lcFb = new Pair<Boolean, Boolean>(
                                items.get(position).numLikes == 0 ? false : true,
                                items.get(position).numComments == 0 ? false : true);
                    } else {
                        lcFb = new Pair<Boolean, Boolean>(false, false);
                    }
                } else if (shared.equals("selected")) {
                    if (fb != null) {
                        lcFb = new Pair<Boolean, Boolean>(
                                items.get(position).numLikes == 0 ? false : true,
                                items.get(position).numComments == 0 ? false : true);
                    } else {
                        lcFb = new Pair<Boolean, Boolean>(false, false);
                    }
                } else {
                    lcFb = new Pair<Boolean, Boolean>(false, false);
                }
            }
            return lcFb;
        }

        /**
         * Returns a view whose ImageView either shows a stored thumbnail at once or is filled
         * later, when the queued PreviewLoader reports back through m_handler.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            String url = itemUrls.get(position);
            String hash = items.get(position).hash;
            ImageView iv;
            View view;
            if (convertView == null) {
                view = inflater.inflate(R.layout.grid_item, parent, false);
                iv = (ImageView) view.findViewById(R.id.grid_item_iv);
                iv.setLayoutParams(new AbsListView.LayoutParams(s_previewSize, s_previewSize));
                // The plain tag holds the ImageView and the keyed tags hold the URL and position;
                // the reuse check compares the URL tag.
                view.setTag(iv);
                view.setTag(R.id.loader, url);
                view.setTag(R.id.position, position);
            } else {
                // A recycled view is reused only when its loader tag holds the same URL; a
                // different URL gets a freshly inflated view, so a PreviewLoader still holding the
                // old ImageView does not draw into this cell.
                if (convertView.getTag(R.id.loader).equals(url)) {
                    iv = (ImageView) convertView.getTag();
                    view = convertView;
                } else {
                    view = inflater.inflate(R.layout.grid_item, parent, false);
                    iv = (ImageView) view.findViewById(R.id.grid_item_iv);
                    iv.setLayoutParams(new AbsListView.LayoutParams(s_previewSize, s_previewSize));
                    view.setTag(iv);
                    view.setTag(R.id.loader, url);
                    view.setTag(R.id.position, position);
                }
            }
            // mkdir creates only the last directory level, so its parent folders must already
            // exist.
            if (!Storage.CONTENT_THUMBS.exists()) {
                Storage.CONTENT_THUMBS.mkdir();
            }
            // Thumbnails are stored under the item hash alone, while the queued task id adds _gis
            // for images or _gvs for videos.
            File resultFile = new File(Storage.CONTENT_THUMBS, hash);
            try {
                if (resultFile.exists()) {
                    // When the saved file is present, BitmapSoftRefrences.get is given the hash
                    // and the icon pair, and no download is queued.
                    iv.setImageBitmap(BitmapSoftRefrences.get(hash, getLCPair(position)));
                } else {
                    m_cachingManager.addSimpleTaskToCachingQueue(new PreviewLoader(iv, url,
                            hash + (m_type.equals(IMAGE) ? "_gis" : "_gvs"), getLCPair(position),
                            resultFile, m_type));
                }
            } catch (Exception e) {
                Logger.log(this, "Ex: " + (e != null ? e.getMessage() : ""));
            }

            // An invisible cell has its image cleared after the load request has already been
            // made.
            if (view.getVisibility() == ImageView.INVISIBLE) {
                iv.setImageBitmap(null);
            }
            return view;
        }

    }

    /**
     * Holds the lock of the list m_allAlbums names when the run starts, and fills that same list, for
     * the whole network read. Online, it rebuilds the list from the server and rewrites the local
     * list file. Offline, it falls back to the albums saved earlier.
     * It returns false when offline with nothing saved, or on a read error.
     */
    @Override
    public boolean initAlbumsAll() {
        Vector<AlbumDescription> allAlbums = m_allAlbums;
        synchronized (allAlbums) {
            // Cleared up front, so a server that gives no response leaves the list empty even
            // though the method still returns true.
            allAlbums.clear();
            File allAlbumsFile = Storage.LISTS_ALL_ALBUMS;
            // Read before the network request, so the saved albums serve both as the offline
            // fallback and as the baseline for lastChange comparisons.
            m_oldAlbumsList = ShariumUtils.getLocalAlbumList(allAlbumsFile);
            Logger.log(this, "OLD LIST SIZE: " + m_oldAlbumsList.size());
            BufferedReader reader = null;
            if (ShariumUtils.isOnline()) {
                ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
                vars.add(new BasicNameValuePair(KEY_TOKEN, m_token));
                url = URL_PREFX + m_tokenParts[2] + URL_ALBUM_LIST
                        + URLEncodedUtils.format(vars, null);
                reader = ServerUtilities.getResponseFromURL(url);
                if (reader != null) {
                    Logger.log(this, URL_PREFX + m_tokenParts[2] + URL_ALBUM_LIST);
                    try {
                        // The saved list file is truncated here and rewritten with only the album
                        // lines kept below, so after a successful run it holds the filtered list.
                        FileOutputStream fos = new FileOutputStream(allAlbumsFile);
                        OutputStreamWriter osw = new OutputStreamWriter(fos);
                        String line;
                        int count = 0;
                        while ((line = reader.readLine()) != null) {
                            count++;
                            // lines past the limit are read but ignored
                            if (count > 300) {
                                continue;
                            }
                            // Lines with fewer than 13 fields are skipped and not saved.
                            int size = line.split(PATTERN_DESCRIPTION_DIVIDER).length;
                            if (size >= 13) {
                                AlbumDescription ad = new AlbumDescription(line);
                                boolean putAlbum = false;
                                Log.d("LOGIN_COUNT", "count=" + count + " name=" + ad.fullName);
                                // An album is kept when it has any photos, videos or other files,
                                // or when it is one of the Video, Pictures or Misc albums even if
                                // empty.
                                if ((ad.photocount != 0) || (ad.videocount != 0)
                                        || (ad.othercount != 0) || ad.fullName.equals("Video")
                                        || ad.fullName.equals("Pictures")
                                        || ad.fullName.equals("Misc")) {
                                    putAlbum = true;
                                }
                                if (putAlbum) {
                                    File f = new File(Storage.LISTS_IMAGES_DIR, ad.name + ".list");
                                    // Without a local .list file for the album, a known hash is
                                    // cached only when lastChange differs and an unknown hash only
                                    // when cacheMode is 1; with a file, a changed or unknown album
                                    // is always cached. Each album sent is stored in
                                    // m_oldAlbumsList, so later comparisons in the same session
                                    // see the new lastChange.
                                    if (!f.exists()) {
                                        if (m_oldAlbumsList.containsKey(ad.hash)) {
                                            if (ad.lastChange != m_oldAlbumsList.get(ad.hash).lastChange) {
                                                sendCachingMessage(ad);
                                                m_oldAlbumsList.put(ad.hash, ad);
                                            }
                                        } else {
                                            if (ad.cacheMode == 1) {
                                                sendCachingMessage(ad);
                                                m_oldAlbumsList.put(ad.hash, ad);
                                            }
                                        }
                                    } else {
                                        if (m_oldAlbumsList.containsKey(ad.hash)) {
                                            if (ad.lastChange != m_oldAlbumsList.get(ad.hash).lastChange) {
                                                sendCachingMessage(ad);
                                                m_oldAlbumsList.put(ad.hash, ad);
                                            }
                                        } else {
                                            sendCachingMessage(ad);
                                            m_oldAlbumsList.put(ad.hash, ad);
                                        }
                                    }
                                    osw.append(line + "\n");
                                    allAlbums.add(ad);
                                }
                            }
                        }
                        osw.flush();
                        osw.close();
                    } catch (IOException e) {
                        // A read or write error returns false before the listener is called.
                        Logger.log(this, "Ex: " + (e != null ? e.getLocalizedMessage() : ""));
                        return false;
                    }
                }
                // Reached whether or not the server answered; m_albumLoaded must already be set by
                // this point.
                m_albumLoaded.onAlbumLoaded();
            } else {
                // Offline with an empty saved list, it returns false and leaves m_allAlbums empty.
                if (m_oldAlbumsList.isEmpty()) {
                    return false;
                } else {
                    // Iterates in HashMap key order, so offline albums are added in no defined
                    // order rather than in the server's order.
                    for (String hashKey : m_oldAlbumsList.keySet()) {
                        allAlbums.add(m_oldAlbumsList.get(hashKey));
                        Logger.log(this, "OFFLINE ALBUM: " + m_oldAlbumsList.get(hashKey).fullName);
                    }
                }
            }
        }
        return true;
    }

    /**
     * Sets the static column count and thumbnail size shared by every instance from the default
     * display's width.
     */
    public static void setColumns(Context context) {
        WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        DisplayMetrics metrics = new DisplayMetrics();
        display.getMetrics(metrics);
        m_itemsColumNumber = 3;
        if (metrics.widthPixels >= 480) {
            m_itemsColumNumber = 4;
        }
        // Widths of 720 or more give 5 columns unless the density is exactly xhdpi, which stays at
        // 4.
        if (metrics.widthPixels >= 720 && metrics.densityDpi != DisplayMetrics.DENSITY_XHIGH) {
            m_itemsColumNumber = 5;
        }
        // Subtracts 8, divides by the columns and subtracts 10: width 720 at xhdpi gives 712/4 -
        // 10 = 168, and width 320 gives 312/3 - 10 = 94.
        s_previewSize = (metrics.widthPixels - 8) / m_itemsColumNumber - 10;
    }

    /**
     * Refreshes both album lists, then reloads the items of the album at idx while holding the
     * m_albumList lock; online it always fetches from the server, offline from the saved file. idx
     * must lie within m_albumList when that list is non-empty.
     */
    @Override
    public void updateData(int idx) {
        initAlbumsAll();
        initAlbums();
        synchronized (m_albumList) {
            if (m_albumList.size() > 0) {
                AlbumDescription descr = m_albumList.get(idx);
                if (ShariumUtils.isOnline()) {
                    if (m_oldAlbumsList.containsKey(descr.hash)) {
                        getItemsListFromServer(descr);
                    } else {
                        getItemsListFromServer(descr);
                    }
                } else {
                    getItemsListFromFile(descr);
                }
            }
        }
    }

    /**
     * Online, an album missing from m_oldAlbumsList and not named Latest is fetched from the
     * server; otherwise the saved file is tried first and the server is used only when that load
     * returns false. Offline it reads the file alone.
     */
    @Override
    public void selectAlbum(int idx) {
        if (m_albumList.size() == 0) {
            Logger.log(this, "selectAlbum: albumList == 0");
        } else {
            AlbumDescription descr = m_albumList.get(idx);
            if (ShariumUtils.isOnline()) {
                if (!m_oldAlbumsList.containsKey(descr.hash) && !descr.name.equals("Latest")) {
                    Logger.log(this, "selectAlbum: get from server 2");
                    getItemsListFromServer(descr);
                } else {
                    Logger.log(this, "selectAlbum: contains hash");
                    if (!getItemsListFromFile(descr)) {
                        Logger.log(this, "selectAlbum: get from server 1");
                        getItemsListFromServer(descr);
                    }
                }

            } else {
                Logger.log(this, "selectAlbum: get from file (offline)");
                getItemsListFromFile(descr);
            }
        }
    }

    @Override
    public int getAlbumsCount() {
        return getAlbumNames().size();
    }

    /**
     * Throws if currentAlbum has no entry in the map, since get then returns null.
     */
    @Override
    public int getLastItemsCount() {
        return m_itemPerAlbumLists.get(currentAlbum).size();
    }

    /**
     * Drops the soft bitmap cache on each call and returns whatever m_adapter holds, which is null
     * after destroyAdapter.
     */
    @Override
    public BaseAdapter getAdapter() {
        BitmapSoftRefrences.clear();
        if (s_previewSize == 0) {
            setColumns(m_context);
        }
        return m_adapter;
    }

    /**
     * These accessors lock this object, a different lock from the one getAlbumNames and updateData
     * take on m_albumList.
     */
    public synchronized Vector<ItemDescription> getItemDescriptionList() {
        return m_itemPerAlbumLists.get(currentAlbum);
    }

    public synchronized void setItemDescriptionList(Vector<ItemDescription> items) {
        // replace acts only when currentAlbum already has an entry; otherwise the given list is
        // not stored.
        m_itemPerAlbumLists.replace(currentAlbum, items);
    }

    public synchronized Vector<AlbumDescription> getAlbumDescriptionList() {
        return m_albumList;
    }

    public synchronized ConcurrentHashMap<String, Vector<ItemDescription>> getItemPerAlbumDescriptionLists() {
        return m_itemPerAlbumLists;
    }

    public synchronized void setItemPerAlbumDescriptionLists(
            ConcurrentHashMap<String, Vector<ItemDescription>> itemPerAlbumDescriptionLists) {
        m_itemPerAlbumLists = itemPerAlbumDescriptionLists;
    }

    public synchronized void setAlbumDescriptionList(Vector<AlbumDescription> albumDescriptionList) {
        this.m_albumList = albumDescriptionList;
    }

    /**
     * A mode of the form selected*ids sets shared to selected and splits the ids on commas, e.g.
     * selected*12,34 gives friends 12 and 34, so any mode containing selected must include the
     * asterisk. Other modes are stored as given.
     */
    public void setSharingMode(int pos, String mode) {
        Vector<ItemDescription> descrs = m_itemPerAlbumLists.get(currentAlbum);
        ItemDescription descr = descrs.get(pos);
        if (mode.contains("selected")) {
            String ids = mode.split("\\*")[1];
            descr.shared = "selected";
            descr.selectedFriends = ids.split("\\,");
        } else {
            descr.shared = mode;
        }
        descrs.set(pos, descr);
        m_itemPerAlbumLists.put(currentAlbum, descrs);
    }

    @Override
    public void setCurrentAlbum(String currentAlbum) {
        this.currentAlbum = currentAlbum;
    }

    /**
     * Parses one |#|-separated row: field 0 is the hash, 1 the sharing mode, 2 the name, 3 the
     * full name, and 4 to 6 the photo, video and other counts; subclasses read the remaining
     * fields from info.
     */
    static public class BaseDescription {
        public int cacheMode;

        public String facebookPublic;

        public long lastChange;

        public boolean liked;

        public int numComments;

        public int numLikes;

        public String size;

        public String[] info;

        public String hash;

        public String shared;

        public String[] selectedFriends;

        public String name;

        public String fullName;

        public int photocount;

        public int videocount;

        public int othercount;

        public BaseDescription(String list) {
            info = list.split(PATTERN_DESCRIPTION_DIVIDER);
            hash = info[0];
            // friends, friendsplus and an empty value are kept as the sharing mode with no
            // selected friends; any other value is read as a comma-separated friend list and the
            // mode becomes selected, e.g. 12,34 gives selected with two ids.
            if (info[1].equals(SHARKEY_FRIENDS) || info[1].equals("friendsplus")
                    || info[1].equals(EMPTY_STRING)) {
                shared = info[1];
                selectedFriends = new String[0];
            }
            else {
                shared = "selected";
                selectedFriends = info[1].split("\\,");
            }
            name = info[2];
            fullName = info[3];
            // Non-numeric counts make Integer.parseInt throw NumberFormatException out of the
            // constructor.
            photocount = Integer.parseInt(info[4]);
            videocount = Integer.parseInt(info[5]);
            othercount = Integer.parseInt(info[6]);
        }
    }

    /**
     * Album rows carry no size or Facebook data, so those get fixed defaults; fields 12 and 13
     * give cacheMode and lastChange, so a row needs at least 14 fields.
     */
    static public class AlbumDescription extends BaseDescription {

        public AlbumDescription(String list) {
            super(list);
            this.size = "0";
            this.facebookPublic = EMPTY_STRING;
            this.numLikes = 0;
            this.liked = false;
            this.numComments = 0;
            cacheMode = Integer.parseInt(info[12]);
            lastChange = Long.parseLong(info[13]);
        }

    }

    /**
     * Item rows add size, facebookPublic, like count, liked flag, comment count and cacheMode in
     * fields 7 to 12.
     */
    static public class ItemDescription extends BaseDescription {

        public String unlink;

        public String cacheName;

        public ItemDescription(String listLine) {
            super(listLine);
            this.size = info[7];
            this.facebookPublic = info[8];
            this.numLikes = Integer.parseInt(info[9]);
            this.liked = Integer.parseInt(info[10]) == 0 ? false : true;
            this.numComments = Integer.parseInt(info[11]);
            this.cacheMode = Integer.parseInt(info[12]);
            // A non-numeric lastChange falls back to 0 instead of throwing, unlike the other
            // numeric fields.
            lastChange = ShariumUtils.isNumeric(info[13]) ? Long.parseLong(info[13]) : 0;
            // unlink is read only when the row has exactly 15 fields; any other field count gives
            // an empty value.
            unlink = info.length == 15 ? info[14] : EMPTY_STRING;
            // cacheName joins hash and name with no separator.
            this.cacheName = hash + name;
        }
    }

    /**
     * Spinner adapter whose labels are album names with item counts, captured once at
     * construction.
     */
    public class AlbumsSpinnerAdapter extends ArrayAdapter<String> {

        private ArrayList<String> data;

        private LayoutInflater inflater;

        private Context context;

        public AlbumsSpinnerAdapter(Context context, int textViewResourceId) {
            super(context, textViewResourceId);
            this.context = context;
            inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // data is a snapshot, so albums loaded later don't appear until a new adapter is
            // built.
            this.data = convertForCountForAlbums(getAlbumNames());
            setNotifyOnChange(true);
        }

        @Override
        public int getCount() {
            return data.size();
        }

        @Override
        public String getItem(int position) {
            return data.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The label's hashCode serves as the id, so two equal labels share an id.
            return data.get(position).hashCode();
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.spinner_item, parent, false);
            }
            TextView tv = (TextView) view.findViewById(R.id.gallery_spinner_item);
            tv.setVisibility(View.VISIBLE);
            String text = getItem(position);
            tv.setText(text);
            return view;
        }

        @Override
        public View getDropDownView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            if (view == null) {
                view = inflater.inflate(R.layout.spinner_dropdown_item, parent, false);
            }
            TextView tv = (TextView) view.findViewById(R.id.spinner_checkeable_item);
            tv.setText(getItem(position));
            return view;
        }

    }

    /**
     * Appends each album's getItemCount result in parentheses with a trailing space, e.g. Trips
     * with 5 becomes "Trips (5) "; Latest is left bare.
     */
    protected ArrayList<String> convertForCountForAlbums(ArrayList<String> albums) {
        ArrayList<String> arr = new ArrayList<String>();
        for (String s : albums) {
            if (!s.equals("Latest")) {
                arr.add(s + " (" + getItemCount(s) + ") ");
            } else {
                arr.add(s);
            }
        }
        return arr;
    }

    /**
     * Same format, but every album except Latest gets the single itemCount given.
     */
    protected ArrayList<String> convertForCountForAlbums(ArrayList<String> albums, int itemCount) {
        ArrayList<String> arr = new ArrayList<String>();
        for (String s : albums) {
            if (!s.equals("Latest")) {
                arr.add(s + " (" + itemCount + ") ");
            } else {
                arr.add(s);
            }
        }
        return arr;
    }

    /**
     * Uses https, like the album list request. Success means the whole response, with lines
     * joined and trimmed, is exactly "OK"; no response gives false.
     */
    public boolean setCachingMode(int idx, int cacheMode) {
        // Host is taken from the third dot-separated token part, as in initAlbumsAll.
        String url = "https://" + m_token.split("\\.")[2] + ".snoxter.com/scripts/mcache.cgi?";
        BufferedReader in;
        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        params.add(new BasicNameValuePair(KEY_TOKEN, m_token));
        params.add(new BasicNameValuePair("cm", String.valueOf(cacheMode)));
        // idx selects the album by position in m_albumList; the request carries the token, the new
        // mode as cm, and that album's hash.
        params.add(new BasicNameValuePair("hash", getAlbumDescriptionList().get(idx).hash));
        Logger.log(this, url);
        in = ServerUtilities.getResponseFromURL(url + URLEncodedUtils.format(params, null));
        if (in == null) {
            return false;
        }
        StringBuffer buffer = new StringBuffer(EMPTY_STRING);
        String line = null;
        try {
            // An IOException mid-read is logged and the text read so far is still compared, so a
            // response cut off before OK gives false.
            while ((line = in.readLine()) != null) {
                buffer.append(line);
                Logger.log(this, "Change caching result: " + line);
            }
        } catch (IOException e) {
            Logger.log(this, "IOException in caching mode: " + (e != null ? e.getLocalizedMessage()
                    : ""));
        }
        return buffer.toString().trim().equals("OK");
    }

    /**
     * Sets msg.what from the first nonzero count in the order photos, videos, others, so an album
     * with both photos and videos is queued as images only; with all three counts zero, what stays
     * 0, the first DataType constant.
     */
    void sendCachingMessage(AlbumDescription ad) {
        Message msg = new Message();
        if (ad.photocount != 0) {
            msg.what = DataUploader.DataType.IMAGES.ordinal();
        } else if (ad.videocount != 0) {
            msg.what = DataUploader.DataType.VIDEO.ordinal();
        } else if (ad.othercount != 0) {
            msg.what = DataUploader.DataType.OTHER_FILES.ordinal();
        }
        msg.obj = ad;
        m_cachingTaskCatcher.sendMessage(msg);
    }

    private static final String TYPE = "type";

    /**
     * Created during construction, so it runs on the Looper of the thread that built this
     * ContentManager; PreviewLoader posts LOAD_PREVIEW_TO_VIEW here.
     */
    private Handler m_handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
            case LOAD_PREVIEW_TO_VIEW:
                // msg.obj is Pair(like/comment flags, Pair(ImageView, thumbnail path)) as built by
                // PreviewLoader.sendMessage.
                Pair<Pair<Boolean, Boolean>, Pair<ImageView, String>> p = (Pair<Pair<Boolean, Boolean>, Pair<ImageView, String>>) msg.obj;
                Pair<ImageView, String> bitmapToIv = p.second;
                Pair<Boolean, Boolean> likeAndComment = p.first;
                // A null path gets a blank transparent square of s_previewSize; otherwise the
                // saved file is decoded here, on the handler's thread.
                if (bitmapToIv.second == null) {
                    Bitmap image;
                    Bitmap.Config conf = Bitmap.Config.ARGB_8888;
                    image = Bitmap.createBitmap(s_previewSize, s_previewSize, conf);
                    bitmapToIv.first.setImageBitmap(createLikedBitmap(image, likeAndComment));
                } else {
                    bitmapToIv.first.setImageBitmap(createLikedBitmap(
                            BitmapFactory.decodeFile(bitmapToIv.second), likeAndComment));
                }
                break;
            default:
                break;
            }
        }
    };

    /**
     * Returns a copy of the thumbnail with like and comment icons drawn near its bottom-left
     * corner, leaving the input bitmap unchanged; a null input gives the empty placeholder without
     * icons.
     */
    private Bitmap createLikedBitmap(Bitmap oldBitmap, Pair<Boolean, Boolean> p) {
        Bitmap newBitmap;
        if (oldBitmap == null) {
            newBitmap = BitmapFactory.decodeFile(Storage.EMPTY_FILE.getAbsolutePath());
        } else {
            newBitmap = Bitmap.createBitmap(oldBitmap.getWidth(), oldBitmap.getHeight(),
                    Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(newBitmap);
            c.drawBitmap(oldBitmap, 0f, 0f, null);
            /** Draw like and comment marks */
            if (p.first.booleanValue() && p.second.booleanValue()) {
                // With both icons, like sits at x = m_paddingW and comment at x = like width plus
                // a third of it, both aligned by the like icon's height; a 30-pixel like icon puts
                // like at 6 and comment at 40.
                c.drawBitmap(m_likeBmp, 0f + m_paddingW, oldBitmap.getHeight()- m_likeBmp.getHeight() - m_paddingH, null);
                c.drawBitmap(
                        m_commentBmp,
                        m_likeBmp.getWidth() + m_likeBmp.getWidth() / 3,
                        oldBitmap.getHeight() - m_likeBmp.getHeight() - m_paddingH, null);
            } else if (p.first.booleanValue() && !p.second.booleanValue()) {
                c.drawBitmap(m_likeBmp, 0f + m_paddingW, oldBitmap.getHeight() - m_likeBmp.getHeight() - m_paddingH, null);
            } else if (!p.first.booleanValue() && p.second.booleanValue()) {
                // A comment icon alone takes the like icon's place at the left inset, aligned by
                // its own height.
                c.drawBitmap(m_commentBmp, 0f + m_paddingW, oldBitmap.getHeight() - m_commentBmp.getHeight() - m_paddingH, null);
            } else if (!p.first.booleanValue() && !p.second.booleanValue()) {
            }
        }
        return newBitmap;
    }


    /**
     * After this, getAdapter returns null until m_adapter is set again.
     */
    public void destroyAdapter() {
        m_adapter = null;
    }
    
    /**
     * Drops the same cache that getAdapter clears, without touching the adapter.
     */
    public void clearBitmapCache() {
        BitmapSoftRefrences.clear();
    }
}
