/*
 * Holds a static flag that BillingService.requestPurchase overwrites with its paid setting on
 * every purchase request.
 */
package com.caltefen.snoxter.options.billing;

/**
 * Stand-in for the store's in-app billing service (no store here): the purchase check. No purchase is
 * ever verified, so s_isOk stays false unless a test has made BillingService answer paid.
 */
public class Security {
	public static boolean s_isOk = false;

	/** No purchase is verified with the server, so the token is not kept. */
	public static void setSharToken(String token) {
	}
}
