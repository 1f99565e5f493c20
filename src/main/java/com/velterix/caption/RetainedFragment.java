package com.velterix.caption;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;

// holder fragment without a view that survives configuration changes and keeps 'result'
public class RetainedFragment<C> extends Fragment {
	public C result;
	private String tag;
	
	@Override
	public void onCreate (Bundle savedState) {
		super.onCreate (savedState);
		setRetainInstance (true);
	}
	
	@SuppressWarnings ("unchecked")
	public static <C> RetainedFragment <C> getOrCreate (FragmentManager manager, String tag) {
		RetainedFragment <C> holder = (RetainedFragment <C>) manager.findFragmentByTag (tag);
		if (holder == null) {
			holder = new RetainedFragment <> ();
			holder.tag = tag;
			holder.addToManager (manager);
		}
		return holder;
	}
	
	public void addToManager (FragmentManager manager) {
		if (!isAdded ())
			manager.beginTransaction ().add (this, tag).commitAllowingStateLoss ();
	}
}
