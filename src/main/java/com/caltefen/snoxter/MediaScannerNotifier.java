/*
 * Asks the media scanner to index one file so other apps can list it; after construction the
 * object runs on its connection callbacks and needs no further calls.
 */
package com.caltefen.snoxter;

import android.content.Context;
import android.media.MediaScannerConnection;
import android.net.Uri;

/**
 * Tells the media scanner about a file: the constructor connects, the scan starts once connected
 * and the connection closes when the scan completes.
 */
public class MediaScannerNotifier implements MediaScannerConnection.MediaScannerConnectionClient {

	private MediaScannerConnection m_connection;
	private String m_path;
	private String m_mimeType;

	public MediaScannerNotifier(Context ctx, String path, String mimeType) {
		// Stored before connect() because onMediaScannerConnected reads them.
		m_path = path;
		m_mimeType = mimeType;
		m_connection = new MediaScannerConnection(ctx, this);
		m_connection.connect();
	}

	@Override
	public void onMediaScannerConnected() {
		m_connection.scanFile(m_path, m_mimeType);
	}

	@Override
	public void onScanCompleted(String path, Uri uri) {
		m_connection.disconnect();
	}
}
