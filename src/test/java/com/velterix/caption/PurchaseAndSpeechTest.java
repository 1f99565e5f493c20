package com.velterix.caption;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.speech.SpeechRecognizer;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSpeechRecognizer;

import java.io.File;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;

public class PurchaseAndSpeechTest extends RunningApp {

	private static Object field(Object owner, String name) throws Exception {
		Field field = owner.getClass().getDeclaredField(name);
		field.setAccessible(true);
		return field.get(owner);
	}

	private BillingHelper billing() throws Exception {
		BillingHelper billing = (BillingHelper) field(activity, "billing");
		for (int wait = 0; wait < 100 && !billing.isInventoryLoaded(); wait++) {
			Thread.sleep(50);
			idle();
		}
		assertTrue(billing.isInitialized());
		return billing;
	}

	// the developer payload of the last purchase flow, as the billing library keeps it
	private String lastPayload() throws Exception {
		for (java.util.Map.Entry<String, ?> entry : PreferenceManager.getDefaultSharedPreferences(activity).getAll().entrySet())
			if (entry.getKey().endsWith(".purchase.last.v2_6")) {
				String value = (String) entry.getValue();
				return new AesCipher("YOUR_SECRET_KEY", "YOUR_SECRET_KEY").decrypt(value.substring(value.lastIndexOf(':') + 1));
			}
		return null;
	}

	@Test
	public void theStoreLeavesTheAppUnpaidWithItsStateStoredEncrypted() throws Exception {
		BillingHelper billing = billing();
		assertFalse(billing.getLocalPurchase().contains("Ujx"));
		assertEquals(billing.getLocalPurchase(), billing.getDecryptedPref("purchase", null));
		assertNull(billing.getRawPref("purchase", null));
		billing.putPref("note", "kept");
		assertEquals("kept", billing.getDecryptedPref("note", null));
		assertFalse(PreferenceManager.getDefaultSharedPreferences(activity).getAll().containsValue("kept"));
	}

	@Test
	public void buyStartsAPurchaseThatEndsCancelledAndUnpaid() throws Exception {
		BillingHelper billing = billing();
		shadowOf(activity).clickMenuItem(3);
		idle();
		assertEquals(activity.getString(R.string.purchase_price_unknown),
				((TextView) activity.findViewById(R.id.purchase_price)).getText().toString());
		activity.findViewById(R.id.purchase_button).performClick();
		idle();
		assertTrue(lastPayload().startsWith("1, purchase, "));
		assertFalse((Boolean) field(billing, "purchaseInFlight"));
		assertFalse(billing.getLocalPurchase().contains("Ujx"));

		activity.findViewById(R.id.purchase_star).performLongClick();
		idle();
		assertTrue(lastPayload().startsWith("1, android.test.purchased, "));

		activity.findViewById(R.id.rating_button).performClick();
		Intent rate = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, rate.getAction());
		assertEquals(activity.getString(R.string.rating_url), rate.getDataString());
	}

	@Test
	public void speechOnThePhotoOnScreenBecomesItsCaption() {
		assertTrue(MainActivity.isActivityAlive());
		shadowOf(activity).clickMenuItem(4);
		Intent intent = shadowOf(activity).getNextStartedService();
		while (intent.getData() == null)
			intent = shadowOf(activity).getNextStartedService();
		assertEquals(SpeechCaptionService.class.getName(), intent.getComponent().getClassName());
		File photo = shownPhoto();
		assertEquals(Uri.fromFile(photo), intent.getData());
		ServiceController<SpeechCaptionService> service = Robolectric.buildService(SpeechCaptionService.class, intent)
				.create().startCommand(0, 1);
		idle();
		SpeechRecognizer recognizer = ShadowSpeechRecognizer.getLatestSpeechRecognizer();
		Bundle results = new Bundle();
		results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList("boats at sea", "bolts at sea", "boats at see")));
		shadowOf(recognizer).triggerOnResults(results);
		assertEquals("boats at sea ", new JpegAudioAttachment(photo.getPath()).getCaption());
		service.destroy();
		assertTrue(shadowOf(recognizer).isDestroyed());
		controller.pause().stop().destroy();
		assertFalse(MainActivity.isActivityAlive());
	}

	@Test
	public void aRecogniserErrorStartsListeningAgain() {
		SpeechRecognizerHelper helper = new SpeechRecognizerHelper(
				Robolectric.setupService(SpeechCaptionService.class), activity, Uri.parse("file:///none.jpg"));
		helper.startListening();
		idle();
		assertTrue(helper.listening);
		shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnError(SpeechRecognizer.ERROR_NO_MATCH);
		assertFalse(helper.listening);
		idle();
		assertTrue(helper.listening);
	}
}
