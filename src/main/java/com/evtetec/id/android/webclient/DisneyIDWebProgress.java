/*
 * A support-library fragment that shows a progress bar. Its layout and bar id are looked up by
 * resource name in the host package at runtime, so the app must supply did_progress_layout and
 * did_progress_bar. setProgress passes values to the bar only while the view exists.
 */
package com.evtetec.id.android.webclient;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

public class DisneyIDWebProgress extends Fragment {

    private static final String DID_PROGRESS_BAR = "did_progress_bar";
    private static final String DID_PROGRESS_LAYOUT = "did_progress_layout";

    private ProgressBar mProgressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(getResources().getIdentifier(DID_PROGRESS_LAYOUT, "layout",
                getActivity().getPackageName()), container, false);

        // If the bar cannot be resolved, the fragment still shows the layout, mProgressBar stays
        // null and setProgress does nothing.
        try {
            mProgressBar = (ProgressBar) view.findViewById(getResources()
                    .getIdentifier(DID_PROGRESS_BAR, "id", getActivity().getPackageName()));
        } catch (NoSuchFieldError ex) {
            // Swallow the exception and continue without a progress bar.
        }

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cleared with the view so that a setProgress call after destruction does nothing and the
        // old view is not retained.
        mProgressBar = null;
    }

    protected void setProgress(int value) {
        if (mProgressBar != null) {
            mProgressBar.setProgress(value);
        }
    }
}
