// Stand-in for the Play Store's in-app billing service (IInAppBillingService), bound to the app under
// Robolectric. It answers as a store for a user who has paid for nothing: no product is owned, no
// product details are known, and every purchase flow ends as cancelled by the user.
package com.velterix.caption.stubs;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;

public class PlayBillingService extends IInAppBillingService.Stub {
	private static final int OK = 0, USER_CANCELED = 1, ITEM_NOT_OWNED = 8;

	private static Bundle response(int code) {
		Bundle bundle = new Bundle();
		bundle.putInt("RESPONSE_CODE", code);
		return bundle;
	}

	private static Bundle nothingOwned() {
		Bundle bundle = response(OK);
		bundle.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
		bundle.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public int isBillingSupported(int apiVersion, String packageName, String type) {
		return OK;
	}

	@Override
	public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skus) {
		Bundle bundle = response(OK);
		bundle.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
		return bundle;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String payload) {
		// The stub returns the cancel code straight from getBuyIntent, with no BUY_INTENT pending
		// intent. The Play Store instead returns a pending intent and reports cancellation only in
		// the purchase activity's result, so no purchase screen is ever started here.
		return response(USER_CANCELED);
	}

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String token) {
		return nothingOwned();
	}

	@Override
	public int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
		return ITEM_NOT_OWNED;
	}

	@Override
	public int stub(int apiVersion, String packageName, String type) {
		return OK;
	}

	@Override
	public Bundle getBuyIntentToReplaceSkus(int apiVersion, String packageName, List<String> oldSkus, String newSku,
			String type, String payload) {
		return response(USER_CANCELED);
	}

	@Override
	public Bundle getBuyIntentExtraParams(int apiVersion, String packageName, String sku, String type, String payload,
			Bundle extraParams) {
		return response(USER_CANCELED);
	}

	@Override
	public Bundle getPurchaseHistory(int apiVersion, String packageName, String type, String token, Bundle extraParams) {
		return nothingOwned();
	}

	@Override
	public int isBillingSupportedExtraParams(int apiVersion, String packageName, String type, Bundle extraParams) {
		return OK;
	}
}
