/*
 * Robolectric tests that open the parent portal from the game, wait until the feed's article and
 * child activity have their pictures cached, and then tap the share bar's buttons on a feed card
 * or on the article's detail page. Each test checks what the portal hands on: a chooser around an
 * email intent, a send intent for Instagram, a pin URI for Pinterest, or a call for a result to
 * the Facebook app. It also checks the PNG written to external temp storage and the analytics or
 * Facebook log lines. The setup and teardown bracket every test around the one portal controller
 * in m_portal, which all the helpers read. The portal's state lives in static singletons such as
 * DataManagerJNI, ImageDataManager and DataManager, which the tests read and one test resets.
 */
package com.norbedor.iaparentapplib.sharing;

import static com.norbedor.iaparentapplib.PortalTestSupport.follow;
import static com.norbedor.iaparentapplib.PortalTestSupport.openPortal;
import static com.norbedor.iaparentapplib.PortalTestSupport.signIn;
import static com.norbedor.iaparentapplib.PortalTestSupport.startBackend;
import static com.norbedor.iaparentapplib.PortalTestSupport.startGame;
import static com.norbedor.iaparentapplib.PortalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.norbedor.iaparentapplib.PortalTestSupport;
import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.helpers.FileSystem;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.ui.NewsFeedCard;

import java.io.File;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

/** Sharing an article or a child activity of the feed, through the share popup of the portal that the game opens. */
@RunWith(RobolectricTestRunner.class)
public class SharingTest
{
	/**
	 * Matched exactly against the title text of a feed card, and also expected as the title at the
	 * end of the Instagram message.
	 */
	private static final String ARTICLE = "Counting games for the car";
	/**
	 * The title of the child activity "child-activity-1", so it must equal the card title text
	 * exactly.
	 */
	private static final String CHILD_ACTIVITY = "Finished the Comet Counting level";

	private ActivityController<MainActivityLib> m_portal;

	@Before
	public void openThePortalOnItsFeed() throws Exception
	{
		startBackend();
		// External storage is marked mounted before the portal opens, because the shared pictures
		// are expected under FileSystem.ExternalTempStoragePath().
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		m_portal = openPortal(startGame().get());
		// Waits until both feed items have a bitmap in the memory cache, since a share whose
		// picture is not cached only shows a toast (see the last Facebook test).
		waitFor(() -> picture("article-01") != null && picture("child-activity-1") != null);
		follow(m_portal);
	}

	@After
	public void signOutAndClose()
	{
		PortalTestSupport.signOutAndClose(m_portal);
	}

	/**
	 * Null when the id is unknown to DataManagerJNI or when nothing is cached under the activity's
	 * ImageUrl, the key of the memory cache.
	 */
	private static Bitmap picture(String activityId)
	{
		Activity activity = DataManagerJNI.GetActivity(activityId);
		return activity == null ? null : ImageDataManager.getInstance().getBitmapFromMemCache(activity.ImageUrl);
	}

	/**
	 * Looks only at the direct children of news_feed and returns the first NewsFeedCard whose
	 * title text is equal. A missing title fails the test with the title in the message, rather
	 * than giving null.
	 */
	private NewsFeedCard card(String title)
	{
		ViewGroup feed = (ViewGroup) m_portal.get().findViewById(R.id.news_feed);
		for (int i = 0; i < feed.getChildCount(); i++)
		{
			View card = feed.getChildAt(i);
			if (card instanceof NewsFeedCard && title.equals(((TextView) card.findViewById(R.id.nf_card_title)).getText().toString()))
				return (NewsFeedCard) card;
		}
		throw new AssertionError("No card " + title);
	}

	/** Taps the share button in the given view, and gives the share bar that pops up (its sharing fragment added). */
	private View shareBar(View page)
	{
		page.findViewById(R.id.action_bar_share_button).performClick();
		// Idles the main looper so that work posted by the click runs and the popup is shown
		// before it is read.
		shadowOf(Looper.getMainLooper()).idle();
		// The application's most recently shown popup, so the bar belongs to the tap just made.
		return shadowOf(m_portal.get().getApplication()).getLatestPopupWindow().getContentView();
	}

	private String text(int id)
	{
		return m_portal.get().getString(id);
	}

	private void install(String packageName)
	{
		// Registers the package with the shadow package manager so the portal finds the app
		// installed; the Instagram, Pinterest and Facebook tests call this before they tap.
		shadowOf(m_portal.get().getPackageManager()).addPackage(packageName);
	}

	/** The file that an intent hands on: the picture of the activity, written by FileSystem under the given name. */
	private static void assertSharedPicture(Intent intent, String fileName, String activityId)
	{
		// The stream extra is a Uri whose path must be the service's own file in external temp
		// storage, for example temp_email_share.png for email.
		File file = new File(((Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM)).getPath());
		assertEquals(new File(FileSystem.ExternalTempStoragePath(), fileName), file);
		// Only the decoded width and height are compared with the cached bitmap, not its pixels.
		Bitmap written = BitmapFactory.decodeFile(file.getPath());
		assertEquals(picture(activityId).getWidth(), written.getWidth());
		assertEquals(picture(activityId).getHeight(), written.getHeight());
	}

	@Test
	public void anArticleGoesByEmailFromItsPageOnceSignedIn() throws Exception
	{
		card(ARTICLE).performClick();
		follow(m_portal);
		// The bar is taken from the page in fragment_container, so this share starts from the
		// article's detail page and not from its card.
		View bar = shareBar(m_portal.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container).getView());

		bar.findViewById(R.id.share_bar_email_button).performClick();
		// Before sign-in, the tap shows the login prompt dialog and starts no activity.
		assertEquals(text(R.string.LIB_login_prompt_title), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertNull(shadowOf(m_portal.get()).getNextStartedActivity());

		signIn("{parent-1}", "Pat");
		// The same bar is tapped again after sign-in; it is not looked up a second time.
		bar.findViewById(R.id.share_bar_email_button).performClick();
		Intent chooser = shadowOf(m_portal.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The email intent travels inside the chooser as EXTRA_INTENT.
		Intent email = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(text(R.string.LIB_sharing_email_subject), email.getStringExtra(Intent.EXTRA_SUBJECT));
		String body = email.getCharSequenceExtra(Intent.EXTRA_TEXT).toString();
		assertTrue(body, body.startsWith(text(R.string.LIB_sharing_message_email)));
		assertTrue(body, body.contains("Turn every trip into a counting game...."));
		assertSharedPicture(email, "temp_email_share.png", "article-01");
		// Matches the analytics JSON as a substring, so the keys action, type and message must
		// appear in this order and with no spaces.
		assertTrue(ShadowLog.getLogsForTag("DMOAnalytics").stream().anyMatch(log ->
			log.msg.contains("\"action\":\"share_from_detail_page\",\"type\":\"email\",\"message\":\"article-01\"")));
	}

	@Test
	public void aChildActivityGoesToInstagramWithItsPicture() throws Exception
	{
		signIn("{parent-1}", "Pat");
		install("com.instagram.android");
		// Shares from the card in the feed, with no detail page opened.
		shareBar(card(CHILD_ACTIVITY)).findViewById(R.id.share_bar_instagram_button).performClick();

		Intent intent = shadowOf(m_portal.get()).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, intent.getAction());
		assertEquals("com.instagram.android", intent.getPackage());
		// The message and the title are joined by one space, for example the Instagram message
		// followed by " Finished the Comet Counting level".
		assertEquals(text(R.string.LIB_sharing_message_instagram) + " " + CHILD_ACTIVITY, intent.getStringExtra(Intent.EXTRA_TEXT));
		assertSharedPicture(intent, "temp_instagram_share.png", "child-activity-1");
	}

	@Test
	public void anArticleIsPinnedWithItsLinkPictureAndDescription() throws Exception
	{
		signIn("{parent-1}", "Pat");
		install("com.pinterest");
		shareBar(card(ARTICLE)).findViewById(R.id.share_bar_pinterest_button).performClick();

		Activity article = DataManagerJNI.GetActivity("article-01");
		// The pin is the data URI of the started activity. Its media parameter is the article's
		// ImageUrl and not a local file, so no picture is written for Pinterest.
		Uri pin = shadowOf(m_portal.get()).getNextStartedActivity().getData();
		assertEquals("https://parents.example/articles/tm-101", pin.getQueryParameter("url"));
		assertEquals(article.ImageUrl, pin.getQueryParameter("media"));
		assertEquals(text(R.string.LIB_sharing_message_pinterest) + " Turn every trip into a counting game.", pin.getQueryParameter("description"));
	}

	@Test
	public void anArticleGoesToFacebooksShareDialogAndItsResultComesBack() throws Exception
	{
		signIn("{parent-1}", "Pat");
		facebookAppWithShareDialog();
		shareBar(card(ARTICLE)).findViewById(R.id.share_bar_facebook_button).performClick();

		// Facebook is reached with a call for a result, so the test reads the next activity
		// started for a result instead of the next started activity.
		IntentForResult dialog = shadowOf(m_portal.get()).getNextStartedActivityForResult();
		assertEquals("com.facebook.katana", dialog.intent.getPackage());
		// The share arguments sit in one bundle extra, under the keys LINK, TITLE and IMAGE.
		Bundle post = dialog.intent.getBundleExtra("com.facebook.platform.protocol.METHOD_ARGS");
		assertEquals("https://parents.example/articles/tm-101", post.getString("LINK"));
		assertEquals(ARTICLE, post.getString("TITLE"));
		assertEquals(DataManagerJNI.GetActivity("article-01").ImageUrl, post.getString("IMAGE"));

		// The app answers the call by its id, without an error.
		shadowOf(m_portal.get()).receiveResult(dialog.intent, android.app.Activity.RESULT_OK, new Intent().putExtras(dialog.intent));
		// Passes only if a FacebookSharing log line is exactly "Success!".
		assertTrue(ShadowLog.getLogsForTag("FacebookSharing").stream().anyMatch(log -> log.msg.equals("Success!")));
	}

	/**
	 * The Facebook app as the SDK finds it on a debuggable emulator build (where it skips the app's
	 * signature): its platform activity and the protocol versions that its provider lists.
	 */
	private void facebookAppWithShareDialog()
	{
		install("com.facebook.katana");
		// A generic brand together with the debuggable flag makes up the emulator build that the
		// comment above describes.
		ShadowBuild.setBrand("generic");
		m_portal.get().getApplicationInfo().flags |= ApplicationInfo.FLAG_DEBUGGABLE;
		ComponentName platform = new ComponentName("com.facebook.katana", "com.facebook.katana.PlatformActivity");
		IntentFilter filter = new IntentFilter("com.facebook.platform.PLATFORM_ACTIVITY");
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		// Registers the platform activity and gives it a filter for the platform action with the
		// default category, so an intent for that action resolves to it.
		shadowOf(m_portal.get().getPackageManager()).addActivityIfNotPresent(platform);
		shadowOf(m_portal.get().getPackageManager()).addIntentFilterForActivity(platform, filter);
		// Registers FacebookVersions under the platform provider's authority, so version queries
		// reach it.
		Robolectric.setupContentProvider(FacebookVersions.class, "com.facebook.katana.provider.PlatformProvider");
	}

	/**
	 * Answers every query with the same one-column "version" cursor of two rows, ignoring the uri,
	 * projection, selection and order. Its other operations change nothing and give null or 0.
	 */
	public static class FacebookVersions extends ContentProvider
	{
		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
		{
			MatrixCursor versions = new MatrixCursor(new String[] { "version" });
			for (int version : new int[] { 20130618, 20141218 })
				versions.addRow(new Object[] { version });
			return versions;
		}

		@Override public boolean onCreate() { return true; }
		@Override public String getType(Uri uri) { return null; }
		@Override public Uri insert(Uri uri, ContentValues values) { return null; }
		@Override public int delete(Uri uri, String selection, String[] selectionArgs) { return 0; }
		@Override public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) { return 0; }
	}

	@Test
	public void aChildActivityWhosePictureIsNoLongerCachedIsNotSentToFacebook() throws Exception
	{
		signIn("{parent-1}", "Pat");
		// Only the app is installed: no platform activity or provider is set up here, unlike in
		// the share-dialog test.
		install("com.facebook.katana");
		// The bar is built while the picture is still cached; the singleton is cleared only after
		// that, so it is the tap alone that meets the empty manager.
		View bar = shareBar(card(CHILD_ACTIVITY));
		// An image manager that doesn't hold the picture (yet).
		ReflectionHelpers.setStaticField(ImageDataManager.class, "s_instance", null);

		bar.findViewById(R.id.share_bar_facebook_button).performClick();
		// No idling is done before the check, so the toast and the absence of a started activity
		// must follow from the click itself.
		assertEquals(text(R.string.LIB_sharing__generic_unavailable), ShadowToast.getTextOfLatestToast());
		assertNull(shadowOf(m_portal.get()).getNextStartedActivity());
	}

	@Test
	public void theShareBarHidesWhenSharingCloses() throws Exception
	{
		View bar = shareBar(card(ARTICLE));
		// Goes through the DataManager singleton, not the bar. The bar read earlier is expected to
		// be INVISIBLE rather than GONE or removed.
		DataManager.getInstance().CloseSharingBar();
		assertEquals(View.INVISIBLE, bar.getVisibility());
	}
}
