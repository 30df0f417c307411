package com.norbedor.iaparentapplib.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.AvatarManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.models.Avatar;

import it.sephiroth.android.library.widget.AbsHListView;
import it.sephiroth.android.library.widget.AdapterView;
import it.sephiroth.android.library.widget.HListView;

import java.util.ArrayList;
import java.util.Map;

import org.json.JSONObject;

/**
 * Horizontal avatar picker. The adapter holds N blank icons, then the loaded avatars, then N more
 * blanks, so the first and last real avatar can scroll to the centre. The selected icon is
 * enlarged, labelled "Select" and centred.
 */
public class AvatarSelector extends LinearLayout implements EventListener
{
	/**
	 * Constants
	 */
	protected static final String LOG_TAG = "AvatarSelector";
	/**
	 * Sizes are in dp. Each slot is the icon plus this padding on both sides, so a selected slot
	 * is 90 + 2 * 5 = 100 dp wide.
	 */
	private static final int AVATAR_PADDING_DP = 5;
	private static final int UNSELECTED_AVATAR_SIZE_DP = 75;
	private static final int SELECTED_AVATAR_SIZE_DP = 90;
	
	/**
	 * Private member variables
	 */
	private HListView m_listView;
	private Context m_context;
	private AvatarSelectorListAdapter m_listAdapter;
	/**
	 * Stores the currently selected avatar
	 */
	private AvatarIcon m_selectedAvatarIcon;
	/**
	 * The URL given to setSelectionToAvatarWithUrl, selected when its avatar is added later, until
	 * the user taps another
	 */
	private String m_avatarUrlToSelect;

	/**
	 * Used for blank space at the beginning/end of the list
	 */
	private int m_numberOfBlankSpacesPerSide;
	
	/**
	 * True only between a touch or fling start and idle. During that time onScroll resizes the
	 * centre icon; the programmatic smooth scroll does not.
	 */
	private boolean m_scrolling = false;
	private AbsHListView.OnScrollListener m_scrollListener;
	private AvatarSelectedListener m_avatarSelectedListener;
	
	/**
	 * Adapter for the list of avatars to display
	 */
	private class AvatarSelectorListAdapter extends ArrayAdapter<AvatarIcon>
	{
		public AvatarSelectorListAdapter(Context context, int textViewResourceId, ArrayList<AvatarIcon> objects)
		{
			super(context, textViewResourceId, objects);
		}
		@Override
		public View getView (int position, View convertView, ViewGroup parent)
		{
			// Each item is its own prebuilt AvatarIcon view, so convertView is ignored and no view
			// recycling takes place.
			return getItem(position);
		}
	}

	public AvatarSelector(Context context)
	{
		super(context);
		m_context = context;
	}

	public AvatarSelector(Context context, AttributeSet attrs)
	{
		super(context, attrs);
		m_context = context;
	}

	public AvatarSelector(Context context, AttributeSet attrs, int defStyle)
	{
		super(context, attrs, defStyle);
		m_context = context;
	}

	/**
	 * Adds an avatar's image to the list of avatars
	 */
	private void addAvatar(Avatar avatar)
	{
    	AvatarIcon avatarIcon = (AvatarIcon) LayoutInflater.from(m_context).inflate(R.layout.lib_avatar_icon, null);
    	avatarIcon.setModel(avatar);
    	// Inserts just before the trailing blanks. With 3 blanks per side and 6 items, the first
    	// avatar goes to index 3.
    	m_listAdapter.insert(avatarIcon, m_listAdapter.getCount() - m_numberOfBlankSpacesPerSide);
    	
    	/**
    	 * If this is the first avatar we're adding, or the one asked for, set it as selected.
    	 */
    	if (m_listAdapter.getCount() == m_numberOfBlankSpacesPerSide * 2 + 1 || avatar.SmallAvatarUrl.equals(m_avatarUrlToSelect))
    	{
    		setSelectedAvatar(m_listAdapter.getCount() - m_numberOfBlankSpacesPerSide - 1, true);
    	}
    	
    	m_listAdapter.notifyDataSetChanged();
    }
	
	/**
	 * Adds an empty space (or box) in the list
	 */
	private void addBlankAvatar()
	{
		AvatarIcon avatarIcon = (AvatarIcon) LayoutInflater.from(m_context).inflate(R.layout.lib_avatar_icon, null);
		// A blank slot has a model built from an empty JSON object.
		avatarIcon.setModel(new Avatar(new JSONObject()));
		m_listAdapter.add(avatarIcon);
		m_listAdapter.notifyDataSetChanged();
	}
	  
    /**
     * Converts a dimension in DP to PX based on the screen density
     */
	private int dpToPx(int dp)
	{
        float density = getContext().getResources().getDisplayMetrics().density;
        // Rounds up, e.g. 85 dp at density 1.5 is 127.5, giving 128 px.
        return (int) Math.ceil(dp * density);
    }
	
	public interface AvatarSelectedListener
	{
		public void onAvatarSelected(Avatar avatar);
	}
	
	
	/**
	 * Determines the index (in the list of avatars) of the avatar nearest the center
	 * of the visible items. 
	 * 
	 * If there is no obvious center, we return
	 * the index of the right-most item in the center group. For example, if we have
	 * items visible at indices [5, 6], we return 6.
	 */
	private int getCenterAvatarIndex()
	{
		int firstVisibleIndex = m_listView.getFirstVisiblePosition();
		int lastVisibleIndex = m_listView.getLastVisiblePosition();
		return (int)Math.ceil((firstVisibleIndex + lastVisibleIndex) / 2.0);
	}
	
	/**
	 * Returns the selected avatar
	 */
	public AvatarIcon getSelectedAvatar()
	{
		return m_selectedAvatarIcon;
	}
	
	@Override
	public void handleEvent(String eventName, Map<String, String> params)
	{
		// Avatars are appended in the order their load events arrive.
		if (eventName.equals(DataManager.EVT_AvatarLoaded))
		{
			Avatar avatar = AvatarManager.getInstance().getAvatarWithId(params.get("avatar_id"));
			addAvatar(avatar);
		}
	}

	@Override
	public void onDetachedFromWindow()
	{
		super.onDetachedFromWindow();
		DataManager.getInstance().removeListener(DataManager.EVT_AvatarLoaded, this);
	}
	
	@Override
	protected void onFinishInflate()
	{
		// Order matters here. The adapter and the blank padding must exist before any avatar is
		// added, because addAvatar inserts relative to the trailing blanks.
		m_listAdapter = new AvatarSelectorListAdapter(m_context, R.layout.lib_avatar_icon, new ArrayList<AvatarIcon>());
		
		m_listView = (HListView) findViewById(R.id.avatar_selector);		
		m_listView.setAdapter(m_listAdapter);
		populateBlankViews();
		
		// Registers before requesting, so no load event is missed. If avatars were already
		// fetched, they are added directly instead.
		DataManager.getInstance().addListener(DataManager.EVT_AvatarLoaded, this);
		AvatarManager avatarManager = AvatarManager.getInstance();
		if (!avatarManager.HasFetchedAvatars)
		{
		    avatarManager.requestAvatars();
		}
		else 
		{
		    for (Avatar avatar : avatarManager.getAvatars())
		    {
		        addAvatar(avatar);
		    }
		}
        
		m_scrollListener = new AbsHListView.OnScrollListener()
		{
			@Override
			public void onScrollStateChanged(AbsHListView view, int scrollState)
			{
                switch(scrollState)
                {
                	// Scrolling has stopped. Snap to the center item
                    case AbsHListView.OnScrollListener.SCROLL_STATE_IDLE:
                        m_scrolling = false;
                        Log.d(LOG_TAG, "Stopped scrolling, snap to center item");
                        int centerIndex = getCenterAvatarIndex();
                        setSelectedAvatar(centerIndex, true);
                        break;
                        
                    // Scrolling has started. Enlarge the center item, but don't snap to it
                    case AbsHListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL:
                    case AbsHListView.OnScrollListener.SCROLL_STATE_FLING:
                        m_scrolling = true;
                        // Focus gained here makes the next tap select an avatar instead of only
                        // focusing the list.
                        m_listView.requestFocus();
                        Log.d(LOG_TAG, "Scrolling. Enlarge center item but don't snap to it. Request focus");
                        break;
                }
			}

			@Override
			public void onScroll(AbsHListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) 
			{
			    if(m_scrolling) 
			    {
			        int centerIndex = getCenterAvatarIndex();
			        // While the user drags, the centre icon is only enlarged, with no snapping.
			        setSelectedAvatar(centerIndex, false);
			    }
			}
		};
		
		m_listView.setOnScrollListener(m_scrollListener);
		
		m_listView.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int index, long id)
			{
				// A tap while the list lacks focus only focuses it. A second tap selects the
				// avatar and reports it.
				if (!m_listView.hasFocus())
				{
					m_listView.requestFocus();
				}
				else
				{
					// Taps on blanks are clamped to the nearest real avatar.
					m_avatarUrlToSelect = null;
					setSelectedAvatar(index, true);
					
			    	AvatarIcon selectedAvatar = getSelectedAvatar();
			    	if (m_avatarSelectedListener != null)
			    	{
			    		m_avatarSelectedListener.onAvatarSelected(selectedAvatar.getModel());
			    	}
			    	else 
			    	{
			    		Log.w(LOG_TAG, "No callback registered for avatar selector. Register a callback to do something with the selected avatar");
					}
				}
			}
		});
	}
	
	/**
	 * Populates the left and right-most items with blank icons for padding
	 */
	private void populateBlankViews()
	{
		double screenWidth = (double)getResources().getDisplayMetrics().widthPixels;
		// Blanks per side = ceil((half screen - half a selected slot) / unselected slot). At 1080
		// px and density 2: (540 - 100) / 170 = 2.59, so 3 per side and 6 in total. This uses the
		// screen width, not this view's width.
		double avatarFieldSize = screenWidth / 2 - dpToPx(SELECTED_AVATAR_SIZE_DP + 2 * AVATAR_PADDING_DP) / 2.0;
		m_numberOfBlankSpacesPerSide = (int) Math.ceil(avatarFieldSize / (double)dpToPx(UNSELECTED_AVATAR_SIZE_DP + 2 * AVATAR_PADDING_DP));
		
		// We create a blank icon for each space we want to display on each side
		for (int i = 0; i < m_numberOfBlankSpacesPerSide * 2; i++)
		{
			addBlankAvatar();
		}
	}
	
	/**
	 * Set an avatar as the one to display in the display field, and optionally scroll to it.
	 * @param index The index of the avatar
	 * @param shouldScroll If true, the list will scroll such that this avatar is in the selected position
	 */
	private void setSelectedAvatar(int index, boolean shouldScroll)
	{
		// Clamps into the range of real avatars. With no avatars loaded, count is 2N, so index N
		// lands on the first trailing blank.
		if (index < m_numberOfBlankSpacesPerSide)
		{
			index = m_numberOfBlankSpacesPerSide;
		}
		else if (index >= m_listAdapter.getCount() - m_numberOfBlankSpacesPerSide)
		{
			index = m_listAdapter.getCount() - m_numberOfBlankSpacesPerSide - 1;
		}
		
		// The old icon is shrunk and cleared before m_selectedAvatarIcon is reassigned, since both
		// helpers act on that field.
		if (m_selectedAvatarIcon != null)
		{
	        // Reset the previous icon's size and text
	        setSelectedAvatarSize(UNSELECTED_AVATAR_SIZE_DP);
	        setSelectedAvatarText("");
		}
		
        // Set the icon at the given index as the new selected avatar icon
        m_selectedAvatarIcon = m_listAdapter.getItem(index);
		
        // Enlarge the selected avatar and add text to it
        setSelectedAvatarSize(SELECTED_AVATAR_SIZE_DP);
        setSelectedAvatarText("Select");

        if (shouldScroll)
        {
        	DisplayMetrics metrics = getResources().getDisplayMetrics();
        	// Same offset as in populateBlankViews, so the selected slot is centred: 540 - 100 =
        	// 440 px at 1080 px and density 2.
        	int leftInset = metrics.widthPixels / 2 - dpToPx(SELECTED_AVATAR_SIZE_DP + 2 * AVATAR_PADDING_DP) / 2;
        	m_listView.smoothScrollToPositionFromLeft(index, leftInset);
        }
	}
	
	/**
	 * Sets the size of the currently selected avatar.
	 * @param size The size in DP
	 */
	private void setSelectedAvatarSize(int size)
	{
		ImageView iconImageView = (ImageView)m_selectedAvatarIcon.findViewById(R.id.avatar_icon);
		// Truncates to int, unlike dpToPx, which rounds up.
		int sizeInPX = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, size, getResources().getDisplayMetrics()); 
		iconImageView.setLayoutParams(new LinearLayout.LayoutParams(sizeInPX, sizeInPX));
	}
	
	/**
	 * Set the "Select" text of the selected avatar.
	 * @param text The text
	 */
	private void setSelectedAvatarText(String text)
	{
		TextView tv = (TextView)m_selectedAvatarIcon.findViewById(R.id.select_label);
		tv.setText(text);
	}
	
	public void setAvatarSelectedListener(AvatarSelectedListener listener)
	{
		m_avatarSelectedListener = listener;
	}

	public void setSelectionToAvatarWithUrl(String avatarUrl)
	{
		// Falls back to the first real avatar if no URL matches. With duplicate URLs the last
		// match wins. The loop also visits blank entries.
		int selectedIndex = m_numberOfBlankSpacesPerSide;
		m_avatarUrlToSelect = avatarUrl;
		for(int i = 0; i < m_listAdapter.getCount(); ++i)
		{
			if(m_listAdapter.getItem(i).getModel().SmallAvatarUrl.equals(avatarUrl))
			{
				selectedIndex = i;
			}
		}
		setSelectedAvatar(selectedIndex, true);
	}
}
