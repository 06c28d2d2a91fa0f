/*
 * Static helpers for network and storage state, MD5 hashing, file copying, file kinds and the
 * local list files. Both copy methods share one private loop that closes both streams when it
 * ends. The list helpers read files through readLines, which logs read errors and returns the
 * lines it got, so a missing file counts as an empty list. List lines are "|#|"-separated, with
 * the hash as the first field.
 */
package com.caltefen.snoxter.utils;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

import com.caltefen.snoxter.Sharium;
import com.caltefen.snoxter.service.ContentManager.AlbumDescription;
import com.caltefen.snoxter.service.DataUploader;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Static helpers shared by the screens and the service: network and storage state, hashes, files and
 * the local list files.
 */
public class ShariumUtils {

	public static boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) Sharium.getAppContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	public static boolean externalStorageIsMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/** MD5 of the string as 32 hex digits. */
	public static String takeHash(String s) {
		try {
			// BigInteger with signum 1 reads the digest as non-negative, and %032x pads with
			// leading zeros, so a digest starting with byte 0x0a still gives 32 digits instead of
			// 31.
			byte[] digest = MessageDigest.getInstance("MD5").digest(s.getBytes("UTF-8"));
			return String.format("%032x", new BigInteger(1, digest));
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	public static void copyFile(File src, File dst) throws IOException {
		// FileOutputStream fails when the parent directory is missing, so the directories are made
		// first; getAbsoluteFile gives a bare name like "x.txt" a parent to make.
		dst.getAbsoluteFile().getParentFile().mkdirs();
		copy(new FileInputStream(src), new FileOutputStream(dst));
	}

	public static void copyFileFromAsset(String assetName, String destPath) throws IOException {
		copy(Sharium.getAppContext().getAssets().open(assetName), new FileOutputStream(destPath));
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		try {
			byte[] buf = new byte[8192];
			int n;
			// read returns -1 at end of stream, which ends the loop; each pass writes only the n
			// bytes read.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
		} finally {
			in.close();
			out.close();
		}
	}

	/** The kind of a file by the MIME type its name gives. */
	public static DataUploader.DataType getFileType(String path) {
		// The guess is by extension only, e.g. "song.mp3" gives "audio/mpeg" and so MUSIC; an
		// unknown extension gives null and so OTHER_FILES.
		String mime = URLConnection.guessContentTypeFromName(path);
		if (mime == null) {
			return DataUploader.DataType.OTHER_FILES;
		} else if (mime.startsWith("image/")) {
			return DataUploader.DataType.IMAGES;
		} else if (mime.startsWith("audio/")) {
			return DataUploader.DataType.MUSIC;
		} else if (mime.startsWith("video/")) {
			return DataUploader.DataType.VIDEO;
		}
		return DataUploader.DataType.OTHER_FILES;
	}

	/** The albums of albums.list keyed by their hash; empty when the file is missing. */
	public static HashMap<String, AlbumDescription> getLocalAlbumList(File listFile) {
		HashMap<String, AlbumDescription> albums = new HashMap<String, AlbumDescription>();
		for (String line : readLines(listFile)) {
			AlbumDescription ad = new AlbumDescription(line);
			// When two lines share a hash, the later line replaces the earlier one.
			albums.put(ad.hash, ad);
		}
		return albums;
	}

	public static boolean isNumeric(String s) {
		try {
			// Long.parseLong accepts an optional sign and rejects empty strings, decimals such as
			// "12.5" and values outside the long range.
			Long.parseLong(s);
			return true;
		} catch (NumberFormatException e) {
			return false;
		}
	}

	/** Rewrites a list file without the lines whose first field is one of the hashes. */
	public static void removeListItem(List<String> hashes, File listFile) throws IOException {
		StringBuilder kept = new StringBuilder();
		for (String line : readLines(listFile)) {
			// The separator is escaped because split takes a regex; a line without "|#|" is
			// compared as a whole.
			if (!hashes.contains(line.split("\\|\\#\\|")[0])) {
				kept.append(line).append('\n');
			}
		}
		// FileWriter truncates the file; when it could not be read, readLines gave no lines and
		// the file is written empty.
		FileWriter out = new FileWriter(listFile);
		try {
			out.write(kept.toString());
		} finally {
			out.close();
		}
	}

	private static List<String> readLines(File file) {
		List<String> lines = new ArrayList<String>();
		try {
			BufferedReader in = new BufferedReader(new FileReader(file));
			try {
				String line;
				while ((line = in.readLine()) != null) {
					lines.add(line);
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			// Lines read before the error are still returned.
			Logger.log(e);
		}
		return lines;
	}
}
