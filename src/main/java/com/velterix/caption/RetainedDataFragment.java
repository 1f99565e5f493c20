/*
 * Stores one object in a holder fragment looked up or created under the runtime class's canonical
 * name once the view exists. Lifecycle flags pick the teardown path: saving state sets active,
 * resuming clears it, and onDestroy calls finishRetained when active, else releaseRetained.
 */
package com.velterix.caption;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

// keeps data in a retained holder fragment that is looked up by this class's canonical name
public abstract class RetainedDataFragment<C> extends Fragment {
	protected boolean active;
	private String canonicalName;
	private RetainedFragment <C> holder;
	
	public RetainedDataFragment () {
		// getClass gives the runtime subclass, so each subclass gets its own holder.
		canonicalName = this.getClass ().getCanonicalName ();
	}
	
	@Override
	public void onViewCreated (View view, Bundle savedState) {
		super.onViewCreated (view, savedState);
		holder = RetainedFragment.getOrCreate (getSupportManager (), canonicalName);
	}
	
	/**
	 * holder is set only in onViewCreated and nulled by releaseRetained, so call this and
	 * getRetained between those points.
	 */
	public void setRetained (C ob) {
		holder.result = ob;
	}
	
	public C getRetained () {
		return holder.result;
	}
	
	public void finishRetained () {}
	
	public android.support.v4.app.FragmentManager getSupportManager () {
		return getActivity ().getSupportFragmentManager ();
	}
	
	public void releaseRetained () {
		holder.addToManager (getSupportManager ());
		holder.result = null;
		holder = null;
	}
	
	@Override
	public void onSaveInstanceState (Bundle bundle) {
		super.onSaveInstanceState (bundle);
		active = true;
	}
	
	@Override
	public void onResume () {
		super.onResume ();
		active = false;
	}
	
	@Override
	public void onDestroy () {
		if (active)
			finishRetained ();
		else
			releaseRetained ();
		super.onDestroy ();
	}
}
