/*
 * Robolectric tests that drive the portal's profile pages from end to end, with the portal opened
 * from a started game. Before each test a backend is started, a parent with a new id signs in, and
 * setup waits until that parent's avatar and at least four avatar bitmaps have loaded. Tests seed
 * children and pins through the JNI data managers, open pages through the drawer and check the
 * views. A shown picture is checked by identity against the memory cache's bitmap for an avatar's
 * small URL. The helpers depend on the layouts' nesting: a section holds a grid_section_grid, and
 * avatar_selector holds a row of AvatarIcon views as its first child.
 */
package com.norbedor.iaparentapplib.fragments;

import static com.norbedor.iaparentapplib.PortalTestSupport.openPortal;
import static com.norbedor.iaparentapplib.PortalTestSupport.signIn;
import static com.norbedor.iaparentapplib.PortalTestSupport.startBackend;
import static com.norbedor.iaparentapplib.PortalTestSupport.startGame;
import static com.norbedor.iaparentapplib.PortalTestSupport.useServer;
import static com.norbedor.iaparentapplib.PortalTestSupport.waitFor;
import static com.norbedor.iaparentapplib.fragments.Pages.page;
import static com.norbedor.iaparentapplib.fragments.Pages.tap;
import static com.norbedor.iaparentapplib.fragments.Pages.tapDrawer;
import static com.norbedor.iaparentapplib.fragments.Pages.text;
import static com.norbedor.iaparentapplib.fragments.Pages.title;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.ContentValues;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RadioGroup;

import com.norbedor.iaparentapplib.PortalTestSupport;
import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.controllers.AvatarManager;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.ImageDataManager;
import com.norbedor.iaparentapplib.jni.ChildDataManagerJNI;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.jni.PlatformInterface_JNI;
import com.norbedor.iaparentapplib.models.Avatar;
import com.norbedor.iaparentapplib.models.ChildProfile;
import com.norbedor.iaparentapplib.ui.AvatarIcon;
import com.norbedor.iaparentapplib.ui.GridCell;
import com.norbedor.iaparentapplib.ui.PinDetailBar;

import java.io.InputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** My profile, a child's profile and adding or editing a child, from the portal as the game opens it. */
@RunWith(RobolectricTestRunner.class)
public class ProfilePagesTest
{
	/**
	 * The portal activity opened in setup. Teardown passes it to signOutAndClose even when the
	 * test fails.
	 */
	private ActivityController<MainActivityLib> m_portal;
	/**
	 * Base URL of this test's backend. It builds the creation thumbnail URL and the URL read by
	 * myAvatarOnTheServer.
	 */
	private String m_server;
	/** Each test's parent is new to the server, which keeps the avatars that parents choose. */
	private final String m_parent = "{" + UUID.randomUUID() + "}";

	@Before
	public void openThePortalSignedIn() throws Exception
	{
		m_server = startBackend().getUrl();
		m_portal = openPortal(startGame().get());
		signIn(m_parent, "Pat");
		// avatarUrl looks avatars up in AvatarManager, so no test may call it until this wait has
		// seen the avatars and their small bitmaps.
		waitFor(() -> LoginManager.getInstance().getCurrentUser().UserAvatar != null && avatarsLoaded());
	}

	@After
	public void signOutAndClose()
	{
		PortalTestSupport.signOutAndClose(m_portal);
	}

	@Test
	public void myProfileShowsMeMyChildrenAndTheAddChildTile() throws Exception
	{
		// The child is saved before the page opens, so the child grid is built with it already
		// there.
		saveChild("child-1", "Mia", 2, avatarUrl("avatar-2"));
		View page = tapDrawer(m_portal, "My Profile");

		assertEquals("Pat", text(page, R.id.display_name_text));
		// The picture loads asynchronously, so this polls. The == check requires the very bitmap
		// held in the cache, not an equal copy.
		waitFor(() -> shown(page, R.id.profile_image) == cached(avatarUrl("avatar-1")));
		ViewGroup children = (ViewGroup) page.findViewById(R.id.child_grid);
		// Two cells: the one child, with the add-a-child tile placed after it.
		assertEquals(2, children.getChildCount());
		assertEquals("Mia", text(children.getChildAt(0), R.id.profile_name));
		waitFor(() -> shown(children.getChildAt(0), R.id.profile_thumbnail_image) == cached(avatarUrl("avatar-2")));
		assertEquals("Add a child", text(children.getChildAt(1), R.id.profile_name));

		tap(m_portal, children.getChildAt(0));
		assertTrue(page(m_portal) instanceof ProfileChildPage);
		assertEquals("Mia's Profile", title(m_portal));
		// Going back returns to My Profile, so the second tile in the same grid can be tapped
		// next.
		m_portal.get().onBackPressed();
		tap(m_portal, children.getChildAt(1));
		assertTrue(page(m_portal) instanceof EditChild);
		assertEquals("Add a child", title(m_portal));
	}

	@Test
	public void myProfileShowsMyPinsAndFavourites() throws Exception
	{
		ChildDataManagerJNI.ClaimPinForParentAndAllChildren(ChildDataManagerJNI.GetDetailsForPin("pin-2"));
		// The claim's activity shows up later, so the test waits for it before marking it as a
		// favourite.
		waitFor(() -> DataManagerJNI.GetActivity("child-activity-1") != null);
		// Each id is toggled once from not favourite, which makes it a favourite. The article
		// lands under the news feed favourites and the activity under the child favourites.
		DataManagerJNI.ToggleFavourited("article-01");
		DataManagerJNI.ToggleFavourited("child-activity-1");
		View page = tapDrawer(m_portal, "My Profile");

		List<GridCell> pins = cells(page, R.id.profile_pins);
		assertEquals(1, pins.size());
		// A click opens a pin detail bar inside the same grid, which detailBar finds.
		pins.get(0).performClick();
		assertEquals("Shape Explorer", text(detailBar(page, R.id.profile_pins), R.id.pin_detail_header));

		List<GridCell> articles = cells(page, R.id.profile_newsfeed_favourites);
		assertEquals(1, articles.size());
		assertEquals("Counting games for the car", text(articles.get(0), R.id.grid_cell_activity_title));
		List<GridCell> activities = cells(page, R.id.profile_child_favourites);
		assertEquals(1, activities.size());
		assertEquals("Finished the Comet Counting level", text(activities.get(0), R.id.grid_cell_activity_title));
		tap(m_portal, articles.get(0));
		assertTrue(page(m_portal) instanceof NewsFeedDetail);
		assertEquals("Counting games for the car", title(m_portal));
	}

	@Test
	public void choosingMyAvatarSavesItAndAFailedSaveRevertsWithAToast() throws Exception
	{
		View page = tapDrawer(m_portal, "My Profile");
		chooseAvatar(page, "avatar-3");
		waitFor(() -> myAvatarOnTheServer().contains("avatar-3"));
		assertSame(cached(avatarUrl("avatar-3")), shown(page, R.id.profile_image));
		// After a pick the selector is hidden again.
		assertEquals(View.INVISIBLE, page.findViewById(R.id.profile_avatar_selector).getVisibility());

		// The server can't be reached for the next choice.
		useServer("http://127.0.0.1:1");
		// The finally block restarts the backend whether or not the toast arrives, so the server
		// can still be read at the end of the test.
		try
		{
			chooseAvatar(page, "avatar-4");
			waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
		}
		finally
		{
			startBackend();
		}
		assertEquals("The picture could not be saved.", ShadowToast.getTextOfLatestToast());
		// The failed save sends the page back to avatar-3. The signed-in user's avatar id and the
		// server's stored avatar both stay avatar-3.
		waitFor(() -> shown(page, R.id.profile_image) == cached(avatarUrl("avatar-3")));
		assertEquals("avatar-3", LoginManager.getInstance().getCurrentUser().UserAvatar.AvatarId);
		assertTrue(myAvatarOnTheServer().contains("avatar-3"));
	}

	@Test
	public void aChildsCreationGoesToTheGame() throws Exception
	{
		saveChild("child-1", "Mia", 2, avatarUrl("avatar-2"));
		// The game keeps a child's creations in the store that it shares with the portal.
		ContentValues creation = new ContentValues();
		// Columns of the artifact table, filled for one creation that belongs to child-1.
		creation.put("id", "creation-1");
		creation.put("child_id", "child-1");
		creation.put("display_name", "Rocket");
		creation.put("thumbnail_url", m_server + "/images/child.png");
		// try-with-resources closes the database once the insert is done, before the portal reads
		// the table.
		try (SQLiteDatabase store = SQLiteDatabase.openDatabase(PlatformInterface_JNI.getOrCreateDatabase(), null, SQLiteDatabase.OPEN_READWRITE))
		{
			store.insertOrThrow("artifact", null, creation);
		}
		// The drawer lists each child by first name.
		View page = tapDrawer(m_portal, "Mia");

		List<GridCell> creations = cells(page, R.id.profile_child_artifacts);
		assertEquals(1, creations.size());
		creations.get(0).performClick();
		// A click hands the creation's id to the game. The test sees it as a message logged under
		// the UnityPlayer tag.
		waitFor(() -> ShadowLog.getLogsForTag("UnityPlayer").stream().anyMatch(log -> log.msg.equals("ParentApp.ArtifactViewerCallback(creation-1)")));
	}

	@Test
	public void aChildsPinShowsItsDetailAndAnActivityOpensItsArticle() throws Exception
	{
		saveChild("child-1", "Mia", 2, avatarUrl("avatar-2"));
		ChildDataManagerJNI.ClaimPinForParentAndAllChildren(ChildDataManagerJNI.GetDetailsForPin("pin-1"));
		// The claim is followed by at least two activities for child-1. The -1 and "" arguments
		// are passed as they stand.
		waitFor(() -> ChildDataManagerJNI.GetActivitiesForChild("child-1", -1, "").length >= 2);
		View page = tapDrawer(m_portal, "Mia");

		cells(page, R.id.profile_child_pins).get(0).performClick();
		View bar = detailBar(page, R.id.profile_child_pins);
		assertEquals("Counting Star", text(bar, R.id.pin_detail_header));
		assertEquals("Awarded to Mia for counting to twenty.", text(bar, R.id.pin_detail_text));

		List<GridCell> activities = cells(page, R.id.profile_child_activities);
		// One grid cell for each activity that GetActivitiesForChild returns, in the same order,
		// so the second cell is "Built a rocket".
		assertEquals(ChildDataManagerJNI.GetActivitiesForChild("child-1", -1, "").length, activities.size());
		assertEquals("Built a rocket", text(activities.get(1), R.id.grid_cell_activity_title));
		tap(m_portal, activities.get(1));
		assertTrue(page(m_portal) instanceof NewsFeedDetail);
		assertEquals("Built a rocket", title(m_portal));
	}

	@Test
	public void aChildsNewAvatarIsSavedAndTheNextChildsPageOpensInPlace() throws Exception
	{
		saveChild("child-1", "Mia", 2, avatarUrl("avatar-2"));
		saveChild("child-2", "Leo", 1, avatarUrl("avatar-1"));
		ChildDataManagerJNI.ClaimPinForParentAndAllChildren(ChildDataManagerJNI.GetDetailsForPin("pin-3"));
		View page = tapDrawer(m_portal, "Mia");
		// Mia's fragment is kept so the test can check that Leo's page reuses it.
		Fragment miasPage = page(m_portal);

		chooseAvatar(page, "avatar-4");
		// The new avatar is saved to child-1's profile as the avatar's small URL.
		waitFor(() -> avatarUrl("avatar-4").equals(ChildDataManagerJNI.GetChildProfile("child-1").AvatarUrl));
		waitFor(() -> shown(page, R.id.profile_image) == cached(avatarUrl("avatar-4")));

		// Leo's drawer entry rebinds the open child page: the same fragment and the same view
		// `page` now show Leo.
		tapDrawer(m_portal, "Leo");
		assertSame(miasPage, page(m_portal));
		assertEquals("Leo's Profile", title(m_portal));
		assertEquals("Leo", text(page, R.id.display_name_text));
		waitFor(() -> shown(page, R.id.profile_image) == cached(avatarUrl("avatar-1")));
		// pin-3 was claimed for all children, so Leo's pin detail names Leo.
		cells(page, R.id.profile_child_pins).get(0).performClick();
		assertEquals("Awarded to Leo for adding up a whole rocket crew.", text(detailBar(page, R.id.profile_child_pins), R.id.pin_detail_text));
	}

	@Test
	public void aNewChildIsSavedWithNameGenderAndAvatarAndShowsOnMyProfile() throws Exception
	{
		View profile = tapDrawer(m_portal, "My Profile");
		ViewGroup children = (ViewGroup) profile.findViewById(R.id.child_grid);
		// The parent has no children yet, so the first tile is the add-a-child tile.
		tap(m_portal, children.getChildAt(0));
		View form = page(m_portal).getView();
		View save = form.findViewById(R.id.edit_child_submit);
		EditText name = (EditText) form.findViewById(R.id.edit_child_name);

		// Save is enabled only when the name is not empty and a gender is checked. Each change
		// below flips it.
		assertFalse(save.isEnabled());
		name.setText("Robin");
		assertFalse(save.isEnabled());
		((RadioGroup) form.findViewById(R.id.edit_child_gender_selector)).check(R.id.gender_radio_btn_girl);
		assertTrue(save.isEnabled());
		name.setText("");
		assertFalse(save.isEnabled());
		name.setText("Robin");
		// The form has its own avatar selector, so tapAvatar works on it directly.
		tapAvatar(form, "avatar-2");
		tap(m_portal, save);

		// Saving a new child goes back to My Profile.
		assertTrue(page(m_portal) instanceof ProfilePage);
		waitFor(() -> ChildDataManagerJNI.GetChildProfiles().length == 1);
		ChildProfile robin = ChildDataManagerJNI.GetChildProfiles()[0];
		assertEquals("Robin", robin.FirstName);
		// The girl radio button is stored as Gender 2.
		assertEquals(2, robin.Gender);
		assertEquals(avatarUrl("avatar-2"), robin.AvatarUrl);
		ViewGroup shownChildren = (ViewGroup) page(m_portal).getView().findViewById(R.id.child_grid);
		// The grid rebuilds once the save lands: Robin first, then the add-a-child tile.
		waitFor(() -> shownChildren.getChildCount() == 2);
		assertEquals("Robin", text(shownChildren.getChildAt(0), R.id.profile_name));
	}

	@Test
	public void editingOnlyAChildsNameKeepsItsGenderAvatarAndPlace() throws Exception
	{
		// Sam is saved with Gender 0. The edit form shows this as no radio button checked.
		saveChild("child-1", "Sam", 0, avatarUrl("avatar-3"));
		saveChild("child-2", "Ali", 1, avatarUrl("avatar-2"));
		View page = tapDrawer(m_portal, "Sam");
		// The portal has just started again: the avatars are still on their way.
		Field avatars = AvatarManager.class.getDeclaredField("s_instance");
		avatars.setAccessible(true);
		avatars.set(null, null);
		tap(m_portal, page.findViewById(R.id.edit_profile_icon));
		View form = page(m_portal).getView();
		assertEquals("Edit Sam's profile", title(m_portal));
		// -1 is RadioGroup's value when nothing is checked.
		assertEquals(-1, ((RadioGroup) form.findViewById(R.id.edit_child_gender_selector)).getCheckedRadioButtonId());

		// The test waits for the avatars before submitting, so avatarUrl can resolve the expected
		// URL below.
		waitFor(() -> avatarsLoaded());
		((EditText) form.findViewById(R.id.edit_child_name)).setText("Sammy");
		form.findViewById(R.id.edit_child_submit).performClick();
		waitFor(() -> "Sammy".equals(ChildDataManagerJNI.GetChildProfile("child-1").FirstName));
		ChildProfile sam = ChildDataManagerJNI.GetChildProfile("child-1");
		// Only the name changed. Gender, avatar and child-1's first place in the list are kept.
		assertEquals(0, sam.Gender);
		assertEquals(avatarUrl("avatar-3"), sam.AvatarUrl);
		assertEquals("child-1", ChildDataManagerJNI.GetChildProfiles()[0].Id);
	}

	/**
	 * True once at least four avatars are listed and every one has its small bitmap. The tests use
	 * avatar-1 to avatar-4.
	 */
	private static boolean avatarsLoaded()
	{
		AvatarManager avatars = AvatarManager.getInstance();
		if (avatars.getAvatars().size() < 4)
			return false;
		for (Avatar avatar : avatars.getAvatars())
		{
			if (avatar.SmallAvatarBitmap == null)
				return false;
		}
		return true;
	}

	private static String avatarUrl(String avatarId)
	{
		// The avatar must be known to AvatarManager, which setup ensures by waiting.
		return AvatarManager.getInstance().getAvatarWithId(avatarId).SmallAvatarUrl;
	}

	private static Bitmap cached(String url)
	{
		// Returns the bitmap instance the image cache holds for the URL. Callers compare it by
		// identity.
		return ImageDataManager.getInstance().getBitmapFromMemCache(url);
	}

	private static Bitmap shown(View parent, int imageId)
	{
		// Assumes the ImageView holds a BitmapDrawable. Any other drawable fails the cast.
		return ((BitmapDrawable) ((ImageView) parent.findViewById(imageId)).getDrawable()).getBitmap();
	}

	/**
	 * Saves a child straight through the JNI manager with an empty date of birth and the
	 * EVT_ChildSaved event.
	 */
	private static void saveChild(String id, String name, int gender, String avatarUrl)
	{
		ChildProfile child = new ChildProfile();
		child.Id = id;
		child.FirstName = name;
		child.Gender = gender;
		child.AvatarUrl = avatarUrl;
		child.DateOfBirth = "";
		ChildDataManagerJNI.SaveChildProfile(child, DataManager.EVT_ChildSaved);
	}

	private static List<GridCell> cells(View page, int sectionId)
	{
		// Each section wraps its grid in grid_section_grid.
		ViewGroup grid = (ViewGroup) page.findViewById(sectionId).findViewById(R.id.grid_section_grid);
		List<GridCell> cells = new ArrayList<>();
		for (int i = 0; i < grid.getChildCount(); i++)
		{
			// Only GridCell children count. The grid also holds other views, such as the pin
			// detail bars that detailBar looks for.
			if (grid.getChildAt(i) instanceof GridCell)
				cells.add((GridCell) grid.getChildAt(i));
		}
		return cells;
	}

	/** The pin detail bar that is open in a pin section. */
	private static View detailBar(View page, int sectionId)
	{
		// Returns the first visible PinDetailBar in the section's grid. It fails the test when
		// none is open.
		ViewGroup grid = (ViewGroup) page.findViewById(sectionId).findViewById(R.id.grid_section_grid);
		for (int i = 0; i < grid.getChildCount(); i++)
		{
			if (grid.getChildAt(i) instanceof PinDetailBar && grid.getChildAt(i).getVisibility() == View.VISIBLE)
				return grid.getChildAt(i);
		}
		throw new AssertionError("No pin detail open");
	}

	/** Opens the avatar selector under the profile's title and picks the avatar. */
	private static void chooseAvatar(View page, String avatarId)
	{
		// Clicking the profile picture opens the avatar selector.
		page.findViewById(R.id.profile_image).performClick();
		tapAvatar(page, avatarId);
	}

	/** Taps the avatar twice in the page's selector: the first tap gives the list focus, the second picks. */
	private static void tapAvatar(View page, String avatarId)
	{
		// The icons sit in the first child of avatar_selector.
		ViewGroup row = (ViewGroup) ((ViewGroup) page.findViewById(R.id.avatar_selector)).getChildAt(0);
		for (int i = 0; i < row.getChildCount(); i++)
		{
			AvatarIcon icon = (AvatarIcon) row.getChildAt(i);
			if (avatarId.equals(icon.getModel().AvatarId))
			{
				icon.performClick();
				icon.performClick();
				return;
			}
		}
		// Fails the test when no icon has the id.
		throw new AssertionError("No avatar " + avatarId);
	}

	private String myAvatarOnTheServer() throws Exception
	{
		// The braces are dropped from the id and sent encoded. For example {abc} becomes
		// /avatar/%7Babc%7D. The body is read whole as UTF-8.
		try (InputStream in = new URL(m_server + "/avatar/%7B" + m_parent.substring(1, m_parent.length() - 1) + "%7D").openStream())
		{
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}
}
