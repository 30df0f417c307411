/*
 * Shows the activity feed as a staggered grid of cards, backed by the shared activity list in
 * NewsFeedController and by the server's feed endpoint. onCreateView registers DataManager
 * listeners, and onActivityCreated finds the views, adds the paging footer and either shows the
 * held activities or starts a refresh. A refresh runs on a new thread, adds cached activities once
 * per process, then fetches 18 items and, on the UI thread, replaces both the controller list and
 * the adapter contents. After the user first touches the grid, reaching its end fetches 9 more
 * items, using the last parent and child activities as cursors, and appends them. The error bar is
 * driven by targeted error events, and logging in or out triggers a refresh.
 */
package com.norbedor.iaparentapplib.fragments;

import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.NewsFeedController;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.helpers.ActivityParser;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.jni.PlatformInterface_JNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.ui.NewsFeedCard;
import com.norbedor.iaparentapplib.ui.adapter.NewsFeedAdapter;
import com.norbedor.iaparentapplib.web.JavaCallback;
import com.norbedor.iaparentapplib.web.RESTClient;
import com.etsy.android.grid.StaggeredGridView;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class NewsFeed extends FragmentTitle implements EventListener
{
    /**
     * Created empty in onActivityCreated; addActivities is called with true for a refresh or the
     * initial fill and with false when a next page is appended.
     */
    private NewsFeedAdapter m_cardAdapter;
    private StaggeredGridView m_nfListView;
    private SwipeRefreshLayout m_swipeContainer;
    private ProgressBar m_nextPageLoadingSpinner;
    private TextView m_errorBar;

    /**
     * Set in loadNextPage and cleared in its callback, so onScroll cannot start a second next-page
     * request while one is in flight.
     */
    private boolean m_isLoadingNextPage = false;
    private static boolean m_firstLoggedInRefresh = true; // Clears the feed on the first refresh after logging in.
    /**
     * Static, so the cached activities from DataManagerJNI are added only once per process, not
     * once per fragment instance.
     */
    private static boolean hasCachedItems = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // The error listeners are removed in onDestroyView and the login listeners in onDestroy,
        // so each pair lives as long as what it updates.
        DataManager.getInstance().addListener(DataManager.EVT_ErrorAdded, this);
        DataManager.getInstance().addListener(DataManager.EVT_ErrorRemoved, this);
        DataManager.getInstance().addListener(DataManager.EVT_LoggedIn, this);
        DataManager.getInstance().addListener(DataManager.EVT_LoggedOut, this);
        return inflater.inflate(R.layout.lib_news_feed, container, false);
    }

    public void handleEvent(String eventName, Map<String, String> arguments)
    {
        if(eventName.equals(DataManager.EVT_ErrorAdded))
        {
            // Error events carry a "target"; only events naming this class's fully qualified name
            // change this bar, so errors meant for other screens are ignored.
            if(arguments.get("target").equals(getClass().getName()))
            {
                addErrorBar(arguments.get("errorMessage"));
            }
        }
        else if(eventName.equals(DataManager.EVT_ErrorRemoved))
        {
            if(arguments.get("target").equals(getClass().getName()))
            {
                removeErrorBar();
            }
        }
        else if( eventName.equals(DataManager.EVT_LoggedIn) ||
                 eventName.equals(DataManager.EVT_LoggedOut) )
        {
            // Both login and logout refresh; requestNewsFeedRefresh itself checks whether a user
            // is logged in.
            requestNewsFeedRefresh();
        }
    }

    private void addErrorBar(String errorText)
    {
        m_errorBar.setText(errorText);
        m_errorBar.setVisibility(View.VISIBLE);
    }

    private void removeErrorBar()
    {
        m_errorBar.setText("");
        m_errorBar.setVisibility(View.GONE);
    }

    private void addNextPageLoadingSpinner()
    {
        m_nextPageLoadingSpinner = new ProgressBar(getActivity(), null, android.R.attr.progressBarStyleSmall); // Small progress bar
        m_nextPageLoadingSpinner.getIndeterminateDrawable().setColorFilter(Color.GRAY, PorterDuff.Mode.MULTIPLY);

        // Full width and a fixed height of 40 pixels for the footer row.
        AbsListView.LayoutParams params = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, 40);
        m_nextPageLoadingSpinner.setLayoutParams(params);
        m_nextPageLoadingSpinner.setVisibility(View.GONE); // Hides progressBar
        m_nfListView.addFooterView(m_nextPageLoadingSpinner); // Adding footer to the list view
    }

    private void loadNextPage()
    {
        // When offline nothing happens, the flag stays false and a later scroll to the end can try
        // again.
        if(PlatformInterface_JNI.isOnline()) // If there is internet.
        {
            m_isLoadingNextPage = true;
            m_nextPageLoadingSpinner.setVisibility(View.VISIBLE);
            RESTClient rest = RESTClient.getInstance();

            // Used when no activities are held yet: the first 9 items with no cursor.
            String feedRequest = "/feed?actor_id=id://coreid/4fe6c6cea4607ad926a945c1&extra_fields=_all&count=9";

            Activity parentAct = null;
            Activity childAct = null;

            List<Activity> activities = NewsFeedController.getInstance().getActivities();
            // Walks from the end of the list and stops once the last parent post and the last
            // child activity are found. For example [P1, C1, P2, C2, P3] yields P3 and C2, giving
            // "...&activities_after_activity_id=P3&activities_after_child_activity_id=C2".
            for (int i = activities.size() - 1; i >= 0; i--)
            {
                Activity model = activities.get(i);
                // A null or empty ChildId marks a parent post; anything else is a child activity.
                if (model.ChildId == null || model.ChildId.equals(""))
                {
                    if (parentAct == null)
                    {
                        parentAct = model;
                    }
                }
                else if (childAct == null)
                {
                    childAct = model;
                }

                if (parentAct != null && childAct != null)
                {
                    break;
                }
            }

            // parent posts
            if (parentAct != null)
            {
                // Rebuilt from the base string rather than appended, so the parent cursor always
                // comes before the child cursor; with only a child found, the child cursor goes
                // onto the base request.
                feedRequest = "/feed?actor_id=id://coreid/4fe6c6cea4607ad926a945c1&extra_fields=_all&count=9" + "&activities_after_activity_id=" + parentAct.Id;
            }

            // child activities
            if (childAct != null)
            {
                feedRequest += "&activities_after_child_activity_id=" + childAct.Id;
            }

            rest.performGETRequest(RESTClient.getServerUrl(), feedRequest, new JavaCallback() {
                public void run()
                {
                    // On success the parsed items go to the controller and the adapter alike,
                    // keeping the cursor source and the shown cards in step. On failure nothing is
                    // added, but the spinner and flag are still reset so that paging can resume.
                    if (m_success)
                    {
                        Log.v("NewsFeed.java", "News feed load next page with response: " + m_response);
                        Activity[] activities = ActivityParser.TryParse(m_response);
                        NewsFeedController.getInstance().addActivities(activities);
                        m_cardAdapter.addActivities(activities, false);
                    }

                    m_nextPageLoadingSpinner.setVisibility(View.GONE);
                    m_isLoadingNextPage = false;
                }
            });
        }
    }

    private void requestNewsFeedRefresh()
    {
        // When called from NewsFeedRefreshListener this runs on a background thread, which is why
        // the adapter and view work below is posted with runOnUiThread.
        if( LoginManager.getInstance().isLoggedIn()) {
            // On the first request, as user is logging in, clear feed
            if (m_firstLoggedInRefresh) {
                // The flag is static, so the list is cleared only on the first logged-in refresh
                // of the process and later refreshes keep it until the server reply replaces it.
                NewsFeedController.getInstance().clearActivities();
                m_firstLoggedInRefresh = false;
            }

            // Signal to refresh the child list
            DataManager.getInstance().RefreshChildProfileData();
        }

        // Load cached data on app start
        if( !hasCachedItems )
        {
            hasCachedItems = true;
            final Activity[] itemList = DataManagerJNI.GetCachedActivities();
            DataManager.getInstance().AddActivities(itemList, true);
            // Shown until the server's feed replaces them, so a start without a connection shows
            // the last feed.
            MainActivityLib.GetInstance().runOnUiThread(new Runnable() {
                public void run()
                {
                    m_cardAdapter.addActivities(itemList, true);
                }
            });
        }

        // Request new data from server
        RESTClient rest = RESTClient.getInstance();
        // A refresh asks for 18 items without cursors, twice the next-page size.
        String feedRequest = "/feed?actor_id=id://coreid/4fe6c6cea4607ad926a945c1&extra_fields=_all&count=18";
        rest.performGETRequest(RESTClient.getServerUrl(), feedRequest, new JavaCallback() {
            public void run()
            {
                // The reply is handled on the UI thread because it touches the adapter, the error
                // bar and the swipe container.
                MainActivityLib.GetInstance().runOnUiThread(new Runnable() {
                    public void run()
                    {
                        if (m_success)
                        {
                            Log.v("NewsFeed.java", "News feed refresh success with response: " + m_response);
                            Activity[] activities = ActivityParser.TryParse(m_response);

                            // Clearing before adding replaces the controller list with the fresh
                            // page, so later next-page cursors are taken from it.
                            NewsFeedController.getInstance().clearActivities();
                            NewsFeedController.getInstance().addActivities(activities);
                            m_cardAdapter.addActivities(activities, true);
                        }
                        else
                        {
                            Log.v("NewsFeed.java", "News feed refresh failed with response: " + m_response);
                            // On failure the cards already shown, cached ones included, stay. Only
                            // an EVT_ErrorRemoved event hides this bar; a later successful refresh
                            // does not.
                            addErrorBar(MainActivityLib.GetInstance().getResources().getString(R.string.LIB_connection_error));
                        }
                        // Runs in both outcomes, ending the spinner started by the swipe or by
                        // onActivityCreated.
                        m_swipeContainer.setRefreshing(false);
                    }
                });
            }
        });
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        // The page keeps the sign-in listeners while it waits on the back stack, and drops them here.
        DataManager.getInstance().removeListener(DataManager.EVT_LoggedIn, this);
        DataManager.getInstance().removeListener(DataManager.EVT_LoggedOut, this);
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        DataManager.getInstance().removeListener(DataManager.EVT_ErrorAdded, this);
        DataManager.getInstance().removeListener(DataManager.EVT_ErrorRemoved, this);
        // The category filter is reset when the view goes, so it does not carry over to the next
        // view.
        NewsFeedController.getInstance().setCategoryFilter(null);

        // Clean up all cards held by the list view
        if (m_nfListView != null)
        {
            // Only the children currently attached to the grid are reached; each NewsFeedCard
            // among them gets its own onDestroy.
            for (int i = 0; i < m_nfListView.getChildCount(); i++)
            {
                View child = m_nfListView.getChildAt(i);
                if (child instanceof NewsFeedCard)
                {
                    ((NewsFeedCard) child).onDestroy();
                }
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // The lookups come first because addNextPageLoadingSpinner adds its footer to
        // m_nfListView.
        m_swipeContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swipe_container);
        m_cardAdapter = new NewsFeedAdapter(getActivity(), new ArrayList<Activity>());
        m_nfListView = (StaggeredGridView) getView().findViewById(R.id.news_feed);
        m_errorBar = (TextView) getView().findViewById(R.id.news_feed_error_bar);

        addNextPageLoadingSpinner();
        m_nfListView.setAdapter(m_cardAdapter);

        NewsFeedRefreshListener refreshListener = new NewsFeedRefreshListener();
        m_swipeContainer.setOnRefreshListener(refreshListener);
        NewsFeedScrollListener scrollListener = new NewsFeedScrollListener();
        m_nfListView.setOnScrollListener(scrollListener);
        // The same object serves as the touch listener so that the first touch sets its m_isReady
        // flag, which gates paging in onScroll.
        m_nfListView.setOnTouchListener(scrollListener);

        // If the news feed is empty, request data from the server. Otherwise show the activities already held.
        List<Activity> activities = NewsFeedController.getInstance().getActivities();
        if (activities.size() == 0)
        {
            // Calling onRefresh in code does not show the swipe spinner, so it is switched on here
            // and switched off in the refresh callback.
            m_swipeContainer.setRefreshing(true);
            refreshListener.onRefresh();
        }
        else
        {
            // Activities already held by the controller are shown with no server request.
            m_cardAdapter.addActivities(activities.toArray(new Activity[activities.size()]), true);
        }
    }

    private class NewsFeedScrollListener implements View.OnTouchListener, AbsListView.OnScrollListener
    {
        /**
         * Stays false until the first touch, because a short list can already meet the end-of-list
         * condition during layout with no scrolling at all.
         */
        boolean m_isReady = false;

        @Override
        public void onScrollStateChanged(AbsListView view, int scrollState)
        {
        }

        @Override
        public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
        {
            if(m_isReady && !m_isLoadingNextPage && firstVisibleItem + visibleItemCount == totalItemCount) // If at end page, and user has scrolled, request next page.
            {
                Log.d("NewsFeed.java", "End of newsfeed reached, load next page");
                loadNextPage();
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            m_isReady = true;
            // Returning false leaves the touch unconsumed, so the grid still scrolls.
            return false;
        }
    }

    // Executed when the user swipes down the news feed to do a refresh
    private class NewsFeedRefreshListener implements SwipeRefreshLayout.OnRefreshListener
    {
        @Override
        public void onRefresh()
        {
            // The refresh runs on a new thread; its server reply is posted back to the UI thread
            // in requestNewsFeedRefresh.
            Thread refreshThread = new Thread(new Runnable() {
                @Override
                public void run()
                {
                    requestNewsFeedRefresh();
                }
            });
            refreshThread.start();
        }
    }
}
