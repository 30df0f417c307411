/*
 * Hosts the parent portal as a fragment activity whose pages are fragments stacked in
 * R.id.fragment_container. onCreate records itself as the static instance, runs one-time native
 * and login setup guarded by static flags, registers a receiver for connectivity prompts, builds
 * the drawer menu and puts a NewsFeed fragment at the root. Navigation requests arrive as intent
 * extras, at creation or through onNewIntent, and go through addContent, which updates the showing
 * page, pops back to an earlier one or adds a new one over it. A back-stack listener tells each
 * page that becomes visible, and back with an empty stack returns to the game. onDestroy clears
 * the static state so the next instance redoes the setup.
 */
package com.norbedor.iaparentapplib;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;

import com.norbedor.iaparentapplib.controllers.AnalyticsManager;
import com.norbedor.iaparentapplib.controllers.AvatarManager;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.NotificationManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.fragments.CategoryNewsFeed;
import com.norbedor.iaparentapplib.fragments.FragmentTitle;
import com.norbedor.iaparentapplib.fragments.NewsFeed;
import com.norbedor.iaparentapplib.fragments.NewsFeedDetail;
import com.norbedor.iaparentapplib.helpers.PPAppHelper;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.jni.IACommonJNI;
import com.norbedor.iaparentapplib.sharing.Sharing;
import com.norbedor.iaparentapplib.ui.menu.DrawerList;
import com.norbedor.iaparentapplib.web.RESTClient;
import com.unity3d.player.UnityPlayer;

import java.util.Map;

public class MainActivityLib extends FragmentActivity implements EventListener {
	// ---------- Public variables --------------------------
	public static final String INTENT_CLEAR_BACKSTACK 	= "clear_backstack";
	public static final String INTENT_PAGE_NAME 		= "page_name";
	public static final String INTENT_LAYOUT_ID 		= "layout_id";
	public static final String INTENT_SHOW_CLOSE 		= "show_close";
	/**
	 * Holds the fully qualified class name of the page to show; addContent instantiates it by that
	 * name and uses the same string as the fragment tag and back-stack lookup key, with NewsFeed
	 * as the default.
	 */
	public static final String INTENT_NEXT_FRAG_ID 		= "next_frag_id";
	
	public static final Boolean TRANSITION_CLEAR_BACKSTACK	= true;
	public static final Boolean TRANSITION_KEEP_BACKSTACK 	= false;
	public static final Boolean TRANSITION_SHOW_FAV		= false;
	
	/**
	 * Returns the activity set in onCreate and cleared in onDestroy; a null result is logged with
	 * a stack trace of the caller but still returned, so callers must handle null.
	 */
	public static MainActivityLib GetInstance() { 
		if (Instance == null) {
			Log.w ("MainActivityLib", "MainActivityLib.GetInstance() - instance is null. Logging stacktrace");
			Thread.dumpStack ();
		}
		return Instance; 
	}
	/**
	 * Attempt to get the context from either the running game activity, or from the MainActivityLib instance if it's active.
	 * @return	The application context
	 */
	public static Context IAApplicationContext()
	{
		Context context = null;
		if (Instance != null)
		{
			context = Instance.getApplicationContext ();
		}
		else
		{
			//Attempt to get the context from unity:
			try
			{
				// Without an instance the context comes from Unity's current activity; if that
				// access throws UnsatisfiedLinkError the error is logged and null is returned, as
				// it is when Unity has no current activity.
				if (UnityPlayer.currentActivity != null)
					context = UnityPlayer.currentActivity.getApplicationContext ();
			}
			catch (UnsatisfiedLinkError e)
			{
				Log.e ("PlatformInterface_JNI.java", "Attempted to get context from Unity in a non-unity build. Bad things will now happen.");
			}
		}
		return context;
	}
	
	// ---------- Public Methods ---------------------------
	@Override
	public void handleEvent (String evt, Map<String, String> params)
	{
		// Receives the two DataManager events registered in onCreate; any other event name is
		// ignored. For the SSL event the params map supplies the title and message keys.
		if (evt.equals (DataManager.EVT_DisplayLoginPrompt))
		{
			LoginManager.getInstance().displayLogInPrompt (this);
		}
		else if (evt.equals (DataManager.EVT_DisplaySSLFailureDialog))
		{
			String message = params.get("message");
			String title = params.get ("title");
			showSSLFailureDialog (title, message);
		}
	}
	
	/**
	 * Does nothing when no view has focus, since the window token comes from the focused view.
	 */
	public void hideSoftKeyboard ()
	{
        View view = this.getCurrentFocus();
        if (view != null)
        {
            InputMethodManager imm = (InputMethodManager)getSystemService (Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow (view.getWindowToken (), InputMethodManager.HIDE_NOT_ALWAYS);
        }
	}
	
	@Override
	public void onBackPressed() {
	   // An empty back stack means only the root NewsFeed is showing, so back hands control to the
	   // game through PPAppHelper instead of popping.
	   if (getSupportFragmentManager ().getBackStackEntryCount() == 0) {
	       PPAppHelper.ReturnToGame ();
	   } else {
		   super.onBackPressed();
	   }
	}
	
	/**
	 * Pops one entry synchronously so the fragment shown afterwards can be read at once and
	 * reported, together with the one before it, as a close_button navigation.
	 */
	public void popBackStackImmediate ()
	{
		FragmentManager fm = getSupportFragmentManager();
		Fragment oldFragment = fm.findFragmentById(R.id.fragment_container);
		getSupportFragmentManager().popBackStackImmediate();
		Fragment newFragment = fm.findFragmentById(R.id.fragment_container);
		
		// Send analytic event
		AnalyticsManager.LogNavigationEvent(oldFragment.getClass().getSimpleName(), newFragment.getClass().getSimpleName(), "close_button", "");
	}
	
	public void showSSLFailureDialog(String title, String message)
	{
		// The dialog is not cancelable and has no buttons. The reference is kept so onDestroy can
		// dismiss it, and a dialog shown before is dismissed first so that only one stays.
		if (null != m_sslFailureDialog) {
			m_sslFailureDialog.dismiss ();
		}
		m_sslFailureDialog = new AlertDialog.Builder (this)
    	.setTitle (title)
    	.setMessage (message)
    	.setCancelable (false)
    	.show ();
	}
	
	/**
	 * Flips the start-edge drawer between open and closed using the layout found by initMenu, so
	 * initMenu must have run first.
	 */
	public void toggleMenu (View view)
	{
		if (m_drawerLayout.isDrawerOpen(Gravity.START|Gravity.LEFT)) {
	        m_drawerLayout.closeDrawer(Gravity.START|Gravity.LEFT);
	     } else {
	        m_drawerLayout.openDrawer(Gravity.START|Gravity.LEFT);
	     }
	}

	// ---------- Override Methods -------------------------
	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
	    View v = getCurrentFocus();
	    
	    // When an EditText has focus, a finger lifted outside its bounds hides the keyboard; the
	    // event is passed to the superclass in every case.
	    if (v instanceof EditText) {
	        int[] location = new int[2];
	        v.getLocationOnScreen(location);
	                
	        // Converts the raw screen point into the coordinates of the EditText's parent by
	        // subtracting the view's screen position and adding its left and top. Example: left
	        // 20, right 220, view at screen x 120 and raw x 300 give 300 + 20 - 120 = 200, inside
	        // 20..220, so the keyboard stays.
	        float x = ev.getRawX() + v.getLeft() - location[0];
	        float y = ev.getRawY() + v.getTop() - location[1];
	
	        // x equal to getRight counts as outside, while y equal to getBottom still counts as
	        // inside.
	        if (ev.getAction() == MotionEvent.ACTION_UP
	            && (x < v.getLeft() || x >= v.getRight() || y < v.getTop() || y > v.getBottom())) {
	
	            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	            imm.hideSoftInputFromWindow(getWindow().getCurrentFocus().getWindowToken(), 0);
	        }
	    }
	    return super.dispatchTouchEvent(ev);
	}
	
	@Override
	protected void onCreate (Bundle savedInstanceState) {
		// Set before super.onCreate, so GetInstance already returns this activity while the
		// superclass restores any saved fragments.
		Instance = this;
		
		Intent calledWithIntent = getIntent ();
		Bundle extras = calledWithIntent.getExtras ();
		if (extras != null) {
			// The public static flag changes only when the launching intent carries this extra;
			// otherwise it keeps its earlier value.
			if (extras.containsKey ("IsRunningInsideChildApp")) {
				IsRunningInChildApp = extras.getBoolean ("IsRunningInsideChildApp");
			}
		}
		
		super.onCreate (savedInstanceState);
		// Set orientation based on display variable
		setRequestedOrientation(getResources().getBoolean(R.bool.LIB_display_portrait) ? ActivityInfo.SCREEN_ORIENTATION_PORTRAIT : ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		
		// Show a dialog when a connectivity prompt is broadcast
		m_notificationReceiver = new BroadcastReceiver ()
        {
		    @Override
		    public void onReceive(Context context, Intent intent)
		    {
		    	new AlertDialog.Builder (context)
		    	.setTitle (context.getString(R.string.LIB_connection_required))
		    	.setMessage (context.getString(R.string.LIB_action_requires_internet_connection))
		    	.setPositiveButton("Ok", new DialogInterface.OnClickListener ()
		        {
		            public void onClick (DialogInterface dialog, int id)
		            {
		                dialog.dismiss ();
		            }
		        })
		    	.show ();
		    }
        };
        
        //Use the application context, falling back to Unity's if it's null:
        Context context = getApplicationContext();
        // This context is used only to read the action name for the intent filter below.
        if (context == null)
		{
			if(UnityPlayer.currentActivity != null)
				context = UnityPlayer.currentActivity.getApplicationContext();
		}
        
        IntentFilter intentFilter = new IntentFilter ();
        // The receiver answers broadcasts whose action is the LIB_INTENT_SHOW_CONNECTIVITY_PROMPT
        // string; onDestroy unregisters it.
        intentFilter.addAction (context.getString(R.string.LIB_INTENT_SHOW_CONNECTIVITY_PROMPT));
        
        // Register Receiver
        registerReceiver(m_notificationReceiver, intentFilter);
        
        //Load the content
        setContentView (R.layout.lib_activity_lib_main);
        
        //Only do stuff if we've not initialised them already.
        if (false == s_hasInitialisedIACommon) {
        	// The static flags hold these setups to one run while they stay set; onDestroy resets
        	// both, so the next onCreate runs them again.
        	IACommonJNI.InitIACommonJNI ();
        	s_hasInitialisedIACommon = true;
        }
        if (false == s_hasInitialisedLoginMgr) {
        	LoginManager.init ();
        	s_hasInitialisedLoginMgr = true;
        }
        
        //Some initialisation
        LoginManager.getInstance().startDIDServiceConnection ();
        
        // Avatars are requested only while HasFetchedAvatars is false, so a recreated activity
        // does not fetch them again.
        AvatarManager avatarManager = AvatarManager.getInstance();
        if(!avatarManager.HasFetchedAvatars)
        	avatarManager.requestAvatars();
        
        NotificationManager.init ();
        initBackStack ();
        initMenu ();
        showNewsFeed ();
        // A page asked for while the portal was closed (a push opened from the game) opens over the news feed
        if (extras != null && extras.containsKey (INTENT_NEXT_FRAG_ID)) {
        	// showNewsFeed commits asynchronously; executing the pending transactions first makes
        	// the NewsFeed the current fragment that addContent hides and names the back-stack
        	// entry after.
        	getSupportFragmentManager ().executePendingTransactions ();
        	addContent (extras);
        }
        
        // Both listeners are removed in onDestroy under the same event names.
        DataManager.getInstance().addListener (DataManager.EVT_DisplayLoginPrompt, this);
        DataManager.getInstance().addListener (DataManager.EVT_DisplaySSLFailureDialog, this);
        // A sign-in asked for while the portal was closed (a push opened from the game)
        if (extras != null && extras.getBoolean (DataManager.EVT_DisplayLoginPrompt)) {
        	LoginManager.getInstance().displayLogInPrompt (this);
        }
        
        //Check if the activity has been created for the first time, if so start our tutorial
        if(DataManagerJNI.IsFirstRun())
        {
        	// IsFirstRun stays true until SetIsNotFirstRun is called, so the Tutorial opens only
        	// on that first creation; it is started over the portal, which stays underneath.
        	Intent introIntent = new Intent(this, Tutorial.class);
	    	startActivity(introIntent);
	    	DataManagerJNI.SetIsNotFirstRun();
        }
	}

	@Override
	public boolean onCreateOptionsMenu (Menu menu)
	{
		// Returning false means no options menu is displayed.
		return false;
	}

	@Override
	protected void onActivityResult (int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult (requestCode, resultCode, data);
		// The sharing providers start their requests on this activity; their results go on to the sharing fragment.
		Fragment sharing = getSupportFragmentManager ().findFragmentByTag (Sharing.SHARING_FRAGMENT_TAG);
		// Without a sharing fragment present the result goes only to the superclass.
		if (null != sharing) {
			sharing.onActivityResult (requestCode, resultCode, data);
		}
	}
	
	@Override
	protected void onDestroy ()
	{
		// Static state is cleared so GetInstance reports null and a later onCreate redoes the
		// one-time setup. A loading mask still showing is dismissed first.
		hideLoadingMask ();
		s_loadingMask = null;
		s_hasInitialisedIACommon = false;
		s_hasInitialisedLoginMgr = false;
		Instance = null;
		Log.d ("testlog", "testlog destroy");
		
		super.onDestroy ();
		if (null != m_notificationReceiver) {
			unregisterReceiver (m_notificationReceiver);
		}
		
		// Stops the service connection that onCreate started through startDIDServiceConnection.
		LoginManager.getInstance ().stopDIDService ();
		DataManager.getInstance().removeListener (DataManager.EVT_DisplayLoginPrompt, this);
		DataManager.getInstance().removeListener (DataManager.EVT_DisplaySSLFailureDialog, this);
		if (null != m_sslFailureDialog) {
			m_sslFailureDialog.dismiss ();
		}
		hideLoadingMask ();
	}
	
	@Override
	protected void onNewIntent (Intent intent)
	{
		super.onNewIntent (intent);
		// Extras of an intent delivered to the running instance go through the same addContent
		// path as at creation; null extras select NewsFeed.
		addContent (intent.getExtras());
	}

	@Override
	public boolean onOptionsItemSelected (MenuItem item)
	{
		return super.onOptionsItemSelected (item);
	}

	@Override
	protected void onResume()
	{
		super.onResume();
		// While RESTClient refuses new requests, each resume shows the check-for-updates text in
		// the same non-cancelable dialog used for SSL failures, which replaces any earlier one.
		if (!RESTClient.canMakeNewRequests()) {
			showSSLFailureDialog (getApplicationContext().getString(R.string.LIB_check_for_updates), getApplicationContext().getString(R.string.LIB_check_for_updates_message));
		}
	}
	
	@Override
    protected void onStart()
    {
        super.onStart();
    }
	
	@Override
    protected void onStop()
    {
		
        super.onStop();
    }
	
	/**
	 * Only logs the trim level; nothing is released here.
	 */
	@Override
	public void onTrimMemory(int level) {

	    // Determine which lifecycle or system event was raised.
	    switch (level) {

	        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW:
	        	Log.w ("onTrimMemory", "TRIM_MEMORY_RUNNING_LOW");
	            break;

	        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_CRITICAL:
	        	Log.w ("onTrimMemory", "TRIM_MEMORY_RUNNING_CRITICAL");
	            break;

	        case ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN:
	        	Log.d ("onTrimMemory", "TRIM_MEMORY_UI_HIDDEN");
	            break;

	        case ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE:
	        	Log.i ("onTrimMemory", "TRIM_MEMORY_RUNNING_MODERATE");
	            break;

	        case ComponentCallbacks2.TRIM_MEMORY_BACKGROUND:
	        	Log.d ("onTrimMemory", "TRIM_MEMORY_BACKGROUND");
	            break;

	        case ComponentCallbacks2.TRIM_MEMORY_MODERATE:
	        	Log.i ("onTrimMemory", "TRIM_MEMORY_MODERATE");
	            break;

	        case ComponentCallbacks2.TRIM_MEMORY_COMPLETE:
	        	Log.d ("onTrimMemory", "TRIM_MEMORY_COMPLETE");
	            break;

	        default:
	        	Log.e ("onTrimMemory", "Unknown memory trim level '" + level + "'");
	            break;
	    }
	}
	
	// ---------- Private Methods --------------------------
	/***
	 * Loads content into screen layout
	 */
	private void addContent (Bundle extras) {
		// Chooses among three outcomes for the requested class name: update the page already
		// showing, pop back to a page shown earlier, or add a new page over the current one. A
		// NewsFeed request never adds a fragment here, since showNewsFeed keeps NewsFeed as the
		// root.
		String nextFrag = NewsFeed.class.getName ();
		if (extras != null) {
			nextFrag = extras.getString (INTENT_NEXT_FRAG_ID, NewsFeed.class.getName ());
		} 
		
		FragmentManager fm = getSupportFragmentManager ();
		Fragment currFragment = fm.findFragmentById (R.id.fragment_container);
		// Same class name means same page, so it gets the new extras through updateView instead of
		// being replaced; every fragment in this container must therefore be a FragmentTitle.
		if (currFragment != null && currFragment.getClass().getName().compareTo (nextFrag) == 0) {
			FragmentTitle basicFragment = (FragmentTitle)currFragment;
			basicFragment.updateView (extras);
		} else {
			if (clearBackStackIfNecessary (extras, currFragment, nextFrag)) {
				//Need to update the current fragment
				currFragment = fm.findFragmentById (R.id.fragment_container);
			}
			// Each back-stack entry is named after the fragment it hid. Example: NewsFeed, then A
			// added (entry "NewsFeed"), then B added (entry "A"); asking for A pops the "A" entry,
			// removing B and showing A again, while asking for NewsFeed pops both entries.
			if (fm.popBackStackImmediate(nextFrag, FragmentManager.POP_BACK_STACK_INCLUSIVE)) {
				FragmentTitle basicFragment = (FragmentTitle)fm.findFragmentByTag(nextFrag);
				// Send analytic event
				AnalyticsManager.LogNavigationEvent(currFragment.getClass().getSimpleName(), basicFragment.getClass().getSimpleName(), "", "");
				
				if (basicFragment != null) {
					basicFragment.updateView (extras);
				}
			} else {
				// A NewsFeed request with nothing popped only logs the navigation.
				if (false == nextFrag.equals(NewsFeed.class.getName())) {
					Fragment newFragment = createFragment(nextFrag, extras);

					// Send analytic event
					AnalyticsManager.LogNavigationEvent(currFragment.getClass().getSimpleName(), newFragment.getClass().getSimpleName(), "", "");

					FragmentTransaction ft = fm.beginTransaction ();
					ft.setCustomAnimations (R.anim.lib_trans_fade_in, R.anim.lib_trans_fade_out, R.anim.lib_trans_fade_in, R.anim.lib_trans_fade_out);
					// The current page is hidden, not removed, so a pop shows it again with its
					// state; the entry is named after it, which is the name the pops in addContent
					// and clearBackStackIfNecessary search for.
					if (currFragment != null) {
						ft.hide (currFragment);
					}
					ft.add (R.id.fragment_container, newFragment, nextFrag);
					ft.addToBackStack (currFragment.getClass().getName());
					ft.commit ();
				} else {
					// Send analytic event
					AnalyticsManager.LogNavigationEvent(currFragment.getClass().getSimpleName(), "NewsFeed", "", "");
				}
			}
		}
	}
	
	/**
	 * Returns to the root when the extras set INTENT_CLEAR_BACKSTACK or when leaving a
	 * CategoryNewsFeed for anything but a NewsFeedDetail. Popping inclusive to the entry named
	 * NewsFeed removes the entries above the root; the result is true only if a pop happened,
	 * which tells addContent to read the current fragment again.
	 */
	private boolean clearBackStackIfNecessary (Bundle extras, Fragment currFragment, String nextFrag) {
		if ((null != extras && extras.getBoolean (INTENT_CLEAR_BACKSTACK, false)) ||
				(currFragment.getClass().getName().equals (CategoryNewsFeed.class.getName()) && 
				!nextFrag.equals(NewsFeedDetail.class.getName()))) {
			FragmentManager fm = getSupportFragmentManager ();
			return fm.popBackStackImmediate (NewsFeed.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
		}
		return false;
	}
	private Fragment createFragment (String fragString, Bundle extras) {
		// Fragment.instantiate builds the class by name through its no-argument constructor; all
		// the extras are put into a new arguments Bundle, which stays empty when extras is null,
		// so navigation keys reach the fragment as well.
		Fragment newFragment = Fragment.instantiate (this, fragString);
		Bundle args = new Bundle ();
		if (extras != null) {
			args.putAll (extras);
		}
		
		newFragment.setArguments (args);
		return newFragment;
	}
	
	/***
	 * Hide loading mask if one is set to show
	 */
	public static void hideLoadingMask () {
		// s_loadingMask is cleared only when it was showing; a mask created but not showing stays
		// referenced and showLoadingMask reuses it.
		if (null != s_loadingMask && s_loadingMask.isShowing ()) {
			Log.i ("MainActivityLib", "hideLoadingMask - hiding loading mask");
			s_loadingMask.dismiss ();
			s_loadingMask = null;
		} else {
			Log.v ("MainActivityLib", "hideLoadingMask - can't hide loading mask, loading mask does not exist or is already hidden");
		}
	}
	
	/***
	 * Setup back stack listener
	 */
	private void initBackStack () {
		// Runs after each back-stack change. A hidden fragment in the container triggers one more
		// pop, which fires this listener again; a visible FragmentTitle is told through
		// fragmentShown.
		getSupportFragmentManager ().addOnBackStackChangedListener (new FragmentManager.OnBackStackChangedListener () {
			@Override
			public void onBackStackChanged () {
				Fragment currFragment = getSupportFragmentManager ().findFragmentById(R.id.fragment_container);
				if (currFragment.isHidden()) {
					getSupportFragmentManager ().popBackStackImmediate ();
				} else {
					if (currFragment instanceof FragmentTitle) {
						FragmentTitle basicFragment = (FragmentTitle)currFragment;
						basicFragment.fragmentShown ();
					}
				}
			}
		});
	}
	
	/***
	 * Finds and initializes menu
	 */
	private void initMenu () {
		// m_drawerLayout is set here and read by toggleMenu.
		DrawerList menu = (DrawerList)findViewById (R.id.drawer_list);
		menu.Initialize ();
		m_drawerLayout = (DrawerLayout )findViewById (R.id.drawer_layout);
	}
	
	/***
	 * Displays loading mask if not already displayed
	 */
	public static void showLoadingMask () {
		// Built once on the current instance with the LIB_LoadingMaskTheme style and reused until
		// hideLoadingMask or onDestroy clears it; it is not cancelable, so the user cannot dismiss
		// it. GetInstance must not be null when the mask is first built.
		if (null == s_loadingMask) {
			s_loadingMask = new ProgressDialog(MainActivityLib.GetInstance (), R.style.LIB_LoadingMaskTheme);
			s_loadingMask.setCancelable (false);
			s_loadingMask.setProgressStyle (ProgressDialog.STYLE_SPINNER);
			s_loadingMask.setMessage ("Loading...");
		}
		s_loadingMask.show ();
	}
	
	/***
	 * Displays news feed
	 */
	private void showNewsFeed () {
		boolean newsFeedCreated = false;
		FragmentManager fm = getSupportFragmentManager ();
		Fragment currFragment = fm.findFragmentById (R.id.fragment_container);
		// Reuses a showing NewsFeed or one restorable from the back stack. Otherwise it is added
		// with its class-name tag and off the back stack, as the root.
		if (null == currFragment || 
				false == currFragment.getClass().equals(NewsFeed.class)) {
			// The entry named NewsFeed was pushed when NewsFeed was hidden, so popping it
			// inclusive shows NewsFeed again and a true result means the root is showing.
			boolean popped = fm.popBackStackImmediate (NewsFeed.class.getName(), FragmentManager.POP_BACK_STACK_INCLUSIVE);
			if (false == popped) {
				newsFeedCreated = false;
			} else {
				newsFeedCreated = true;
			}
		} else {
			newsFeedCreated = true;
		}
		if (false == newsFeedCreated) {
			Fragment newFragment = createFragment (NewsFeed.class.getName(), null);
			FragmentTransaction ft = fm.beginTransaction ();
			// Added without addToBackStack, so back cannot remove it; this is the empty-stack
			// state that onBackPressed treats as leaving for the game.
			ft.add (R.id.fragment_container, newFragment, NewsFeed.class.getName());
			ft.commit ();
		}
	}
	
	//Static data
	public static ProgressDialog s_loadingMask = null;
	/**
	 * Set in onCreate and cleared in onDestroy; GetInstance, IAApplicationContext and
	 * showLoadingMask read it.
	 */
	private static MainActivityLib Instance = null;
	private static boolean s_hasInitialisedIACommon = false;
	private static boolean s_hasInitialisedLoginMgr = false;
	/**
	 * Public and not reset by onDestroy; onCreate changes it only when the launching intent
	 * carries the IsRunningInsideChildApp extra.
	 */
	public static boolean IsRunningInChildApp = false;
	
	// ---------- Private Variables ------------------------
	private DrawerLayout m_drawerLayout;
	/**
	 * Null until onCreate builds it; onDestroy unregisters it only when set.
	 */
	private BroadcastReceiver m_notificationReceiver = null;
	private AlertDialog m_sslFailureDialog = null;

}
