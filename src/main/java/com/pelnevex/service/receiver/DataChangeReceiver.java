package com.pelnevex.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

/**
 * A {@link BroadcastReceiver} that forwards data change broadcasts to a weakly held
 * {@link OnDataChangeListener} and unregisters itself once the listener is gone or fails.
 */
public class DataChangeReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.pelnevex.intent.data";
	/**
	 * Weak, so being registered does not keep the listener alive.
	 */
	private final WeakReference<OnDataChangeListener> listenerRef;
	public String listenerClassName;
	
	private DataChangeReceiver(OnDataChangeListener listener) {
		listenerRef = new WeakReference<OnDataChangeListener>(listener);
	}
	/**
	 * Leaves listenerRef null; such a receiver unregisters itself on the first matching broadcast.
	 */
	public DataChangeReceiver() {
		listenerRef = null;
	}
	
	/**
	 * Creates a receiver that forwards each data change broadcast to the given listener.
	 * 
	 * @param listener Callback that is invoked for each data change broadcast.
	 */
	public static final DataChangeReceiver register(OnDataChangeListener listener) {
		// Only builds the receiver; the caller must register it with LocalBroadcastManager.
		return new DataChangeReceiver(listener);
	}
	
	public String getListenerClass() {
		return listenerClassName;
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// Broadcasts with any other action are ignored.
		if (TextUtils.equals(ACTION, intent.getAction())) {
			LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(context);
			if(listenerRef == null) {
				lbm.unregisterReceiver(this);
			} else {
				OnDataChangeListener listener = listenerRef.get();
				if(listener != null) {
					try {
						listener.onDataChange(intent.getExtras());
					} catch (Exception e) {
						// The exception is swallowed and this receiver gets no further broadcasts.
						lbm.unregisterReceiver(this);				
					}
				} else {
					lbm.unregisterReceiver(this);
				}
			}
		}
	}
	
	/**
	 * Receives the extras of each data change broadcast.
	 */
	public interface OnDataChangeListener {
		public void onDataChange(Bundle extras);
	}
}
