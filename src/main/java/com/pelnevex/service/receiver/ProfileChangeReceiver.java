/*
 * Relays local profile-change broadcasts, identified by ACTION, to a weakly referenced listener,
 * passing along the intent's extras. Creating the receiver through register does not subscribe it;
 * a caller such as ReceiverHelper does that and records the listener's name in listenerClassName.
 * The receiver detaches itself from the local manager when no listener exists, the listener is
 * collected, or the callback throws.
 */
package com.pelnevex.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

public class ProfileChangeReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.pelnevex.intent.profile";
	private final WeakReference<OnProfileChangeListener> listenerRef;
	/**
	 * Set by ReceiverHelper to the listener's toString(), which is the key it removes from its
	 * static list on unregister.
	 */
	public String listenerClassName;
	
	private ProfileChangeReceiver(OnProfileChangeListener listener) {
		listenerRef = new WeakReference<OnProfileChangeListener>(listener);
	}
	/**
	 * With no listener reference, any profile broadcast this instance receives causes it to
	 * unregister at once.
	 */
	public ProfileChangeReceiver() {
		listenerRef = null;
	}
	
	/**
	 * Creates a receiver that forwards each profile change broadcast to the given listener.
	 * 
	 * @param listener Callback that is invoked for each profile change broadcast.
	 */
	public static final ProfileChangeReceiver register(OnProfileChangeListener listener) {
		return new ProfileChangeReceiver(listener);
	}
	
	public String getListenerClass() {
		return listenerClassName;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		if (TextUtils.equals(ACTION, intent.getAction())) {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			if(listenerRef == null) {
				lbm.unregisterReceiver(this);
			} else {
				OnProfileChangeListener listener = listenerRef.get();
				if(listener != null) {
					try {
						listener.onProfileChange(intent.getExtras());
					} catch (Exception e) {
						lbm.unregisterReceiver(this);				
					}
				} else {
					// The weak reference was cleared, so the listener is gone and the receiver
					// removes itself.
					lbm.unregisterReceiver(this);
				}
			}
		}
	}
	
	/**
	 * Receives the extras of each profile change broadcast.
	 */
	public interface OnProfileChangeListener {
		public void onProfileChange(Bundle extras);
	}
}
