/*
 * Callback that tells a listener which kind of state has changed.
 */
package com.velterix.caption;

public interface StateListener {
	public enum State {
		BUTTON_STATE,
		FILE_STATE,
		PACKET_STATE
	}
	
	void onStateChanged (State state);
}
