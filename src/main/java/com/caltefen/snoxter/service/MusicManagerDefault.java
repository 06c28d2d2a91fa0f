/*
 * Downloads the user's music playlists and plays their songs through an HTTP server that runs
 * inside the app. The constructor creates the storage folders and temp file, picks a random local
 * port, and submits two background jobs. One runs upateLists to build the playlist array, either
 * from the server or from mirrored files. The other runs ServerSocketThread. play() starts a
 * DownloadingMusicThread that fills the shared temp file and publishes m_DataSize, then points
 * MediaPlayer at the local server. That server waits until m_DataSize is known and streams the
 * temp file, honouring byte ranges, while it is still being written. Playlist getters block until
 * the first list load has finished, and MediaPlayer callbacks resume or advance playback.
 */
package com.caltefen.snoxter.service;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnBufferingUpdateListener;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnErrorListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.media.MediaPlayer.OnSeekCompleteListener;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ArrayAdapter;

import com.caltefen.snoxter.Storage;
import com.caltefen.snoxter.service.caching.CachingManager;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ServerUtilities;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Date;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * Registers itself as every MediaPlayer listener, so the callbacks below drive playback and the
 * move from one song to the next.
 */
public class MusicManagerDefault extends ContentManager implements
		IMusicManager, IPlayer, OnCompletionListener, OnPreparedListener,
		OnSeekCompleteListener, OnBufferingUpdateListener, OnErrorListener {
	/**
	 * Called from onPrepared with the song length in whole seconds, just before playback starts.
	 */
	public static interface OnBeforePlayingListener {
		void onBeforePlaying(int duration);
	}

	/**
	 * Regular expression for String.split that matches the literal field separator "|#|" in
	 * playlist lines.
	 */
	private static final String DIVIDER = "\\|\\#\\|";
	private static final String PLAYLIST_DIVIDER = "PLAYLIST" + DIVIDER;
	private static final String COMMA_DIVIDER = "\\,";
	private static final String QUESTION = "?";
	private static final String TAG = "Sharium music";
	/**
	 * Query strings built by URLEncodedUtils.format are appended directly after the trailing "?".
	 */
	private static final String NEW_TRACK_ADDR = "http://media.example/m_list.php?";
	private static final String NEW_PLAYLIST_ADDR = "http://media.example/m_lists.php?";
	private static final String TOKEN_PARAM_NAME = "token";
	private static final String LIST_PARAM_NAME = "list";
	Context m_context;
	File m_tmpMusicFile;
	private MediaPlayer m_mediaPlayer;
	private String m_localSongUrl;
	/**
	 * Base port for the internal server; the constructor adds 0 to 19999, so the port used falls
	 * between 40000 and 59999.
	 */
	private int LOCAL_PORT = 40000;
	/**
	 * -1 means no playlist is selected; upateLists clamps it to a valid index or sets it back to
	 * -1.
	 */
	private int m_currentPlaylistIndex = -1;
	/**
	 * Download progress of the current song as a percentage from 0 to 100, written by
	 * DownloadingMusicThread.
	 */
	Integer m_downloadigProgress = Integer.valueOf(0);
	/**
	 * Byte size of the song in the temp file, or -1 while unknown; ServerSocketThread will not
	 * answer a request until this stops being -1.
	 */
	Integer m_DataSize = -1;
	/**
	 * Set to false by play() and to true by onPrepared, so getSongDuration reports -1 until the
	 * player knows the length.
	 */
	private boolean m_canGetDuration = false;
	/**
	 * Lets play() resume a paused song instead of downloading it again, and stops onSeekComplete
	 * from restarting playback.
	 */
	private boolean m_isPaused = false;
	/**
	 * When true, DownloadingMusicThread reads from and writes to the persistent song cache.
	 */
	boolean m_saveMusic = true;

	/**
	 * Timeouts in milliseconds: 180000 is three minutes and 300000 is five minutes.
	 */
	private static final int CONNECTION_TIMEOUT = 180 * 1000;
	private static final int OPERATION_TIMEOUT = 5 * 60 * 1000;
	@SuppressWarnings("unused")
	private Future<String> m_downloadMusicFuture;
	@SuppressWarnings("unused")
	private Future<String> m_playlistRequestFuture;
	@SuppressWarnings("unused")
	private Future<String> m_serverSocketFuture;
	private DownloadingMusicThread m_downloadingFile;
	private OnBeforePlayingListener m_beforeListener;
	private Boolean m_playlistsUpdating = false;
	private static final String MUSIC_LIST = "MUSIC LIST: ";
	private static final String MUSIC_PLAYLIST_LIST = "MUSIC PLAYLIST LIST: ";
	/**
	 * The one client connection the internal server is currently serving; closeSocket can close it
	 * from another thread.
	 */
	private Socket m_socket = null;

	public void setOnBeforePlayingListener(OnBeforePlayingListener listener) {
		m_beforeListener = listener;
	}

	// Song entry parsed from an M3U playlist.
	public class NewSongInfo {
		public String extinf = null;
		public String file = null;
		public String number = null;
		public String time = null;
		public String URL = null;

		NewSongInfo() {
			extinf = new String();
			file = new String();
			number = new String();
			time = new String();
			URL = new String();
		}

		NewSongInfo(String... args) {
			extinf = args[0];
			file = args[1];
			number = args[2];
			time = args[3];
		}
	}

	/**
	 * curr is the index of the song being played in songsList; play() treats -1 as 0.
	 */
	public class NewPlaylist {
		public int curr = 0;
		public String timeStamp = null;
		public String id = null;
		public String name = null;
		public String cacheMode = null;
		public NewSongInfo[] songsList = new NewSongInfo[0];
		public String URL = null;

		/**
		 * Needs at least five fields separated by the divider, otherwise the array access throws;
		 * field 0 is ignored. For example, "a|#|t1|#|Rock|#|42|#|1" gives timeStamp "t1", name
		 * "Rock", id "42" and cacheMode "1".
		 */
		NewPlaylist(String line) {
			String[] pls = line.split(DIVIDER);
			timeStamp = pls[1];
			name = pls[2];
			id = pls[3];
			cacheMode = pls[4];

		}
	}

	NewPlaylist m_currentPlaylist;

	/**
	 * The temp file and folders are created before initRequests, because the background jobs and
	 * play() rely on them existing.
	 */
	public MusicManagerDefault(Context context, String token) {
		super(context, token);
		m_context = context;
		this.m_token = token;
		m_playListsArr = new ArrayList<MusicManagerDefault.NewPlaylist>();
		if (!Storage.CONTENT_MUSIC.exists()) {
			Storage.CONTENT_MUSIC.mkdirs();
		}
		if (!Storage.CONTENT_MUSIC_TEMP.exists()) {

			try {
				File parent = new File(Storage.CONTENT_MUSIC_TEMP.getParent());
				if (!parent.exists()) {
					parent.mkdirs();
				}
				Storage.CONTENT_MUSIC_TEMP.createNewFile();
			} catch (IOException e) {
				e.printStackTrace();
			}

		}
		// Randomising the port in each instance lowers the chance of binding to a port that is
		// already taken.
		Random rnd = new Random();
		LOCAL_PORT += rnd.nextInt(20000);

		m_tmpMusicFile = Storage.CONTENT_MUSIC_TEMP;
		initRequests();
		m_mediaPlayer = new MediaPlayer();
		m_mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		m_mediaPlayer.setLooping(false);
		m_mediaPlayer.setOnPreparedListener(this);
		m_mediaPlayer.setOnCompletionListener(this);
		m_mediaPlayer.setOnSeekCompleteListener(this);
		m_mediaPlayer.setOnBufferingUpdateListener(this);
		m_mediaPlayer.setOnErrorListener(this);
	}

	/**
	 * Each job gets its own single-thread executor, so loading the playlists and the server's
	 * accept loop run at the same time.
	 */
	public void initRequests() {
		m_plListsThread = new PlaylistRequestThread();
		m_playlistRequestFuture = Executors.newSingleThreadExecutor().submit(
				m_plListsThread);
		m_srvThread = new ServerSocketThread();
		m_serverSocketFuture = Executors.newSingleThreadExecutor().submit(
				m_srvThread);
	}

	private String m_token;
	private PlaylistRequestThread m_plListsThread;
	private ServerSocketThread m_srvThread;
	private ArrayList<NewPlaylist> m_playListsArr;

	public ArrayList<NewPlaylist> getPlayListsArr() {
		return m_playListsArr;
	}

	public void setPlayListsArr(ArrayList<NewPlaylist> playListsArr) {
		m_playListsArr = playListsArr;
	}

	/**
	 * Builds a fresh list and swaps it into m_playListsArr only at the end, so readers never see a
	 * half-built list. When online, it fetches the playlist index and each playlist's M3U and
	 * mirrors them to local files. When offline, it reads those mirrors back. Network and file
	 * errors are printed and end parsing early; whatever was gathered up to that point is still
	 * published.
	 */
	public synchronized void upateLists() {
		boolean isOnline = ShariumUtils.isOnline();

		if (!Storage.LISTS_MUSIC_DIR.exists()) {
			Storage.LISTS_MUSIC_DIR.mkdir();
		}

		ArrayList<NewPlaylist> tempList = new ArrayList<MusicManagerDefault.NewPlaylist>();
		BufferedReader in = null;
		try {
			OutputStreamWriter osw = null;
			// Offline with no mirror file, in stays null and the published list ends up empty.
			if (!isOnline) {
				if (Storage.LISTS_MUSIC_PLAYLISTS_LIST.exists()) {
					in = new BufferedReader(new InputStreamReader(
							new FileInputStream(
									Storage.LISTS_MUSIC_PLAYLISTS_LIST)));
				}
			} else {
				ArrayList<NameValuePair> vars = new ArrayList<NameValuePair>();
				vars.add(new BasicNameValuePair(TOKEN_PARAM_NAME, m_token));
				// The index request carries only the token; the track-list URL of each playlist
				// adds its id as the list parameter.
				String reqURL = NEW_PLAYLIST_ADDR
						+ URLEncodedUtils.format(vars, null);
				in = ServerUtilities.getResponseFromURL(reqURL);

				if (!Storage.LISTS_MUSIC_PLAYLISTS_LIST.exists()) {
					Storage.LISTS_MUSIC_PLAYLISTS_LIST.getParentFile().mkdirs();
					Storage.LISTS_MUSIC_PLAYLISTS_LIST.createNewFile();
				}
				osw = new OutputStreamWriter(new FileOutputStream(
						Storage.LISTS_MUSIC_PLAYLISTS_LIST));
			}

			String line;
			if (in != null) {
				while ((line = in.readLine()) != null) {
					NewPlaylist pl = new NewPlaylist(line);
					ArrayList<NameValuePair> newvars = new ArrayList<NameValuePair>();
					newvars.add(new BasicNameValuePair(TOKEN_PARAM_NAME, m_token));
					newvars.add(new BasicNameValuePair(LIST_PARAM_NAME, pl.id));
					pl.URL = NEW_TRACK_ADDR
							+ URLEncodedUtils.format(newvars, null);
					tempList.add(pl);

					if (isOnline) {
						// The mirror file is rewritten with every line received, so a later
						// offline start sees the same playlists.
						osw.append(line + "\n");
					}
				}
				if (osw != null) {
					osw.close();
				}
				for (NewPlaylist pl : tempList) {
					if (isOnline) {
						in = ServerUtilities.getResponseFromURL(pl.URL);
					} else {
						in = null;
						// A null result means the id resolved outside the lists folder; that
						// playlist is then left with no songs.
						File muslist = getPlaylistListFile(pl.id);
						if (muslist != null && muslist.exists()) {
							in = new BufferedReader(new InputStreamReader(
									new FileInputStream(muslist)));
						}
					}
					int i = 0;
					ArrayList<NewSongInfo> arr = new ArrayList<MusicManagerDefault.NewSongInfo>();
					NewSongInfo info = new NewSongInfo();
					if (isOnline) {
						File listFile = getPlaylistListFile(pl.id);
						osw = listFile != null ? new OutputStreamWriter(
								new FileOutputStream(listFile)) : null;
					}
					if (in != null) {
						while ((line = in.readLine()) != null) {
							if (osw != null) {
								osw.append(line + "\n");
							}
							// The M3U header line is copied to the mirror but does not move the
							// four-line cycle counter.
							if (line.equals("#EXTM3U")) {
								continue;
							}
							// Each song is four lines: the EXTINF title line, the file name, a
							// number and a time. i counts through them and goes back to 0 after
							// the time line.
							switch (i++) {
							case 0:
								info = new NewSongInfo();
								// For example, "#EXTINF:12,My Song" becomes ["12", "My Song"], so
								// extinf is "My Song". When the first field is "1" the title stays
								// empty, but i has already advanced, so the next three lines still
								// fill file, number and time.
								String[] temp = line.replace("#EXTINF:", "")
										.split(",");
								if (temp[0].equals("1")) {
									continue;
								} else {
									info.extinf = temp[1];
									break;
								}
							case 1:
								info.file = line;
								break;
							case 2:
								info.number = line;
								break;
							case 3:
								info.time = line;
								i = 0;

								// The user folder is the integer value of the last three
								// characters of token part 1; for example, "...0042" gives 42. The
								// host prefix, path folder and session id come from the
								// dot-separated parts 2, 1 and 0 of m_token.
								int tmp = Integer.parseInt(m_tokenParts[1]
										.substring(m_tokenParts[1].length() - 3));
								info.URL = "http://" + m_token.split("\\.")[2]
										+ ".media.example/users/" + tmp + "/"
										+ m_token.split("\\.")[1] + "/"
										+ info.file + "?PHPSESSID="
										+ m_token.split("\\.")[0];
								// Cache mode "1" queues songs that are not already cached when
								// online. Offline, only songs from such playlists are kept,
								// because only those can be served from the cache.
								if (pl.cacheMode.equals("1")) {
									if (isOnline) {

										File file = new File(
												Storage.CONTENT_MUSIC,
												ShariumUtils.takeHash(info.URL)
														+ ".mp3");
										if (!file.exists()) {
											CachingManager cm = CachingManager
													.getInstance();
											cm.addMusicContentsToCachingQueue(info.URL);
										}
									} else {
										arr.add(info);
									}
								}
								// When online, every song is listed whatever its cache mode.
								if (ShariumUtils.isOnline()) {
									arr.add(info);
								}

								break;
							}
						}
						if (osw != null) {
							osw.close();
						}

						NewSongInfo[] songs = new NewSongInfo[arr.size()];
						for (int j = 0; j < arr.size(); j++) {
							songs[j] = arr.get(j);
						}
						pl.songsList = songs;
						in.close();
					}
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// The swap and notifyAll happen under the list's monitor, so waiters on m_playListsArr
		// wake up only once the new contents are in place.
		m_playlistsUpdating = true;
		synchronized (m_playListsArr) {
			m_playListsArr.clear();
			m_playListsArr.addAll(tempList);
			m_playlistsUpdating = false;
			m_playListsArr.notifyAll();
		}

		// Keeps the selected index valid. For example, with 3 playlists (plSize 2), a stored index
		// of 5 or -1 becomes 0, and an empty list makes it -1.
		int plSize = m_playListsArr.size() - 1;
		if (plSize == -1) {
			m_currentPlaylistIndex = -1;
		} else {
			if (m_currentPlaylistIndex == -1
					|| m_currentPlaylistIndex > plSize) {
				m_currentPlaylistIndex = 0;
			}
			m_currentPlaylist = m_playListsArr.get(m_currentPlaylistIndex);
		}
	}

	/**
	 * Builds the mirror file for a playlist id. It returns null when the canonical path escapes
	 * LISTS_MUSIC_DIR, for example with an id like "../x". The trailing separator on base also
	 * rejects sibling folders whose names share the prefix.
	 */
	private File getPlaylistListFile(String id) throws IOException {
		File file = new File(Storage.LISTS_MUSIC_DIR, id + ".list");
		String base = Storage.LISTS_MUSIC_DIR.getCanonicalPath()
				+ File.separator;
		if (!file.getCanonicalPath().startsWith(base)) {
			return null;
		}
		return file;
	}

	@Override
	public boolean setCachingMode(int idx, int cacheMode) {
		boolean res = false;
		String URL = "http://" + m_token.split("\\.")[2]
				+ ".media.example/scripts/mcache.cgi?";
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		params.add(new BasicNameValuePair(TOKEN_PARAM_NAME, m_token));
		params.add(new BasicNameValuePair("cm", String.valueOf(cacheMode)));
		params.add(new BasicNameValuePair("plid", String
				.valueOf(m_playListsArr.get(idx).id)));
		BufferedReader in = ServerUtilities.getResponseFromURL(URL
				+ URLEncodedUtils.format(params, null));
		try {
			res = in.readLine().trim().equals("OK");
			if (res) {
				Logger.log(this, "Change caching result: "+res);
				NewPlaylist pl = m_playListsArr.get(idx);
				pl.cacheMode = String.valueOf(cacheMode);
				m_playListsArr.set(idx, pl);
			}
		} catch (IOException e) {
		}
		return res;
	}

	/**
	 * Releases the native player; no playback method works on this instance afterwards.
	 */
	public void resetAll() {
		m_mediaPlayer.release();
	}

	@Override
	public int getPlaylistCount() {
		// Blocks the caller until the first playlist load has finished, so the count reflects that
		// load rather than an empty list.
		while (!m_playlistRequestFuture.isDone()) {
		}
		synchronized (m_playListsArr) {
			return m_playListsArr.size();
		}
	}

	@Override
	public String getPlaylistName(int index) {
		while (!m_playlistRequestFuture.isDone()) {
		}
		synchronized (m_playListsArr) {
			String name = null;
			// An out-of-range index returns null instead of throwing.
			if (index >= 0 && index <= m_playListsArr.size() - 1) {
				name = m_playListsArr.get(index).name;
			}
			return name;
		}
	}

	@Override
	public int getSongsCount(int index) {
		while (!m_playlistRequestFuture.isDone()) {
		}
		synchronized (m_playListsArr) {
			int length = 0;
			// An out-of-range index reports 0 songs.
			if (index >= 0 && index <= m_playListsArr.size() - 1) {
				length = m_playListsArr.get(index).songsList.length;
			}
			return length;
		}
	}

	@Override
	public int getSongsCount() {
		// Needs a current playlist; m_currentPlaylist stays null until upateLists finds one or
		// setCurrentPlaylist is called.
		return m_currentPlaylist.songsList.length;
	}

	@Override
	public String getSongName(int playlistIdx, int songIdx) {
		while (!m_playlistRequestFuture.isDone()) {
		}
		synchronized (m_playListsArr) {
			// Unlike the other getters, there is no bounds check; an invalid index throws.
			return m_playListsArr.get(playlistIdx).songsList[songIdx].extinf;
		}
	}

	@Override
	public String getSongName(int songIdx) {
		return m_currentPlaylist.songsList[songIdx].extinf;
	}

	@Override
	public void setCurrentPlaylist(int idx) {
		while (!m_playlistRequestFuture.isDone()) {
		}
		synchronized (m_playListsArr) {
			m_currentPlaylist = m_playListsArr.get(idx);
			m_currentPlaylistIndex = idx;
		}
	}

	@Override
	public int getCurrentPlaylist() {
		return m_currentPlaylistIndex;
	}

	@Override
	public void setCurrentSong(int songIdx) {
		// Clearing m_isPaused makes the next play() load this song instead of resuming the
		// previous one.
		m_currentPlaylist.curr = songIdx;
		m_isPaused = false;
	}

	@Override
	public String getCurrentPlaylistName() {
		return m_currentPlaylist.name;
	}

	public String getPlaylistURL(int idx) {
		return m_playListsArr.get(idx).URL;
	}

	/**
	 * Returns -1 before onPrepared, otherwise whole seconds truncated from milliseconds (215900 ms
	 * gives 215), and 0 if the player is in an invalid state.
	 */
	@Override
	public int getSongDuration() {
		int res = 0;
		if (!m_canGetDuration) {
			res = -1;
		} else if (m_mediaPlayer != null) {
			try {
				res = m_mediaPlayer.getDuration() / 1000;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	/**
	 * Whole seconds truncated from the player's millisecond position; 0 if the player is in an
	 * invalid state.
	 */
	@Override
	public int getCurrentPosition() {
		int res = 0;
		if (m_mediaPlayer != null) {
			try {
				res = m_mediaPlayer.getCurrentPosition() / 1000;
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	@Override
	public int getDownloadingProgress() {
		synchronized (m_downloadigProgress) {
			return m_downloadigProgress;
		}
	}

	@Override
	public void setCurrentPosition(int position) {
		// Pausing before the seek and letting onSeekComplete restart playback means playback
		// continues after the seek unless pause() had set m_isPaused. position is in seconds and
		// is converted to milliseconds for seekTo.
		m_mediaPlayer.pause();
		m_mediaPlayer.seekTo(position * 1000);
	}

	/**
	 * When paused, it resumes in place. Otherwise it tears down the previous song's download,
	 * player state and server transfer, recreates an empty temp file, and starts a new download.
	 * It then points the player at the local server, and onPrepared starts playback. Errors are
	 * logged and leave the player reset without a data source.
	 */
	@Override
	public void play() {
		if (m_isPaused) {
			m_mediaPlayer.start();
			m_isPaused = false;
		} else {
			if (m_currentPlaylist.curr == -1) {
				m_currentPlaylist.curr = 0;
			}
			m_canGetDuration = false;
			try {
				// Resetting the size first makes the server thread wait for the new song's length
				// instead of serving the old one.
				m_DataSize = -1;
				if (m_downloadingFile != null) {
					m_downloadingFile.cancel();
					m_downloadingFile = null;
				}
				if (m_downloadMusicFuture != null) {
					m_downloadMusicFuture.cancel(true);
					m_downloadMusicFuture = null;
				}
				if (isPlaying()) {
					m_mediaPlayer.stop();
				}
				m_mediaPlayer.reset();
				if (m_srvThread.isDownloading()) {
					m_srvThread.stopDownloading();
				}
				// The temp file is emptied before the downloader starts, so the server never
				// streams leftover bytes from the previous song.
				if (m_tmpMusicFile.exists()) {
					m_tmpMusicFile.delete();
				}
				m_tmpMusicFile.createNewFile();
				m_downloadingFile = new DownloadingMusicThread();
				m_downloadMusicFuture = Executors.newSingleThreadExecutor()
						.submit(m_downloadingFile);
				if (m_localSongUrl == null) {
					// The host address lookup runs on an AsyncTask's background thread, and get()
					// blocks until it returns; the result is cached for later calls. If the lookup
					// fails, the URL falls back to the loopback address.
					m_localSongUrl = new AsyncTask<Void, Void, String>() {
						@Override
						protected String doInBackground(Void... params) {
							String addr;
							try {
								addr = "http://"
										+ InetAddress.getLocalHost()
												.getHostAddress() + ":"
										+ LOCAL_PORT + "/song";
							} catch (UnknownHostException e) {
								addr = "http://127.0.0.1:" + LOCAL_PORT
										+ "/song";
							}
							return addr;
						}
					}.execute().get();
				}
				m_mediaPlayer.setDataSource(m_context,
						Uri.parse(m_localSongUrl));
				// Preparation is asynchronous; the player requests the local URL, which is
				// answered by ServerSocketThread, and onPrepared fires once enough data has been
				// read.
				m_mediaPlayer.prepareAsync();
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Logger.log(this, PLAY_ERROR + e.getMessage());
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
				Logger.log(this, PLAY_ERROR + e.getMessage());
			} catch (SecurityException e) {
				e.printStackTrace();
				Logger.log(this, PLAY_ERROR + e.getMessage());
			} catch (IllegalStateException e) {
				e.printStackTrace();
				Logger.log(this, PLAY_ERROR + e.getMessage());
			} catch (IOException e) {
				e.printStackTrace();
				Logger.log(this, PLAY_ERROR + e.getMessage());
			} catch (InterruptedException e) {
				e.printStackTrace();
			} catch (ExecutionException e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void stop() {
		m_mediaPlayer.stop();
		m_isPaused = false;
	}

	@Override
	public void pause() {
		m_mediaPlayer.pause();
		m_isPaused = true;
	}

	@Override
	public void continuePlaying() {
	}

	@Override
	public boolean isPlaying() {
		boolean res = false;
		if (m_mediaPlayer != null) {
			try {
				res = m_mediaPlayer.isPlaying();
			} catch (IllegalStateException e) {
				e.printStackTrace();
			}
		}
		return res;
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		try {
			Log.i(COMPLETION_LISTENER, SONG_COMPLETE);
			if (m_currentPlaylist.curr == m_currentPlaylist.songsList.length - 1) {
				m_currentPlaylist.curr = 0;
				m_mediaPlayer.reset();
			} else {
				m_currentPlaylist.curr++;
				play();
			}
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		Log.i(ON_PREPARED_LISTENER, ON_PREPARED);
		m_canGetDuration = true;
		if (m_beforeListener != null) {
			m_beforeListener.onBeforePlaying(mp.getDuration() / 1000);
		}
		mp.start();
		m_isPaused = false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (!m_isPaused) {
			mp.start();
		}
	}

	@Override
	public void onBufferingUpdate(MediaPlayer mp, int percent) {
	}

	/**
	 * Returning true tells MediaPlayer the error is handled, so it does not go on to call
	 * onCompletion.
	 */
	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		return true;
	}

	@Override
	public int getCurrentSong() {
		return m_currentPlaylist.curr;
	}

	/**
	 * A minimal HTTP server bound to the host's local address on LOCAL_PORT. It serves the temp
	 * file to one client at a time, using the request's Range header to pick the bytes to send. It
	 * shares m_DataSize, m_tmpMusicFile and m_socket with the outer class.
	 */
	private class ServerSocketThread implements Callable<String> {

		private static final String SERVER_SOCKET_THREAD = "ServerSocketThread";
		private static final String TASK_TAG = "Internal Music server";
		private static final String TOTAL_BYTES_WRITE = "Total bytes write:";
		private static final String ETAG = "ETag: 3841280739\r\n";
		private static final String HTTP_1_1_200_OK = "HTTP/1.1 200 OK\r\n";
		private static final String CONNECTION_CLOSE = "Connection: close\r\n";
		private static final String CONTENT_LENGTH = "Content-Length: ";
		private static final String CONTENT_TYPE_AUDIO_MPEG = "Content-Type: audio/mpeg\r\n";
		private static final String ACCEPT_RANGES_BYTES = "Accept-Ranges: bytes\r\n";
		private static final String CONTENT_RANGE_BYTES = "Content-Range: bytes ";
		private static final String HTTP_1_1_206_PARTIAL_CONTENT = "HTTP/1.1 206 Partial Content\r\n";

		private static final String START_POSITION_VALUE = "startPosition value: ";
		private static final String PROTO_START = "protoStart: ";
		private static final String FOUND_RANGE_PARAM_VALUE = "Found range param, value: ";
		private static final String RANGE = "Range:";

		private static final String CARRIAGE_RETURN = "\r";
		private static final int READ_BUFFER_SIZE = 1024 * 16;
		private static final String DASH = "-";

		private boolean isRunning = true;
		private Boolean m_stopDownloading = false;
		private static final String READ_MODE = "r";
		private static final String DATE = "Date: ";
		private static final String CRLF = "\r\n";
		private static final String END_POSITION_VALUE = ", endPosition value: ";
		private static final String SLASH = "/";

		@Override
		public String call() {
			int bytes = 0;
			ServerSocket server = null;
			InetAddress localAdr;
			OutputStream outSream = null;
			RandomAccessFile raFile = null;
			try {
				localAdr = InetAddress.getLocalHost();
				server = new ServerSocket(LOCAL_PORT, 10, localAdr);
				Logger.log(
						this,
						"LOCAL ADDR 2: " + " LOCAL PORT: "
								+ server.getLocalPort() + " INET ADDR: "
								+ server.getInetAddress().toString());
			} catch (UnknownHostException e) {
				e.printStackTrace();
				Logger.log(this, e != null ? e.getLocalizedMessage()
						: "UnknownHostEx in MMD");
				return ServerSocketThread.class.getName();
			} catch (IOException e) {
				Logger.log(this, e != null ? e.getLocalizedMessage()
						: "IOEx in MMD");
				e.printStackTrace();
				return ServerSocketThread.class.getName();
			}

			while (isRunning) {
				try {
					if (m_socket != null) {
						m_socket.close();
					}
					m_socket = server.accept();

					// Each new connection clears the stop flag, so a stop requested by play()
					// applies only to the transfer it interrupted.
					m_stopDownloading = false;
					while (m_DataSize == -1) {
						TimeUnit.MILLISECONDS.sleep(20);
					}
					InputStream request = m_socket.getInputStream();
					byte[] temp = new byte[2048];
					int bsize = -1;
					// Only the first non-empty read of up to 2048 bytes is parsed, so the headers
					// are expected to arrive in that first chunk.
					while (bsize <= 0) {
						bsize = request.read(temp);
					}

					@SuppressWarnings("deprecation")
					String message = new String(temp, 0, bsize);
					Integer startPosition = 0;
					Integer endPosition = m_DataSize - 1;
					outSream = m_socket.getOutputStream();
					raFile = new RandomAccessFile(m_tmpMusicFile, READ_MODE);

					int rangeValueStart = message.indexOf(RANGE);
					if (rangeValueStart >= 0) {
						int rangeValueEnd = message.indexOf(CARRIAGE_RETURN,
								rangeValueStart);
						// skip "Range: bytes="
						String rangeValue = message.substring(
								rangeValueStart + 13,
								rangeValueEnd);
						Log.i(TASK_TAG, FOUND_RANGE_PARAM_VALUE
								+ rangeValue);

						// For example, "Range: bytes=1000-" gives rangeValue "1000-", start 1000,
						// and end m_DataSize - 1; "1000-1999" sets end to 1999. With m_DataSize
						// 5000 and start 1000, the response declares Content-Length 4000 and
						// Content-Range "bytes 1000-4999/5000".
						int dividerIndex = rangeValue.indexOf(DASH);
						String protoStart = rangeValue.substring(0,
								dividerIndex);
						Log.i(TASK_TAG, PROTO_START + protoStart);
						startPosition = Integer.parseInt(protoStart);
						if (dividerIndex != rangeValue.length() - 1) {
							endPosition = Integer.parseInt(rangeValue
									.substring(dividerIndex + 1));
						}
						outSream.write(new String(HTTP_1_1_206_PARTIAL_CONTENT
								+ DATE
								+ new Date().toString()
								+ CRLF
								+ CONTENT_TYPE_AUDIO_MPEG
								+ ETAG
								+ ACCEPT_RANGES_BYTES
								+ CONTENT_LENGTH
								+ (endPosition - startPosition + 1)
								+ CRLF
								+ CONTENT_RANGE_BYTES
								+ startPosition
								+ DASH
								+ endPosition + SLASH + m_DataSize + CRLF
								+ CRLF)
								.getBytes());
					} else {
						// Response header
						outSream.write(new String(HTTP_1_1_200_OK
								+ CONTENT_TYPE_AUDIO_MPEG + ETAG
								+ ACCEPT_RANGES_BYTES + CONTENT_LENGTH
								+ m_DataSize + CRLF + CONNECTION_CLOSE
								+ CRLF).getBytes());
					}

					Log.i(TASK_TAG, START_POSITION_VALUE + startPosition
							+ END_POSITION_VALUE + endPosition);

					byte[] buffer = new byte[READ_BUFFER_SIZE];
					bytes = 0;
					if (startPosition != 0) {
						raFile.seek(startPosition);
					}
					// Follows the temp file as the downloader writes it. A read that has caught up
					// returns -1 and is simply retried, so bytes go out as soon as they arrive.
					// The loop ends once the requested length has been sent or a stop is
					// requested. While m_DataSize is -1 it keeps copying without checking the
					// length.
					while (!m_stopDownloading) {
						int count = raFile.read(buffer);
						if (count > 0) {
							bytes += count;
						}
						if (count > 0) {
							outSream.write(buffer, 0, count);
						}

						if (m_DataSize == -1) {
							continue;
						}
						if (bytes >= endPosition - startPosition + 1) {
							break;
						}
					}
				} catch (IOException e) {
					Log.e(TASK_TAG, e.getMessage());
				} catch (Exception e) {
					Log.e(TASK_TAG, e.getMessage());
				} finally {
					Log.i(TASK_TAG, TOTAL_BYTES_WRITE + bytes);
					try {
						if (raFile != null) {
							raFile.close();
						}
						if (outSream != null) {
							outSream.close();
						}
						// Clearing m_socket here lets the next loop iteration and closeSocket see
						// that no connection is open.
						if (m_socket != null) {
							m_socket.close();
							m_socket = null;
							Log.i(TASK_TAG, "Socket closed");
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return ServerSocketThread.class.getName();
		}

		public void setDataSize(Integer dataSize) {
			m_DataSize = dataSize;
		}

		/**
		 * True while the current transfer has not been asked to stop; each accepted connection
		 * resets it.
		 */
		public Boolean isDownloading() {
			return !m_stopDownloading;
		}

		public synchronized void stopDownloading() {
			m_stopDownloading = true;
		}

		public synchronized void closeConnection() {
			try {
				if (m_socket != null) {
					m_stopDownloading = true;
				}
				m_socket.close();
				m_stopDownloading = false;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	private static final String ON_PREPARED = "onPrepared";
	private static final String SEEK_OK = "Seek ok";
	private static final String COMPLETION_LISTENER = "Completion Listener";
	private static final String ON_PREPARED_LISTENER = "onPrepared Listener";
	private static final String SONG_COMPLETE = "Song Complete";
	private static final String PLAY_ERROR = "play() error:";
	private static final String CURREN_SONG = "CurrenSong: ";

	@SuppressWarnings("unused")
	private class PlaylistRequestThread implements Callable<String> {

		private HttpClient client;
		private HttpGet httpget;
		private BufferedReader in;

		@Override
		public String call() {
			upateLists();
			return PlaylistRequestThread.class.getName();
		}
	}

	@SuppressWarnings("unused")
	private class MusicCacheManager {

		private Context m_context;
		private static final String SHARIUM_DIR_NAME = "TheSharium";
		private static final String CACH_DATA_SEND = "Cach: data send";
		private static final String CACH_DATA_HASN_T_SEND = "Cach: data hasn't send";
		private static final String HASH = "hash=";
		private static final String CACHE_DATA_HASN_T_GOT = "Cache: data hasn't got";
		private static final String CACHE_DATA_HAS_GOT = "Cache: data has got";

		protected String getFileName(String url) {
			return ShariumUtils.takeHash(url) + ".mp3";
		}

		public MusicCacheManager(Context context) {
			m_context = context;
		}

		/**
		 * Copies the cached song for url into destFile and returns true on success. A missing or
		 * zero-length cache entry returns false without touching destFile, and a copy error also
		 * returns false.
		 */
		public boolean getMusicData(String url, File destFile) {
			boolean result = false;
			File path = Storage.CONTENT_MUSIC;
			File srcFile = new File(path, getFileName(url));
			if (!(result = srcFile.exists())) {
				result = false;
				return result;
			}
			if (srcFile.length() > 0) {
				result = true;
			} else {
				result = false;
				return result;
			}
			InputStream stream = null;
			OutputStream stream1 = null;
			synchronized (destFile) {
				byte[] data = new byte[10 * 1024 * 1024];
				try {
					stream = new FileInputStream(srcFile);
					stream1 = new BufferedOutputStream(new FileOutputStream(
							destFile));
					int count = 0;
					while ((count = stream.read(data)) != -1) {
						stream1.write(data, 0, count);
					}
				} catch (IOException e) {
					e.printStackTrace();
					result = false;
				} finally {
					try {
						if (stream != null) {
							stream.close();
						}
						if (stream1 != null) {
							stream1.flush();
							stream1.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
			return result;
		}

		/**
		 * Copies srcFile into the cache entry for url, overwriting any existing file; errors are
		 * printed and the entry may be left incomplete.
		 */
		public void setMusicData(String url, File srcFile) {
			File path = Storage.CONTENT_MUSIC;
			File destFile = new File(path, getFileName(url));
			InputStream stream = null;
			OutputStream stream1 = null;
			synchronized (destFile) {

				byte[] data = new byte[1 * 1024 * 1024];
				try {
					stream = new FileInputStream(srcFile);
					stream1 = new BufferedOutputStream(new FileOutputStream(
							destFile));
					int count = 0;
					while ((count = stream.read(data)) != -1) {
						stream1.write(data, 0, count);
					}
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					try {
						if (stream != null) {
							stream.close();
						}
						if (stream1 != null) {
							stream1.flush();
							stream1.close();
						}
					} catch (IOException e) {
						e.printStackTrace();
					}
				}
			}
		}
	}

	@SuppressWarnings("unused")
	private class DownloadingMusicThread implements Callable<String> {

		private static final java.lang.String SONG_URL = "Song url: ";
		private static final int BUFFER_SIZE = 1024 * 2;
		private static final String TASK_HAS_BEEN_INTERRUPTED = "Task has been interrupted";
		private static final java.lang.String TASK_TAG = "FilesDownloadingTask: ";
		private static final java.lang.String RECIVED_CONTENT_LENGTH = "Recived content length: ";
		private static final java.lang.String DOWNLOADING_MUSIC_THREAD = "DownloadingMusicThread";
		private static final String CANCEL_TASK = "Cancel task";
		private static final String M_DATA_SIZE = "m_DataSize = ";
		private static final String TEMPFILE_LENGTH = "tempfile.length()";
		private boolean m_isCanceled = false;

		@Override
		public String call() {
			byte[] buf = new byte[BUFFER_SIZE];
			int numread = 0;
			try {
				URL url;
				// curr of -1 is treated as the first song.
				if (m_currentPlaylist.curr == -1) {
					url = new URL(m_currentPlaylist.songsList[0].URL);
				} else {
					url = new URL(
							m_currentPlaylist.songsList[m_currentPlaylist.curr].URL);
				}
				MusicCacheManager mscMng = new MusicCacheManager(m_context);
				if (m_saveMusic
						&& mscMng.getMusicData(url.toString(),
								m_tmpMusicFile)) {
					// On a cache hit the whole file is already on disk, so the size and a progress
					// of 100 are published together and no network request is made.
					synchronized (m_DataSize) {
						m_DataSize = (int) m_tmpMusicFile.length();
						synchronized (m_downloadigProgress) {
							m_downloadigProgress = 100;
						}
					}
					return DownloadingMusicThread.class.getName();
				}
				URLConnection cn = url.openConnection();
				cn.connect();
				synchronized (m_DataSize) {
					// getContentLength returns -1 when the server sends no length; the server
					// thread then keeps waiting until the value is set after the download ends.
					m_DataSize = cn.getContentLength();

				}
				InputStream is = cn.getInputStream();
				FileOutputStream fo = new FileOutputStream(m_tmpMusicFile);
				BufferedOutputStream bis = new BufferedOutputStream(fo);
				int count = 0;
				while (true && !m_isCanceled) {
					numread = is.read(buf);
					if (numread > 0) {
						count += numread;
						synchronized (m_downloadigProgress) {
							if (m_DataSize != -1) {
								// Integer percentage; for example, 250000 of 1000000 bytes gives
								// 25. It stays unchanged while the size is unknown.
								m_downloadigProgress = count * 100 / m_DataSize;
							}
						}
						synchronized (bis) {
							bis.write(buf, 0, numread);
						}
						continue;
					}
					// Reached only after a read of 0 or -1 bytes; -1 marks the end of the stream.
					if (count >= m_DataSize || numread < 0) {
						break;
					}
				}
				bis.flush();
				fo.close();
				if (cn.getContentLength() == -1 && !m_isCanceled) {
					// no length was announced: the song's size is known once it is whole
					m_downloadigProgress = 100;
					m_DataSize = count;
				}
				// With an unknown length, getContentLength is -1, so any finished, uncancelled
				// download is saved to the cache; a cancelled or short one is not.
				if (m_saveMusic && !m_isCanceled
						&& count >= cn.getContentLength()) {
					mscMng.setMusicData(url.toString(), m_tmpMusicFile);
				}
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
			return DownloadingMusicThread.class.getName();
		}

		/**
		 * Checked once per chunk, so the download stops after at most one more read; the partial
		 * file is not cached.
		 */
		public void cancel() {
			m_isCanceled = true;
		}
	}

	/**
	 * The album and item methods required by ContentManager do nothing for music and return null,
	 * false or 0.
	 */
	@Override
	public String getItemUrl(int position, boolean bigSize) {
		return null;
	}

	@Override
	public void initAlbums() {

	}

	@Override
	public void selectAlbum(int idx) {

	}

	@Override
	public ArrayList<String> getItemURLsByAlbum(String album,
			boolean bigSize) {
		return null;
	}

	@Override
	public void getItemsListFromServer(AlbumDescription ad) {

	}

	@Override
	public boolean getItemsListFromFile(AlbumDescription ad) {
		return false;
	}

	@Override
	public void setAdapter(String ID) {

	}

	@Override
	public int getItemCount(String album) {
		return 0;
	}

	@Override
	public void setItemCount(String album) {

	}

	@Override
	public ArrayAdapter<String> getSpinnerAdapter(Context context,
			int layoutResourceId) {
		return null;
	}

	/**
	 * Shuts down both directions of the current client socket and closes it, which makes the
	 * server thread's blocked read or write fail and ends that transfer; the accept loop then
	 * waits for the next request. The field is cleared even if closing fails.
	 */
	public void closeSocket() {
		if (m_socket != null) {
			try {
				m_socket.shutdownInput();
				m_socket.shutdownOutput();
				m_socket.close();
				Logger.log(this, "Socket closed");
			} catch (IOException e) {
				Logger.log(this, "Socket not closed");
			}
			m_socket = null;
		}
	}
}
