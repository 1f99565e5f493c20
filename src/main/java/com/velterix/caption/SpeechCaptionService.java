package com.velterix.caption;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// listens for speech and writes what is recognised as the caption of the photo in the intent's data
public class SpeechCaptionService extends Service {
	private SpeechRecognizerHelper helper;
	
	@Override
	public int onStartCommand (Intent intent, int flags, int startId) {
		if (helper != null)
			helper.release ();
		helper = new SpeechRecognizerHelper (this, this, intent.getData ());
		helper.startListening ();
		return START_NOT_STICKY;
	}
	
	@Override
	public void onDestroy () {
		if (helper != null)
			helper.release ();
		super.onDestroy ();
	}
	
	@Override
	public IBinder onBind (Intent intent) {
		return null;
	}
}
