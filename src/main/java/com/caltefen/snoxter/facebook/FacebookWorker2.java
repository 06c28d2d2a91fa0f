/*
 * Extends the worker with a current item built from a Facebook object ID and a file hash, and
 * fetches that item's like and comment counts on an AsyncTask. setCurrentItem must run before the
 * async fetch or getCurentFBPublic, since both dereference currItem. The listener receives the ID
 * together with the counts, so it can tell which item they belong to.
 */
package com.caltefen.snoxter.facebook;

import android.content.Context;
import android.os.AsyncTask;

import com.caltefen.snoxter.service.ContentManager;

import java.util.Vector;

public class FacebookWorker2 extends FacebookWorker
		implements IFacebookWorker2
{
	public static FacebookWorker2 instance;
	public GetCurrentItemLCAsync m_asyncGetLC;
	public String externFileName;

	public String getExternFileName() {
		return externFileName;
	}

	public void setExternFileName(String externFileName) {
		this.externFileName = externFileName;
	}

	public Vector<Comment> getComments() {
		return m_comments;
	}

	public void setComments(Vector<Comment> comments) {
		this.m_comments = comments;
	}

	public FacebookWorker2(Context context, String sharToken)
	{
		super(context, sharToken);
	}

	@Override
	/**
	 * We create pseudo item description 
	 * to use the same FacebookWorker method getLCCounts
	 */
	public void setCurrentItem(String itemFbId, String fileHash)
	{
	    if(currItem==null) {
	          // Created only once and then reused; later calls just overwrite facebookPublic and
	          // hash.
	          currItem = new ContentManager.ItemDescription("0|#|1|#|2|#|3|#|4|#|5|#|6|#|7|#|8|#|9|#|10|#|11|#|12|#|13|#|14|#|15|#|");
		}
		currItem.facebookPublic = itemFbId;
		currItem.hash = fileHash;
	}

	@Override
	public void getCurrentItemLikeAndCommentCountsAsync(OnGetLikesAndCommentsCountListener l)
	{
		// Only the latest task is kept, so interruptAsync cancels that one and not earlier ones.
		m_asyncGetLC = new GetCurrentItemLCAsync();
		m_asyncGetLC.execute(l, currItem.facebookPublic, currItem.hash);
	}

	@Override
	public String getCurentFBPublic() {
	    return currItem.facebookPublic;
	}
	
	private class GetCurrentItemLCAsync extends AsyncTask<Object, Void, int[]>
	{
		private String m_fbID;
		private String m_fileHash;
		private OnGetLikesAndCommentsCountListener m_listener;

		@Override
		protected int[] doInBackground(Object... params)
		{
			// Arguments arrive in the order passed to execute: listener, ID, hash.
			m_listener = (OnGetLikesAndCommentsCountListener) params[0];
			m_fbID = (String) params[1];
			m_fileHash = (String) params[2];
			
			return getLCCounts(m_fileHash);
		}

		@Override
		protected void onPostExecute(int[] result)
		{
			// Runs on the UI thread; a cancelled task skips the callback.
			if (!isCancelled())
			m_listener.onGetLikesAndCommentsCount(m_fbID, result);
		}
	}
	
	@Override
	public void interruptAsync() 
	{
		if (m_asyncGetLC!=null) {
			m_asyncGetLC.cancel(true);
		}
	}
}
