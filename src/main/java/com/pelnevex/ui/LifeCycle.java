/*
 * Keeps per-phase listener lists and notifies them when a lifecycle phase is broadcast. Listeners
 * are held through weak references, so a listener must be strongly referenced elsewhere to keep
 * receiving calls. The protected on* methods each broadcast one Cycle, and release drops every
 * registration.
 */
package com.pelnevex.ui;

import java.lang.ref.WeakReference;
import java.util.Iterator;
import java.util.LinkedList;

public class LifeCycle {

    /**
     * One list per Cycle, indexed by ordinal and created lazily on the first add, so an unused
     * phase stays null.
     */
    private LCList[] listeners;

    public LifeCycle() {
        listeners = new LCList[Cycle.values().length];
    }

    /**
     * Returns false for a null listener or one already registered for this cycle, compared with
     * equals. After release the list is simply created again.
     */
    public boolean add(Cycle cycle, OnLifeCycleListener listener) {
        boolean added = false;
        if (listener != null) {
            final int index = cycle.ordinal();
            if (listeners[index] != null) {
                boolean found = false;

                for (LCItem r : listeners[index]) {
                    if (listener.equals(r.get())) {
                        found = true;
                        break;
                    }
                }

                if (!found)
                    added = listeners[index].add(new LCItem(listener));
            } else {
                listeners[index] = new LCList();
                added = listeners[index].add(new LCItem(listener));
            }
        }
        return added;
    }

    /**
     * Calls each live listener in registration order. Entries whose listener was garbage-collected
     * are removed through the iterator during the same pass.
     */
    private void broadcast(Cycle cycle) {
        final int index = cycle.ordinal();
        if (listeners[index] != null) {
            for (Iterator<LCItem> r = listeners[index].iterator(); r.hasNext(); ) {
                OnLifeCycleListener listener = r.next().get();
                if (listener != null) {
                    listener.on(cycle);
                } else {
                    r.remove();
                }
            }
        }
    }

    protected void onAttach() {
        broadcast(Cycle.ATTACH);
    }

    protected void onCreate() {
        broadcast(Cycle.CREATE);
    }

    protected void onCreateView() {
        broadcast(Cycle.CREATE_VIEW);
    }

    protected void onActivityCreate() {
        broadcast(Cycle.ACTIVITY_CREATED);
    }

    protected void onStart() {
        broadcast(Cycle.START);
    }

    protected void onResume() {
        broadcast(Cycle.RESUME);
    }

    protected void onRestart() {
        broadcast(Cycle.RESTART);
    }

    protected void onPause() {
        broadcast(Cycle.PAUSE);
    }

    protected void onStop() {
        broadcast(Cycle.STOP);
    }

    protected void onDestroyView() {
        broadcast(Cycle.DESTROY_VIEW);
    }

    protected void onDestroy() {
        broadcast(Cycle.DESTROY);
    }

    protected void onDetach() {
        broadcast(Cycle.DETACH);
    }

    /**
     * Clears every weak reference and drops all lists; the instance remains usable, since add
     * recreates lists on demand.
     */
    protected void release() {
        for (int i = 0; i < listeners.length; i++) {
            if (listeners[i] != null) {
                for (LCItem r : listeners[i]) {
                    r.clear();
                }
                listeners[i].clear();
                listeners[i] = null;
            }
        }
    }

    public static interface OnLifeCycleListener {

        void on(Cycle cycle);
    }

    /**
     * Ordinals index the listeners array, which is sized from values().length, so adding a
     * constant grows it automatically.
     */
    public static enum Cycle {

        CREATE,
        START,
        RESUME,
        RESTART,
        PAUSE,
        STOP,
        DESTROY,
        ATTACH,
        CREATE_VIEW,
        ACTIVITY_CREATED,
        DESTROY_VIEW,
        DETACH
    }

    private static class LCList extends LinkedList<LCItem> {
    }

    /**
     * Weak holder, so registering doesn't keep a listener alive.
     */
    private static class LCItem extends WeakReference<OnLifeCycleListener> {

        public LCItem(OnLifeCycleListener listener) {
            super(listener);
        }
    }

}
