/*
 * Extends the worker contract with a current item set from a Facebook object ID and a file hash,
 * direct access to the stored comment vector, and an asynchronous count fetch. That fetch reports
 * through OnGetLikesAndCommentsCountListener and can be stopped with interruptAsync.
 */
package com.caltefen.snoxter.facebook;

import android.content.Context;
import android.widget.BaseAdapter;

import java.util.Vector;

public interface IFacebookWorker2 extends IFacebookWorker {
    
    /**
     * Method returns adapter for comments
     * @param c
     * @return
     */
    public BaseAdapter getCommentsAdapter(Context c);
    /**
     * Set current Facebook public to make API calls
     * @param item
     * @param filehash
     */
    public void setCurrentItem(String item, String filehash);
   
    /**
     * Redeclared from IFacebookWorker with the same signature.
     */
    public String getUID(FacebookWorker.FacebookType ft);
    
    /**
     * In FacebookWorker2 this returns the same vector the comments adapter reads.
     */
    public Vector<FacebookWorker.Comment> getComments();

    /**
     * Replacing the vector changes what the comments adapter shows on its next redraw.
     */
    public void setComments(Vector<FacebookWorker.Comment> comments);

    /** 
     * Gets like and comment count in async manner.
     * OnGetLikesAndCommentsCountListener method
     * onGetLikesAndCommentsCount(String fbID, int[] counts) is invoked
     * as the callback result.
     */
    public void getCurrentItemLikeAndCommentCountsAsync(OnGetLikesAndCommentsCountListener l);
    
    /**
     * Method returns Current Item FB id to identify 
     * Facebook public object that we're just asking 
     * @return - FB id
     */
    public String getCurentFBPublic();
    /**
     * Method interupts any async tasks that Facebook Worker
     * uses
     */
    public void interruptAsync();
    
    /**
     * fbID echoes the item the request was made for, so the receiver can match the counts to that
     * item.
     */
    public static interface OnGetLikesAndCommentsCountListener {
        /**
         * This method is derived from performing api operation in
         * background. Returns {@code String} of current item Id
         * (From Facebook) and LC info to identify location to update
         * @param counts - like and comment counts
         */
        public void onGetLikesAndCommentsCount(String fbID, int[] counts);
    }

    public static interface OnRemoveCommentListener {
        public void removeComment();
    }
}
