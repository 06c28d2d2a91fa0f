/*
 * Shows like and comment controls for one Facebook item, plus a popup where that item's comments
 * are listed, posted and deleted. The host calls setFbWorker before using the fragment. After the
 * view exists, setFBItemID picks the item and hides the controls until the worker answers through
 * onGetLikesAndCommentsCount with counts that make them visible again. A tap on the like button
 * runs LikeAsync or UnLikeAsync, chosen by m_isLiked. A tap on the comment button builds the
 * popup, whose list is filled by CommentsGetAsync and whose editor starts CommentSender. All of
 * these tasks share m_hash and the worker, and after like, unlike, removal or posting they ask the
 * worker for fresh counts.
 */
package com.caltefen.snoxter.facebook;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.InputType;
import android.util.Pair;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnKeyListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.RelativeLayout.LayoutParams;
import android.widget.TextView;

import com.caltefen.snoxter.R;
import com.caltefen.snoxter.facebook.FacebookWorker.Comment;
import com.caltefen.snoxter.facebook.FacebookWorker.FacebookType;
import com.caltefen.snoxter.facebook.IFacebookWorker2.OnGetLikesAndCommentsCountListener;
import com.caltefen.snoxter.facebook.IFacebookWorker2.OnRemoveCommentListener;
import com.caltefen.snoxter.utils.Logger;
import com.caltefen.snoxter.utils.ShariumUtils;

import java.util.Vector;

public class FacebookRatingFragment extends Fragment
		implements
		OnClickListener,
		OnGetLikesAndCommentsCountListener,
		OnRemoveCommentListener {

	private ImageView		m_likeBtn;
	private ImageView		m_commentBtn;
	/**
	 * Shared worker that holds the current item and its comments and makes every network call; it
	 * must be set before setFBItemID, interruptAsync or any click, since those call it directly.
	 */
	private IFacebookWorker2	m_fbWorker;

	private TextView	m_info;

	/**
	 * Hash from the last setFBItemID call; the like, unlike, fetch and post calls all pass it to
	 * the worker.
	 */
	private String		m_hash;

	/**
	 * Type from setFBItemID, later passed to getUID when the key for a comment removal is built.
	 */
	private FacebookType	m_fType;

	/**
	 * Selects LikeAsync or UnLikeAsync on a click; it is set from counts[1] and after a successful
	 * like or unlike.
	 */
	private boolean		m_isLiked		= false;
	private boolean		m_isCommented	= false;

	/**
	 * Latest fetch started by showCommentPopup, kept so interruptAsync can cancel it; fetches
	 * started by CommentSender or CommentRemoveAsync are not stored here.
	 */
	private CommentsGetAsync m_asyncGetComments;

	/**
	 * Activity captured in onCreateView; the popup, dialogs and most resource lookups go through
	 * it, so they only work once the view has been created.
	 */
	private Context m_context;

	public void setFbWorker(IFacebookWorker2 fbWorker) {
		m_fbWorker = fbWorker;
	}

	/**
	 * Returns without effect when offline or before onCreateView has bound the three views. When
	 * id and hash are both null the controls become GONE and free their layout space. Otherwise
	 * they become INVISIBLE, which keeps their space while the counts load.
	 */
	public void setFBItemID(String id, String hash, FacebookType fType) {

		if (!ShariumUtils.isOnline())
			return;

		if (m_likeBtn == null || m_commentBtn == null || m_info == null)
			return;

		if (id == null && hash == null) {
			m_likeBtn.setVisibility(View.GONE);
			m_commentBtn.setVisibility(View.GONE);
			m_info.setVisibility(View.GONE);
		} else {
			m_likeBtn.setVisibility(View.INVISIBLE);
			m_commentBtn.setVisibility(View.INVISIBLE);
			m_info.setVisibility(View.INVISIBLE);
			m_isLiked = false;
			m_isCommented = false;
			m_hash = hash;
			m_fType = fType;
			// For FB_CONTENT items the worker's setUID runs before the new item is set.
			if (fType == FacebookType.FB_CONTENT) {
				m_fbWorker.setUID();
			}
			m_fbWorker.setCurrentItem(id, hash);
			// The answer arrives in onGetLikesAndCommentsCount, which shows the controls again.
			m_fbWorker.getCurrentItemLikeAndCommentCountsAsync(this);
		}
	}

	/**
	 * Cancels the popup's stored fetch, allowing an interrupt, and then the worker's own pending
	 * work; when offline neither is cancelled.
	 */
	public void interruptAsync() {

		if (!ShariumUtils.isOnline())
			return;

		if (m_asyncGetComments != null) {
			m_asyncGetComments.cancel(true);
		}

		m_fbWorker.interruptAsync();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// attachToRoot is false because the fragment framework attaches the returned view itself.
		View v = inflater.inflate(R.layout.facebook_rating_fragment, container, false);
		m_context = getActivity();

		m_likeBtn = (ImageView) v.findViewById(R.id.facebook_like_iv);
		m_likeBtn.setOnClickListener(this);
		m_commentBtn = (ImageView) v.findViewById(R.id.facebook_comment_iv);
		m_commentBtn.setOnClickListener(this);
		m_info = (TextView) v.findViewById(R.id.like_and_comment_info_tv);

		return v;
	}

	@Override
	public void onPause() {

		super.onPause();
	}

	/**
	 * Builds the popup in code: title at the top, editor at the bottom left with the send button
	 * to its right, and the list between them. The comment fetch starts before the popup is shown,
	 * so the list fills while it is open.
	 */
	@SuppressWarnings("deprecation")
	private void showCommentPopup() {

		WindowManager wm = (WindowManager) m_context.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();
		int screen_height = display.getHeight();
		int screen_width = display.getWidth();

		// view to be displayed in popup
		PopupWindow commentPopup = new PopupWindow(getActivity());
		RelativeLayout rl = new RelativeLayout(m_context);
		rl.setBackgroundDrawable(getResources().getDrawable(R.drawable.empty_grid_item));

		// title and settings
		TextView title = new TextView(m_context);
		title.setPadding(10, 10, 10, 10);
		title.setText("Comments");
		title.setTypeface(null, Typeface.BOLD);
		title.setBackgroundColor(getResources().getColor(android.R.color.darker_gray));
		title.setTextColor(getResources().getColor(android.R.color.primary_text_light));
		title.setTextSize(14);

		// comments listview
		ListView commentList = new ListView(m_context);
		commentList.setCacheColorHint(0);
		commentList.setPadding(5, 5, 5, 5);
		commentList.setBackgroundColor(getResources().getColor(R.color.white));
		commentList.setOverscrollFooter(null);
		commentList.setOnItemClickListener(new OnCommentListClickListener(commentList, commentPopup));
		
		// view to be displayed while the list has no comments
		ProgressBar pb = new ProgressBar(m_context);
		// Centered spinner set as the list's empty view, visible while the list has no adapter or
		// no rows.
		LayoutParams lppb = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		lppb.addRule(RelativeLayout.CENTER_VERTICAL);
		lppb.addRule(RelativeLayout.CENTER_HORIZONTAL);
		pb.setLayoutParams(lppb);
		pb.setIndeterminateDrawable(getResources().getDrawable(R.drawable.spinner));
		pb.setIndeterminate(true);
		pb.setProgressDrawable(getResources().getDrawable(R.drawable.spinner));

		commentList.setEmptyView(pb);

		// The CommentsGetAsync constructor sets its own ProgressBar as the empty view, taking the
		// place of the spinner set just above.
		m_asyncGetComments = new CommentsGetAsync(commentList);
		m_asyncGetComments.execute();

		// editor
		EditText et = new EditText(m_context);
		et.setEms(10);
		et.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
		et.requestFocus();
		et.setTextColor(getResources().getColor(android.R.color.black));
		// Enter in the editor sends its text. The send button uses the two-argument constructor,
		// because a click gives it the button rather than the editor to read from.
		et.setOnKeyListener(new OnCommentEditorListener(commentList));

		// send button
		Button sendBtn = new Button(m_context);
		sendBtn.setText("Send");
		sendBtn.setTextColor(getResources().getColor(android.R.color.black));
		sendBtn.setHeight(et.getHeight());
		sendBtn.setOnClickListener(new OnCommentEditorListener(commentList, et));
		sendBtn.requestFocus();

		// give IDs
		commentList.setId(161);
		title.setId(160);
		et.setId(162);
		sendBtn.setId(164);

		// lay out
		LayoutParams senderLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		senderLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		senderLayout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		senderLayout.addRule(RelativeLayout.ALIGN_BASELINE, 162);
		LayoutParams titleLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		titleLayout.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		LayoutParams editorLayout = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		editorLayout.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		editorLayout.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// The editor stretches from the left edge up to the send button.
		editorLayout.addRule(RelativeLayout.LEFT_OF, 164);
		LayoutParams commentsLayout = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		// The list fills the space between the title and the editor.
		commentsLayout.addRule(RelativeLayout.ABOVE, 162);
		commentsLayout.addRule(RelativeLayout.BELOW, 160);

		rl.setLayoutParams(new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		commentList.setLayoutParams(commentsLayout);
		et.setLayoutParams(editorLayout);
		sendBtn.setLayoutParams(senderLayout);
		title.setLayoutParams(titleLayout);

		rl.addView(title);
		rl.addView(commentList);
		rl.addView(et);
		rl.addView(sendBtn);

		// popup display algorithm
		if (screen_width < 480 && screen_height < 800) {
			commentPopup.setWidth(screen_width);
			commentPopup.setHeight(screen_height - getView().getHeight());
		} else if (screen_width < 800 && screen_height < 1280) {
			commentPopup.setWidth(screen_width - screen_width / 3);
			commentPopup.setHeight(screen_height - screen_height / 3);
		} else {
			commentPopup.setWidth(screen_width / 2);
			commentPopup.setHeight(screen_height / 2);
		}

		commentPopup.setContentView(rl);
		// Focusable so the editor in the popup can take keyboard input.
		commentPopup.setFocusable(true);
		// With BOTTOM gravity the y offset counts upward, so the popup sits the fragment's own
		// height above the bottom edge.
		commentPopup.showAtLocation(rl, Gravity.BOTTOM | Gravity.LEFT, 0, getView().getHeight());
	}

	@Override
	public void onClick(View v) {

		// Taps are ignored while offline.
		if (!ShariumUtils.isOnline())
			return;

		if (v == m_likeBtn) {
			if (m_isLiked) {
				new UnLikeAsync().execute(m_fbWorker);
			} else {
				new LikeAsync().execute(m_fbWorker);
			}
		} else if (v == m_commentBtn) {
			showCommentPopup();
		}
	}

	/**
	 * counts is read as [0] total likes, [1] whether this user liked it (1 means liked) and [2]
	 * comment count. For example, {3, 1, 1} gives the label "3 Likes 1 Comment", the comm icon and
	 * the filled like icon.
	 */
	@Override
	public void onGetLikesAndCommentsCount(String facebookID, int[] counts) {

		if (!ShariumUtils.isOnline())
			return;
		if (m_likeBtn == null || m_commentBtn == null || m_info == null)
			return;
		if (counts.length > 1) {
			m_info.setVisibility(View.VISIBLE);
			m_info.setText(counts[0] + (counts[0] == 1 ? " Like" : " Likes") + " " + Integer.toString(counts[2])
					+ ((counts[2] == 1) ? " Comment" : " Comments"));

			// show comment button allways
			m_commentBtn.setVisibility(View.VISIBLE);
			Resources r = m_context.getResources();
			m_commentBtn.setImageDrawable((counts[2] == 0) ? r.getDrawable(R.drawable.comm_zero) : r.getDrawable(R.drawable.comm));

			m_likeBtn.setVisibility(View.VISIBLE);
			m_likeBtn.setImageDrawable((counts[1] == 0) ? r.getDrawable(R.drawable.like_zero) : r.getDrawable(R.drawable.like_zero));
			// Only the exact value 1 counts as liked.
			m_isLiked = (counts[1] == 1) ? true : false;

			// set like button

			if (!ShariumUtils.isOnline())
				return;
			if (m_likeBtn == null)
				return;
			// The final like icon follows m_isLiked: like when liked, like_zero otherwise.
			if (m_isLiked) {
				m_likeBtn.setImageDrawable(r.getDrawable(R.drawable.like));
				m_isLiked = true;
			} else {
				m_likeBtn.setImageDrawable(r.getDrawable(R.drawable.like_zero));
				m_isLiked = false;
			}
		}
	}
	
	@Override
	public void removeComment() {
	}


	// get comments from FB
	private class CommentsGetAsync extends AsyncTask<Void, Void, Boolean> {

		private ListView	m_lv;
		private ProgressBar m_pb;

		/**
		 * Replaces the list's empty view with this task's own spinner.
		 */
		CommentsGetAsync(ListView lv) {
			m_lv = lv;
			m_pb = new ProgressBar(m_context);
			m_pb.setIndeterminate(true);
			m_pb.setIndeterminateDrawable(m_context.getResources().getDrawable(R.drawable.spinner));
			m_pb.setProgressDrawable(m_context.getResources().getDrawable(R.drawable.spinner));
			m_lv.setEmptyView(m_pb);
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// clear comments adapter while asyncing
			m_lv.setAdapter(null);

			m_commentBtn.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(Void... params) {

			// get comments
			m_fbWorker.getComments(m_hash);

			return null;
		}

		@Override
		protected void onPostExecute(Boolean resultok) {

			// set comments to ListView
			m_lv.setAdapter(m_fbWorker.getCommentsAdapter(m_context));

			m_commentBtn.setEnabled(true);

			super.onPostExecute(resultok);
		}
	}

	/**
	 * Dims the like icon and disables the button so repeated taps cannot start a second request.
	 * On success it shows the liked icon, sets m_isLiked and requests fresh counts. On failure it
	 * restores the unliked icon. The button is enabled again either way.
	 */
	private class LikeAsync extends AsyncTask<IFacebookWorker2, Void, Boolean> {

		@Override
		protected void onPreExecute() {

			Drawable d = m_context.getResources().getDrawable(R.drawable.like_disabled);
			d.setAlpha(128);
			m_likeBtn.setImageDrawable(d);
			m_likeBtn.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(IFacebookWorker2... params) {

			return params[0].setLike(m_hash);
		}

		@Override
		protected void onPostExecute(Boolean resultok) {

			if (resultok) {
				m_fbWorker.getCurrentItemLikeAndCommentCountsAsync(FacebookRatingFragment.this);
				m_likeBtn.setImageDrawable(m_context.getResources().getDrawable(R.drawable.like));
				m_isLiked = true;
			} else {
				m_likeBtn.setImageDrawable(m_context.getResources().getDrawable(R.drawable.like_zero));
			}
			m_likeBtn.setEnabled(true);
		}
	}

	/**
	 * Mirror of LikeAsync. On failure it restores the liked icon, because the item was liked when
	 * the task started.
	 */
	private class UnLikeAsync extends AsyncTask<IFacebookWorker2, Void, Boolean> {

		@Override
		protected void onPreExecute() {

			Drawable d = m_context.getResources().getDrawable(R.drawable.like_disabled);
			d.setAlpha(128);
			m_likeBtn.setImageDrawable(d);
			m_likeBtn.setEnabled(false);
		}

		@Override
		protected Boolean doInBackground(IFacebookWorker2... params) {

			return params[0].setUnlike(m_hash);
		}

		@Override
		protected void onPostExecute(Boolean resultok) {

			if (resultok) {
				m_fbWorker.getCurrentItemLikeAndCommentCountsAsync(FacebookRatingFragment.this);
				m_likeBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.like_zero));
				m_isLiked = false;
			} else {
				m_likeBtn.setImageDrawable(getActivity().getResources().getDrawable(R.drawable.like));
			}
			m_likeBtn.setEnabled(true);
		}
	}

	private class CommentRemoveAsync extends AsyncTask<Integer, Void, Pair<Boolean, Integer>> {

		ListView			m_lv;
		PopupWindow			m_popup;
		/**
		 * Filled by the field initializer when the task is built, so the removal works on the
		 * worker's comment vector as it stood at the moment of the tap.
		 */
		Vector<Comment>		m_comments	= m_fbWorker.getComments();

		CommentRemoveAsync(ListView lv, PopupWindow popup) {
			m_lv = lv;
			m_popup = popup;
		}

		@Override
		protected void onPreExecute() {

			super.onPreExecute();

			// clear comments adapter while asyncing
			m_lv.setAdapter(null);
		}

		/**
		 * param[0] is the tapped list position. The removal key is the worker's UID for m_fType, a
		 * dot and the comment's m_fileHash, sent together with its m_posixTime. The position is
		 * returned in the pair so onPostExecute removes the same index.
		 */
		@Override
		protected Pair<Boolean, Integer> doInBackground(Integer... param) {

			return new Pair<Boolean, Integer>(m_fbWorker.removeComment(m_fbWorker.getUID(m_fType) + "."
					+ m_comments.get(param[0]).m_fileHash, m_comments.get(param[0]).m_posixTime), param[0]);
		}

		@Override
		protected void onPostExecute(final Pair<Boolean, Integer> result) {

			if (result.first) {
				// The cast makes Java pick Vector.remove(int), which removes by index, instead of
				// remove(Object), which would search for an Integer element.
				m_comments.remove((int) result.second);
				// The shortened vector is written back before the list is reloaded and the counts
				// are requested again.
				m_fbWorker.setComments(m_comments);

				new CommentsGetAsync(m_lv).execute();

				m_popup.update();

				// refresh the like and comment counts
				m_fbWorker.getCurrentItemLikeAndCommentCountsAsync(FacebookRatingFragment.this);
			}

			super.onPostExecute(result);
		}
	}

	/**
	 * Greys and disables the text view while the comment is posted, keeping its ColorStateList so
	 * the original colors can be restored. Afterward it clears the text, requests fresh counts and
	 * reloads the list. Its own m_context field hides the fragment's field of the same name.
	 */
	private class CommentSender extends AsyncTask<String, Void, String[]> {

		private ListView	m_lv;
		private Context		m_context;
		private TextView 	m_tv;
		private ProgressBar m_pb;
		private ColorStateList states;

		CommentSender(Context context, ListView lv, TextView tv) {
			m_lv = lv;
			m_context = context;
			m_pb = new ProgressBar(context);
			m_tv = tv;
		}

		@Override
		protected void onPreExecute() {

			// The full color state list is saved, not one color, so every state's color comes back
			// in onPostExecute.
			states = m_tv.getTextColors();
			m_tv.setTextColor(getResources().getColor(android.R.color.darker_gray));
			m_tv.setEnabled(false);

			super.onPreExecute();
		}

		@Override
		protected String[] doInBackground(String... params) {

			m_fbWorker.postComment(m_hash, params[0]);

			Logger.log(this, "INPUT: " + params[0]);

			return null;
		}

		@Override
		protected void onPostExecute(String[] counts) {

			m_tv.setText("");
			m_tv.setTextColor(states);
			m_tv.setEnabled(true);

			m_fbWorker.getCurrentItemLikeAndCommentCountsAsync(FacebookRatingFragment.this);

			new CommentsGetAsync(m_lv).execute();
			super.onPostExecute(counts);
		}
	}

	/**
	 * Opens a menu only when the tapped comment's m_myFbID is non-null and equals its m_uid.
	 * Delete then asks "Are you sure", and Yes starts CommentRemoveAsync with the position. pos is
	 * used as an index into the worker's comment vector, so the list rows are expected to be in
	 * the same order as that vector.
	 */
	private class OnCommentListClickListener implements OnItemClickListener {
		
		ListView	m_commentList;
		PopupWindow m_popup;
		
		public OnCommentListClickListener(ListView commentList, PopupWindow popup) {
			m_commentList = commentList;
			m_popup = popup;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, View view, final int pos, long id) {
			
			if (m_fbWorker.getComments().get(pos).m_myFbID != null && m_fbWorker.getComments().get(pos).m_myFbID.equals(m_fbWorker.getComments().get(pos).m_uid)) {
			
				final AlertDialog ad = new AlertDialog.Builder(m_context).create();
				ad.setTitle("Menu");
				ad.setButton("Delete comment", new Dialog.OnClickListener() {

					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {

						// The menu is closed before the confirmation dialog opens, so only one
						// dialog shows at a time.
						ad.dismiss();

						final AlertDialog adn = new AlertDialog.Builder(m_context).create();
						adn.setTitle("Are you sure");
						adn.setButton("Yes", new Dialog.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog, int which) {

								CommentRemoveAsync commentRemoveAsync = new CommentRemoveAsync(m_commentList, m_popup);
								commentRemoveAsync.execute(pos);
								dialog.dismiss();
							}
						});
						adn.setButton2("No", new Dialog.OnClickListener() {

							@Override
							public void onClick(android.content.DialogInterface dialog, int which) {

								dialog.dismiss();
							}
						});
						adn.show();
					}
				});
				ad.setButton2("Cancel", new Dialog.OnClickListener() {

					@Override
					public void onClick(android.content.DialogInterface dialog, int which) {

						dialog.dismiss();
					}
				});
				ad.show();
			}			
		}
	}
	
	/**
	 * The key-listener form reads text from the view that raised the key event; the click form
	 * reads the stored m_tv. Both trim the text and need more than one character: "a" or " a " is
	 * ignored, "ok" is posted.
	 */
	private class OnCommentEditorListener implements OnKeyListener, OnClickListener {

		ListView	m_lv;
		TextView 	m_tv;

		OnCommentEditorListener(ListView lv) {
			m_lv = lv;
		}

		OnCommentEditorListener(ListView lv, TextView te) {
			m_lv = lv;
			m_tv = te;
		}
		
		@Override
		public boolean onKey(View tv, int keyCode, KeyEvent e) {

			// Reacting only to ACTION_DOWN sends once per press, not again when the key is
			// released.
			if (e.getAction() == KeyEvent.ACTION_DOWN && e.getKeyCode() == KeyEvent.KEYCODE_ENTER) {
				String text = ((TextView) tv).getText().toString().trim();
				if (text.length() > 1) {
					CommentSender sender = new CommentSender(m_context, m_lv, (TextView)tv);
					sender.execute(text);
				}
			}
			// Returning false leaves the event unconsumed, so the editor still handles Enter
			// itself.
			return false;
		}

		@Override
		public void onClick(View tv) {
			
			String text = m_tv.getText().toString().trim();
			if (text.length() > 1) {
				CommentSender sender = new CommentSender(m_context, m_lv, m_tv);
				sender.execute(text);
			}
		}
	}
}
