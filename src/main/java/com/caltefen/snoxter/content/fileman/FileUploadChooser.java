/*
 * A fragment that lets the user browse external storage, check files and folders, choose an album
 * and a sharing mode, and hand the checked files to DataUploader. Navigation keeps the shown
 * directory in m_currentFileItem and the directories above it on m_fileStack. Checkbox changes
 * update two synchronized path sets that rows read back when they are redrawn. Upload runs in
 * stages: a background task turns the checked paths into Callables and totals, a summary dialog
 * follows, and OK runs every Callable on a thread pool and then resets all selection state.
 */
package com.caltefen.snoxter.content.fileman;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.ShariumMainActivity;
import com.caltefen.snoxter.service.ContentManager;
import com.caltefen.snoxter.service.DataUploader;
import com.caltefen.snoxter.utils.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.net.FileNameMap;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.Stack;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Several fields used here, such as m_context, the content managers, m_sharingMode and
 * m_dataUploader, are not declared in this class and are assigned in onCreate before any view is
 * built.
 */
public class FileUploadChooser extends FileUploadChooserWorker {

	private ListView m_lv;
	private List<FileItem> m_fileList;
	private FileManAdapter m_adapter;
	/**
	 * Directories above the one on screen; entering a folder pushes the current one, and the back
	 * button pops it.
	 */
	private Stack<FileItem> m_fileStack;
	/**
	 * Starts at the external storage root and is replaced by updateFileList on every navigation.
	 */
	private FileItem m_currentFileItem = new FileItem(
			Environment.getExternalStorageDirectory());
	/**
	 * Files found by walking checked directories; as a set, a file reached twice is held once.
	 */
	private HashSet<File> m_filesToUpload = new HashSet<File>();
	/**
	 * Absolute paths of checked files, read by the background upload task and changed from the UI
	 * thread, hence the synchronized wrapper made in onCreate.
	 */
	private Set<String> m_checkedFileItems;
	/**
	 * Absolute paths of checked directories, used by getView to restore a folder row's checkbox.
	 */
	private Set<String> m_checkedDirs;

	private int numFiles = 0;

	/**
	 * For each directory, the list positions checked while it was shown; cleared after a confirmed
	 * upload.
	 */
	private HashMap<FileItem, ArrayList<Integer>> m_positions;

	private TextView m_tv;
	private Spinner m_spinner;
	private AlbumsSpinnerAdapter m_spinner_adapter;
	/**
	 * Album chosen in the spinner; restored from the intent extra "curralbum" in onResume and
	 * written back there in onStop.
	 */
	private String m_uploadFolder;
	/**
	 * Backing sets behind the synchronized wrappers; all access in this class goes through the
	 * wrappers.
	 */
	private HashSet<String> m_checkedFileItemsSet;
	private HashSet<String> m_checkedDirsSet;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		m_context = getActivity();
		// Each collection is created only when absent, so an existing instance is kept.
		if (m_fileStack == null) {
			m_fileStack = new Stack<FileItem>();

		}
		if (m_checkedFileItems == null) {
			m_checkedFileItemsSet = new HashSet<String>();
			m_checkedFileItems = Collections.synchronizedSet(m_checkedFileItemsSet);

		}

		if (m_checkedDirs == null) {
			m_checkedDirsSet = new HashSet<String>();
			m_checkedDirs = Collections.synchronizedSet(m_checkedDirsSet);

		}

		// The host activity must be a ShariumMainActivity, or these casts throw
		// ClassCastException.
		m_imgMng = ((ShariumMainActivity) getActivity()).getImagesMng();
		m_vidMng = ((ShariumMainActivity) getActivity()).getVideoMng();
		m_musMng = ((ShariumMainActivity) getActivity()).getMusicMng();
		m_otherMng = ((ShariumMainActivity) getActivity()).getFilesMng();
		m_fileUploadMng = ((ShariumMainActivity) m_context)
				.getFileUploadManager();
		m_dataUploader = DataUploader.getInstance();
		m_positions = new HashMap<FileItem, ArrayList<Integer>>();
		// An absent "fbtoken" preference yields the empty-string default.
		m_fbtoken = getActivity().getSharedPreferences("pref", Context.MODE_PRIVATE).getString(
				"fbtoken", "");
		m_tasks = new LinkedList<Callable<String>>();
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// The host intent must carry extras; getString returns null when "curralbum" is not among
		// them.
		m_uploadFolder = getActivity().getIntent().getExtras().getString(
				"curralbum");

	}

	@Override
	public void onStop() {
		super.onStop();
		// Saving the album here lets the next onResume pick up the last spinner choice.
		getActivity().getIntent().putExtra("curralbum", m_uploadFolder);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		// The second argument is ignored by the adapter's constructor, which always uses its own
		// row layout ids.
		m_adapter = new FileManAdapter(m_context, R.id.file_chooser_back);

		// Without an upload manager the spinner is given a null adapter at the setAdapter call
		// below.
		if (m_fileUploadMng != null) {
			m_spinner_adapter = new AlbumsSpinnerAdapter(m_context,
					R.layout.spinner_dropdown_item,
					m_fileUploadMng.getAlbumNames(), inflater);
		}

		RelativeLayout rl = (RelativeLayout) inflater.inflate(
				R.layout.file_chooser, container, false);
		m_lv = (ListView) rl.findViewById(R.id.file_chooser_cat);
		m_lv.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		m_lv.setCacheColorHint(Color.TRANSPARENT);
		m_lv.setBackgroundColor(getResources().getColor(R.color.white));
		// updateFileList needs m_lv, so it must follow findViewById; it replaces m_adapter, which
		// is the adapter set again a few lines down.
		updateFileList(m_currentFileItem);
		ImageView backButton = (ImageView) rl
				.findViewById(R.id.file_chooser_back);

		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// At the storage root the stack is empty and the back button does nothing.
				if (!m_fileStack.isEmpty()) {
					m_lv.setAdapter(null);
					updateFileList(m_fileStack.pop());
				}
			}
		});
		m_lv.setAdapter(m_adapter);
		m_sharingModeIndicate = (ImageView) rl
				.findViewById(R.id.file_chooser_share);
		// m_sharingMode must be a valid index into m_sharingDrawables.
		m_sharingModeIndicate.setImageDrawable(m_context.getResources()
				.getDrawable(FileUploadChooserWorker.m_sharingDrawables[m_sharingMode]));
		m_sharingModeIndicate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				showDialog();
			}
		});

		Button upload_button = (Button) rl
				.findViewById(R.id.file_chooser_action_upload);
		upload_button.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Only checked file paths count; a checked folder with no files beneath it adds
				// nothing to this set.
				if (m_checkedFileItems != null && !m_checkedFileItems.isEmpty())
					showUploaderDialog();
				else
					Toast.makeText(m_context,
							"No selected files for upload",
							Toast.LENGTH_SHORT).show();
			}
		});

		m_tv = (TextView) rl.findViewById(R.id.file_chooser_status);
		m_spinner = (Spinner) rl.findViewById(R.id.file_chooser_spinner);

		m_spinner.setAdapter(m_spinner_adapter);
		m_spinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

					@Override
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long l) {
						// pos indexes the same album list the spinner adapter was built from.
						m_uploadFolder = m_fileUploadMng.getAlbumNames()
								.get(pos);
						m_tv.setText(m_uploadFolder);
					}

					@Override
					public void onNothingSelected(AdapterView<?> parent) {
					}
				});

		m_tv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				// Tapping the status text opens the spinner's dropdown.
				m_spinner.performClick();
				m_tv.setText(m_uploadFolder);
			}
		});
		return rl;
	}

	/**
	 * Runs on the AsyncTask worker thread and only builds Callables and totals; nothing is queued
	 * until the OK button runs m_tasks. The sharing mode, friends and album are read when each
	 * Callable runs, not when it is built.
	 */
	private void uploadCheckedFiles() {
		for (String str : m_checkedFileItems) {
			File file = new File(str);
			if (file.isDirectory()) {
				listFilesForFolder(file);
			} else {
				// Friends are passed only when the mode maps to SELECTED_FRIENDS, otherwise null.
				m_tasks.add(new Callable<String>() {

					@Override
					public String call() throws Exception {
						m_dataUploader.putDatatoQueue(
								str,
								getFileType(str),
								getSharingType(m_sharingMode),
								getSharingType(m_sharingMode) == DataUploader.SharingType.SELECTED_FRIENDS ? m_selectedFriends
										: null, getContentManager(getFileType(str)), m_uploadFolder, null, null);
						return file.getAbsolutePath();
					}
				});
				m_allFilesCount++;
				// The compound assignment narrows the long length to int, so totals beyond the int
				// range wrap around.
				m_uploadDataSize += file.length();
			}
		}
		// Runs after the first loop, so every checked folder has already been walked into
		// m_filesToUpload; these Callables always pass null friends.
		for (File file : m_filesToUpload) {
			final String path = file.getAbsolutePath();
			m_tasks.add(new Callable<String>() {

				@Override
				public String call() throws Exception {
					m_dataUploader.putDatatoQueue(
							file,
							getFileType(path),
							getSharingType(m_sharingMode),
							null,
							getContentManager(getFileType(path)), m_uploadFolder, null, null);
					return path;
				}
			});
			m_allFilesCount++;
			m_uploadDataSize += file.length();

			// Records the walked file as checked, so the clear after a confirmed upload also
			// removes it.
			if (!m_checkedFileItems.contains(path))
				m_checkedFileItems.add(path);
		}

	}

	// Recursively collects all files below the given folder
	public void listFilesForFolder(final File folder) {
		for (final File fileEntry : folder.listFiles()) {
			if (fileEntry.isDirectory()) {
				listFilesForFolder(fileEntry);
			} else {
				// Only regular files are collected; each subdirectory is descended into instead.
				m_filesToUpload.add(fileEntry);
			}
		}
	}

	private int m_allFilesCount;
	/**
	 * Both totals are reset to zero by either dialog button.
	 */
	private int m_uploadDataSize;
	Collection<Callable<String>> m_tasks;

	/**
	 * Removing any fragment tagged "dialog" keeps a single ShareDialog on screen, and the
	 * back-stack entry lets Back undo the transaction; show(ft, tag) commits it.
	 */
	private void showDialog() {
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		Fragment prev = getFragmentManager().findFragmentByTag("dialog");
		if (prev != null) {
			ft.remove(prev);
		}
		ft.addToBackStack(null);

		// Create and show the dialog.
		ShareDialog.newInstance().show(ft, "dialog");
	}

	/**
	 * The progress dialog is shown in onPreExecute and dismissed in onPostExecute, both on the UI
	 * thread, while uploadCheckedFiles runs in between on a worker thread.
	 */
	private void showUploaderDialog() {
		final ProgressDialog pd = new ProgressDialog(m_context);
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {
				uploadCheckedFiles();
				return null;
			}

			@Override
			protected void onPostExecute(Void result) {
				super.onPostExecute(result);
				pd.dismiss();
				AlertDialog.Builder dialog = new AlertDialog.Builder(m_context);
				dialog.setTitle("Snoxter uploader");
				LayoutInflater inflater = (LayoutInflater) m_context
						.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				final View view = inflater.inflate(
						R.layout.file_manager_upload_dialog, null);
				TextView inf = (TextView) view
						.findViewById(R.id.file_manager_upload_dialog_fileinfo);
				TextView shar = (TextView) view
						.findViewById(R.id.file_manager_upload_dialog_fileinfo_sharing);
				inf.setText(m_allFilesCount + " files   ("
						+ getStringFilesInfo(m_uploadDataSize)
						+ ") will be uploaded");
				shar.append(getStringSharing());
				dialog.setPositiveButton("OK",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// One thread per task; a pool size of zero throws
								// IllegalArgumentException, so at least one task must exist here.
								ExecutorService pool = Executors.newFixedThreadPool(m_tasks.size());
								try {
									// invokeAll returns only after every Callable has finished, so
									// this click handler waits until all files are queued;
									// exceptions from a task stay in its discarded Future.
									pool.invokeAll(m_tasks);
								} catch (InterruptedException e) {
									Logger.log(this, "Interrupted in invoke all ");
								}
								pool.shutdown();
								// Rebuilding the list and unchecking each item clears the row
								// checkmarks before the path sets are emptied.
								updateFileList(m_currentFileItem);
								for (FileItem item : m_fileList)
									item.setChecked(false);
								m_adapter.notifyDataSetChanged();
								m_positions.clear();
								if (m_checkedDirs != null)
									m_checkedDirs.clear();
								m_allFilesCount = 0;
								m_uploadDataSize = 0;
								m_checkedFileItems.clear();
								m_tasks.clear();
								dialog.dismiss();
							}
						});
				dialog.setNegativeButton("Cancel",
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Cancel discards the built tasks and totals but keeps the checked
								// paths, so the user can press upload again.
								m_tasks.clear();
								m_allFilesCount = 0;
								m_uploadDataSize = 0;
								dialog.dismiss();
							}
						});
				dialog.setView(view);
				dialog.show();
			}

			@Override
			protected void onPreExecute() {
				super.onPreExecute();
				pd.show();
			}
		}.execute();

	}


	/**
	 * Integer division picks the largest unit with a value of at least one, e.g. 5300000 bytes:
	 * 5300000/1024 = 5175 is not below 1024, 5300000/1024/1024 = 5, giving "5 MB". For any int of
	 * at least 1024 the KB, MB or GB branch matches, so the result is non-null.
	 */
	private String getStringFilesInfo(int sizeInBytes) {
		int intFilesSize = sizeInBytes;
		String filesSize = null;
		// Negative input also lands here, as "-N Bytes".
		if (intFilesSize < 1024)
			filesSize = String.valueOf(sizeInBytes) + " Bytes";
		else if ((intFilesSize / 1024 >= 1) && (intFilesSize / 1024 < 1024))
			filesSize = String.valueOf(sizeInBytes / 1024) + " KB";
		else if ((intFilesSize / 1024 / 1024 >= 1)
				&& (intFilesSize / 1024 / 1024 < 1024))
			filesSize = String.valueOf(sizeInBytes / 1024 / 1024) + " MB";
		else if ((intFilesSize / 1024 / 1024 / 1024 >= 1)
				&& (intFilesSize / 1024 / 1024 / 1024 < 1024))
			filesSize = String.valueOf(sizeInBytes / 1024 / 1024 / 1024) + " GB";
		else if ((intFilesSize / 1024 / 1024 / 1024 / 1024 >= 1)
				&& (intFilesSize / 1024 / 1024 / 1024 / 1024 < 1024))
			filesSize = String.valueOf(sizeInBytes / 1024 / 1024 / 1024 / 1024)
					+ " TB";

		return filesSize;

	}

	/**
	 * m_sharingMode indexes both string arrays, so each needs an entry for every mode; the result
	 * reads "mode (remark)".
	 */
	private String getStringSharing() {
		String[] sh = getResources().getStringArray(
				R.array.sharing_modes_new2);
		String[] sh_rem = getResources().getStringArray(
				R.array.sharing_modes_rem_new2);
		return sh[m_sharingMode] + " (" + sh_rem[m_sharingMode] + ")";
	}

	/**
	 * Recurses through every FileItem from getChilds, so checking or unchecking a folder applies
	 * to all descendants; folders go into m_checkedDirs and files into m_checkedFileItems.
	 */
	private void addToChecked(FileItem item, boolean checked) {
		item.setChecked(checked);
		if (item.getFile().isDirectory()) {
			for (FileItem fi : item.getChilds())
				addToChecked(fi, checked);
			if (checked)
				m_checkedDirs.add(item.getFile().getAbsolutePath());
			else
				m_checkedDirs.remove(item.getFile().getAbsolutePath());
		} else
			if (checked)
				m_checkedFileItems.add(item.getFile().getAbsolutePath());
			else
				m_checkedFileItems.remove(item.getFile().getAbsolutePath());
	}

	/**
	 * A missing path or a plain file leaves m_fileList empty, so the list shows nothing; the new
	 * adapter reads m_fileList directly.
	 */
	private void updateFileList(FileItem newFI) {
		m_adapter = new FileManAdapter(m_context, R.id.file_chooser_back);
		m_currentFileItem = newFI;
		m_fileList = new ArrayList<FileItem>();
		if (m_currentFileItem.getFile().exists()
				&& m_currentFileItem.getFile().isDirectory()) {
			m_fileList = m_currentFileItem.getChilds();
		}
		m_lv.setAdapter(m_adapter);
	}

	/**
	 * Counts, items and positions come from the outer m_fileList rather than the ArrayAdapter's
	 * own storage, which is never filled.
	 */
	private class FileManAdapter extends ArrayAdapter<FileItem> {

		private LayoutInflater m_inflater;

		public FileManAdapter(Context context, int textViewResourceId) {
			super(context, R.layout.file_chooser_item, R.id.file_chooser_item_text);
			m_inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return m_fileList.size();
		}

		@Override
		public FileItem getItem(int pos) {
			return m_fileList.get(pos);
		}

		@Override
		public long getItemId(int pos) {
			// Row ids come from the item's hashCode.
			return m_fileList.get(pos).hashCode();
		}

		@Override
		public int getPosition(FileItem item) {
			return m_fileList.indexOf(item);
		}

		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {

			// A row is tagged both with its holder and, under R.id.loader, with the path it was
			// built for.
			final FileItem item = getItem(pos);
			final ViewHolder vh;
			if (convertView == null) {
				vh = new ViewHolder();
				convertView = m_inflater.inflate(R.layout.file_chooser_item,
						null);
				vh.iv = (ImageView) convertView
						.findViewById(R.id.file_chooser_item_image);
				vh.tvName = (TextView) convertView
						.findViewById(R.id.file_chooser_item_text);
				vh.tvSize = (TextView) convertView
						.findViewById(R.id.file_chooser_item_text_size);
				vh.tvDate = (TextView) convertView
						.findViewById(R.id.file_chooser_item_text_date);
				vh.cb = (CheckBox) convertView
						.findViewById(R.id.file_chooser_item_checkbox);
				convertView.setTag(vh);
				convertView.setTag(R.id.loader, item.getFile().getAbsolutePath());
			} else {
				// A recycled row is reused only if it was built for the same path; otherwise a
				// fresh row is inflated.
				if (convertView.getTag(R.id.loader).equals(item
						.getFile().getAbsolutePath())) {
					vh = (ViewHolder) convertView.getTag();
				} else {
					vh = new ViewHolder();
					convertView = m_inflater.inflate(
							R.layout.file_chooser_item, null);
					vh.iv = (ImageView) convertView
							.findViewById(R.id.file_chooser_item_image);
					vh.tvName = (TextView) convertView
							.findViewById(R.id.file_chooser_item_text);
					vh.tvSize = (TextView) convertView
							.findViewById(R.id.file_chooser_item_text_size);
					vh.tvDate = (TextView) convertView
							.findViewById(R.id.file_chooser_item_text_date);
					vh.cb = (CheckBox) convertView
							.findViewById(R.id.file_chooser_item_checkbox);
					convertView.setTag(vh);
					convertView.setTag(R.id.loader, item.getFile()
							.getAbsolutePath());
				}
			}
			// Removing the listener first keeps the state restore below from firing addToChecked.
			vh.cb.setOnCheckedChangeListener(null);
			vh.cb.setChecked(false);
			// The box is checked if the path is in either set.
			if (m_checkedFileItems.contains(item.getFile().getAbsolutePath())) {
				vh.cb.setChecked(true);
			}
			if (m_checkedDirs.contains(item.getFile().getAbsolutePath())) {
				vh.cb.setChecked(true);
			}
			vh.tvName.setText(item.getFile().getName());
			vh.cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				@Override
				public void onCheckedChanged(CompoundButton buttonView,
						boolean isChecked) {
					// Updates the path sets, then tracks pos under the directory being shown.
					addToChecked(item, isChecked);
					if (isChecked) {
						if (m_positions.containsKey(m_currentFileItem)) {
							m_positions.get(m_currentFileItem).add(pos);
						} else {
							ArrayList<Integer> arr = new ArrayList<Integer>();
							arr.add(pos);
							m_positions.put(m_currentFileItem, arr);
						}
					} else {
						if (m_positions.containsKey(m_currentFileItem)) {
							ArrayList<Integer> arr = m_positions
									.get(m_currentFileItem);
							if (arr.contains(pos)) {
								// The cast makes this remove(Object), removing the value pos
								// rather than the element at index pos.
								arr.remove((Integer) pos);
								m_positions.put(m_currentFileItem, arr);
							}
						}
					}
				}
			});

			if (item.getFile().isDirectory()) {
				vh.iv.setImageDrawable(getResources().getDrawable(
						R.drawable.folder80));
				vh.tvName.setTextColor(getResources().getColor(
						R.color.file_chooser_dir_color));
				vh.tvName.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						// pos indexes getChilds() of the current directory, the same list
						// m_fileList holds when that directory exists.
						FileItem newFI = m_currentFileItem.getChilds().get(pos);
						if (!newFI.getFile().isFile()) {
							newFI.setParent(m_currentFileItem);
							// Pushing before updateFileList lets the back button return to this
							// directory.
							m_fileStack.push(m_currentFileItem);
							updateFileList(newFI);
							m_adapter.notifyDataSetChanged();
						}
					}
				});

				vh.iv.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View arg0) {
						FileItem newFI = m_currentFileItem.getChilds().get(pos);
						if (!newFI.getFile().isFile()) {
							newFI.setParent(m_currentFileItem);
							m_fileStack.push(m_currentFileItem);
							updateFileList(newFI);
							m_adapter.notifyDataSetChanged();
						}
					}
				});
			} else if (item.getFile().isFile()) {
				// The file length is cast to int before formatting.
				vh.tvSize.setText(getStringFilesInfo((int) item.getFile()
						.length()));
				vh.tvDate.setText(getLastModyfiedDate(item.getFile()
						.lastModified()));
				boolean ok = false;
				String filePath = item.getFile().getAbsolutePath();
				// The MIME type is guessed from the file name alone; only its part before '/' is
				// used.
				FileNameMap fileNameMap = URLConnection.getFileNameMap();
				if (fileNameMap != null) {
					String mime = fileNameMap.getContentTypeFor(filePath);
					if (mime != null) {
						String fileType = mime.split("\\/")[0];
						if (fileType.equals("image")) {
							Bitmap mImg = null;
							BitmapFactory.Options o = new BitmapFactory.Options();
							// With inJustDecodeBounds only outWidth and outHeight are filled and
							// no pixels are decoded; if this decode fails, both stay low enough
							// that scale remains 1.
							o.inJustDecodeBounds = true;
							try {
								BitmapFactory.decodeStream(
										new FileInputStream(filePath), null, o);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							// scale grows until half of each scaled side is below 100, e.g.
							// 4000x3000: at 20, 4000/20/2 = 100 still qualifies; at 21, 4000/21/2
							// = 95 and 3000/21/2 = 71, so scale is 21.
							int scale = 1, previewSizeS = 100;
							while (true) {
								if (o.outWidth / scale / 2 >= previewSizeS
										|| o.outHeight / scale / 2 >= previewSizeS)
									scale++;
								else
									break;
							}
							BitmapFactory.Options o2 = new BitmapFactory.Options();
							o2.inSampleSize = scale;
							try {
								mImg = BitmapFactory.decodeStream(
										new FileInputStream(filePath), null, o2);
							} catch (FileNotFoundException e) {
								e.printStackTrace();
							}
							// Center-crops to 80x80: the short side is scaled to 80 and the long
							// side trimmed equally at both ends.
							if (mImg != null) {
								int previewSize = 80;
								float r = (float) mImg.getWidth()
										/ mImg.getHeight();
								Bitmap newb;
								// Portrait, e.g. r = 0.75: scaled to 80x106, and (int)(106.67 -
								// 80) / 2 = 13 rows are cut from the top.
								if (r <= 1) {
									newb = Bitmap.createBitmap(Bitmap
											.createScaledBitmap(mImg,
													previewSize,
													(int) (previewSize / r),
													true), 0, (int) (previewSize
											/ r - previewSize)
											/ 2, previewSize, previewSize);
								} else {
									newb = Bitmap
											.createBitmap(
													Bitmap.createScaledBitmap(
															mImg,
															(int) (previewSize * r),
															previewSize, true),
													(int) (previewSize * r - previewSize) / 2,
													0, previewSize, previewSize);
								}
								ok = true;
								vh.iv.setImageBitmap(newb);
							}
						}
					}
				}
				// The generic file icon covers non-images and images that failed to decode.
				if (!ok)
					vh.iv.setImageDrawable(getResources().getDrawable(
							R.drawable.file80));
				vh.tvName.setTextColor(getResources().getColor(
						android.R.color.secondary_text_light));
			}

			return convertView;
		}
	}

	static class ViewHolder {
		ImageView iv;
		TextView tvName;
		TextView tvSize;
		TextView tvDate;
		CheckBox cb;
	}

	/**
	 * OTHER_FILES and any unlisted type both map to m_otherMng.
	 */
	public ContentManager getContentManager(DataUploader.DataType type) {
		ContentManager manager;
		switch (type) {
			case MUSIC:
				manager = m_musMng;
				break;
			case IMAGES:
				manager = m_imgMng;
				break;
			case VIDEO:
				manager = m_vidMng;
				break;
			case OTHER_FILES:
				manager = m_otherMng;
				break;
			default:
				manager = m_otherMng;
				break;
		}
		return manager;
	}

	/**
	 * MONTH is zero-based, hence +1; no field is zero-padded, so a time of 9 hours 5 minutes
	 * prints as "9:5".
	 */
	public CharSequence getLastModyfiedDate(long lastModified) {
		Calendar clnd = Calendar.getInstance();
		clnd.setTimeInMillis(lastModified);
		return String.valueOf(clnd.get(Calendar.DAY_OF_MONTH)) + "."
				+ String.valueOf(clnd.get(Calendar.MONTH) + 1) + "."
				+ String.valueOf(clnd.get(Calendar.YEAR)) + " "
				+ String.valueOf(clnd.get(Calendar.HOUR_OF_DAY)) + ":"
				+ String.valueOf(clnd.get(Calendar.MINUTE));
	}

	/**
	 * Any mode outside the four cases keeps the NONE default.
	 */
	public DataUploader.SharingType getSharingType(int sharingMode) {
		DataUploader.SharingType shType = com.caltefen.snoxter.service.DataUploader.SharingType.NONE;
		switch (sharingMode) {
			case SHARING_MODE_SELECTED_NOT_SHARING:
				shType = com.caltefen.snoxter.service.DataUploader.SharingType.NONE;
				break;
			case SHARING_MODE_SELECTED_FRIENDS_ALL:
				shType = com.caltefen.snoxter.service.DataUploader.SharingType.ALL_FRIENDS;
				break;
			case SHARING_MODE_SELECTED_FRIENDS:
				shType = com.caltefen.snoxter.service.DataUploader.SharingType.SELECTED_FRIENDS;
				break;
			case SHARING_MODE_SELECTED_FRIENDS_PLUS:
				shType = com.caltefen.snoxter.service.DataUploader.SharingType.ALL_WORLD;
				break;
		}
		return shType;
	}

	/**
	 * Only a name with a known MIME type gets a specific type; a missing name map or unknown type
	 * gives OTHER_FILES.
	 */
	public DataUploader.DataType getFileType(final String file) {
		DataUploader.DataType data;
		FileNameMap fileNameMap = URLConnection.getFileNameMap();
		if (fileNameMap != null) {
			String mime = fileNameMap.getContentTypeFor(file);
			if (mime != null) {
				String fileType = mime.split("\\/")[0];
				// The top-level MIME type picks the category, e.g. "audio/mpeg" gives "audio" and
				// so MUSIC.
				data = fileType.equals("image") ? DataUploader.DataType.IMAGES : (fileType
						.equals("audio") ? DataUploader.DataType.MUSIC : (fileType
						.equals("video") ? DataUploader.DataType.VIDEO : DataUploader.DataType.OTHER_FILES));
			} else {
				data = DataUploader.DataType.OTHER_FILES;
			}
		} else {
			data = DataUploader.DataType.OTHER_FILES;
		}
		return data;
	}

}
