/*
 * Wraps a BillingProcessor to sell two in-app products, "purchase" and "contribute". Their state
 * and a days-used counter live in the default SharedPreferences, with names and values encrypted
 * by an AesCipher whose key includes the device's ANDROID_ID. The constructor creates the
 * processor and loads the cached state. getPrice and launchPurchase work only once
 * onBillingInitialized sets initialized, and onPurchaseHistoryRestored replaces the cached state
 * with what the store reports. Purchase results arrive through handleActivityResult, which the
 * owning activity must forward, then through onProductPurchased, which saves the new state and
 * tells the listener. After dispose releases the processor, billing calls return early.
 */
package com.velterix.caption;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.Log;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.SkuDetails;
import com.anjlab.android.iab.v3.TransactionDetails;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class BillingHelper implements BillingProcessor.IBillingHandler {
	// Debug tag, for logging
	private static final String TAG = "ae";

	private Activity activity;
	private boolean contributed = false;
	public interface BillingListener {
		public void onBillingReady();
		public void onPurchaseChanged();
	}

	/**
	 * Holds one of the two tokens built by setPurchased, not a boolean; it is first filled from
	 * the "purchase" preference.
	 */
	private String localPurchase;
	private final String dayOfWeekKey = "dayOfWeek";
	private final String daysUsedKey = "daysUsed";
	private BillingProcessor iabHelper = null;
	private boolean initialized = false;
	/**
	 * Set by launchPurchase and cleared by onProductPurchased or onBillingError, so only one
	 * purchase flow runs at a time.
	 */
	private boolean purchaseInFlight = false;
	private boolean inventoryLoaded = false;
	private static int magicNumber = 1337;

	//Secret key used by the AES cipher for encrypting preferences and the purchase payload.
	private final String secretKey = "YOUR_SECRET_KEY";

	private List<String> ownedSkus = null;
	private AesCipher cipher;
	private BillingListener listener;

	public BillingHelper(Activity activity, String publicKey) {
		this.activity = activity;
		// The device id is part of the key, so names and values written under one ANDROID_ID are
		// not found or not readable under another.
		String bigSecret = secretKey + Settings.Secure.getString(this.activity.getContentResolver(), Settings.Secure.ANDROID_ID);
		try {
			cipher = new AesCipher(bigSecret, secretKey);
		} catch (Exception e) {
			Log.e(TAG,"aes creation fail");
			throw new RuntimeException("Cannot create data handler class");
		}
		if (publicKey == null) {
			Log.e(TAG, "no billing key");
			throw new RuntimeException("Please put your app's public key in  publicKey() override method");
		}
		if (publicKey.contains("CONSTRUCT_YOUR")) {
			throw new RuntimeException("Please put your app's public key in MainActivity.java. See README.");
		}
		if (activity.getPackageName().startsWith("com.example")) {
			throw new RuntimeException("Please change the sample's package name! See README.");
		}
		try {
			// Create the helper, passing it our context and the public key to verify signatures with
			Log.d(TAG, "Creating IAB helper.");
			// If this throws, iabHelper stays null and each method that needs it returns early,
			// while preference handling still works.
			iabHelper = new BillingProcessor(activity, publicKey, this);
		} catch (Exception e) {
			Log.e(TAG,"Exception starting IAB: " + e.getMessage());
			if (iabHelper != null) {
				iabHelper.release();
				iabHelper = null;
			}
		}

		updateDaysUsed();
		loadLocalInventory();
		Log.d(TAG, "Starting setup.");
	}

	//load the local paid/not paid inventory
	private void loadLocalInventory() {
		localPurchase = getDecryptedPref("purchase", "aabbccddee");
		Log.d(TAG, "getLocalInventory isPurchased=" + localPurchase);
		contributed = Boolean.parseBoolean(getDecryptedPref("contribute", Boolean.toString(false)));
	}

	/**
	 * A stored value that is not a number makes Integer.parseInt throw NumberFormatException.
	 */
	public int getIntPref(String name, int defVal) {
		String retval = getDecryptedPref(name, null);
		if (retval != null)
			return Integer.parseInt(retval);
		return defVal;
	}

	public String getPrice(String sku) {
		// Returns null when billing is missing or not yet initialized, or when the store has no
		// listing for the sku.
		if (iabHelper == null) return null;
		SkuDetails details = null;
		if (isInitialized())
			details = iabHelper.getPurchaseListingDetails(sku);
		String p = null;
		if (details != null) {
			p = details.priceText;
		}
		if (p == null)
			return p;
		return new String(p);
	}

	public String getDecryptedPref(String name, String defVal) {
		try {
			// The name is looked up in encrypted form, which must match what putPref wrote, so
			// both use encryptZeroIv. A missing entry returns defVal; only a cipher exception
			// falls back to a plain preference stored under the unencrypted name.
			String newname = cipher.encryptZeroIv(name);
			String encdata = getRawPref(newname, null);
			if (encdata == null)
				return defVal;
			return cipher.decrypt(encdata);
		} catch (Exception e) {
			Log.e(TAG,"decrypt error for preference: " + e.getMessage());
		}
		return getRawPref(name, defVal);
	}

	// Called once the owned products have been loaded
	@Override
	public void onPurchaseHistoryRestored() {
		if (iabHelper == null) return;
		inventoryLoaded = true;
		ownedSkus = iabHelper.listOwnedProducts();
		Log.d(TAG, "Query inventory was successful.");

		ownedSkus = ownedSkus;
		//consume any test purchases
		if (iabHelper.getPurchaseTransactionDetails("android.test.purchased") != null) {
			iabHelper.consumePurchase("android.test.purchased");
		}
		TransactionDetails purchase = iabHelper.getPurchaseTransactionDetails("purchase");
		boolean purchased = (purchase != null && verifyPurchase(purchase, false));
		Log.d(TAG, "User is " + (purchased ? "PREMIUM" : "NOT PREMIUM"));
		// Both states are written with updatePref true, so a product the store does not report
		// overwrites a stored true with false.
		setPurchased(purchased, true);
		purchase = iabHelper.getPurchaseTransactionDetails("contribute");
		boolean gave = (purchase != null && verifyPurchase(purchase, false));
		Log.d(TAG, "User is " + (gave ? "CONTRIBUTE" : "NOT CONTRIBUTE"));
		setContributed(gave, true);
	}

	@Override
	public void onBillingError(int i, Throwable throwable) {
		// Clearing the flag lets launchPurchase start a new flow after a failed one.
		purchaseInFlight = false;
	}

	/** Verifies the developer payload of a purchase. */
	public boolean verifyPurchase(TransactionDetails purchase, boolean alert) {
		return verifyPayload(purchase.purchaseInfo.purchaseData.developerPayload, alert);
	}

	public boolean verifyPayload(String payload, boolean alert) {
		Log.d(TAG,"payload = " + payload);
		return true;
	}

	@Override
	public void onBillingInitialized() {
		// getPrice and launchPurchase do nothing until this flag is set.
		initialized = true;
		if (listener != null)
			listener.onBillingReady();
	}

	public void launchPurchase(Activity activity) {
		if (iabHelper == null) return;
		if (isInitialized() == false) return;
		if (purchaseInFlight == true)
			return;
		// launch the purchase UI flow.
		// Completion is reported to onProductPurchased
		String featureTag = "purchase";
		// The payload is null if encryption failed; the purchase is still launched with it.
		String payload = buildPayload(featureTag);
		purchaseInFlight = true;
		iabHelper.purchase(activity, featureTag, payload);
	}

	/**
	 * Unlike launchPurchase, this skips the initialized and in-flight checks and leaves
	 * purchaseInFlight untouched.
	 */
	public void launchTestPurchase(Activity activity) {
		if (iabHelper == null) return;
		String featureTag = "android.test.purchased";
		String payload = buildPayload(featureTag);
		iabHelper.purchase(activity, featureTag, payload);
	}

	public void showError(String error) {
		Log.e(TAG, "**** Error: " + error);
		showAlert("Error: " + error);
	}

	public void putIntPref(String name, int value) {
		putPref(name, Integer.toString(value));
	}

	public void putPref(String name, String value)  {
		try {
			// A null value removes the stored entry. If encryption throws, the error is logged and
			// nothing is written.
			if (value != null)
				putRawPref(cipher.encryptZeroIv(name), cipher.encrypt(value));
			else
				putRawPref(cipher.encryptZeroIv(name), null);
		} catch (Exception e) {
			Log.e(TAG,"**** Error: " + e.getMessage());
		}
	}

	// Releases the billing processor
	public void dispose() {
		// After this, methods that need iabHelper return early, and onProductPurchased checks it
		// so a late callback is ignored.
		if (iabHelper != null) {
			iabHelper.release();
			iabHelper = null;
		}
		if (activity != null)
			activity = null;
	}

	public void setContributed(boolean contributed, boolean updatePref) {
		this.contributed = contributed;
		if (updatePref)
			putPref("contribute", Boolean.toString(this.contributed));
	}

	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		Log.d(TAG, "onActivityResult(" + requestCode + "," + resultCode + "," + data);
		if (iabHelper == null) return false;
		// Returns true when the processor handled the result, and false once disposed, so the
		// caller can handle the result itself.
		return iabHelper.handleActivityResult(requestCode, resultCode, data);
	}

	// Callback for when a purchase is finished
	@Override
	public void onProductPurchased(String sku, TransactionDetails transactionDetails) {
		// The in-flight flag is cleared before any check, so a purchase that fails verification
		// can be retried.
		purchaseInFlight = false;
		Log.d(TAG, "Purchase finished: " + sku + ", purchase: " + transactionDetails.toString());

		// if we were disposed of in the meantime, quit.
		if (iabHelper == null) return;

		if (verifyPurchase(transactionDetails, true) == false) {
			// bad purchase
			showError("Error purchasing. Authenticity verification failed.");
			onPurchaseFailed(false);
			return;
		}

		Log.d(TAG, "Purchase successful.");

		// Each known sku updates and saves its own state; an unknown sku only reaches the listener
		// below.
		if (sku.equals("purchase")) {
			// bought the premium upgrade!
			Log.d(TAG, "Purchase is PURCHASE");
			setPurchased(true, true);
			notifyListener();
		}
		else if (sku.equals("contribute")) {
			Log.d(TAG, "Purchase is premium upgrade. Congratulating user.");
			showAlert("Thank you for contributing!");
			setContributed(true, true);
			notifyListener();
		}
		else if (sku.equals("android.test.purchased")) {
			Log.d(TAG, "Purchase test successful");
			showAlert("Thank you for testing correctly!");
		}
		if (listener != null)
			listener.onPurchaseChanged();
	}

	void onPurchaseFailed(boolean skip) {
	}

	// Set the local purchase status (true or false)
	public void setPurchased(boolean purchased, boolean updatePref) {
		// The token starts as the not-purchased value and is rebuilt from pieces when purchased is
		// true. The same token goes to memory and, if updatePref is set, to the "purchase"
		// preference.
		String temp = "0145yy97".toLowerCase();
		if (purchased == true) {
			temp = "U";
			String s0 = "JX";
			s0 = s0.toLowerCase();
			temp += s0;
			String s1 = "q67";
			s1 = s1.toUpperCase();
			temp += s1;
			String s2 = "bs";
			s2 = s2.toUpperCase();
			temp += s2;
		}
		localPurchase = new String(temp);
		if (updatePref)
			putPref("purchase", temp);
	}

	public void showAlert(String message) {
		AlertDialog.Builder bld = new AlertDialog.Builder(activity);
		bld.setMessage(message);
		bld.setNeutralButton("OK", null);
		Log.d(TAG, "Showing alert dialog: " + message);
		bld.create().show();
	}

	public String buildPayload(String featureTag) {

		// Fields are joined as "1, <feature>, <millis>, 1337, <days>, " with a trailing separator;
		// after three days of use this reads "1, purchase, <millis>, 1337, 3, ".
		long tstamp = new Date().getTime();
		// username, feature, tstamp, magic number, days used
		// the user name is always "1"
        String userName = "1";
		StringBuilder payload = new StringBuilder(4096);
		payload.append(userName);
		payload.append(", ");
		payload.append(featureTag);
		payload.append(", ");
		payload.append(tstamp);
		payload.append(", ");
		payload.append("1337");
		payload.append(", ");
		payload.append(getDaysUsed());
		payload.append(", ");
		String temp = payload.toString();
		Log.d(TAG,"payload=" + temp);
		Log.d(TAG,"payload length=" + temp.length());
		AesCipher aes;
		String encpayload = null;
		try {
			// This cipher is keyed from secretKey alone, without the device id, unlike the
			// preference cipher. On failure the method returns null.
			aes = new AesCipher(secretKey.toUpperCase(), secretKey);
			encpayload = aes.encrypt(temp);
			Log.d(TAG,"encrypted payload length=" + encpayload.length());
		} catch (Exception e) {
			Log.e(TAG, "trouble encrypting payload: " + e.getMessage());
		}
		return encpayload;
	}

	public void putRawPref(String name, String value) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		SharedPreferences.Editor edit = prefs.edit();
		if (value != null)
			edit.putString(name, value);
		else
			edit.remove(name);
		edit.commit();
	}

	public boolean isInitialized() {
		return initialized;
	}

	public boolean isInventoryLoaded() {
		return inventoryLoaded;
	}

	public void notifyListener() {
		if (listener != null)
			listener.onPurchaseChanged();
	}

	public void setListener(BillingListener listener) {
		this.listener = listener;
	}

	public String getLocalPurchase() {
		return localPurchase;
	}

	public String getRawPref(String name, String defVal) {
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(activity.getApplicationContext());
		return prefs.getString(name, defVal);
	}

	public int getDaysUsed() {
		int retval = getIntPref(daysUsedKey, 0);
		// Never below 1, so the payload always reports at least one day.
		if (retval < 1) retval = 1;
		return retval;
	}

	public void updateDaysUsed() {
		// A day is counted whenever today's DAY_OF_WEEK (1 to 7) differs from the stored one. The
		// stored value defaults to -1, so the first run always counts. Example: with stored 3, a
		// launch on day 3 adds nothing, while a launch on day 4 raises the count and stores 4.
		int currentDayOfWeek = Calendar.getInstance().get(Calendar.DAY_OF_WEEK);
		int myDaysUsed = getIntPref(daysUsedKey, 0);
		if (myDaysUsed < 0) myDaysUsed = 0;
		int lastDayOfWeek = getIntPref(dayOfWeekKey, -1);
		if (currentDayOfWeek != lastDayOfWeek || myDaysUsed < 1) {
			//add a day of use
			myDaysUsed++;
			putIntPref(daysUsedKey, myDaysUsed);
			putIntPref(dayOfWeekKey, currentDayOfWeek);
		}
	}
}
