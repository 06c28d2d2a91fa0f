/*
 * Answers billing requests from local state, with no store connection: each method reports its
 * result through ResponseHandler, which delivers it later on the registered observer's handler.
 * requestPurchase first copies the paid setting into Security.s_isOk and, when the answer is paid,
 * writes the purchase to PurchaseDatabase before posting the answers.
 */
package com.caltefen.snoxter.options.billing;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.IBinder;

/**
 * Stand-in for the store's in-app billing service (no store here). It answers unpaid: billing is
 * supported, every purchase request comes back RESULT_USER_CANCELED, there is nothing to restore and
 * Security.s_isOk stays false. Answers come on the registered observer's handler, as the store's do.
 * Only a test may make it answer paid, through setAnswerPaidForTest.
 */
public class BillingService extends Service {
	private static boolean s_answerPaid = false;

	public static class RequestPurchase {
		public final String mProductId;

		RequestPurchase(String productId) {
			mProductId = productId;
		}
	}

	public static class RestoreTransactions {
	}

	/** For tests only: makes the next purchases answer paid (true) or unpaid (false). */
	public static void setAnswerPaidForTest(boolean paid) {
		s_answerPaid = paid;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public void setContext(Context context) {
		// Needed when the service is created with new, since PurchaseDatabase(this) requires a
		// base context; ContextWrapper throws if a base context is already set.
		attachBaseContext(context);
	}

	public boolean checkBillingSupported() {
		ResponseHandler.checkBillingSupportedResponse(true, Consts.ITEM_TYPE_INAPP);
		return true;
	}

	public boolean requestPurchase(String productId, String itemType, String developerPayload) {
		RequestPurchase request = new RequestPurchase(productId);
		Security.s_isOk = s_answerPaid;
		if (s_answerPaid) {
			PurchaseDatabase db = new PurchaseDatabase(this);
			db.updatePurchasedItem(productId, 1);
			db.close();
			// Posted before RESULT_OK on the same handler, so the observer sees the purchase state
			// before the response code.
			ResponseHandler.purchaseResponse(Consts.PurchaseState.PURCHASED, productId,
					System.currentTimeMillis(), developerPayload);
			ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_OK);
		} else {
			ResponseHandler.responseCodeReceived(request, Consts.ResponseCode.RESULT_USER_CANCELED);
		}
		return true;
	}

	public boolean restoreTransactions() {
		ResponseHandler.responseCodeReceived(new RestoreTransactions(), Consts.ResponseCode.RESULT_OK);
		return true;
	}

	public void unbind() {
	}
}
