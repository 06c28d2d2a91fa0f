/*
 * Declares the operations of a worker that likes and unlikes files, counts their likes and
 * comments, and posts, lists and removes their comments through a remote service, along with UID
 * selection and a comments list adapter. Implementations combine the UID chosen by setUID with a
 * file hash to name each file, so a UID should be set before the per-file calls. Results come back
 * as plain booleans, count arrays and maps.
 */
package com.caltefen.snoxter.facebook;

import android.content.Context;
import android.widget.BaseAdapter;

import com.caltefen.snoxter.service.ContentManager;

import java.util.HashMap;

/**
 * In FacebookWorker, getLCCounts returns three counts, all zero when the response is missing or
 * short, and getComments keys its map by the commenter name field.
 */
public interface IFacebookWorker
{
    /**
     * Sets UID to the currently used Sharium user's UID
     */
    public void setUID();
    /**
     * Sets UID of friend you interacting with
     * @param uid
     */
    public void setUID(String uid);
    /**
     * Getter for Facebook UID
     */
    public String getFacebookUID();
    /**
     * Method returns adapter for comments
     * @param context
     */
    public BaseAdapter getCommentsAdapter(Context context);
    
    /**
     * Sets current item description to get, remove, edit comments
     * @param item - item descrition
     */
    public void setCurrentItem(ContentManager.ItemDescription item);
    /**
     * Setter The Like Button
     * @param filehash
     * @return boolean
     */
    public boolean setLike(String filehash);
    /**
     * Setter The UnLike Button
     * @param filehash
     * @return boolean
     */
    public boolean setUnlike(String filehash);
    /**
     * Gets like and comments count of current item
     */
    public int[] getLCCounts(String filehash);
    
    /**
     * Posts comment
     * @param filehash
     * @param comment
     * @return true if posting was successful
     */
    public boolean postComment(String filehash, String comment);
    /**
     * Gets comments of the file with filehash
     */
    public HashMap<String, FacebookWorker.Comment> getComments(String filehash);
    /**
     * Remove comment from file with filehash and user's comment TID 
     * @param file
     * @param tid
     * @return
     */
    public boolean removeComment(String file, String tid);
    /**
     * Method returns UID of type facebook
     * @return - UID
     */
    public String getUID(FacebookWorker.FacebookType ft);
    
    /**
     * Method returns my own UID
     * @return 
     */
    public String getMyUID();
}
