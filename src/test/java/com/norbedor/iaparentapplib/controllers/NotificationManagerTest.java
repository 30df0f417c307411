/*
 * Opens pushes carrying a DeepLinkURL extra through PushManager and checks where each link leads,
 * both with the portal already open and with only the game running. openPush hands the extras over
 * and runs the UI thread, and page follows the intents the portal sent itself and names the
 * fragment on top. Links that need data get it first: an article through DataManager and a child
 * through ChildDataManagerJNI. Tests that start from the game reset PushManager's receiver and
 * NotificationManager's singleton, then build the portal from the intent the game recorded,
 * binding the sign-in service as openPortal does.
 */
package com.norbedor.iaparentapplib.controllers;

import static com.norbedor.iaparentapplib.PortalTestSupport.follow;
import static com.norbedor.iaparentapplib.PortalTestSupport.openPortal;
import static com.norbedor.iaparentapplib.PortalTestSupport.signIn;
import static com.norbedor.iaparentapplib.PortalTestSupport.startGame;
import static com.norbedor.iaparentapplib.PortalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;

import java.lang.reflect.Field;

import com.evtetec.id.android.webclient.DisneyIDWebService;
import com.norbedor.iaparentapplib.PortalTestSupport;
import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.helpers.PPAppHelper;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.pelvaza.mickeysmathgalaxy.MickeysMathGalaxyActivity;
import com.unity3d.player.UnityPlayer;
import com.urbanairship.push.PushManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** Pushes opened with a deep link, from the portal and from the game. */
@RunWith(RobolectricTestRunner.class)
public class NotificationManagerTest
{
	/**
	 * Each test sets this as soon as a portal exists, and it stays null when none was opened, so
	 * teardown closes only a real portal.
	 */
	private ActivityController<MainActivityLib> m_portal;

	@After
	public void signOutAndClose()
	{
		if (m_portal != null)
			PortalTestSupport.signOutAndClose(m_portal);
	}

	private static void openPush(String deepLink)
	{
		Bundle extras = new Bundle();
		extras.putString("DeepLinkURL", deepLink);
		PushManager.shared().notificationOpened(extras);
		// Idling runs whatever the push posted to the UI thread before the test looks for a dialog
		// or a started page.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String page(ActivityController<MainActivityLib> portal)
	{
		// follow runs first, so the page that a link opened by intent is in the container before
		// its name is read.
		follow(portal);
		return portal.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container).getClass().getSimpleName();
	}

	private static void addArticle(String id) throws Exception
	{
		Activity article = new Activity();
		article.Id = id;
		article.Title = "Counting games for the car";
		article.PublishedAt = "2015-06-01T09:30:00.000Z";
		// Waits, up to waitFor's 10 s, until the native store returns the article, so that a
		// newsfeed link finds it.
		DataManager.getInstance().AddActivities(new Activity[] { article }, true);
		waitFor(() -> DataManagerJNI.GetActivity(id) != null);
	}

	@Test
	public void aPushOpenedInThePortalGoesToItsLink() throws Exception
	{
		MickeysMathGalaxyActivity game = startGame().get();
		ActivityController<MainActivityLib> portal = m_portal = openPortal(game);

		openPush("signin");
		assertEquals(game.getString(R.string.LIB_login_prompt_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		// The parent's profile waits for the sign-in that it prompts for.
		ShadowAlertDialog.reset();
		// The reset above clears the latest dialog, so the check below sees a dialog that this
		// push showed and not the earlier sign-in prompt.
		openPush("parentprofile");
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
		// Signing in lets the waiting profile link go through, so follow then finds ProfilePage.
		signIn("{parent-4}", "Lee");
		assertEquals("ProfilePage", page(portal));

		ChildProfile child = new ChildProfile();
		child.Id = "child-4";
		child.FirstName = "Robin";
		// The child is saved straight to the native store so the childprofile link has a profile
		// to open.
		ChildDataManagerJNI.SaveChildProfile(child, DataManager.EVT_ChildSaved);
		openPush("childprofile/child-4");
		assertEquals("ProfileChildPage", page(portal));

		addArticle("article-4");
		openPush("newsfeed/article-4");
		assertEquals("NewsFeedDetail", page(portal));
		openPush("home");
		assertEquals("NewsFeed", page(portal));

		openPush("store/carrots");
		// A store link leaves the portal for the game: the portal finishes, and the shop callback
		// shows up as this log line under UnityPlayer's tag.
		assertTrue(portal.get().isFinishing());
		assertTrue(ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG).stream().anyMatch(item -> item.msg.equals("ParentApp.ShopViewerCallback()")));
	}

	/** The game, started in a fresh process. */
	private static MickeysMathGalaxyActivity startGameInANewProcess() throws Exception
	{
		// On a device no receiver exists before a broadcast reaches it (Robolectric makes the
		// manifest's receivers at start, and the NotificationManager singleton outlives a test).
		PushManager.shared().setIntentReceiver(null);
		// Nulling the singleton lets the next push be handled by a new NotificationManager, as in
		// a fresh process.
		Field instance = NotificationManager.class.getDeclaredField("s_instance");
		instance.setAccessible(true);
		instance.set(null, null);
		return startGame().get();
	}

	/** Opens a push while only the game runs, and creates the portal that it starts, as the device would. */
	private ActivityController<MainActivityLib> openPushFromTheGame(MickeysMathGalaxyActivity game, String deepLink)
	{
		openPush(deepLink);

		// The portal opens inside the game, as the game's parents' button opens it.
		Intent intent = shadowOf(game).getNextStartedActivity();
		// The start is only recorded, so the intent is checked: it must be aimed at the portal and
		// marked as running inside the game, with PPAppHelper flagged active.
		assertEquals(MainActivityLib.class.getName(), intent.getComponent().getClassName());
		assertTrue(intent.getBooleanExtra("IsRunningInsideChildApp", false));
		assertTrue(PPAppHelper.IsParentPortalActive);
		// The service is bound before the portal is set up, as in PortalTestSupport.openPortal.
		shadowOf(game.getApplication()).setComponentNameAndServiceForBindService(new ComponentName(game, DisneyIDWebService.class),
			Robolectric.buildService(DisneyIDWebService.class).create().get().onBind(null));
		return m_portal = Robolectric.buildActivity(MainActivityLib.class, intent).setup();
	}

	@Test
	public void aPushOpenedFromTheGameOpensThePortalOnItsPage() throws Exception
	{
		MickeysMathGalaxyActivity game = startGameInANewProcess();
		// The article must exist before the push, because the portal opens the detail page as it
		// starts.
		addArticle("article-5");
		assertEquals("NewsFeedDetail", page(openPushFromTheGame(game, "newsfeed/article-5")));
	}

	@Test
	public void aSignInPushFromTheGameOpensThePortalWithThePromptThatStartsTheSignInPage() throws Exception
	{
		MainActivityLib portal = openPushFromTheGame(startGameInANewProcess(), "signin").get();

		String title = portal.getString(R.string.LIB_login_prompt_title);
		// Other dialogs may be showing, so the prompt is found by its title among all the shown
		// dialogs.
		AlertDialog prompt = (AlertDialog) ShadowDialog.getShownDialogs().stream()
			.filter(dialog -> title.equals(shadowOf((AlertDialog) dialog).getTitle())).findFirst().get();
		// What the portal started at its start (the first run's tutorial) is left aside.
		while (shadowOf(portal).getNextStartedActivityForResult() != null);
		// The empty loop above drains the starts recorded so far, so the next start-for-result
		// read is the one the prompt's positive button makes. That start is expected with request
		// code 153.
		prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(153, shadowOf(portal).getNextStartedActivityForResult().requestCode);
	}
}
