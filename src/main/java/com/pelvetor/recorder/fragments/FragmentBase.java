package com.pelvetor.recorder.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.support.v7.app.ActionBar;
import android.view.MotionEvent;
import android.view.View;

import com.pelvetor.recorder.activities.MainActivity;
import com.pelvetor.recorder.utility.UI;

public class FragmentBase extends Fragment {

    /** catches touch events in fragment to dismiss keyboard */
    @SuppressLint("ClickableViewAccessibility")
    protected View.OnTouchListener mHideInput = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            UI.hideKeyboard(getActivity());
            UI.releaseFocus(v);
            // Returning false leaves the touch unconsumed, so the view still gets it.
            return false;
        }
    };

    public void onRemoved() {
        // override if needed to meaningfully destroy the fragment
    }

    /**
     * Does nothing unless hosted by MainActivity.
     */
    public void showUp(boolean up) {
        MainActivity main = getMainActivity();
        if (main != null) {
            main.showUp(up);
        }
    }

    protected MainActivity getMainActivity() {
        // Null when detached or hosted by another activity; callers must check.
        return (getActivity() != null && getActivity() instanceof MainActivity) ? (MainActivity) getActivity() : null;
    }

    protected ActionBar getActionBar() {
        MainActivity act = getMainActivity();
        return (null == act) ? null : act.getSupportActionBar();
    }

    /**
     * If the derived fragment wants to capture the back button, they override this to return true.
     * @return true if the fragment has captured the event and no other action should be performed.
     */
    public boolean onBack() {
        return false;
    }
}
