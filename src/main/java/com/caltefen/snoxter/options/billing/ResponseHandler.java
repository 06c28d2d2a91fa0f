/*
 * Holds one static observer and turns each billing answer into a Runnable posted to it; answers
 * that arrive while no observer is registered are dropped.
 */
package com.caltefen.snoxter.options.billing;

/**
 * Stand-in for the store's in-app billing service (no store here): passes the service's answers to
 * the one registered observer, on that observer's handler.
 */
public class ResponseHandler {
	private static PurchaseObserver sPurchaseObserver;

	public static synchronized void register(PurchaseObserver observer) {
		// A new registration replaces the old observer instead of adding a second one.
		sPurchaseObserver = observer;
	}

	public static synchronized void unregister(PurchaseObserver observer) {
		// Compared by identity, so a late unregister from an old observer leaves a newer one in
		// place.
		if (sPurchaseObserver == observer) {
			sPurchaseObserver = null;
		}
	}

	static synchronized void checkBillingSupportedResponse(final boolean supported, final String type) {
		// The observer is captured when the answer is sent, so it still receives the answer if it
		// unregisters before the Runnable runs.
		final PurchaseObserver o = sPurchaseObserver;
		if (o != null) {
			o.post(new Runnable() {
				public void run() {
					o.onBillingSupported(supported, type);
				}
			});
		}
	}

	static synchronized void purchaseResponse(final Consts.PurchaseState state, final String productId,
			final long purchaseTime, final String payload) {
		final PurchaseObserver o = sPurchaseObserver;
		if (o != null) {
			o.post(new Runnable() {
				public void run() {
					// The quantity passed is always 1.
					o.onPurchaseStateChange(state, productId, 1, purchaseTime, payload);
				}
			});
		}
	}

	static synchronized void responseCodeReceived(final BillingService.RequestPurchase request,
			final Consts.ResponseCode code) {
		final PurchaseObserver o = sPurchaseObserver;
		if (o != null) {
			o.post(new Runnable() {
				public void run() {
					o.onRequestPurchaseResponse(request, code);
				}
			});
		}
	}

	static synchronized void responseCodeReceived(final BillingService.RestoreTransactions request,
			final Consts.ResponseCode code) {
		final PurchaseObserver o = sPurchaseObserver;
		if (o != null) {
			o.post(new Runnable() {
				public void run() {
					o.onRestoreTransactionsResponse(request, code);
				}
			});
		}
	}
}
