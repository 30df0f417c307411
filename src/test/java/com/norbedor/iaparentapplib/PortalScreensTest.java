/*
 * Exercises the parent portal's screens under Robolectric against a locally started backend, in
 * the way a parent would use them. Each test starts the game activity, opens the portal from it
 * and waits for the first feed page of 18 items before it acts. Helpers act like a finger: tapText
 * climbs from the shown text to its nearest clickable ancestor, and tapDrawer opens the menu and
 * clicks a row by its label. Each step is followed by follow(m_portal) so that the page change has
 * landed before the assertions run. The feed, the sign-in and the listeners live in singletons
 * shared by all tests, so setup empties the feed and its filter, and teardown signs out and closes
 * any portal still alive.
 */
package com.norbedor.iaparentapplib;

import static com.norbedor.iaparentapplib.PortalTestSupport.closePortal;
import static com.norbedor.iaparentapplib.PortalTestSupport.follow;
import static com.norbedor.iaparentapplib.PortalTestSupport.openPortal;
import static com.norbedor.iaparentapplib.PortalTestSupport.signIn;
import static com.norbedor.iaparentapplib.PortalTestSupport.startBackend;
import static com.norbedor.iaparentapplib.PortalTestSupport.startGame;
import static com.norbedor.iaparentapplib.PortalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AbsListView;
import android.widget.Adapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.norbedor.iaparentapplib.controllers.CommentManager;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.NewsFeedController;
import com.norbedor.iaparentapplib.controllers.TransitionDetails;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.fragments.Categories;
import com.norbedor.iaparentapplib.fragments.CategoryNewsFeed;
import com.norbedor.iaparentapplib.fragments.ConnectYourChild;
import com.norbedor.iaparentapplib.fragments.Favorites;
import com.norbedor.iaparentapplib.fragments.FragmentArgumentNames;
import com.norbedor.iaparentapplib.fragments.NewsFeed;
import com.norbedor.iaparentapplib.fragments.NewsFeedDetail;
import com.norbedor.iaparentapplib.fragments.ProfileChildPage;
import com.norbedor.iaparentapplib.fragments.ProfilePage;
import com.norbedor.iaparentapplib.fragments.Settings;
import com.norbedor.iaparentapplib.helpers.PPAppHelper;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.norbedor.iaparentapplib.ui.FavoriteToggle;
import com.norbedor.iaparentapplib.ui.GridCell;
import com.norbedor.iaparentapplib.ui.comments.CommentEntryView;
import com.norbedor.iaparentapplib.ui.menu.DrawerItem;
import com.pelvaza.mickeysmathgalaxy.MickeysMathGalaxyActivity;

import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.util.ReflectionHelpers;

/**
 * The portal's screens as a parent uses them: the drawer, the news feed, an article, categories and
 * favourites, in the portal that the game opens, against the backend replacement.
 */
@RunWith(RobolectricTestRunner.class)
public class PortalScreensTest
{
	/**
	 * The game activity that opens the portal; it is kept so that a test can reopen the portal
	 * from it and read the intents it started.
	 */
	private MickeysMathGalaxyActivity m_game;
	/**
	 * Tests that close and reopen the portal replace this controller, so teardown always works on
	 * the portal opened last.
	 */
	private ActivityController<MainActivityLib> m_portal;

	@Before
	public void openThePortalOnTheFeed() throws Exception
	{
		// Started before the portal opens, because the portal asks the backend for the feed while
		// it comes up.
		startBackend();
		// A new process: the feed that the portal holds, and its category filter, start empty.
		NewsFeedController.getInstance().clearActivities();
		// A filter left over from a category page would narrow the main feed and break the count
		// of 18 that setup waits for.
		NewsFeedController.getInstance().setCategoryFilter(null);
		m_game = startGame().get();
		m_portal = openPortal(m_game);
		// 18 is the size of the first page the backend serves; the wait also makes sure the page
		// on top is the main NewsFeed.
		waitForFeed(18);
	}

	@After
	public void signOutAndClose()
	{
		// A test may already have destroyed the portal, so sign-out and close run only on a portal
		// that is still alive.
		if (!m_portal.get().isDestroyed())
			PortalTestSupport.signOutAndClose(m_portal);
	}

	//region Drawer

	@Test
	public void theDrawerOpensFeedAndCategoriesAndAsksForSignInBeforeFavouritesAndProfile() throws Exception
	{
		// The main feed shows the logo instead of a title, so its expected title is "".
		tapDrawer("Categories");
		assertPage(Categories.class, "Categories");
		tapDrawer("News feed");
		assertPage(NewsFeed.class, "");

		// Favorites needs a signed-in parent: the prompt shows, and once it is declined the feed
		// stays on top.
		tapDrawer("Favorites");
		assertSignInAsked();
		assertPage(NewsFeed.class, "");
		// After sign-in the portal opens the page that was asked for, and follow lets that
		// transaction run before the assertion.
		signIn("{parent-1}", "Pat");
		follow(m_portal);
		assertPage(Favorites.class, "Favorites");

		// Signing out again makes My Profile ask for sign-in the same way.
		LoginManager.getInstance().logout();
		tapDrawer("My Profile");
		assertSignInAsked();
		signIn("{parent-1}", "Pat");
		follow(m_portal);
		assertPage(ProfilePage.class, "My Profile");
	}

	@Test
	public void theDrawerHasARowPerChildThatOpensTheChildsProfile() throws Exception
	{
		signIn("{parent-1}", "Pat");
		saveChild("child-1", "Robin", 2);
		saveChild("child-2", "Alexis", 1);

		List<String> rows = drawerRows();
		// The child rows come straight after My Profile, in the order the children were saved.
		assertEquals(rows.indexOf("My Profile") + 1, rows.indexOf("Robin"));
		assertEquals(rows.indexOf("Robin") + 1, rows.indexOf("Alexis"));
		tapDrawer("Alexis");
		assertPage(ProfileChildPage.class, "Alexis' Profile");
	}

	@Test
	public void theDrawerOpensConnectAndMoreOffersSignInAndReturnsToTheGame() throws Exception
	{
		tapDrawer("Connect your child");
		assertPage(ConnectYourChild.class, "Connect your child");
		tapDrawer("More");
		assertPage(Settings.class, "More");

		// The "Sign in" row shows only while no parent is signed in.
		assertTrue(drawerRows().contains("Sign in"));
		signIn("{parent-1}", "Pat");
		assertFalse(drawerRows().contains("Sign in"));

		// The log is emptied so that only the messages caused by this tap are checked.
		ShadowLog.clear();
		tapDrawer("Return to game");
		assertTrue(m_portal.get().isFinishing());
		assertFalse(PPAppHelper.IsParentPortalActive);
		// Returning to the game tells the engine through a message it logs, besides finishing the
		// portal and clearing the active flag.
		assertTrue(engineMessages().contains("ParentApp.ParentAPICloseCallback()"));
	}

	//endregion

	//region News feed

	@Test
	public void theFeedShowsTheFirstPageThenTheNextAtTheEndOfTheList() throws Exception
	{
		// Items 0, 5 and 17 pin down the order of the whole first page of 18.
		List<Activity> feed = feed();
		assertEquals("Counting games for the car", feed.get(0).Title);
		assertEquals("Earned the Shape Explorer pin", feed.get(5).Title);
		assertEquals("Solved ten sums in a row", feed.get(17).Title);

		// Reaching the last row asks for the next page, which takes the feed from 18 to 22 items.
		scrollToEnd(onPage(R.id.news_feed));
		waitForFeed(22);
		assertEquals("Solving puzzles together", feed().get(20).Title);
		assertEquals("Finished the Star Patterns level", feed().get(21).Title);
	}

	@Test
	public void pullingTheFeedDownReloadsIt() throws Exception
	{
		// A comment by another user raises the count on the server, while the card still shows the
		// count it loaded before.
		postAs("article-03", "{someone}", "Sam", "We read three of these.");
		int before = Integer.parseInt(commentCount("Story time with numbers"));

		// Robolectric does not turn a drag into a pull-to-refresh, so the test sets the spinner
		// and calls the listener that SwipeRefreshLayout keeps in its mListener field, as the
		// gesture would.
		SwipeRefreshLayout swipe = onPage(R.id.swipe_container);
		swipe.setRefreshing(true);
		((SwipeRefreshLayout.OnRefreshListener) ReflectionHelpers.getField(swipe, "mListener")).onRefresh();
		// The feed turns the spinner off when the reload has finished.
		waitFor(() -> !swipe.isRefreshing());
		assertEquals(Integer.toString(before + 1), commentCount("Story time with numbers"));
	}

	@Test
	public void theLastFeedShowsOfflineAtTheNextStart() throws Exception
	{
		// Waits until the 18 items are in the cache, since the next start can only show what was
		// cached.
		waitFor(() -> DataManagerJNI.GetCachedActivities().length == 18);
		// Kept so that, after closing, the test can check that this feed has left the event
		// listeners.
		EventListener closedFeed = (NewsFeed) page();
		closePortal(m_portal);
		// The closed portal's feed takes no more sign-ins and sign-outs.
		assertFalse(DataManager.getInstance().isListenerRegisteredForEvent(DataManager.EVT_LoggedIn, closedFeed));
		// The next start is a new process, and the server can't be reached.
		ReflectionHelpers.setStaticField(NewsFeed.class, "hasCachedItems", false);
		// Together with the static flag reset above, this leaves only what a new process would
		// have, so anything the feed shows must come from the cache.
		NewsFeedController.getInstance().clearActivities();
		// Nothing listens on port 1 of the loopback address, so every request of the new portal
		// fails.
		PortalTestSupport.useServer("http://127.0.0.1:1");
		try
		{
			m_portal = openPortal(m_game);
			TextView errorBar = onPage(R.id.news_feed_error_bar);
			// The error bar shows only after the failed request, hence the wait.
			waitFor(() -> errorBar.getVisibility() == View.VISIBLE);
			assertEquals("Could not load the news. Pull down to try again.", errorBar.getText().toString());
			// The cached feed comes back whole and in its old order, with item 0 first.
			assertEquals(18, feed().size());
			assertEquals("Counting games for the car", feed().get(0).Title);
		}
		finally
		{
			// Runs in finally so that the backend is started again even when an assertion above
			// fails.
			startBackend();
		}
	}

	@Test
	public void articleCardsOfferCommentsAndChildActivityCardsAHighFive() throws Exception
	{
		// cardFor climbs from the title to the card row that holds it.
		View article = cardFor("Counting games for the car");
		assertEquals("Math at Home", ((TextView) article.findViewById(R.id.nf_card_category)).getText().toString());
		assertEquals("Turn every trip into a counting game.", ((TextView) article.findViewById(R.id.nf_card_summary)).getText().toString());
		assertEquals(View.VISIBLE, article.findViewById(R.id.action_bar_comment_button).getVisibility());
		assertEquals(View.GONE, article.findViewById(R.id.action_bar_highfive_button).getVisibility());
		// The card image loads in the background and counts as loaded once its drawable is a
		// BitmapDrawable.
		waitFor(() -> ((ImageView) article.findViewById(R.id.nf_card_image)).getDrawable() instanceof BitmapDrawable);

		// Cards for a child's activity swap the comment button for a high five.
		View childActivity = cardFor("Finished the Comet Counting level");
		assertEquals(View.GONE, childActivity.findViewById(R.id.action_bar_comment_button).getVisibility());
		assertEquals(View.VISIBLE, childActivity.findViewById(R.id.action_bar_highfive_button).getVisibility());

		tapText(article, "Counting games for the car");
		assertPage(NewsFeedDetail.class, "Counting games for the car");
	}

	@Test
	public void theGameReturnsToALivePortalOnItsFeed() throws Exception
	{
		tapText(page().getView(), "Counting games for the car");
		assertPage(NewsFeedDetail.class, "Counting games for the car");
		// Pause and stop stand in for the portal going to the background while the game shows.
		m_portal.pause().stop();

		// The intent the game starts is handed to the portal still alive as a new intent, so the
		// portal restarts and is not created again.
		PPAppHelper.SwitchToParentApp(true);
		m_portal.newIntent(shadowOf(m_game).getNextStartedActivity()).restart().resume();
		// Runs the main-thread work posted by the restart so that the page change has landed.
		shadowOf(Looper.getMainLooper()).idle();
		// The portal comes back on its feed, not on the article left open, and the feed keeps its
		// 18 items.
		assertPage(NewsFeed.class, "");
		assertEquals(18, feed().size());
	}

	//endregion

	//region Categories and favourites

	@Test
	public void categoriesShowImagesOfTheirStoredActivitiesAndOpenAFeedOfTheirOwn() throws Exception
	{
		// The tiles take their images from stored activities, so the test waits until Space has
		// some.
		waitFor(() -> DataManagerJNI.GetActivities("Space").length > 0);
		tapDrawer("Categories");
		ViewGroup tiles = onPage(R.id.grid_section_grid);
		// The tiles load in the background; four categories are expected.
		waitFor(() -> tiles.getChildCount() == 4);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < tiles.getChildCount(); i++)
			names.add(((TextView) tiles.getChildAt(i).findViewById(R.id.grid_cell_category_name)).getText().toString());
		assertEquals(List.of("Games", "Math at Home", "Reading", "Space"), names);
		ImageView space = (ImageView) tiles.getChildAt(3).findViewById(R.id.grid_cell_image);
		// The image's key in the memory cache is its full URL on the backend.
		String spaceImage = startBackend().getUrl() + "/images/space.png";
		// The tile must show the same bitmap object that sits in the memory cache under that URL,
		// not just some bitmap.
		waitFor(() -> space.getDrawable() instanceof BitmapDrawable
			&& ((BitmapDrawable) space.getDrawable()).getBitmap() == ImageDataManager.getInstance().getBitmapFromMemCache(spaceImage));
		// A tile taken off the grid and put back, as a restored view is, still shows the images it loads.
		GridCell games = (GridCell) tiles.getChildAt(0);
		// Removing and adding the cell detaches it and attaches it again, as a restored view would
		// be.
		tiles.removeView(games);
		tiles.addView(games, 0);
		// An image set after the cell is attached again must still arrive in the cell.
		games.setImage(spaceImage);
		waitFor(() -> ((ImageView) games.findViewById(R.id.grid_cell_image)).getDrawable() instanceof BitmapDrawable);

		tapText(tiles, "Space");
		assertPage(CategoryNewsFeed.class, "Space");
		// The category feed holds only Space's three activities, in this order.
		assertEquals(List.of("Why the Moon changes shape", "A night of star spotting", "Planets in a row"), titles(feed()));
	}

	@Test
	public void aSignInWhileACategoryShowsLeavesTheMainFeedWhole() throws Exception
	{
		tapDrawer("Categories");
		// The tiles load in the background, so the test waits until the Space tile shows.
		waitFor(() -> findText(page().getView(), "Space") != null);
		tapText(page().getView(), "Space");
		// The main feed stays in the fragment manager under the category feed, as the first
		// fragment it holds.
		Fragment main = m_portal.get().getSupportFragmentManager().getFragments().get(0);
		// Kept so that a reload can be seen by object identity: reloaded items are new objects.
		Activity shown = feedOf(main).get(0);
		signIn("{parent-1}", "Pat");
		// The hidden main feed reloads on sign-in, as the category's does.
		waitFor(() -> feedOf(main).get(0) != shown);

		// The main feed is back whole, at 18 items, and not narrowed to Space.
		tapDrawer("News feed");
		assertPage(NewsFeed.class, "");
		assertEquals(18, feed().size());
	}

	@Test
	public void favouritesShowArticlesApartFromChildActivities() throws Exception
	{
		signIn("{parent-1}", "Pat");
		// The fav buttons need a signed-in parent, so sign-in comes first.
		cardFor("Counting games for the car").findViewById(R.id.action_bar_fav_button).performClick();
		cardFor("Finished the Comet Counting level").findViewById(R.id.action_bar_fav_button).performClick();

		tapDrawer("Favorites");
		assertPage(Favorites.class, "Favorites");
		// Favourites are split into two lists, one for articles and one for child activities.
		View articles = onPage(R.id.favorites_news);
		View childActivities = onPage(R.id.favorites_child);
		assertNotNull(findText(articles, "Counting games for the car"));
		assertNull(findText(articles, "Finished the Comet Counting level"));
		assertNotNull(findText(childActivities, "Finished the Comet Counting level"));
		assertNull(findText(childActivities, "Counting games for the car"));

		tapText(articles, "Counting games for the car");
		assertPage(NewsFeedDetail.class, "Counting games for the car");
	}

	//endregion

	//region Article detail

	@Test
	public void anArticleShowsItsContent() throws Exception
	{
		tapText(page().getView(), "Counting games for the car");
		assertPage(NewsFeedDetail.class, "Counting games for the car");
		assertEquals("Counting games for the car", ((TextView) onPage(R.id.nf_detail_title)).getText().toString());
		assertEquals("Math at Home", ((TextView) onPage(R.id.nf_detail_category)).getText().toString());
		WebView content = onPage(R.id.nf_detail_html);
		// The content loads in the background; shownHtml stays null until the web view has been
		// given its data.
		waitFor(() -> shownHtml(content) != null);
		assertTrue(shownHtml(content).contains("Count red cars, then blue ones"));
		ImageView image = onPage(R.id.nf_detail_image);
		waitFor(() -> image.getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void anArticleShowsItsNewestCommentsThenOlderOnesOnShowMore() throws Exception
	{
		// nanoTime makes the texts unique to this run, since the backend keeps comments from
		// earlier tests.
		String run = Long.toString(System.nanoTime());
		List<String> posted = new ArrayList<String>();
		for (int i = 1; i <= 12; i++)
		{
			posted.add("Comment " + i + " of " + run);
			postAs("article-02", "{someone}", "Sam", posted.get(i - 1));
		}
		tapText(page().getView(), "Why the Moon changes shape");
		// Only the newest 10 show at first: comments 3 to 12, oldest first, which is subList(2,
		// 12).
		waitFor(() -> comments().size() == 10);
		assertEquals(posted.subList(2, 12), comments());

		tapText(onPage(R.id.comment_list_view), "Show older comments");
		// Older comments are added before the shown ones, so the last 12 rows must be comments 1
		// to 12 in order; earlier comments may come first.
		waitFor(() -> comments().size() > 10);
		List<String> shown = comments();
		assertEquals(posted, shown.subList(shown.size() - 12, shown.size()));
		// No comment may show twice after the older ones are added.
		assertEquals(shown.size(), new HashSet<String>(shown).size());
	}

	@Test
	public void aSignedInParentPostsACommentAndDeletesIt() throws Exception
	{
		String comment = "We played this on the way to school " + System.nanoTime();
		signIn("{parent-1}", "Pat");
		// Waits until the signed-in user's avatar is set before opening the article.
		waitFor(() -> LoginManager.getInstance().getCurrentUser().UserAvatar != null);
		tapText(page().getView(), "Story time with numbers");
		// The spinner goes away once the comments have loaded.
		waitFor(() -> onPage(R.id.comment_loading_spinner).getVisibility() == View.GONE);

		// Kept so that, after leaving the page, the test can check that its entry no longer
		// listens for comment events.
		CommentEntryView entryView = onPage(R.id.comment_entry_view);
		EditText entry = onPage(R.id.comment_entry_field);
		entry.setText(comment);
		onPage(R.id.comment_submit_btn).performClick();
		// The post goes to the backend and back, and the entry is emptied once it shows.
		waitFor(() -> comments().contains(comment));
		assertEquals("", entry.getText().toString());

		// Delete asks for a confirmation, which confirm answers.
		tapText(commentRow(comment), "Delete");
		confirm();
		// A deleted comment keeps its row, which then shows the deleted marker.
		waitFor(() -> commentRow(comment).findViewById(R.id.deleted_comment_view).getVisibility() == View.VISIBLE);
		// Opening the article again loads its comments fresh from the backend, and the deleted
		// marker stays.
		reopen("Story time with numbers");
		// The entry of the page left behind takes no more comment events.
		assertFalse(DataManager.getInstance().isListenerRegisteredForEvent(DataManager.EVT_CommentCreated, entryView));
		waitFor(() -> commentRow(comment) != null);
		assertEquals(View.VISIBLE, commentRow(comment).findViewById(R.id.deleted_comment_view).getVisibility());
	}

	@Test
	public void aCommentPostedOnAnotherArticleLeavesThisArticlesCommentsAndEntry() throws Exception
	{
		signIn("{parent-1}", "Pat");
		waitFor(() -> LoginManager.getInstance().getCurrentUser().UserAvatar != null);
		tapText(page().getView(), "Story time with numbers");
		waitFor(() -> onPage(R.id.comment_loading_spinner).getVisibility() == View.GONE);
		List<String> shown = comments();
		EditText entry = onPage(R.id.comment_entry_field);
		entry.setText("Half written");

		// The answer to a post sent from another article's page, before the parent moved on to this one.
		boolean[] created = { false };
		// postComment answers in the background, so the test listens for the created-comment event
		// itself to know when the answer has come.
		EventListener listener = (event, properties) -> created[0] = true;
		DataManager.getInstance().addListener(DataManager.EVT_CommentCreated, listener);
		// The post is for article-02 while article-03 shows.
		CommentManager.getInstance().postComment("article-02", "On the Moon " + System.nanoTime());
		waitFor(() -> created[0]);
		// Removed so that later tests don't call this listener.
		DataManager.getInstance().removeListener(DataManager.EVT_CommentCreated, listener);
		// Neither the shown list nor the half-written entry may change.
		assertEquals(shown, comments());
		assertEquals("Half written", entry.getText().toString());
	}

	@Test
	public void aParentReportsAnothersCommentAndTakesTheReportBack() throws Exception
	{
		String comment = "Try it with a torch " + System.nanoTime();
		// Posted by another user, so the row offers Report instead of Delete.
		postAs("article-03", "{someone}", "Sam", comment);
		tapText(page().getView(), "Story time with numbers");
		waitFor(() -> commentRow(comment) != null);

		tapText(commentRow(comment), "Report");
		confirm();
		// The label changes at once, before the backend answers; the thank-you dialog comes after.
		assertNotNull(findText(commentRow(comment), "Reported"));
		waitFor(() -> "Thank you. The comment was reported.".equals(latestDialogMessage()));
		reopen("Story time with numbers");
		waitFor(() -> commentRow(comment) != null);
		// Tapping "Reported" offers to take the report back.
		tapText(commentRow(comment), "Reported");
		confirm();
		waitFor(() -> "Your report was taken back.".equals(latestDialogMessage()));
		reopen("Story time with numbers");
		waitFor(() -> commentRow(comment) != null);
		assertNotNull(findText(commentRow(comment), "Report"));
	}

	@Test
	public void anArticleListsItsPinsAndASignedInParentClaimsOne() throws Exception
	{
		tapText(page().getView(), "Why the Moon changes shape");
		ViewGroup pins = onPage(R.id.activity_pin_claim_section);
		// The article has two pins, in this order.
		waitFor(() -> pins.getChildCount() == 2);
		assertNotNull(findText(pins.getChildAt(0), "Claim the Shape Explorer pin"));
		assertNotNull(findText(pins.getChildAt(1), "Claim the Addition Ace pin"));
		waitFor(() -> ((ImageView) pins.getChildAt(1).findViewById(R.id.activity_pin_icon)).getDrawable() instanceof BitmapDrawable);

		Button claim = (Button) pins.getChildAt(0).findViewById(R.id.activity_pin_claim_button);
		// The first claim before sign-in only asks for sign-in.
		claim.performClick();
		assertSignInAsked();
		signIn("{parent-1}", "Pat");
		claim.performClick();
		// Runs the main-thread work after the claim so that the button and the popup are updated.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Claimed", claim.getText().toString());
		assertFalse(claim.isEnabled());
		// The popup lives in the platform fragment manager, not the support one.
		assertEquals("Shape Explorer", pinClaimPopupTitle());
		// The portal made again (a configuration change, or a restored process) shows the popup again.
		m_portal.recreate();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("Shape Explorer", pinClaimPopupTitle());

		reopen("Why the Moon changes shape");
		ViewGroup pinsAgain = onPage(R.id.activity_pin_claim_section);
		waitFor(() -> pinsAgain.getChildCount() == 2);
		// The claim is kept by the backend, so the reopened article shows it as claimed, and the
		// second pin's icon shows again.
		assertEquals("Claimed", ((Button) pinsAgain.getChildAt(0).findViewById(R.id.activity_pin_claim_button)).getText().toString());
		// The pins' images, loaded when the article first showed, show again.
		assertTrue(((ImageView) pinsAgain.getChildAt(1).findViewById(R.id.activity_pin_icon)).getDrawable() instanceof BitmapDrawable);
	}

	@Test
	public void anArticlesFavouriteToggleShowsOnItsCardToo() throws Exception
	{
		tapText(page().getView(), "Counting games for the car");
		FavoriteToggle favourite = onPage(R.id.action_bar_fav_button);
		// The article starts as not a favourite.
		assertFalse(favourite.isChecked());
		// Taken off its bar and put back, as a restored view is, the toggle still follows its taps.
		ViewGroup bar = (ViewGroup) favourite.getParent();
		// The toggle goes back at the same index so that the bar's layout is unchanged.
		int at = bar.indexOfChild(favourite);
		bar.removeView(favourite);
		bar.addView(favourite, at);
		favourite.performClick();
		assertTrue(favourite.isChecked());

		// Back on the feed, the card's toggle must match the one on the article.
		m_portal.get().onBackPressed();
		follow(m_portal);
		assertTrue(((FavoriteToggle) cardFor("Counting games for the car").findViewById(R.id.action_bar_fav_button)).isChecked());
		reopen("Counting games for the car");
		((FavoriteToggle) onPage(R.id.action_bar_fav_button)).performClick();
		// Turning it off on the article clears it again.
		assertFalse(((FavoriteToggle) onPage(R.id.action_bar_fav_button)).isChecked());
	}

	@Test
	public void aHighFiveOnAChildActivityShowsItsPopup() throws Exception
	{
		// The saved child supplies the name in the popup.
		saveChild("child-1", "Robin", 2);
		tapText(page().getView(), "Finished the Comet Counting level");
		// Child activities have no comment section.
		assertEquals(View.GONE, onPage(R.id.comment_section).getVisibility());
		ToggleButton highFive = onPage(R.id.action_bar_highfive_button);
		highFive.performClick();
		shadowOf(Looper.getMainLooper()).idle();

		assertTrue(highFive.isChecked());
		// Once sent, the high five stays checked and can't be sent again.
		assertFalse(highFive.isEnabled());
		View popup = findText(page().getView(), "You sent Robin a High 5!");
		assertNotNull(popup);
		assertNotNull(findText(page().getView(), "She will be so happy!"));
		// Tapping the popup dismisses it.
		tapText(popup, "You sent Robin a High 5!");
		assertNull(findText(page().getView(), "You sent Robin a High 5!"));
	}

	@Test
	public void anArticleNoLongerHeldOpensEmptyWhileImagesGoOnLoading() throws Exception
	{
		// An id that no loaded feed holds, so the page has no activity to show.
		TransitionDetails gone = new TransitionDetails("Gone", NewsFeedDetail.class);
		gone.getBundle().putString(FragmentArgumentNames.ACTIVITY_ID, "article-gone");
		TransitionManager.getInstance().openPage(gone);
		follow(m_portal);
		// The page still opens, just without content.
		assertEquals(NewsFeedDetail.class, page().getClass());

		String image = startBackend().getUrl() + "/images/space.png";
		// An image loaded through the manager, followed by running the main-thread work, lets the
		// empty page react to image events, and its title must still be "".
		ImageDataManager.getInstance().loadImage(image, 0, 0, false);
		waitFor(() -> ImageDataManager.getInstance().getBitmapFromMemCache(image) != null);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("", ((TextView) onPage(R.id.nf_detail_title)).getText().toString());
	}

	@Test
	public void anArticleOpenedWhileAnotherIsCoveredShowsItself() throws Exception
	{
		signIn("{parent-1}", "Pat");
		// Making this article a favourite makes it show on the profile page.
		cardFor("Why the Moon changes shape").findViewById(R.id.action_bar_fav_button).performClick();
		// This article's page is then covered by the profile page.
		tapText(page().getView(), "Counting games for the car");
		tapDrawer("My Profile");
		View favourites = onPage(R.id.profile_newsfeed_favourites);
		waitFor(() -> findText(favourites, "Why the Moon changes shape") != null);

		tapText(favourites, "Why the Moon changes shape");
		assertPage(NewsFeedDetail.class, "Why the Moon changes shape");
		// The newly opened article shows its own title, not that of the covered one.
		assertEquals("Why the Moon changes shape", ((TextView) onPage(R.id.nf_detail_title)).getText().toString());
	}

	//endregion

	//region Helpers

	private Fragment page()
	{
		// The page on top is the fragment that sits in fragment_container.
		return m_portal.get().getSupportFragmentManager().findFragmentById(R.id.fragment_container);
	}

	@SuppressWarnings("unchecked")
	private <T extends View> T onPage(int id)
	{
		// The caller picks the view type; a wrong one fails with ClassCastException at the
		// caller's assignment.
		return (T) page().getView().findViewById(id);
	}

	/** The page on top and the title bar's title ("" when it shows the logo). */
	private void assertPage(Class<? extends Fragment> pageClass, String title)
	{
		assertEquals(pageClass, page().getClass());
		assertTrue(page().isVisible());
		TextView titleView = (TextView) m_portal.get().findViewById(R.id.title);
		// A hidden title view means the logo shows, which counts as "".
		assertEquals(title, titleView.getVisibility() == View.VISIBLE ? titleView.getText().toString() : "");
	}

	private void assertSignInAsked()
	{
		// The prompt is the latest alert dialog; its negative button declines it and leaves the
		// page as it was.
		AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Please sign in to use this.", shadowOf(prompt).getMessage().toString());
		prompt.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
	}

	/** Opens the drawer with the title bar's menu button and taps the row with this label. */
	private void tapDrawer(String label)
	{
		// The menu button is found by its shown text "Menu".
		tapText(m_portal.get().findViewById(R.id.title_bar), "Menu");
		ListView drawer = (ListView) m_portal.get().findViewById(R.id.drawer_list);
		// List positions count the header views first. For example, with one header and the label
		// at index 3 of drawerRows, the position is 4.
		int position = drawer.getHeaderViewsCount() + drawerRows().indexOf(label);
		// getChildAt counts only the rows on screen, so the first visible position is taken off;
		// the position is passed as the id as well.
		drawer.performItemClick(drawer.getChildAt(position - drawer.getFirstVisiblePosition()), position, position);
		follow(m_portal);
	}

	private List<String> drawerRows()
	{
		// Entries that are not DrawerItems are left out of the labels.
		Adapter adapter = ((ListView) m_portal.get().findViewById(R.id.drawer_list)).getAdapter();
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i) instanceof DrawerItem)
				rows.add(((DrawerItem) adapter.getItem(i)).getItemName());
		}
		return rows;
	}

	/** Taps the shown text as a finger would: the view that takes the tap is its nearest clickable ancestor. */
	private void tapText(View root, String text)
	{
		View view = findText(root, text);
		assertNotNull(text, view);
		// Text views inside a row are often not clickable, so the tap goes up the parents to the
		// first one that is.
		while (!view.isClickable())
			view = (View) view.getParent();
		view.performClick();
		follow(m_portal);
	}

	private static View findText(View view, String text)
	{
		// Views that are invisible or gone, and everything under them, count as not shown.
		if (view.getVisibility() != View.VISIBLE)
			return null;
		// Only the whole text matches, not a part of it.
		if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
			return view;
		// Searches depth first in child order and returns the first match.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++)
		{
			View found = findText(((ViewGroup) view).getChildAt(i), text);
			if (found != null)
				return found;
		}
		return null;
	}

	/** What the shown feed holds, in order. */
	private List<Activity> feed()
	{
		return feedOf(page());
	}

	private static List<Activity> feedOf(Fragment page)
	{
		// Adapter items that are not Activity are left out.
		Adapter adapter = ((AbsListView) page.getView().findViewById(R.id.news_feed)).getAdapter();
		List<Activity> feed = new ArrayList<Activity>();
		for (int i = 0; i < adapter.getCount(); i++)
		{
			if (adapter.getItem(i) instanceof Activity)
				feed.add((Activity) adapter.getItem(i));
		}
		return feed;
	}

	private void waitForFeed(int count) throws Exception
	{
		// Also requires the main NewsFeed on top, so a category feed of the same size does not
		// count.
		waitFor(() -> page() instanceof NewsFeed && feed().size() == count);
	}

	/** The card on screen that shows this title. */
	private View cardFor(String title)
	{
		// The title's view is climbed up to the direct child of the list, which is the card.
		View view = findText(onPage(R.id.news_feed), title);
		while (!(view.getParent() instanceof AbsListView))
			view = (View) view.getParent();
		return view;
	}

	private String commentCount(String title)
	{
		return ((TextView) cardFor(title).findViewById(R.id.action_bar_comment_button)).getText().toString();
	}

	/** Drags the list up, a finger's swipe at a time, until its last row shows. */
	private static void scrollToEnd(AbsListView list)
	{
		// At most 40 swipes. Each one drags from 80% to 20% of the height: at a height of 1000,
		// from 800 to 200 in ten moves of 60 px, 20 ms apart, lifted at 220 ms.
		for (int i = 0; i < 40 && list.getLastVisiblePosition() < list.getCount() - 1; i++)
		{
			long start = SystemClock.uptimeMillis();
			float x = list.getWidth() / 2f;
			float from = list.getHeight() * 0.8f;
			float to = list.getHeight() * 0.2f;
			list.dispatchTouchEvent(MotionEvent.obtain(start, start, MotionEvent.ACTION_DOWN, x, from, 0));
			for (int step = 1; step <= 10; step++)
				list.dispatchTouchEvent(MotionEvent.obtain(start, start + step * 20, MotionEvent.ACTION_MOVE, x, from + (to - from) * step / 10, 0));
			list.dispatchTouchEvent(MotionEvent.obtain(start, start + 220, MotionEvent.ACTION_UP, x, to, 0));
			// Runs the scroll callbacks and any page load they post before the next check.
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	/** The comments shown, oldest first. */
	private List<String> comments()
	{
		ViewGroup list = onPage(R.id.comment_list_view);
		List<String> comments = new ArrayList<String>();
		// Child 0 is not a comment, so rows start at 1.
		for (int i = 1; i < list.getChildCount(); i++)
			comments.add(((TextView) list.getChildAt(i).findViewById(R.id.comment_view_comment)).getText().toString());
		return comments;
	}

	private View commentRow(String comment)
	{
		int index = comments().indexOf(comment);
		// Adds 1 back for the child skipped by comments.
		return index < 0 ? null : ((ViewGroup) onPage(R.id.comment_list_view)).getChildAt(index + 1);
	}

	/** Answers "Yes" to the confirmation that shows. */
	private void confirm()
	{
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs the work the answer posts to the main thread.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static String latestDialogMessage()
	{
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Null when no dialog has shown or the latest one has no message.
		return dialog == null || shadowOf(dialog).getMessage() == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** Back to the feed, and the article opened again from its card. */
	private void reopen(String title)
	{
		m_portal.get().onBackPressed();
		follow(m_portal);
		tapText(cardFor(title), title);
	}

	/** The page that the web view shows: loadData's data is a URL, which ends at its first '#'. */
	private static String shownHtml(WebView view)
	{
		if (shadowOf(view).getLastLoadDataWithBaseURL() != null)
			return shadowOf(view).getLastLoadDataWithBaseURL().data;
		// For example, data "<p>x</p>#y" gives "<p>x</p>".
		return shadowOf(view).getLastLoadData() == null ? null : shadowOf(view).getLastLoadData().data.split("#")[0];
	}

	private String pinClaimPopupTitle()
	{
		// The popup is found by its tag in the platform fragment manager.
		android.app.Fragment popup = m_portal.get().getFragmentManager().findFragmentByTag("pin_claim_modal_popup");
		return ((TextView) popup.getView().findViewById(R.id.pin_claim_modal_dialog_title)).getText().toString();
	}

	private static List<String> titles(List<Activity> activities)
	{
		List<String> titles = new ArrayList<String>();
		for (Activity activity : activities)
			titles.add(activity.Title);
		return titles;
	}

	private static List<String> engineMessages()
	{
		List<String> messages = new ArrayList<String>();
		// The engine's messages are the log entries under its tag.
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("UnityPlayer"))
			messages.add(item.msg);
		return messages;
	}

	private static void saveChild(String id, String name, int gender)
	{
		ChildProfile child = new ChildProfile();
		child.Id = id;
		child.FirstName = name;
		child.Gender = gender;
		// Saving with the child-saved event updates what listens for it, such as the drawer rows;
		// idling delivers the update.
		ChildDataManagerJNI.SaveChildProfile(child, DataManager.EVT_ChildSaved);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Another parent's comment, posted to the backend as the app would. */
	private static void postAs(String activityId, String swid, String name, String text) throws Exception
	{
		// Posts as another user straight to the backend, with the text, poster id and name as
		// JSON, and requires a 200 answer.
		HttpURLConnection post = (HttpURLConnection) new URL(startBackend().getUrl() + "/comment/" + activityId + "/upsert").openConnection();
		post.setRequestMethod("POST");
		post.setDoOutput(true);
		post.setRequestProperty("Authorization", "Bearer other");
		post.getOutputStream().write(new JSONObject().put("comment", text).put("poster_swid", swid).put("poster_name", name)
			.toString().getBytes(StandardCharsets.UTF_8));
		assertEquals(200, post.getResponseCode());
	}

	//endregion
}
