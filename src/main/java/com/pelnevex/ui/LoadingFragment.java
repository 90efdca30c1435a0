package com.pelnevex.ui;

import android.os.Bundle;
import android.view.View;

import com.pelnevex.R;

/**
 * Fragment whose view opens in its loading state: the progress shows while the message and the
 * content stay hidden until the subclass has its data.
 */
public class LoadingFragment extends BaseFragment {

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        show(view, android.R.id.progress, View.VISIBLE);
        show(view, android.R.id.message, View.GONE);
        show(view, R.id.content, View.GONE);
    }

    private static void show(View root, int id, int visibility) {
        final View view = root.findViewById(id);
        if (view != null) {
            view.setVisibility(visibility);
        }
    }
}
