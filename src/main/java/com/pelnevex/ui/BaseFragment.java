package com.pelnevex.ui;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.pelnevex.service.receiver.ReceiverHelper;
import com.pelnevex.util.CommonUtil;

/**
 * Base of the app's fragments. Added to a container it is a plain fragment; shown through show()
 * it is a dialog. A fragment implementing the receiver listeners gets their broadcasts while it is
 * resumed, or from creation to destruction when subscribeUntilDestroy is set.
 */
public class BaseFragment extends DialogFragment implements Animation.AnimationListener {

    protected boolean subscribeUntilDestroy;

    private ReceiverHelper receiverHelper;

    private LifeCycle lifeCycle = null;

    public boolean addOnLifeCycleListener(LifeCycle.Cycle cycle, LifeCycle.OnLifeCycleListener listener) {
        if (lifeCycle == null)
            lifeCycle = new LifeCycle();
        return lifeCycle.add(cycle, listener);
    }

    /**
     * Sets the arguments and returns this fragment, for chained construction.
     */
    public BaseFragment arguments(Bundle args) {
        setArguments(args);
        return this;
    }

    public String getTagString() {
        return CommonUtil.getTagString(getClass());
    }

    /**
     * Shows this fragment as a dialog under its tag string.
     */
    public void show(FragmentManager manager) {
        show(manager, getTagString());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (subscribeUntilDestroy) {
            subscribe();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (!subscribeUntilDestroy) {
            subscribe();
        }
    }

    @Override
    public void onPause() {
        if (!subscribeUntilDestroy) {
            unsubscribe();
        }
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (lifeCycle != null)
            lifeCycle.onDestroyView();
    }

    @Override
    public void onDestroy() {
        unsubscribe();
        super.onDestroy();
        if (lifeCycle != null) {
            lifeCycle.onDestroy();
            lifeCycle.release();
            lifeCycle = null;
        }
    }

    private void subscribe() {
        if (receiverHelper == null) {
            receiverHelper = new ReceiverHelper(this);
        }
    }

    private void unsubscribe() {
        if (receiverHelper != null) {
            final Activity activity = getActivity();
            receiverHelper.unregister(activity);
            receiverHelper = null;
        }
    }

    /**
     * A result this fragment doesn't handle goes on to its parent fragment.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        final Fragment parent = getParentFragment();
        if (parent != null) {
            parent.onActivityResult(requestCode, resultCode, data);
        } else {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Listens to the transition animation so that subclasses learn when it ends.
     */
    @Override
    public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
        if (nextAnim == 0 || getActivity() == null) {
            return super.onCreateAnimation(transit, enter, nextAnim);
        }
        final Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
        animation.setAnimationListener(this);
        return animation;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
