/* Stand-in for AdMob's ad request. */
package com.google.ads;

/**
 * Has none of the setters of AdMob's AdRequest.
 */
public class AdRequest {
}
