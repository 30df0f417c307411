/*
 * Groups the comment list and the entry view for one activity and hides a loading spinner once
 * comments are loaded. setActivity passes the activity to both children, found by id; the list
 * child starts the load. The spinner listens for comments-loaded events from inflation until
 * detach.
 */
package com.norbedor.iaparentapplib.ui.comments;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.models.Activity;

import java.util.Map;

public class CommentSection extends LinearLayout implements EventListener {
    private ProgressBar m_loadingSpinner;

    public CommentSection(Context context) {
        super(context);
    }

    public CommentSection(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CommentSection(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void handleEvent(String eventType, Map<String, String> eventData) {
        // A loaded event for any activity hides the spinner, and nothing here shows it again.
        if (eventType.equals(DataManager.EVT_CommentsLoaded)) {
            m_loadingSpinner.setVisibility(View.GONE);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        DataManager.getInstance().removeListener(DataManager.EVT_CommentsLoaded, this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        m_loadingSpinner = (ProgressBar)findViewById(R.id.comment_loading_spinner);

        DataManager.getInstance().addListener(DataManager.EVT_CommentsLoaded, this);
    }

    /**
     * Needs inflation to have finished so that findViewById can reach both children.
     */
    public void setActivity(Activity activity) {
        ((CommentsListView)findViewById(R.id.comment_list_view)).setActivity(activity);
        ((CommentEntryView)findViewById(R.id.comment_entry_view)).setActivity(activity);
    }
}
