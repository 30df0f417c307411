package com.norbedor.iaparentapplib;

import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.View;

import com.norbedor.iaparentapplib.controllers.AnalyticsManager;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.fragments.BasicView;
import com.norbedor.iaparentapplib.ui.VideoTextureView;
import com.viewpagerindicator.PageIndicator;

/** 
 * First run introduction.
 * 
 * Plays a looping introduction video and shows a pager of introduction
 * pages. There is a skip button to allow the user to exit.
 */
public class Tutorial extends FragmentActivity
{
	/**
	 * Overridden method
	 * DO NOT CALL, called internally upon object instantiation.
	 * 
	 * <p> Loads the video view and its controls. </p>
	 * 
	 * <p> Loads a viewpager and indicator</p>
	 * 
	 * @param	savedInstanceState
	 */
	@Override
	protected void onCreate (Bundle savedInstanceState)
	{
		super.onCreate (savedInstanceState);
		
		// Set orientation based on display variable
		setRequestedOrientation(getResources().getBoolean(R.bool.LIB_display_portrait) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		setContentView (R.layout.lib_tutorial);
		
		m_videoView = (VideoTextureView)findViewById(R.id.intro_video);
        loadVideo ();
        loadPager ();
	}
	
	// ---------- Private Methods --------------------------
	
	/**
     * Loads a video and has it repeat on loop till
     * the viewer exits.
     */
	private void loadVideo ()
	{
		try
		{
			// An android.resource URI addresses the raw video by package name and resource id.
			Uri videoUri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.lib_first_user_flow);
			Log.d("TutorialVideo","videoUri = " + videoUri.toString());
			m_videoView.setSource (videoUri);
		}
		catch (Exception e)
		{
			// A load failure is only logged; looping and focus are still applied.
			Log.d ("Introduction", "Video Load Exception");
		}
		
		m_videoView.setLooping(true);
		m_videoView.requestFocus();
	}
  
    /**
     * Fires to give the ability for the user to skip
     * the introduction.
     * 
     * @param	view
     */
    public void onSkipClicked (View view)
    {
	    // The page shown, not m_position, which getItem sets to the page the adapter created last.
	    AnalyticsManager.LogParentPortalAction("ftue", m_pager.getCurrentItem()+"_skip", "");
	    finish();
    }
    

	/**
     * Displays the introduction pages.
     * 
     * <p> Attaches a page indicator to the pager and logs each selected page </p>
     * 
     * <p> Adds the screen transitions to the adaptor used to render the result </p>
     *       
     */
    private void loadPager()
    {
        m_pager = (ViewPager)findViewById(R.id.intro_pager);
        m_pagerAdapter = new ScreenSlidePagerAdapter(getSupportFragmentManager());
        m_pager.setAdapter(m_pagerAdapter);
        
        final PageIndicator pageIndicator = (PageIndicator)findViewById(R.id.intro_indicator);
        pageIndicator.setViewPager(m_pager);
        // onPageSelected is not called for the initial page, so the first page is logged here.
        AnalyticsManager.LogParentPortalAction("ftue", m_position + "_" + getApplicationContext().getString(R.string.LIB_intro_block_1), "");
        pageIndicator.setOnPageChangeListener(new ViewPager.OnPageChangeListener()
        {
			@Override
			public void onPageScrollStateChanged(int state)
			{
			}

			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels)
			{
			}

			@Override
			public void onPageSelected(int nPage)
			{
				// Only positions 0 to 2 exist, matching getCount.
				if (nPage == 0)
				{
					AnalyticsManager.LogParentPortalAction("ftue", nPage + "_" + getApplicationContext().getString(R.string.LIB_intro_block_1), "");
				}
				else if (nPage == 1)
				{
					AnalyticsManager.LogParentPortalAction("ftue", nPage + "_" + getApplicationContext().getString(R.string.LIB_intro_block_2), "");
				}
				else if (nPage == 2)
				{
					AnalyticsManager.LogParentPortalAction("ftue", nPage + "_" + getApplicationContext().getString(R.string.LIB_intro_block_3), "");
				}
			}
        });
    }
    
	/**
	 *	Handles swiping left and right on Viewpager
	 */
    private class ScreenSlidePagerAdapter extends FragmentStatePagerAdapter
    {
    	public ScreenSlidePagerAdapter(FragmentManager fm)
    	{
    		super(fm);
    	}
    	
    	@Override
    	public int getCount()
    	{
    		// Must match the three layouts chosen in getItem.
    		return 3;
    	}
    	
    	@Override
    	public Fragment getItem(int position)
    	{
    		BasicView fragment = new BasicView();
    		// Any position other than 1 or 2 gets the first page layout.
    		int viewId = R.layout.lib_tutorial_page_1;
    		if (position == 1) {
    			viewId = R.layout.lib_tutorial_page_2;
    		} else if (position == 2) {
    			viewId = R.layout.lib_tutorial_page_3;
    		}
    		
    		m_position = position;
    		
    		Bundle extras = new Bundle();
    		// The layout id travels under MainActivityLib.INTENT_LAYOUT_ID, the key BasicView is
    		// given.
    		extras.putInt (MainActivityLib.INTENT_LAYOUT_ID, viewId);
    		fragment.setArguments (extras);
    		fragment.onSaveInstanceState (extras);
    		return fragment;
    	}
    }
    
    public void onSignInClicked (View view)
    {
    	finish ();
    	LoginManager.getInstance().login ();
    }
	
	// ---------- Private Variables ------------------------
	private int m_position = 0;
	private PagerAdapter m_pagerAdapter;
    private ViewPager m_pager;
	private VideoTextureView m_videoView;

}
