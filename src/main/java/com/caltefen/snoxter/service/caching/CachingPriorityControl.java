package com.caltefen.snoxter.service.caching;

/**
 * Scheme of priority values for sets of similar caching items:
 *  1 -> background (video, music)
 *  2 -> invisible (types that are not prioritized)
 *  3 -> visible (prioritized types)
 *  5 -> max (list)
 */
public class CachingPriorityControl {
	
	/**
	 * Larger values are more urgent: PriorityExecutor's task ordering takes the highest value off
	 * the queue first, so LIST (5) runs before VIDEO (1).
	 */
	public static final int PRIOR_BACKGROUND = 1; //TODO: set real value, pre-defined by list, to have choice in values range for new ones
	public static final int PRIOR_INVISIBLE = 2;
	public static final int PRIOR_VISIBLE = 3;
	public static final int PRIOR_MAX = 5;
	
	/**
	 * If at least one caching type is prioritized, rest of them should be set to invisible priority
	 */
	private static boolean avatarPrioritized = false, listPrioritized = false, miscPrioritized = false, musicPrioritized = false, videoPrioritized = false,
			galleryOrigPrioritized = false, friendFeedThumbPrioritized = false, friendFeedThumbBigPrioritized = false, imageGalleryThumbPrioritized = false,
			imageGalleryThumbBigPrioritized = false, trendFeedThumbPrioritized = false, trendFeedThumbBigPrioritized = false, 
			videoGalleryThumbPrioritized = false, videoGalleryThumbBigPrioritized = false;
	private static boolean[] prioritized = {avatarPrioritized, listPrioritized, miscPrioritized, musicPrioritized, videoPrioritized,
			galleryOrigPrioritized, friendFeedThumbPrioritized, friendFeedThumbBigPrioritized, imageGalleryThumbPrioritized,
			imageGalleryThumbBigPrioritized, trendFeedThumbPrioritized, trendFeedThumbBigPrioritized, 
			videoGalleryThumbPrioritized, videoGalleryThumbBigPrioritized};
	
	private static CachingPriorityControl instance;

	/**
	 * Created lazily, once, under the class lock; the local copy means the common path reads the
	 * field only once.
	 */
	public static CachingPriorityControl getInstance() {
		CachingPriorityControl in = instance;
		if (in == null) {
			synchronized (CachingPriorityControl.class) {
				in = instance;
				if (in == null) {
					instance = in = new CachingPriorityControl();
				}
			}
		}
		
		return in;
	}

	/**
	 * Every constant needs a case in getPriority and upPriority; a constant without one falls to
	 * the default branch.
	 */
	public enum CachingDataType {
		LIST, AVATAR, TREND_FEED_THUMB, TREN_FEED_THUMB_BIG, FRIEND_FEED_THUMB, FRIEND_FEED_THUMB_BIG, IMAGE_GALLERY_THUMB, IMAGE_GALLERY_THUMB_BIG,
		VIDEO_GALLERY_THUMB, VIDEO_GALLERY_THUMB_BIG, VIDEO, MUSIC, MISC, GALLERY_ORIG;
	}
	
	/**
	 * Returns the priority of the given caching type: list gets max priority, video and music background,
	 * prioritized types visible, the rest invisible
	 * @param type caching type
	 * @return priority value
	 */
	public int getPriority(CachingDataType type){
		// Prioritized types keep this visible value; each case below lowers it to invisible only
		// when its flag is clear.
		int priority = PRIOR_VISIBLE;
		switch (type){
			// LIST, VIDEO and MUSIC ignore the flags: LIST is always max, VIDEO and MUSIC are
			// always background.
			case LIST:
				priority = PRIOR_MAX;
				break;
			case AVATAR:
				if (!avatarPrioritized) priority = PRIOR_INVISIBLE;
				break;
			case TREND_FEED_THUMB: 
				if (!trendFeedThumbPrioritized) priority = PRIOR_INVISIBLE;
				break;
			case TREN_FEED_THUMB_BIG: 
				if (!trendFeedThumbBigPrioritized) priority = PRIOR_INVISIBLE;
				break;
			case FRIEND_FEED_THUMB:
				if (!friendFeedThumbPrioritized) priority = PRIOR_INVISIBLE;
				break;
			case FRIEND_FEED_THUMB_BIG:
				if (!friendFeedThumbBigPrioritized) priority = PRIOR_INVISIBLE;
				break;
			case IMAGE_GALLERY_THUMB:
				if (!imageGalleryThumbPrioritized) priority = PRIOR_INVISIBLE;
				break;
			case IMAGE_GALLERY_THUMB_BIG:
				if (!imageGalleryThumbBigPrioritized) priority = PRIOR_INVISIBLE;
				break;
			case VIDEO_GALLERY_THUMB: 
				if (!videoGalleryThumbPrioritized) priority = PRIOR_INVISIBLE;
				break;
			case VIDEO_GALLERY_THUMB_BIG: 
				if (!videoGalleryThumbBigPrioritized) priority = PRIOR_INVISIBLE;
				break;
			case VIDEO: 
				priority = PRIOR_BACKGROUND;
				break;
			case MUSIC: 
				priority = PRIOR_BACKGROUND;
				break;
			case MISC: 
				if (!miscPrioritized) priority = PRIOR_INVISIBLE;
				break;
			case GALLERY_ORIG: 
				if (!galleryOrigPrioritized) priority = PRIOR_INVISIBLE;
				break;
			// Reached only by a constant with no case above; 0 ranks below background. A null type
			// throws before any case runs.
			default:
				priority = 0;
				break;
		}
		return priority;
	}
	
	/**
	 * Marks the given caching type as prioritized, clearing the others
	 * @param type caching type to prioritize
	 */
	public static void upPriority (CachingDataType type){
		for (int i = 0; i < prioritized.length; i++){
			prioritized[i] = false;
		}
		// All named flags are cleared first, so at most one type stays prioritized and the
		// previous one drops back to invisible.
		avatarPrioritized = listPrioritized = miscPrioritized = musicPrioritized = videoPrioritized =
				galleryOrigPrioritized = friendFeedThumbPrioritized = friendFeedThumbBigPrioritized = imageGalleryThumbPrioritized =
				imageGalleryThumbBigPrioritized = trendFeedThumbPrioritized = trendFeedThumbBigPrioritized =
				videoGalleryThumbPrioritized = videoGalleryThumbBigPrioritized = false;
		
		// A null type throws here, after the flags have already been cleared.
		switch (type){
			case LIST:
				listPrioritized = true;
				break;
			case AVATAR:
				avatarPrioritized = true;
				break;
			case TREND_FEED_THUMB: 
				trendFeedThumbPrioritized = true;
				break;
			case TREN_FEED_THUMB_BIG: 
				trendFeedThumbBigPrioritized = true;
				break;
			case FRIEND_FEED_THUMB:
				friendFeedThumbPrioritized = true;
				break;
			case FRIEND_FEED_THUMB_BIG:
				friendFeedThumbBigPrioritized = true;
				break;
			case IMAGE_GALLERY_THUMB:
				imageGalleryThumbPrioritized = true;
				break;
			case IMAGE_GALLERY_THUMB_BIG:
				imageGalleryThumbBigPrioritized = true;
				break;
			case VIDEO_GALLERY_THUMB: 
				videoGalleryThumbPrioritized = true;
				break;
			case VIDEO_GALLERY_THUMB_BIG: 
				videoGalleryThumbBigPrioritized = true;
				break;
			case VIDEO: 
				videoPrioritized = true;
				break;
			case MUSIC: 
				musicPrioritized = true;
				break;
			case MISC: 
				miscPrioritized = true;
				break;
			case GALLERY_ORIG: 
				galleryOrigPrioritized = true;
				break;
			default:
				break;
		}
	}
	
	
}
