package com.caltefen.snoxter.service.caching;

import com.caltefen.snoxter.service.ContentManager;

/**
 * Package-private, so only code in the caching package implements it; each method queues the items
 * of one kind of album.
 */
interface ICacheManager {

	/**
	 * Adds items of image album to caching queue
	 * @param albumBundle
	 */
	public void addImagesAlbumContentsToCachingQueue(ContentManager.AlbumDescription albumBundle);
	
	/**
	 * Adds items of mp3 album to caching queue
	 * @param albumUrl
	 */
	public void addMusicContentsToCachingQueue(String albumUrl);
	
	/**
	 * Adds items of video album to caching queue
	 * @param albumDescription
	 */
	public void addVideosAlbumContentsToCachingQueue(ContentManager.AlbumDescription albumDescription);

	/**
	 * Add other single contents
	 * @param albumDescription
	 */
	public void addMiscContentsToCachingQueue(ContentManager.AlbumDescription albumDescription);
}
