/*
 * Runs the platform SpeechRecognizer in a loop for one file and writes the first recognized phrase
 * as that file's caption. Start and cancel requests travel as messages through messenger to
 * IncomingHandler, which issues the recognizer calls and tracks the listening flag. When
 * recognition is ready, a 5-second timer starts; if no speech begins in time, it cancels and
 * restarts recognition. Recognizer errors also trigger a restart. Call startListening to begin,
 * and release to stop the timer and destroy the recognizer.
 */
package com.velterix.caption;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.util.Log;

import java.lang.ref.WeakReference;
import java.util.ArrayList;

public class SpeechRecognizerHelper {

	protected static class IncomingHandler extends Handler {
		/**
		 * The weak reference keeps a queued message from holding the helper alive.
		 */
		private WeakReference<SpeechRecognizerHelper> serviceRef;

        IncomingHandler(SpeechRecognizerHelper service) {
			serviceRef = new WeakReference<SpeechRecognizerHelper>(service);
		}
		
		@Override
		public void handleMessage(Message msg) {
			SpeechRecognizerHelper service = serviceRef.get();
			boolean newState;

			switch (msg.what) {
			case 1: // start listening
                Log.d(TAG, "MSG_RECOGNIZER_START_LISTENING");

				// A start while already listening is dropped without changing state.
				if (!service.listening) {
					service.recognizer.startListening(service.intent);
					newState = true;
				}
				else {
                    return;
				}
				break;
			case 2: // cancel
                Log.d(TAG, "MSG_RECOGNIZER_CANCEL");
                service.recognizer.cancel();
                newState = false;
				break;
			default:
				return;
			}
			
			service.listening = newState;
		}
	}
	
	public SpeechRecognizerHelper(Service service, Context context, Uri uri) {
		this.uri = uri;
		Log.d(TAG, "starting speechservicehelper for " + uri.toString());
        // The handler binds to the Looper of the thread running this constructor, so recognizer
        // calls made in handleMessage run on that thread.
        messenger = new Messenger(new IncomingHandler(this));
		audioManager = (AudioManager)context.getSystemService(Context.AUDIO_SERVICE);
		recognizer = SpeechRecognizer.createSpeechRecognizer(context);
		recognizer.setRecognitionListener(new SpeechListener());
		
		intent = new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH);
		intent.putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL, RecognizerIntent.LANGUAGE_MODEL_FREE_FORM);
		intent.putExtra(RecognizerIntent.EXTRA_CALLING_PACKAGE, context.getPackageName());
		// EXTRA_PREFER_OFFLINE exists only from Android M, so it is added only there.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			intent.putExtra(RecognizerIntent.EXTRA_PREFER_OFFLINE,true);

		
	}

	private void appendCaption(String text) {
		JpegAudioAttachment att = null;
		try {
			// Any exception from creating the attachment or setting the caption is logged and
			// dropped; the recognition loop keeps running.
			att = new JpegAudioAttachment(uri.getPath());
			if (att != null)
				att.setCaption(text);
		} catch (Exception e) {
			Log.d(TAG,"addCaption");
		}
	}

	protected class SpeechListener implements RecognitionListener {
		@Override
		public void onBeginningOfSpeech() {
			// Speech has begun, so the no-speech timeout is stopped before it can restart
			// recognition.
			if (timerRunning) {
				timerRunning = false;
				timeout.cancel();
			}
			Log.d(TAG, "onBeginingOfSpeech");
		}

		@Override
		public void onBufferReceived(byte[] buffer) {
			Log.d(TAG, "onBufferReceived");
		}

		@Override
		public void onEndOfSpeech() {
			Log.d(TAG, "onEndOfSpeech");
		}

		@Override
		public void onError(int error) {
			Log.d(TAG, "onError");
			if (timerRunning) {
				timerRunning = false;
				timeout.cancel();
			}
			// listening is cleared before sending start; otherwise the handler would treat the
			// recognizer as still active and ignore the restart.
			listening = false;
			Message msg = Message.obtain(null, 1);
			try {
				messenger.send(msg);
			} catch (RemoteException e) {
			}
		}

		@Override
		public void onEvent(int eventType, Bundle params) {
			Log.d(TAG, "onEvent");
		}

		@Override
		public void onPartialResults(Bundle partialResults) {
		}

		@Override
		public void onReadyForSpeech(Bundle params) {
			// Below Jelly Bean the timer never starts, so silence does not trigger a restart
			// there.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                // restart recognition if no speech begins before the timeout
                timerRunning = true;
				timeout.start();
			}
			Log.d(TAG, "onReadyForSpeech");
		}

		@Override
		public void onResults(Bundle results) {
			Log.d(TAG, "onResults");
			ArrayList<String> matches = results
					.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);
			if (matches == null) {
				//no matches returned from speech
                Log.d(TAG, "no matches on result of speech recognition");
				return;
			}
			// the first match is the recognizer's best; the rest are alternatives to the same speech
			StringBuilder messageSb = new StringBuilder();
			// The loop stops after the first match, so the caption is only the best result plus a
			// trailing space.
			for (String result : matches) {
				messageSb.append(result);
				messageSb.append(" ");
				break;
			}
			String message = messageSb.toString();
			appendCaption(message);
		}

		@Override
		public void onRmsChanged(float rmsdB) {
		}
	}

	public void startListening() {
		try {
			Message msg = Message.obtain(null, 1);
			messenger.send(msg);
		} catch (Exception e) {
		}
	}

    public void release() {
        if (timerRunning)
            timeout.cancel();
        if (recognizer != null)
            recognizer.destroy();
    }

    private Uri uri;
	protected final Messenger messenger;
	protected AudioManager audioManager;
	protected SpeechRecognizer recognizer;
	protected Intent intent;
	protected boolean listening;
	protected volatile boolean timerRunning;
	/**
	 * Runs for 5000 ms with ticks every 1000 ms. onFinish sends cancel and then start, and the
	 * cancel clears listening so the start is accepted.
	 */
	protected CountDownTimer timeout = new CountDownTimer(5000, 1000) {
		@Override
		public void onFinish() {
			Log.d(TAG, "onFinish");
			timerRunning = false;
			Message msg = Message.obtain(null, 2);
			try {
				messenger.send(msg);
				msg = Message.obtain(null, 1);
				messenger.send(msg);
			} catch (RemoteException e) {
			}
		}
		
		@Override
		public void onTick(long millisUntilFinished) {
			MainActivity.isActivityAlive();
		}
	};
	private static String TAG = "ag";
}
