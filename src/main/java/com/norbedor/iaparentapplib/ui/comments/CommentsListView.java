/*
 * Shows an activity's comments as a vertical stack of child views built from a CommentAdapter,
 * with a show-more button kept at index 0 above them. A DataSetObserver rebuilds all children
 * whenever the adapter reports a change. setActivity starts the first load with no cutoff, and
 * each loaded event for this activity inserts the controller's loaded comments at the front,
 * refreshes, then clears them from the controller. The show-more button asks for comments older
 * than the first adapter item, created events append at the end, and two more events show or hide
 * the button.
 */
package com.norbedor.iaparentapplib.ui.comments;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.CommentManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.Comment;
import com.norbedor.iaparentapplib.ui.adapter.CommentAdapter;

import java.util.Map;

public class CommentsListView extends LinearLayout implements EventListener {
    private Context m_context;
    private Activity m_activity;

    private TextView m_showMoreCommentButton;

    private CommentAdapter m_adapter;

    /**
     * Invalidation removes the show-more button too, and it returns only on the next onChanged
     * rebuild.
     */
    private final DataSetObserver m_observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            // Clear out all the views from this list view and re-add them.
            refreshViewsFromAdapter();
        }

        @Override
        public void onInvalidated() {
            // Clear out the views
            removeAllViews();
        }
    };

    public CommentsListView(Context context) {
        super(context);
        m_context = context;
    }

    public CommentsListView(Context context, AttributeSet attrs) {
        super(context, attrs);
        m_context = context;
    }

    public CommentsListView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        m_context = context;
    }

    /**
     * Inflated without a parent, then given this layout's default params by addView. Once a click
     * disables it, only the add-load-more event makes it clickable again.
     */
    private void createShowMoreButton() {
        LayoutInflater inflater = (LayoutInflater)m_context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        m_showMoreCommentButton = (TextView)inflater.inflate(
                R.layout.lib_show_more_comments_button, null);
        m_showMoreCommentButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Prevent repeat clicks.
                m_showMoreCommentButton.setClickable(false);

                // Item 0 is the front of the list, where loaded comments are inserted, and its
                // CreatedAt is the cutoff for fetching older comments.
                Comment oldestComment = (Comment)m_adapter.getItem(0);
                CommentManager.getInstance().loadComments(
                        m_activity.Id, oldestComment.CreatedAt);
            }
        });

        addView(m_showMoreCommentButton);
    }

    /**
     * Rebuilds from scratch, with the button at child 0 and adapter item i at child i + 1; for 3
     * comments the children are the button, item 0, item 1 and item 2. Passing null as the convert
     * view builds a fresh view for every item.
     */
    private void refreshViewsFromAdapter() {
        removeAllViews();
        addView(m_showMoreCommentButton);

        if (m_adapter != null) {
            for (int i = 0; i < m_adapter.getCount(); i++) {
                addView(m_adapter.getView(i, null, this), i + 1);
            }
        }
    }

    /**
     * Moves the observer registration so that only the current adapter drives rebuilds; a null
     * adapter leaves the existing children in place.
     */
    private void setAdapter(CommentAdapter adapter) {
        if (m_adapter != null) {
            m_adapter.unregisterDataSetObserver(m_observer);
        }

        m_adapter = adapter;

        if (m_adapter != null) {
            m_adapter.registerDataSetObserver(m_observer);
            refreshViewsFromAdapter();
        }
    }

    @Override
    public void handleEvent(String eventType, Map<String, String> eventData) {
        if (eventType.equals(DataManager.EVT_CommentsLoaded)) {
            if (eventData.get("activityId").equals(m_activity.Id)) {
                // Insert all the loaded comments into the adapter.
                for (Comment comment : CommentManager.getInstance().getLoadedComments())
                {
                    // Each loaded comment goes in at position 0, the older end that the show-more
                    // handler reads from.
                    m_adapter.insertComment(comment, 0);
                }

                // Notify the adapter that the dataset has been changed.
                m_adapter.notifyDataSetChanged();

                // Clear the loaded comments from the ctlr.
                CommentManager.getInstance().clearLoadedComments();
            }
        }
        else if (eventType.equals(DataManager.EVT_CommentCreated)
                && eventData.get("comment_activity_id").equals(m_activity.Id)) {
            // The new comment is built straight from the event's key/value data.
            Comment comment = new Comment(eventData);
            // A newly posted comment on this activity goes at the end, the newest position.
            m_adapter.insertComment(comment, m_adapter.getCount());
            m_adapter.notifyDataSetChanged();
        }
        else if (eventType.equals(DataManager.EVT_RemoveLoadMoreCommentsButton)) {
            // Hiding also turns off clicks; the add event restores both and so re-arms the button
            // after a show-more click.
            m_showMoreCommentButton.setClickable(false);
            m_showMoreCommentButton.setVisibility(View.GONE);
        }
        else if (eventType.equals(DataManager.EVT_AddLoadMoreCommentsButton)) {
            m_showMoreCommentButton.setClickable(true);
            m_showMoreCommentButton.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Removes all four registrations made in onFinishInflate.
        DataManager.getInstance().removeListener(DataManager.EVT_CommentsLoaded, this);
        DataManager.getInstance().removeListener(DataManager.EVT_CommentCreated, this);
        DataManager.getInstance().removeListener(DataManager.EVT_RemoveLoadMoreCommentsButton, this);
        DataManager.getInstance().removeListener(DataManager.EVT_AddLoadMoreCommentsButton, this);
    }

    @Override
    public void onFinishInflate() {
        super.onFinishInflate();

        // The button must exist before setAdapter, because refreshViewsFromAdapter re-adds
        // m_showMoreCommentButton.
        createShowMoreButton();
        setAdapter(new CommentAdapter(m_context));
        DataManager.getInstance().addListener(DataManager.EVT_CommentsLoaded, this);
        DataManager.getInstance().addListener(DataManager.EVT_CommentCreated, this);
        DataManager.getInstance().addListener(DataManager.EVT_RemoveLoadMoreCommentsButton, this);
        DataManager.getInstance().addListener(DataManager.EVT_AddLoadMoreCommentsButton, this);
    }

    /**
     * Passes null as the cutoff for the first load, whereas show-more passes the oldest comment's
     * timestamp.
     */
    public void setActivity(Activity activity) {
        m_activity = activity;

        CommentManager.getInstance().loadComments(activity.Id, null);
    }
}
