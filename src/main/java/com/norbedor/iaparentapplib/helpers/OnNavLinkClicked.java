/*
 * Click listener that opens the page described by one TransitionDetails, fixed at construction,
 * through TransitionManager; Settings attaches one per navigation link.
 */
package com.norbedor.iaparentapplib.helpers;

import android.view.View;

import com.norbedor.iaparentapplib.controllers.TransitionDetails;
import com.norbedor.iaparentapplib.controllers.TransitionManager;

public class OnNavLinkClicked implements View.OnClickListener {
    private TransitionDetails m_transitionDetails;

    public OnNavLinkClicked(TransitionDetails transitionDetails) {
        m_transitionDetails = transitionDetails;
    }

    @Override
    public void onClick(View v) {
        TransitionManager.getInstance().openPage(m_transitionDetails);
    }

}
