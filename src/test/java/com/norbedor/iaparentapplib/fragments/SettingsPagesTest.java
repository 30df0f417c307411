/*
 * Robolectric tests for the Settings ("More") page and the screens it opens: static web pages,
 * rating, telling a friend, About us video, referral store, Connect and the first-run Tutorial
 * activity. Setup starts the backend and opens the portal from the game without signing in, so
 * tests that need a parent sign in partway through. Started activities are read from Robolectric
 * shadows rather than run, except the Tutorial, which is built from the intent the portal started.
 * Dialogs are read as the latest AlertDialog and answered by clicking a button and idling the main
 * looper.
 */
package com.norbedor.iaparentapplib.fragments;

import static com.norbedor.iaparentapplib.PortalTestSupport.follow;
import static com.norbedor.iaparentapplib.PortalTestSupport.openPortal;
import static com.norbedor.iaparentapplib.PortalTestSupport.signIn;
import static com.norbedor.iaparentapplib.PortalTestSupport.startBackend;
import static com.norbedor.iaparentapplib.PortalTestSupport.startGame;
import static com.norbedor.iaparentapplib.fragments.Pages.page;
import static com.norbedor.iaparentapplib.fragments.Pages.tap;
import static com.norbedor.iaparentapplib.fragments.Pages.tapDrawer;
import static com.norbedor.iaparentapplib.fragments.Pages.text;
import static com.norbedor.iaparentapplib.fragments.Pages.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ToggleButton;

import com.norbedor.iaparentapplib.PortalTestSupport;
import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.Tutorial;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI.TristateBoolean;
import com.norbedor.iaparentapplib.ui.VideoTextureView;
import com.evtetec.id.android.webclient.DisneyIDWebActivity;
import com.velvilix.referralstore.DMNReferralStoreActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** Settings ("More") and the pages it opens, the Connect page and the first-run Tutorial, from the portal as the game opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsPagesTest
{
	/**
	 * Key of the creation-sharing setting, read as a TristateBoolean.
	 */
	private static final String UGC = ChildDataManagerJNI.UGC_UPLOAD_ENABLED_SETTING;

	private ActivityController<MainActivityLib> m_portal;

	@Before
	public void openThePortal() throws Exception
	{
		// No sign-in here: every test starts with no parent signed in.
		startBackend();
		m_portal = openPortal(startGame().get());
	}

	@After
	public void close()
	{
		PortalTestSupport.signOutAndClose(m_portal);
	}

	@Test
	public void settingsShowTheVersionAndAskBeforeSharingCreations() throws Exception
	{
		View page = tapDrawer(m_portal, "More");
		assertEquals("1.0", text(page, R.id.settings_version));
		// Inside the game, Settings hides the push section.
		assertEquals(View.GONE, page.findViewById(R.id.settings_push_notifications_section).getVisibility());

		ToggleButton sharing = (ToggleButton) page.findViewById(R.id.settings_ugc_toggle);
		// While signed out, the toggle asks for sign-in. It stays off and the setting stays
		// NotSet.
		sharing.performClick();
		assertEquals("Sign in", dialogTitle());
		assertFalse(sharing.isChecked());
		assertEquals(TristateBoolean.NotSet, ChildDataManagerJNI.GetTriStateBooleanSetting(UGC));

		// Once a parent signs in, the page shows that user's id.
		signIn("{parent-4}", "Kim");
		assertEquals("kim@example.org", text(page, R.id.more_page_current_user_id));
		sharing.performClick();
		assertEquals("Share your child's creations?", dialogTitle());
		// Declining records False, not NotSet.
		answer(DialogInterface.BUTTON_NEGATIVE);
		assertFalse(sharing.isChecked());
		assertEquals(TristateBoolean.False, ChildDataManagerJNI.GetTriStateBooleanSetting(UGC));

		// Accepting records True. Turning sharing off again asks nothing and records False at
		// once.
		sharing.performClick();
		answer(DialogInterface.BUTTON_POSITIVE);
		assertTrue(sharing.isChecked());
		assertEquals(TristateBoolean.True, ChildDataManagerJNI.GetTriStateBooleanSetting(UGC));
		sharing.performClick();
		assertFalse(sharing.isChecked());
		assertEquals(TristateBoolean.False, ChildDataManagerJNI.GetTriStateBooleanSetting(UGC));

		// Settings left behind take no more toggle updates.
		EventListener settings = (EventListener) page(m_portal);
		m_portal.get().onBackPressed();
		follow(m_portal);
		// After leaving the page the fragment is no longer registered for EVT_TOGGLE_UPDATED.
		assertFalse(DataManager.getInstance().isListenerRegisteredForEvent(DataManager.EVT_TOGGLE_UPDATED, settings));
	}

	@Test
	public void settingsOpenTheIntroAndTheStaticPages()
	{
		View settings = tapDrawer(m_portal, "More");
		settings.findViewById(R.id.settings_btn_intro).performClick();
		// The intro starts the Tutorial activity.
		assertEquals(Tutorial.class.getName(), shadowOf(m_portal.get()).getNextStartedActivity().getComponent().getClassName());

		// Each row holds the expected title and asset URL for the button at the same index in
		// buttons.
		String[][] pages = {
			{ "Terms of use", "file:///android_asset/lib_terms.html" },
			{ "Privacy policy", "file:///android_asset/lib_privacy.html" },
			{ "Credits", "file:///android_asset/com.pelvaza.mickeysmathgalaxy.credits/credits.html" },
			{ "Support", "file:///android_asset/lib_support.html" } };
		int[] buttons = { R.id.settings_btn_terms, R.id.settings_btn_policy, R.id.settings_btn_credits, R.id.settings_btn_support };
		for (int i = 0; i < buttons.length; i++)
		{
			tap(m_portal, settings.findViewById(buttons[i]));
			assertEquals(pages[i][0], title(m_portal));
			// Each of these pages has a WebView as its root view.
			assertEquals(pages[i][1], shadowOf((WebView) page(m_portal).getView()).getLastLoadedUrl());
			// Back to Settings, so the next button can be tapped on the same view.
			m_portal.get().onBackPressed();
		}
	}

	@Test
	public void rateAndTellAFriendLeaveForTheStoreAndEmail()
	{
		View settings = tapDrawer(m_portal, "More");
		tap(m_portal, settings.findViewById(R.id.settings_btn_rate));
		assertEquals("Rate this app", title(m_portal));
		page(m_portal).getView().findViewById(R.id.rate_this_app_button).performClick();
		// This start is read from the application's shadow, not the activity's.
		Intent store = shadowOf(m_portal.get().getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, store.getAction());
		// The store link names the game's package.
		assertEquals(Uri.parse("market://details?id=com.pelvaza.mickeysmathgalaxy"), store.getData());

		m_portal.get().onBackPressed();
		tap(m_portal, settings.findViewById(R.id.settings_btn_tell_a_friend));
		assertEquals("Tell a friend", title(m_portal));
		page(m_portal).getView().findViewById(R.id.tell_a_friend_button).performClick();
		Intent chooser = shadowOf(m_portal.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser wraps the email intent. Its subject comes from a string resource and its
		// body contains the app's name.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(m_portal.get().getString(R.string.LIB_tell_a_friend_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		assertTrue(email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString().contains(m_portal.get().getString(R.string.app_name)));
	}

	@Test
	public void aboutUsPlaysItsVideoOnce()
	{
		// The URI is built from the game's package and the raw resource id. It is registered with
		// a 3000 ms length and no preparation delay.
		Uri video = Uri.parse("android.resource://com.pelvaza.mickeysmathgalaxy/" + R.raw.lib_about_us);
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(m_portal.get(), video), new ShadowMediaPlayer.MediaInfo(3000, 0));
		List<ShadowMediaPlayer> players = new ArrayList<>();
		// Collects the shadow of each player created, so the test can count them.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));

		View settings = tapDrawer(m_portal, "More");
		tap(m_portal, settings.findViewById(R.id.settings_btn_about));
		assertEquals("About us", title(m_portal));
		// The screen hands the video view its surface.
		VideoTextureView view = (VideoTextureView) page(m_portal).getView().findViewById(R.id.about_us_video);
		// Calls the view's listener directly, as the framework would when its surface is ready.
		view.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(0), 640, 360);

		// Exactly one player, started as soon as the surface arrives.
		assertEquals(1, players.size());
		assertEquals(ShadowMediaPlayer.State.STARTED, players.get(0).getState());
		// Four seconds passes the three-second length. The player ends completed rather than
		// started again.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
		assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, players.get(0).getState());
	}

	@Test
	public void theReferralStoreButtonOpensTheStoreWhenPlayIsInstalled()
	{
		// A package named as the store's is installed, which the test expects to make the referral
		// button visible.
		PackageInfo play = new PackageInfo();
		play.packageName = "com.android.vending";
		play.applicationInfo = new ApplicationInfo();
		play.applicationInfo.packageName = play.packageName;
		play.applicationInfo.nonLocalizedLabel = "Google Play Store";
		shadowOf(m_portal.get().getPackageManager()).installPackage(play);

		View button = tapDrawer(m_portal, "More").findViewById(R.id.settings_btn_more);
		assertEquals(View.VISIBLE, button.getVisibility());
		button.performClick();
		Intent store = shadowOf(m_portal.get()).getNextStartedActivity();
		assertEquals(DMNReferralStoreActivity.class.getName(), store.getComponent().getClassName());
		// The store receives the game's package as app_id.
		assertEquals("com.pelvaza.mickeysmathgalaxy", store.getStringExtra("app_id"));
	}

	@Test
	public void connectsStepsSignInOpenMyProfileAndReturnToTheGame() throws Exception
	{
		tap(m_portal, tapDrawer(m_portal, "More").findViewById(R.id.settings_btn_connect));
		assertEquals("Connect your child", title(m_portal));
		View page = page(m_portal).getView();

		page.findViewById(R.id.connect_btn_1).performClick();
		// Step 1 starts the sign-in web activity for a result.
		assertEquals(DisneyIDWebActivity.class.getName(), shadowOf(m_portal.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// My Profile needs a parent: it opens once one signs in.
		page.findViewById(R.id.connect_btn_2).performClick();
		assertEquals("Sign in", dialogTitle());
		signIn("{parent-5}", "Lee");
		follow(m_portal);
		assertTrue(page(m_portal) instanceof ProfilePage);

		// Back on Connect, `page` is still the Connect view.
		m_portal.get().onBackPressed();
		page.findViewById(R.id.connect_btn_1).performClick();
		// With a parent signed in, step 1 shows a message instead of signing in again.
		assertEquals("You are already signed in.", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		// Step 3 finishes the portal and logs the close callback for the game.
		page.findViewById(R.id.connect_btn_3).performClick();
		assertTrue(m_portal.get().isFinishing());
		assertTrue(ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(log -> log.msg.equals("ParentApp.ParentAPICloseCallback()")));
	}

	@Test
	public void theFirstRunTutorialPagesWithItsIndicatorAndStartsSignIn()
	{
		// The portal started the first-run Tutorial when it opened. The test builds that activity
		// from the same intent.
		Intent intent = shadowOf(m_portal.get()).getNextStartedActivity();
		ActivityController<Tutorial> tutorial = Robolectric.buildActivity(Tutorial.class, intent).setup();
		ViewPager pager = (ViewPager) tutorial.get().findViewById(R.id.intro_pager);
		View indicator = tutorial.get().findViewById(R.id.intro_indicator);

		// A swipe to the second page, then a tap on the indicator's right side for the next.
		pager.beginFakeDrag();
		// Dragging left by 0.6 of the pager's width moves forward one page, as the next assert
		// shows.
		pager.fakeDragBy(-pager.getWidth() * 0.6f);
		pager.endFakeDrag();
		settle(tutorial.get());
		assertEquals(1, pager.getCurrentItem());
		// A point at 90% of the indicator's width and 5 px down, on its right side. The events use
		// downTime 0, eventTime 0 and metaState 0.
		float right = indicator.getWidth() * 0.9f;
		indicator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, right, 5, 0));
		indicator.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, right, 5, 0));
		settle(tutorial.get());
		assertEquals(2, pager.getCurrentItem());

		signInButton(tutorial.get()).performClick();
		// Sign-in finishes the Tutorial and starts the sign-in web activity from the portal for a
		// result.
		assertTrue(tutorial.get().isFinishing());
		assertEquals(DisneyIDWebActivity.class.getName(), shadowOf(m_portal.get()).getNextStartedActivityForResult().intent.getComponent().getClassName());
	}

	/** Draws the screen's frames for a second, as the device does while the pager scrolls. */
	private static void settle(Tutorial tutorial)
	{
		// Sixty 16 ms steps, about 0.96 s. Each step draws the whole window, because a scrolling
		// pager advances its scroll while it is drawn.
		View screen = tutorial.getWindow().getDecorView();
		Canvas frame = new Canvas(Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888));
		for (int i = 0; i < 60; i++)
		{
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
			screen.draw(frame);
		}
	}

	private static View signInButton(Tutorial tutorial)
	{
		ViewGroup buttons = (ViewGroup) tutorial.findViewById(R.id.intro_buttons);
		// The sign-in button is the second child of intro_buttons.
		return buttons.getChildAt(1);
	}

	private static String dialogTitle()
	{
		// Reads the latest dialog shown. Fails if none was shown.
		return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString();
	}

	private static void answer(int button)
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.getButton(button).performClick();
		// Idling runs work that the click posts to the main looper before the test asserts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
