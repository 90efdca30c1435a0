/*
 * Passes local notification-change broadcasts to a listener that is held only through a weak
 * reference, so this receiver does not keep the listener reachable. register only builds the
 * receiver. The caller must register it with LocalBroadcastManager and may fill listenerClassName.
 * onReceive removes the receiver from the manager once the listener has been collected, throws, or
 * was never set.
 */
package com.pelnevex.service.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.lang.ref.WeakReference;

public class NotificationChangeReceiver extends BroadcastReceiver {
	public static final String ACTION = "com.pelnevex.intent.notification";
	private final WeakReference<OnNotificationChangeListener> listenerRef;
	/**
	 * Public and assigned after construction. ReceiverHelper stores the listener's toString() here
	 * and later uses it to remove the matching entry from its duplicate list.
	 */
	public String listenerClassName;
	
	private NotificationChangeReceiver(OnNotificationChangeListener listener) {
		listenerRef = new WeakReference<OnNotificationChangeListener>(listener);
	}
	/**
	 * Leaves listenerRef null, so the first matching broadcast only makes this receiver unregister
	 * itself.
	 */
	public NotificationChangeReceiver() {
		listenerRef = null;
	}
	
	/**
	 * Creates a receiver that forwards each notification change broadcast to the given listener.
	 * 
	 * @param listener Callback that is invoked for each notification change broadcast.
	 */
	public static final NotificationChangeReceiver register(OnNotificationChangeListener listener) {
		return new NotificationChangeReceiver(listener);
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
				OnNotificationChangeListener listener = listenerRef.get();
				if(listener != null) {
					try {
						listener.onNotificationChange(intent.getExtras());
					} catch (Exception e) {
						// The exception is swallowed, and this receiver delivers nothing more to
						// the listener.
						lbm.unregisterReceiver(this);				
					}
				} else {
					lbm.unregisterReceiver(this);
				}
			}
		}
	}
	
	/**
	 * Receives the extras of each notification change broadcast.
	 */
	public interface OnNotificationChangeListener {
		public void onNotificationChange(Bundle extras);
	}
}
