/*
 * Touch listener that decides, within each gesture, whether the list's parent or the drawer may
 * intercept touches, based on which way the finger has moved furthest from the down point. A
 * mostly vertical move past the threshold allows the list's parent to intercept and blocks the
 * drawer, and a mostly horizontal move does the reverse. Lifting the finger lifts both blocks.
 * onTouch always returns false, so the view still gets every event.
 */
package com.pelnevex.ui.main.drawer.widget;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

public class ListViewTouchHelper implements View.OnTouchListener {

    private int downX;
    private int downY;

    /**
     * Raw screen pixels the finger must travel along the dominant axis before either side is
     * chosen.
     */
    private int dragthreshold = 30;

    private final View listView;
    private final ViewGroup drawer;

    public static void set(View listView, ViewGroup drawer) {
        listView.setOnTouchListener(new ListViewTouchHelper(listView, drawer));
    }

    public ListViewTouchHelper(View listView, ViewGroup drawer) {
        if (listView == null || drawer == null) {
            // The message tells which argument was null, as in "true, false".
            throw new IllegalArgumentException(String.valueOf(listView == null) + ", "
                + String.valueOf(drawer == null));
        }

        this.listView = listView;
        this.drawer = drawer;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downX = (int) event.getRawX();
                downY = (int) event.getRawY();
                break;

            case MotionEvent.ACTION_UP:
                // Both requests are lifted at the end of a gesture so the next one starts with no
                // block left over.
                drawer.requestDisallowInterceptTouchEvent(false);
                listView.getParent().requestDisallowInterceptTouchEvent(false);
                break;

            case MotionEvent.ACTION_MOVE:
                int moveX = Math.abs((int) event.getRawX() - downX);
                int moveY = Math.abs((int) event.getRawY() - downY);

                // Ties and moves of 30 pixels or less change nothing. Example: 40 down and 10
                // across counts as vertical.
                if (moveY > moveX && moveY > dragthreshold) {
                    listView.getParent().requestDisallowInterceptTouchEvent(false);
                    drawer.requestDisallowInterceptTouchEvent(true);
                } else if (moveX > moveY && moveX > dragthreshold) {
                    listView.getParent().requestDisallowInterceptTouchEvent(true);
                    drawer.requestDisallowInterceptTouchEvent(false);
                }
                break;
        }
        return false;
    }

}
