/*
 * Base for screens that react to billing answers: ResponseHandler calls post with each answer, so
 * the abstract callbacks run on the thread of the handler given at construction.
 */
package com.caltefen.snoxter.options.billing;

import android.app.Activity;
import android.os.Handler;

/**
 * Stand-in for the store's in-app billing service (no store here): receives the service's answers
 * on the handler's thread.
 */
public abstract class PurchaseObserver {
	protected final Activity mActivity;
	private final Handler mHandler;

	public PurchaseObserver(Activity activity, Handler handler) {
		mActivity = activity;
		mHandler = handler;
	}

	public abstract void onBillingSupported(boolean supported, String type);

	public abstract void onPurchaseStateChange(Consts.PurchaseState purchaseState, String itemId,
			int quantity, long purchaseTime, String developerPayload);

	public abstract void onRequestPurchaseResponse(BillingService.RequestPurchase request,
			Consts.ResponseCode responseCode);

	public abstract void onRestoreTransactionsResponse(BillingService.RestoreTransactions request,
			Consts.ResponseCode responseCode);

	void post(Runnable r) {
		// If the handler's looper has quit, post returns false and the answer is lost.
		mHandler.post(r);
	}
}
