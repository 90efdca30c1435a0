/*
 * Subscribes an activity, fragment or any object to the app-wide LocalBroadcastManager for each
 * profile, data and notification broadcast whose listener interface it implements, and
 * unsubscribes them later. Static name lists, shared by every helper and keyed by the object's
 * toString(), block duplicate registration. Construction registers immediately. unregister must
 * then be called with a non-null context to release the receivers and free the names.
 */
package com.pelnevex.service.receiver;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.util.ArrayList;

public class ReceiverHelper {

    /**
     * Each field holds the receiver this helper created, or null if the object lacks that
     * interface, was already registered, or unregister has run.
     */
    private ProfileChangeReceiver authReceiver;
    private NotificationChangeReceiver ntfReceiver;
    private DataChangeReceiver dataReceiver;

    /**
     * Static, so a name stays reserved across helper instances until the helper that added it
     * calls unregister.
     */
    private static ArrayList<String> authClassList = null;
    private static ArrayList<String> dataClassList = null;
    private static ArrayList<String> ntfClassList = null;

    public ReceiverHelper(Activity a) {
        register(a, a);
    }

    public ReceiverHelper(Fragment f) {
        // The fragment's host activity supplies the context while the fragment itself is the
        // listener.
        register(f.getActivity(), f);
    }

    public ReceiverHelper(Context c, Object o) {
        register(c, o);
    }

    private void createList() {
        if (authClassList == null)
            authClassList = new ArrayList<String>();
        if (dataClassList == null)
            dataClassList = new ArrayList<String>();
        if (ntfClassList == null)
            ntfClassList = new ArrayList<String>();
    }

    /**
     * The three checks are independent, so an object that implements all three interfaces gets
     * three receivers, each with its own action filter.
     */
    private void register(Context c, Object o) {
        createList();

        LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(c.getApplicationContext());

        if (ProfileChangeReceiver.OnProfileChangeListener.class.isInstance(o)) {
            // Objects whose toString() values are equal count as the same listener, and the later
            // one is skipped. With Object's default toString this means the same class and
            // identity hash code.
            if (!authClassList.contains(o.toString())) {
                Log.d("dt", "registering for on profile change object is " + o);
                authReceiver = ProfileChangeReceiver.register((ProfileChangeReceiver.OnProfileChangeListener) o);
                authReceiver.listenerClassName = o.toString();
                lbm.registerReceiver(authReceiver,
                        new IntentFilter(ProfileChangeReceiver.ACTION));
                authClassList.add(o.toString());
            } else {
                Log.d("dt", "failed to register for on profile change");
            }

        }
        if (DataChangeReceiver.OnDataChangeListener.class.isInstance(o)) {
            if (!dataClassList.contains(o.toString())) {
                Log.d("dt", "registering for on data change object is " + o);
                dataReceiver = DataChangeReceiver.register((DataChangeReceiver.OnDataChangeListener) o);
                dataReceiver.listenerClassName = o.toString();
                lbm.registerReceiver(dataReceiver,
                        new IntentFilter(DataChangeReceiver.ACTION));
                dataClassList.add(o.toString());
            }

        }
        if (NotificationChangeReceiver.OnNotificationChangeListener.class.isInstance(o)) {
            if (!ntfClassList.contains(o.toString())) {
                ntfReceiver = NotificationChangeReceiver.register((NotificationChangeReceiver.OnNotificationChangeListener) o);
                ntfReceiver.listenerClassName = o.toString();
                lbm.registerReceiver(ntfReceiver,
                        new IntentFilter(NotificationChangeReceiver.ACTION));
                ntfClassList.add(o.toString());
            }

        }
    }

    public void unregister(Context c) {

        // A null context skips all work, leaving the receivers registered and their names in the
        // static lists, so a later helper for the same object would not register.
        if (c != null) {
            LocalBroadcastManager lbm = LocalBroadcastManager.getInstance(c.getApplicationContext());

            if (authReceiver != null) {
                Log.d("dt", "unregister auth receiver " + authReceiver.getListenerClass());
                lbm.unregisterReceiver(authReceiver);
                // Removing by the name recorded at registration lets a new helper register the
                // same object again.
                authClassList.remove(authReceiver.getListenerClass());
                authReceiver = null;
            }
            if (dataReceiver != null) {
                Log.d("dt", "unregister data receiver " + dataReceiver.getListenerClass());
                lbm.unregisterReceiver(dataReceiver);
                dataClassList.remove(dataReceiver.getListenerClass());
                dataReceiver = null;
            }
            if (ntfReceiver != null) {
                lbm.unregisterReceiver(ntfReceiver);
                ntfClassList.remove(ntfReceiver.getListenerClass());
                ntfReceiver = null;
            }
        }

    }
}
