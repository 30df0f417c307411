/*
 * Shows one news feed activity as a card and keeps it current as data arrives. setModel fills the
 * text fields, starts an image request and picks the action bar layout: a high-five button for
 * child activities, a comment count for the rest. After inflation the card listens to DataManager
 * for image-loaded and high-five events. handleEvent compares each event with the model the card
 * shows now, so a card that is bound again reacts only to its current activity. onDestroy
 * unregisters the listeners, and card, comment and share clicks open the detail page, the detail
 * page at its comments, or a share popup.
 */
package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.support.v4.app.FragmentActivity;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.TransitionDetails;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.fragments.FragmentArgumentNames;
import com.norbedor.iaparentapplib.fragments.NewsFeedDetail;
import com.norbedor.iaparentapplib.helpers.LanguageUtils;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.ChildProfile;

import java.util.Map;

public class NewsFeedCard extends FrameLayout implements EventListener
{
	private FavoriteToggle m_favoriteButton;
	private ToggleButton m_high5Button;
	private Button m_commentButton;
	private ImageButton m_shareBarButton;

	private ProgressBar m_loadingSpinner;
	private ImageView m_imageView;
	
	/**
	 * Activity shown now; replaced by every setModel call and read by the click handlers and
	 * handleEvent, so they always act on the latest bound activity.
	 */
	private Activity m_model;

	/**
	 * Built on the first share click and reused for every later click on this card.
	 */
	private SharingPopupWindow m_shareBarPopup;

	/**
	 * Pixel offsets passed to showAbove for the share popup; both are computed once in init from
	 * dimension resources.
	 */
	private int m_shareBarOffsetX = 0;
	private int m_shareBarOffsetY = 0;

	/**
	 * Child id of the last child activity bound, used to look up the profile shown in the
	 * high-five confirmation.
	 */
	private String m_childId = null;
	/**
	 * Confirmation view added inside the card after a high-five event for this activity; setModel
	 * removes it so it does not carry over to another activity.
	 */
	private HighFiveSentPopupContent m_highFiveSent = null;

	public NewsFeedCard(Context context) 
	{
		super(context);
		init();
	}

	public NewsFeedCard(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
	}

	public NewsFeedCard(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
	}
	
	/**
	 * The Y offset comes from one dimension, while X adds the card's horizontal padding to the
	 * share bar's own X offset.
	 */
	private void init()
	{
		Resources resources = getResources();
		m_shareBarOffsetY = resources.getDimensionPixelOffset(R.dimen.LIB_news_feed_share_bar_y_offset);

		m_shareBarOffsetX = resources.getDimensionPixelOffset(R.dimen.LIB_news_card_horizontal_padding);
		m_shareBarOffsetX += getResources().getDimensionPixelOffset(R.dimen.LIB_news_feed_share_bar_x_offset);
	}

	/**
	 * The image view's size at the time of the call is passed to the loader; the bitmap arrives
	 * later through an EVT_ImageLoaded event that handleEvent matches by URL.
	 */
	private void loadImageFromUrl(String url)
	{
		int width = m_imageView.getWidth();
		int height = m_imageView.getHeight();
		ImageDataManager.getInstance().loadImage(url, width, height, true);
	}
	
	/**
	 * Clears the bitmap of the previously bound activity and shows the spinner until the new image
	 * arrives.
	 */
	private void resetImage()
	{
		m_loadingSpinner.setVisibility(View.VISIBLE);
		m_imageView.setImageResource(android.R.color.transparent);
	}
	
	private void setCategory(String category)
	{
		TextView view = (TextView) findViewById(R.id.nf_card_category);
		view.setText(category);
	}
	
	private void setCommentCount(int count)
	{
		m_commentButton.setText(Integer.toString(count));
	}
	
	/**
	 * Hides the spinner that resetImage showed, ending the loading state.
	 */
	private void setImage(Bitmap image)
	{
		m_loadingSpinner.setVisibility(View.GONE);
		m_imageView.setImageBitmap(image);
	}

	private void setPostedTime(String publishedAt)
	{
		// The published date string is turned into relative "ago" text through LanguageUtils.
		String timeAgo = LanguageUtils.getXAgoStringFromDateString(getContext(), publishedAt);
		
		TextView view = (TextView) findViewById(R.id.nf_card_posted_at);
		view.setText(timeAgo);
	}
	
	private void setSummary(String text)
	{
		TextView view = (TextView) findViewById(R.id.nf_card_summary);
		view.setText(text);
	}

	private void setTitle(String title)
	{
		TextView view = (TextView) findViewById(R.id.nf_card_title);
		view.setText(title);
	}

	/**
	 * Every registered card receives every event, so each branch checks the event's attribute
	 * against this card's model and ignores events for other activities or images.
	 */
	@Override
	public void handleEvent(String event, Map<String, String> attributes)
	{		
		if(event.equals(DataManager.EVT_HighFiveUpdated))
		{
			String actId = attributes.get("activityId");

			if (!actId.isEmpty() && actId.equals(m_model.Id) )
			{				
				// The confirmation is inflated with attach set to false and then added explicitly,
				// so it joins the card's relative layout as a new child.
				RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.nf_card_relative_layout);
				LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);

				m_highFiveSent = (HighFiveSentPopupContent)inflater
						.inflate(R.layout.lib_high_five_sent_popup_content, relativeLayout, false);

				// With no profile found, the confirmation is still added, only without a child set
				// on it.
				ChildProfile profile = ChildDataManagerJNI.GetChildProfile(m_childId);

				if (profile != null)
				{
					m_highFiveSent.setChild(profile);
				}

				relativeLayout.addView(m_highFiveSent);
				// Marking the model keeps a later setModel with the same activity showing the
				// checked, disabled button instead of an active one.
				m_model.IsHighFived = true;

				m_high5Button.setChecked(true);
				m_high5Button.setEnabled(false);
			}

		}

		if(event.equals(DataManager.EVT_ImageLoaded))
		{
			String url = attributes.get("url");
			
			if (!url.isEmpty() && url.equals(m_model.ImageUrl))
			{
				ImageDataManager manager = ImageDataManager.getInstance();
				// The loader reports only the URL, so the bitmap is read back from the memory
				// cache by that URL.
				Bitmap bitmap = manager.getBitmapFromMemCache(url);
				setImage(bitmap);
			}
		}
	}
	
	public void onDestroy()
	{
		stopHandlingEvents();
	}

	/**
	 * The child views exist only once inflation finishes, so view lookups and listeners are set
	 * here and not in the constructors.
	 */
	@Override
	public void onFinishInflate()
	{
		super.onFinishInflate();
		// Registration starts here and is paired with onDestroy, which removes both listeners.
		startHandlingEvents();
		
		m_loadingSpinner = (ProgressBar) findViewById(R.id.nf_card_image_load_spinner);
		m_imageView = (ImageView) findViewById(R.id.nf_card_image);
		
		setOnClickListener(new View.OnClickListener() 
		{	
			@Override
			public void onClick(View v)
			{
				TransitionManager.getInstance().goToNewsFeedDetail(m_model);
			}
		});

		m_favoriteButton = (FavoriteToggle) findViewById(R.id.action_bar_fav_button);
		m_high5Button = (ToggleButton) findViewById(R.id.action_bar_highfive_button);
		// Hidden until setModel binds a child activity.
		m_high5Button.setVisibility(GONE);


		m_commentButton = (Button) findViewById(R.id.action_bar_comment_button);
		m_commentButton.setOnClickListener (new View.OnClickListener()
		{			
			@Override
			public void onClick(View v)
			{
				// Opens NewsFeedDetail for the current activity with SCROLL_TO_BOTTOM set, so the
				// page opens at its comments.
				TransitionDetails details = new TransitionDetails(m_model.Title, NewsFeedDetail.class);
				details.getBundle().putString(FragmentArgumentNames.ACTIVITY_ID, m_model.Id);
				details.getBundle().putBoolean(FragmentArgumentNames.SCROLL_TO_BOTTOM, true);

				TransitionManager.getInstance().openPage(details);
			}
		});

		m_shareBarButton = (ImageButton) findViewById(R.id.action_bar_share_button);
		m_shareBarButton.setOnClickListener(new View.OnClickListener() 
		{
			@Override
			public void onClick(View v) 
			{				
				if (m_shareBarPopup == null)
				{
					// The cast requires the card's context to be a FragmentActivity.
					m_shareBarPopup = new SharingPopupWindow((FragmentActivity)getContext());
				}

				// A click while the popup is already showing does nothing.
				if (!m_shareBarPopup.isShowing()) 
				{				
					// if the act is child hide the pinterest share icon
					m_shareBarPopup.setShareActionVisibility(R.id.share_bar_pinterest_button, !m_model.IsChildActivity());

					// The activity is set on every opening, so a reused popup always shares the
					// currently bound model.
					m_shareBarPopup.setActivityToShare(m_model);
					m_shareBarPopup.showAbove(m_shareBarButton, m_shareBarOffsetX, m_shareBarOffsetY);
				}
			}
		});

	}

	/**
	 * Must run after inflation because it uses the views found in onFinishInflate. Since a card
	 * can be bound again, it resets each piece of state left by the previous model: the image, the
	 * confirmation view, the high-five button and the comment button visibility.
	 */
	public void setModel(final Activity model)
	{
		m_model = model;
		
		resetImage();
		setTitle(model.Title);
		setPostedTime(model.PublishedAt);
		setSummary(model.Summary);
		setCategory(model.Category);
		loadImageFromUrl(model.ImageUrl);
		
		m_favoriteButton.setActivityId(m_model.Id);

		// Drops a high-five confirmation left over from the previously bound activity.
		if (m_highFiveSent != null)
		{
			RelativeLayout relativeLayout = (RelativeLayout) findViewById(R.id.nf_card_relative_layout);
			relativeLayout.removeView(m_highFiveSent);
			m_highFiveSent = null;
		}

		if (m_model.IsChildActivity())
		{
			m_high5Button.setVisibility(View.VISIBLE);
			m_childId = m_model.ChildId;

			// Not yet high-fived: the button is unchecked and enabled, and a click calls the
			// native SetAsHighFived, marks the model and disables the button so it cannot be sent
			// twice.
			if (!m_model.IsHighFived)
			{
				m_high5Button.setOnClickListener (new View.OnClickListener()
				{
					@Override
					public void onClick(View v)
					{

						DataManagerJNI.SetAsHighFived(m_model.Id);

						m_model.IsHighFived = true;
						m_high5Button.setEnabled(false);
					}
				});
				m_high5Button.setChecked(false);
				m_high5Button.setEnabled(true);

			}
			else
			{
				m_high5Button.setChecked(true);
				m_high5Button.setEnabled(false);
			}

			// Child activities show no comment button or count.
			m_commentButton.setVisibility(View.GONE);
		}
		else
		{
			setCommentCount(model.CommentCount);
			m_commentButton.setVisibility(View.VISIBLE);
			m_high5Button.setVisibility(GONE);

		}
	}

	/**
	 * Registers this card for both event names that handleEvent understands.
	 */
	public void startHandlingEvents()
	{
		DataManager.getInstance().addListener(DataManager.EVT_ImageLoaded, this);
		DataManager.getInstance().addListener(DataManager.EVT_HighFiveUpdated, this);
	}

	public void stopHandlingEvents()
	{
		DataManager.getInstance().removeListener(DataManager.EVT_ImageLoaded, this);
		DataManager.getInstance().removeListener(DataManager.EVT_HighFiveUpdated, this);
	}

}
