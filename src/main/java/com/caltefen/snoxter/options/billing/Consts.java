/*
 * Holds the item-type strings and the only purchase state and response codes the billing classes
 * send to observers.
 */
package com.caltefen.snoxter.options.billing;

/**
 * Stand-in for the store's in-app billing service (no store here): the constants its callers use.
 */
public class Consts {
	public static final String ITEM_TYPE_INAPP = "inapp";
	public static final String ITEM_TYPE_SUBSCRIPTION = "subs";

	public enum PurchaseState {
		PURCHASED
	}

	public enum ResponseCode {
		RESULT_OK, RESULT_USER_CANCELED
	}
}
