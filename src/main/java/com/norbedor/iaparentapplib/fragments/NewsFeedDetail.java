/*
 * Shows one activity in detail: title, posted time, category, image, an HTML body in a WebView,
 * claimable pins, a high-five button, a share popup, a favorite toggle and comments.
 * onActivityCreated registers DataManager listeners, finds the action buttons, looks up the
 * activity named by the ACTIVITY_ID argument and hands it to setModel. setModel fills the views
 * and starts three asynchronous loads: the body through a REST request whose callback shows it,
 * and the image and pins, whose results come back as events in handleEvent. updateView swaps in
 * new arguments and detaches and reattaches the page so the view is built again from them.
 */
package com.norbedor.iaparentapplib.fragments;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.NewsFeedController;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.helpers.LanguageUtils;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.norbedor.iaparentapplib.models.PinTemplate;
import com.norbedor.iaparentapplib.ui.ActivityPinView;
import com.norbedor.iaparentapplib.ui.FavoriteToggle;
import com.norbedor.iaparentapplib.ui.HighFiveSentPopupContent;
import com.norbedor.iaparentapplib.ui.SharingPopupWindow;
import com.norbedor.iaparentapplib.ui.comments.CommentSection;
import com.norbedor.iaparentapplib.web.JavaCallback;
import com.norbedor.iaparentapplib.web.RESTClient;

import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NewsFeedDetail extends FragmentTitle implements EventListener
{
    private static final String LOG_TAG = "NewsFeedDetailFragment";

    // Members associated with the buttons to manage the post.
    private ImageButton m_shareBarButton;
    /**
     * Created in onActivityCreated; setModel sets the activity it shares and whether its Pinterest
     * action shows.
     */
    private SharingPopupWindow m_shareBarPopup;
    /**
     * Pixel offsets read from dimension resources and passed to showAbove when the share button is
     * clicked.
     */
    private int m_shareBarOffsetX = 0;
    private int m_shareBarOffsetY = 0;
    private FavoriteToggle m_favoriteButton;
    private Button m_commentButton;
    private ToggleButton m_high5Button;

    /**
     * Stays null until setModel receives a non-null activity; handleEvent checks it first.
     */
    private Activity m_model;
    /**
     * Kept from onCreateView to inflate pin views in handleEvent.
     */
    private LayoutInflater m_inflater;

    /**
     * Taken from the SCROLL_TO_BOTTOM argument, false when that argument is absent.
     */
    private boolean m_scrollToBottomAsContentLoads = false;

    /**
     * Set only for child activities and used to look up the child profile shown in the high-five
     * popup; otherwise it stays empty.
     */
    private String m_childId = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        m_inflater = inflater;
        return inflater.inflate(R.layout.lib_news_feed_detail, container, false);
    }

    public void onActivityCreated(Bundle savedInstanceState)
    {
        super.onActivityCreated(savedInstanceState);
        // Registered here and removed in onDestroyView, so a rebuilt view registers again.
        DataManager.getInstance().addListener(DataManager.EVT_PinsForThunderMountainPostReturned,this);
        DataManager.getInstance().addListener(DataManager.EVT_ImageLoaded,this);
        DataManager.getInstance().addListener(DataManager.EVT_HighFiveUpdated, this);

        // Gets the offset from the button to show an offset share bar
        m_shareBarOffsetY = getResources().getDimensionPixelOffset(R.dimen.LIB_news_details_share_bar_y_offset);
        // The X offset is the card's horizontal padding plus the share bar's own X offset.
        m_shareBarOffsetX = getResources().getDimensionPixelOffset(R.dimen.LIB_news_card_horizontal_padding) + getResources().getDimensionPixelOffset(R.dimen.LIB_news_details_share_bar_x_offset);

        m_shareBarPopup = new SharingPopupWindow(getActivity());

        m_shareBarButton = (ImageButton) this.getView().findViewById(R.id.action_bar_share_button);
        m_favoriteButton = (FavoriteToggle) this.getView().findViewById(R.id.action_bar_fav_button);
        m_high5Button = (ToggleButton) this.getView().findViewById(R.id.action_bar_highfive_button);
        m_commentButton = (Button) this.getView().findViewById(R.id.action_bar_comment_button);

        String activityId = this.getArguments().getString(FragmentArgumentNames.ACTIVITY_ID, null);
        // If no activity is found, setModel logs and returns. m_model then stays null, and the
        // event handlers below ignore every event.
        Activity activity = DataManagerJNI.GetActivity(activityId);
        setModel(activity);

        m_shareBarButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                m_shareBarPopup.showAbove(m_shareBarButton, m_shareBarOffsetX, m_shareBarOffsetY);
            }
        });
        m_commentButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                scrollToCommentsSection();
            }
        });

        m_scrollToBottomAsContentLoads = this.getArguments().getBoolean(FragmentArgumentNames.SCROLL_TO_BOTTOM, false);
        if (m_scrollToBottomAsContentLoads)
        {
            // Scrolling starts before the body and image have loaded; the layout listener in
            // scrollToCommentsSection keeps the view at the bottom as they arrive.
            scrollToCommentsSection();
        }
    }

    private void scrollToCommentsSection()
    {
        // Scrolls to the bottom now and again after every later layout change, such as the body,
        // image or pins arriving, until the user's first touch removes the layout listener, so the
        // user's own scrolling is not overridden.
        final ScrollView detailView = (ScrollView)getView().findViewById(R.id.news_feed_detail_scroll_view);
        detailView.fullScroll(View.FOCUS_DOWN);
        final View.OnLayoutChangeListener listener = new View.OnLayoutChangeListener()
        {
            @Override
            public void onLayoutChange(View v, int left, int top, int right, int bottom,
                                       int oldLeft, int oldTop, int oldRight, int oldBottom)
            {
                detailView.fullScroll(View.FOCUS_DOWN);
            }
        };

        detailView.addOnLayoutChangeListener(listener);
        detailView.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                detailView.removeOnLayoutChangeListener(listener);
                // Removal happens on any kind of touch, not only a click.
                return v.performClick();
            }
        });
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        DataManager.getInstance().removeListener(DataManager.EVT_PinsForThunderMountainPostReturned,this);
        DataManager.getInstance().removeListener(DataManager.EVT_ImageLoaded,this);
        DataManager.getInstance().removeListener(DataManager.EVT_HighFiveUpdated, this);
    }

    /**
     * Another article asked for while this page exists takes its arguments, and the page's view is
     * built again from them.
     */
    @Override
    public void updateView(Bundle b)
    {
        // Clearing before putAll ensures that no key from the previous article's arguments is left
        // behind.
        getArguments().clear();
        getArguments().putAll(b);
        // Detaching runs onDestroyView, which removes the listeners; attaching builds the view
        // again, reading the new arguments and registering the listeners again.
        getFragmentManager().beginTransaction().detach(this).attach(this).commit();
    }

    public void handleEvent(String eventName, Map<String, String> data) {
        if (m_model == null) {
            return;
        }
        if (eventName.equals(DataManager.EVT_PinsForThunderMountainPostReturned)) {
            String postId = data.get("postId");
            // Pin events for other posts are ignored; the pins themselves are read from the
            // controller by the post's content id.
            if (!postId.equals(m_model.ContentId)) {
                return;
            }
            LinearLayout section = (LinearLayout) getView().findViewById(R.id.activity_pin_claim_section);
            for(PinTemplate pin : NewsFeedController.getInstance().getPinsForActivity(postId)) {
                // Inflated with the section as parent for layout parameters but not attached, then
                // added one by one after setModel on the pin.
                ActivityPinView pinView = (ActivityPinView) m_inflater.inflate(R.layout.lib_activity_pin_view, section, false);
                pinView.setModel(pin);
                section.addView(pinView);
            }
        }
        else if (eventName.equals(DataManager.EVT_ImageLoaded)) {
            String url = data.get("url");
            // Image events for other URLs are ignored; the bitmap is read from the memory cache by
            // the same URL.
            if (url.equals(m_model.ImageUrl)) {
                setImage(ImageDataManager.getInstance().getBitmapFromMemCache(url));
            }
        }

        if (eventName.equals(DataManager.EVT_HighFiveUpdated)) {
            String activityId = data.get("activityId");
            // An empty id or a different activity's id leaves the page unchanged.
            if (activityId.isEmpty() || !activityId.equals(m_model.Id)) {
                return;
            }

            RelativeLayout layout = (RelativeLayout) this.getView().findViewById(R.id.nf_detail_relative_layout);
            LayoutInflater inflater = (LayoutInflater) this.getView().getContext()
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            HighFiveSentPopupContent hfContents = (HighFiveSentPopupContent) inflater.inflate(
                    R.layout.lib_high_five_sent_popup_content, layout, false);

            // m_childId comes from setModel; when no profile is found, the popup is added without
            // a child.
            ChildProfile profile = ChildDataManagerJNI.GetChildProfile(m_childId);
            if (profile != null) {
                hfContents.setChild(profile);
            }

            layout.addView(hfContents);
            m_model.IsHighFived = true;
            m_high5Button.setChecked(true);
            m_high5Button.setEnabled(false);

            // Removed after the first matching update so the popup appears only once per view; a
            // rebuilt view registers again.
            DataManager.getInstance().removeListener(DataManager.EVT_HighFiveUpdated, this);
        }
    }

    /**
     * Needs the view and the action buttons to exist, so onActivityCreated calls it only after
     * finding them. A null activity is logged and leaves m_model unchanged.
     */
    public void setModel(Activity activity)
    {
        if (activity == null)
        {
            Log.e(LOG_TAG, "Tried to show the activity 'null'. No activity shown.");
            return;
        }

        m_model = activity;

        setTitle(m_model.Title);
        setPostedTime(m_model.PublishedAt);

        // HasFetchedContent is set in the requestContent callback after Html is stored; once it is
        // set, the stored HTML is shown without a request.
        if (!m_model.HasFetchedContent)
        {
            requestContent();
        }
        else
        {
            setContent(m_model.Html);
        }

        setCategory(m_model.Category);

        // The result arrives as an EVT_ImageLoaded event matched by this URL.
        ImageDataManager.getInstance().loadImage(m_model.ImageUrl, 0, 0, false);
        // The result arrives as an EVT_PinsForThunderMountainPostReturned event matched by
        // ContentId.
        NewsFeedController.getInstance().requestPinsForThunderMountainPost(m_model.ContentId);

        if (m_model.IsChildActivity()) {
            m_high5Button.setVisibility(View.VISIBLE);
            m_childId = m_model.ChildId;

            if (!m_model.IsHighFived) {
                // The click marks the activity locally and disables the button; the sent popup
                // appears when EVT_HighFiveUpdated arrives for this id.
                m_high5Button.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        DataManagerJNI.SetAsHighFived(m_model.Id);
                        m_model.IsHighFived = true;
                        m_high5Button.setEnabled(false);
                    }
                });
            }
            else {
                m_high5Button.setChecked(true);
                m_high5Button.setEnabled(false);
            }

            // Child activities hide the Pinterest share action, the comment button and the comment
            // section; other activities show all three.
            m_shareBarPopup.setShareActionVisibility(R.id.share_bar_pinterest_button, false);
            m_commentButton.setVisibility(View.GONE);
            LinearLayout commentSection = (LinearLayout) this.getView().findViewById(R.id.comment_section);
            commentSection.setVisibility(View.GONE);
        }
        else {
            m_high5Button.setVisibility(View.GONE);
            m_shareBarPopup.setShareActionVisibility(R.id.share_bar_pinterest_button, true);
            m_commentButton.setVisibility(View.VISIBLE);
            LinearLayout commentSection = (LinearLayout) this.getView().findViewById(R.id.comment_section);
            commentSection.setVisibility(View.VISIBLE);
        }

        m_shareBarPopup.setActivityToShare(m_model);
        setCommentCount(m_model.CommentCount);
        m_favoriteButton.setActivityId(m_model.Id);

        ((CommentSection)getView().findViewById(R.id.comment_section)).setActivity(m_model);
    }

    private String getContentCss()
    {
        // Inserted into the style element of the page that getDisplayableHtml builds.
        return "body { font-family: HelveticaNeue; font-size: 100%; color: #555555 } a { color: #3366B5 }";
    }
    private String getDisplayableHtml(String inHtml)
    {
        String htmlBase = "<html><head><style type=\"text/css\" >%s</style></head><body>%s</body></html>";
        String css = getContentCss();
        // The CSS fills the first %s and the body the second; both are arguments, so a '%' such as
        // the "100%" in the CSS is not read as a format code. For example, "<p>Hi</p>" becomes
        // "<html><head><style ...>body {...}</style></head><body><p>Hi</p></body></html>".
        return String.format(htmlBase, css, inHtml);
    }

    private void requestContent()
    {
        RESTClient rest = RESTClient.getInstance();
        // The body is requested by the activity's content id.
        String contentRequest = "/tm_contents/" + m_model.ContentId;
        rest.performGETRequest(RESTClient.getServerUrl(), contentRequest, new JavaCallback() {
                public void run() {
                    String innerHtml = "";
                    try {
                        // The reply is a JSON array; the entry whose "tm_id" equals ContentId
                        // supplies "contents", and the last match wins. With no match or a parse
                        // error, innerHtml stays empty, an empty body is shown and the flag is
                        // still set.
                        JSONArray jsonArray = new JSONArray(m_response);
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject childJSONObject = jsonArray.getJSONObject(i);
                            if (childJSONObject.getString("tm_id").equals(m_model.ContentId)) {
                                innerHtml = childJSONObject.getString("contents");
                            }
                        }
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    m_model.Html = getDisplayableHtml(innerHtml);
                    // setContent checks for a view, because this callback may arrive after the
                    // view is gone.
                    setContent(m_model.Html);
                    m_model.HasFetchedContent = true;
                }
            }
        );
    }

    private void setTitle(String title)
    {
        TextView titleTextView = (TextView)this.getView().findViewById(R.id.nf_detail_title);
        titleTextView.setText(title);
    }

    private void setPostedTime(String postedAt)
    {
        TextView postedTextView = (TextView)this.getView().findViewById(R.id.nf_detail_posted_at);
        // The posted date string is shown as a relative "time ago" text.
        postedTextView.setText(LanguageUtils.getXAgoStringFromDateString(getActivity(), postedAt));
    }

    private void hideContentLoadSpinner()
    {
        ProgressBar spinner = (ProgressBar)this.getView().findViewById(R.id.nf_detail_content_load_spinner);
        spinner.setVisibility(View.GONE);
    }

    private void setContent(String content)
    {
        if( getView() != null )
        {
            hideContentLoadSpinner();
            WebView webView = (WebView) this.getView().findViewById(R.id.nf_detail_html);
            // No base URL is given, and the page is loaded as text/html in UTF-8.
            webView.loadDataWithBaseURL(null, content, "text/html", "UTF-8", null);
        }
    }

    private void setCommentCount(int count)
    {
        // The count is shown as plain digits on the comment button.
        m_commentButton.setText(Integer.toString(count));
    }

    private void setImage(Bitmap bitmap)
    {
        // Hide loading spinner, display image
        View imageLoadSpinner = getView().findViewById(R.id.nf_detail_image_load_spinner);
        // Called when the bitmap arrives through EVT_ImageLoaded, replacing the image spinner.
        imageLoadSpinner.setVisibility(View.GONE);
        ImageView image = (ImageView)getView().findViewById(R.id.nf_detail_image);
        image.setImageBitmap(bitmap);
    }

    private void setCategory(String category)
    {
        TextView categoryTextView = (TextView)this.getView().findViewById(R.id.nf_detail_category);
        categoryTextView.setText(category);
    }
}
