// Stands in for the maker's library class InjectV4Fragment.
package cn.com.selmelin.android.app;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.View;

/**
 * A support-v4 Fragment that fills its @InjectView fields from its view in onViewCreated. It
 * also calls onViewStateRestored (which the support library r7 lacks) once after
 * onActivityCreated, before the fragment starts.
 */
public class InjectV4Fragment extends Fragment {
    private boolean restorePending;
    private Bundle restoreState;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        BaseV4Activity.injectViews(this, InjectV4Fragment.class, view);
        super.onViewCreated(view, savedInstanceState);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        restorePending = true;
        restoreState = savedInstanceState;
    }

    @Override
    public void onStart() {
        if (restorePending) {
            restorePending = false;
            Bundle state = restoreState;
            restoreState = null;
            onViewStateRestored(state);
        }
        super.onStart();
    }

    public void onViewStateRestored(Bundle savedInstanceState) {
    }
}
