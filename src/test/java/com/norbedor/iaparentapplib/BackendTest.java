/*
 * Drives the portal's controllers against a local backend replacement that is started before each
 * test, and reads back what the controllers hold afterwards. Most tests start one request and
 * block on the DataManager event it raises, through awaitEvent. A few tests point the app at
 * another server through useServer; these restart the default backend in finally, so the tests
 * after them find it again. The HTTPS test creates a CA and a server certificate with keytool,
 * trusts them through the JSSE system properties, and switches the certificate pin sets through
 * the LIB_pin_sets property between requests.
 */
package com.norbedor.iaparentapplib;

import static com.norbedor.iaparentapplib.PortalTestSupport.follow;
import static com.norbedor.iaparentapplib.PortalTestSupport.openPortal;
import static com.norbedor.iaparentapplib.PortalTestSupport.signIn;
import static com.norbedor.iaparentapplib.PortalTestSupport.startBackend;
import static com.norbedor.iaparentapplib.PortalTestSupport.startGame;
import static com.norbedor.iaparentapplib.PortalTestSupport.useServer;
import static com.norbedor.iaparentapplib.PortalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.AbsListView;

import com.norbedor.iaparentapplib.controllers.AvatarManager;
import com.norbedor.iaparentapplib.controllers.CategoriesController;
import com.norbedor.iaparentapplib.controllers.CommentManager;
import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.controllers.NewsFeedController;
import com.norbedor.iaparentapplib.controllers.TransitionManager;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.data.EventListener;
import com.norbedor.iaparentapplib.jni.DataManagerJNI;
import com.norbedor.iaparentapplib.models.Activity;
import com.norbedor.iaparentapplib.models.Category;
import com.norbedor.iaparentapplib.models.Comment;
import com.norbedor.iaparentapplib.models.PinTemplate;
import com.norbedor.iaparentapplib.models.User;
import com.norbedor.iaparentapplib.web.RESTClient;
import com.pelvaza.backend.PelvazaBackend;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The portal's server calls, through the app's own controllers, against the backend replacement. */
@RunWith(RobolectricTestRunner.class)
public class BackendTest
{
	private ActivityController<MainActivityLib> m_portal;

	@Before
	public void openThePortalOnTheBackend() throws Exception
	{
		// The backend runs and the feed is empty before the portal opens, so every feed item comes
		// from this backend's pages.
		startBackend();
		NewsFeedController.getInstance().clearActivities();
		m_portal = openPortal(startGame().get());
	}

	@After
	public void signOutAndClose()
	{
		PortalTestSupport.signOutAndClose(m_portal);
	}

	/** Runs the action and waits for the event that it leads to; answers the event's properties. */
	private static Map<String, String> awaitEvent(String event, Runnable action) throws Exception
	{
		List<Map<String, String>> seen = new ArrayList<>();
		EventListener listener = (name, properties) -> seen.add(properties);
		// The listener is added before the action runs, so an event raised while the action is
		// still running is not missed. The finally block removes it even when waitFor fails, so it
		// never collects the events of a later test.
		DataManager.getInstance().addListener(event, listener);
		try
		{
			action.run();
			waitFor(() -> !seen.isEmpty());
		}
		finally
		{
			DataManager.getInstance().removeListener(event, listener);
		}
		// Only the first event's properties are answered; any later events of the same name are
		// ignored.
		return seen.get(0);
	}

	@Test
	public void theFeedFillsAndThenPagesOnFromItsCursors() throws Exception
	{
		List<Activity> feed = NewsFeedController.getInstance().getActivities();
		// The first page holds 18 activities.
		waitFor(() -> feed.size() == 18);

		// The grid's end, once the user has touched it, loads the next page.
		AbsListView grid = (AbsListView) m_portal.get().findViewById(R.id.news_feed);
		View.OnTouchListener listener = shadowOf(grid).getOnTouchListener();
		// In the scroll call the first visible item is 10 and 9 items are visible out of 19 in
		// total, so the last visible index is 10 + 9 - 1 = 18, the grid's last row.
		listener.onTouch(grid, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
		((AbsListView.OnScrollListener) listener).onScroll(grid, 10, 9, 19);

		// The second page adds 4 items, giving 22. The set of ids must also reach 22, so no item
		// from the first page came back in the second.
		waitFor(() -> feed.size() == 22);
		Set<String> ids = new HashSet<>();
		for (Activity activity : feed)
			ids.add(activity.Id);
		assertEquals(22, ids.size());
		assertEquals("child-activity-6", feed.get(21).Id);
	}

	@Test
	public void anArticlesContentShowsInItsDetail() throws Exception
	{
		// The article has to be in the native store before its detail opens; follow then carries
		// out the pending transition in the portal.
		waitFor(() -> DataManagerJNI.GetActivity("article-01") != null);
		TransitionManager.getInstance().goToNewsFeedDetail(DataManagerJNI.GetActivity("article-01"));
		follow(m_portal);

		WebView content = (WebView) m_portal.get().findViewById(R.id.nf_detail_html);
		// The detail fills the WebView through loadDataWithBaseURL once the content arrives, so
		// the test polls until that call has been made.
		waitFor(() -> shadowOf(content).getLastLoadDataWithBaseURL() != null);
		assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Count red cars"));
	}

	@Test
	public void anArticlesPinsListWithTheirTemplates() throws Exception
	{
		// The event only signals that the pins have arrived; the test then reads them from the
		// controller, in the order the server listed them.
		awaitEvent(DataManager.EVT_PinsForThunderMountainPostReturned,
			() -> NewsFeedController.getInstance().requestPinsForThunderMountainPost("tm-102"));

		List<String> names = new ArrayList<>();
		for (PinTemplate pin : NewsFeedController.getInstance().getPinsForActivity("tm-102"))
			names.add(pin.Name);
		assertEquals(Arrays.asList("Shape Explorer", "Addition Ace"), names);
	}

	@Test
	public void theCategoriesList() throws Exception
	{
		awaitEvent(DataManager.EVT_CategoriesLoaded, () -> CategoriesController.getInstance().requestCategoriesList());

		List<String> names = new ArrayList<>();
		for (Category category : CategoriesController.getInstance().getCategories())
			names.add(category.Name);
		assertEquals(Arrays.asList("Games", "Math at Home", "Reading", "Space"), names);
	}

	@Test
	public void aChosenAvatarIsSavedAndReadBack() throws Exception
	{
		// The wait covers both the user's current avatar and the catalogue entry for avatar-3,
		// which the save below names.
		signIn("{avatar-parent}", "Ana");
		User user = LoginManager.getInstance().getCurrentUser();
		waitFor(() -> user.UserAvatar != null && AvatarManager.getInstance().getAvatarWithId("avatar-3") != null);
		assertEquals("avatar-1", user.UserAvatar.AvatarId);

		AvatarManager.getInstance().setAvatarForCurrentUser("avatar-3");
		// The save answers nothing on success: read the avatar back until the server has it.
		waitFor(() -> "avatar-3".equals(avatarOnServer(user)));

		// Signed out while the avatar is fetched: its answer finds no user, and nothing is thrown.
		AvatarManager.getInstance().requestAvatarForCurrentUser();
		// Signing out right after the request means its answer arrives with no current user.
		// settleRequests lets that request finish inside this test rather than during @After or a
		// later test.
		LoginManager.getInstance().logout();
		PortalTestSupport.settleRequests();
	}

	@Test
	public void aDeleteAnsweredWithNoContentIsDone() throws Exception
	{
		// Port 0 takes any free port. The handler answers every path with 204, and a length of -1
		// sends no body at all.
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> exchange.sendResponseHeaders(204, -1));
		server.start();
		try
		{
			useServer("http://127.0.0.1:" + server.getAddress().getPort());
			// The delete-success event carries the id under commentId, while the create event uses
			// comment_id.
			assertEquals("comment-1", awaitEvent(DataManager.EVT_CommentDeleteSuccessful,
				() -> CommentManager.getInstance().deleteComment(m_portal.get(), "comment-1", "article-03")).get("commentId"));
		}
		finally
		{
			server.stop(0);
			// Restores the default backend for @After and for the tests that follow.
			startBackend();
		}
	}

	private static String avatarOnServer(User user) throws Exception
	{
		// Clearing the field first means the wait below can only end with a fresh answer, not the
		// value already held.
		user.UserAvatar = null;
		AvatarManager.getInstance().requestAvatarForCurrentUser();
		waitFor(() -> user.UserAvatar != null);
		return user.UserAvatar.AvatarId;
	}

	@Test
	public void aCommentIsPostedListedReportedAndDeleted() throws Exception
	{
		signIn("{comment-parent}", "Mila");
		User user = LoginManager.getInstance().getCurrentUser();
		waitFor(() -> user.UserAvatar != null);
		// Cyrillic, CJK and an emoji outside the Basic Multilingual Plane check that the text
		// survives the round trip unchanged.
		String text = "Спасибо! 谢谢 🚀";

		String id = awaitEvent(DataManager.EVT_CommentCreated,
			() -> CommentManager.getInstance().postComment("article-03", text)).get("comment_id");
		// comments() reloads the list from the server, and the new comment is expected first.
		Comment listed = comments("article-03").get(0);
		assertEquals(id, listed.Id);
		assertEquals(text, listed.Comment);
		assertEquals("Mila", listed.Poster.Name);
		assertFalse(listed.IsReported);

		String reported = m_portal.get().getString(R.string.LIB_comment_reported);
		// The report answers with an alert dialog, so success is the latest dialog showing the
		// reported message.
		CommentManager.getInstance().reportComment(m_portal.get(), id);
		waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
			&& reported.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
		assertTrue(comments("article-03").get(0).IsReported);

		assertEquals(id, awaitEvent(DataManager.EVT_CommentDeleteSuccessful,
			() -> CommentManager.getInstance().deleteComment(m_portal.get(), id, "article-03")).get("commentId"));
		// The deleted comment is still listed after the delete, but it is now marked
		// DeletedByUser.
		assertTrue(comments("article-03").get(0).DeletedByUser);
	}

	private static void keytool(String store, String... args) throws Exception
	{
		// Uses the keytool of the running JDK, and every store is PKCS12 with the same password.
		List<String> command = new ArrayList<>(Arrays.asList(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(),
			"-keystore", store, "-storetype", "PKCS12", "-storepass", "secret"));
		command.addAll(Arrays.asList(args));
		// A nonzero exit fails the test, and inheritIO shows keytool's own output.
		assertEquals(0, new ProcessBuilder(command).inheritIO().start().waitFor());
		// The generated files are deleted when the JVM exits.
		new File(store).deleteOnExit();
	}

	/** The certificate's SHA-256, as the pin sets give it. */
	private static String hash(Certificate certificate) throws Exception
	{
		// Signum 1 reads the digest as unsigned, and %064x pads to 64 hex digits, so leading zero
		// bytes are kept: a digest beginning 0x00 0x1f gives "001f...".
		return String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded())));
	}

	private static List<Comment> comments(String activityId) throws Exception
	{
		// Clearing first makes getLoadedComments hold only the result of this load.
		CommentManager.getInstance().clearLoadedComments();
		awaitEvent(DataManager.EVT_CommentsLoaded, () -> CommentManager.getInstance().loadComments(activityId, null));
		return new ArrayList<>(CommentManager.getInstance().getLoadedComments());
	}

	@Test
	public void aPinMismatchOverHttpsShowsTheUpdateDialogAndStopsRequests() throws Exception
	{
		// The backend over https, with a certificate for this machine (the client checks it under either name) that a CA signed,
		// and the platform trusts.
		String path = System.getProperty("java.io.tmpdir") + "/backend-test-" + System.nanoTime();
		// nanoTime gives each run its own file prefix in the temp directory.
		File store = new File(path + ".p12");
		// The bc:c extension marks the certificate as a CA, so it can sign the server's request at
		// the -gencert step.
		keytool(path + "-ca.p12", "-genkeypair", "-alias", "ca", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=backend-ca", "-ext", "bc:c");
		keytool(path + "-ca.p12", "-exportcert", "-alias", "ca", "-file", path + "-ca.cer");
		keytool(store.getPath(), "-genkeypair", "-alias", "backend", "-keyalg", "RSA", "-validity", "2", "-dname", "CN=localhost");
		keytool(store.getPath(), "-certreq", "-alias", "backend", "-file", path + ".csr");
		keytool(path + "-ca.p12", "-gencert", "-alias", "ca", "-infile", path + ".csr", "-outfile", path + ".cer", "-validity", "2", "-ext", "SAN=dns:localhost,ip:127.0.0.1");
		// The CA goes in before the signed reply, so keytool can build the backend's chain when
		// that reply is imported.
		keytool(store.getPath(), "-importcert", "-noprompt", "-alias", "ca", "-file", path + "-ca.cer");
		keytool(store.getPath(), "-importcert", "-alias", "backend", "-file", path + ".cer");
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(store))
		{
			keys.load(in, "secret".toCharArray());
		}
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keys, "secret".toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		// Null trust managers and a null random source leave those to the JSSE defaults; the
		// server only needs its key.
		tls.init(keyManagers.getKeyManagers(), null, null);
		PelvazaBackend https = new PelvazaBackend(0, tls);
		// The trust store is the same p12 file, which holds the CA as a trusted entry, so the
		// client accepts the chain.
		System.setProperty("javax.net.ssl.trustStore", store.getPath());
		System.setProperty("javax.net.ssl.trustStorePassword", "secret");
		System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
		String certificateHash = hash(keys.getCertificate("backend"));
		String caHash = hash(keys.getCertificate("ca"));
		try
		{
			useServer(https.getUrl());
			// Each pin set is written as host|-|hash|STRICT, and sets are joined by ';'. Here the
			// server's own certificate is pinned, so the request succeeds.
			System.setProperty("LIB_pin_sets", "localhost|-|" + certificateHash + "|STRICT");
			awaitEvent(DataManager.EVT_CategoriesLoaded, () -> CategoriesController.getInstance().requestCategoriesList());
			// The CA's pin passes the chain that the server's own pin fails, and requests go on.
			System.setProperty("LIB_pin_sets", "localhost|-|" + "0".repeat(64) + "|STRICT;backend-ca|-|" + caHash + "|STRICT");
			// The request succeeds on the CA's pin, so the client still allows new requests.
			awaitEvent(DataManager.EVT_CategoriesLoaded, () -> CategoriesController.getInstance().requestCategoriesList());
			assertTrue(RESTClient.canMakeNewRequests());

			// A portal closed before no longer answers: the dialog shows once, in the portal that is open.
			PortalTestSupport.closePortal(m_portal);
			m_portal = openPortal(startGame().get());
			// The server's pin fails, and the CA above it, with no pins of its own, does not pass the chain.
			System.setProperty("LIB_pin_sets", "localhost|-|" + "0".repeat(64) + "|STRICT");
			CategoriesController.getInstance().requestCategoriesList();
			String title = m_portal.get().getString(R.string.LIB_check_for_updates);
			waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString()));
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			// Exactly one shown dialog has the update title, so the closed portal showed none.
			assertEquals(1, ShadowDialog.getShownDialogs().stream()
				.filter(shown -> title.equals(String.valueOf(shadowOf((AlertDialog) shown).getTitle()))).count());
			// After the mismatch, the client refuses every new request.
			assertFalse(RESTClient.canMakeNewRequests());

			// No further request goes out, even one that the pins would let through.
			System.setProperty("LIB_pin_sets", "localhost|-|" + certificateHash + "|STRICT");
			List<Map<String, String>> loaded = new ArrayList<>();
			EventListener listener = (name, properties) -> loaded.add(properties);
			DataManager.getInstance().addListener(DataManager.EVT_CategoriesLoaded, listener);
			CategoriesController.getInstance().requestCategoriesList();
			// waitFor acts only as a fixed 500 ms pause here, and no categories event may arrive
			// during it.
			long end = System.currentTimeMillis() + 500;
			waitFor(() -> System.currentTimeMillis() > end);
			DataManager.getInstance().removeListener(DataManager.EVT_CategoriesLoaded, listener);
			assertTrue(loaded.isEmpty());

			// The dialog shows again each time the portal comes back.
			m_portal.pause().resume();
			// Pausing and resuming the portal builds a new dialog instance with the same title.
			assertNotSame(dialog, ShadowAlertDialog.getLatestAlertDialog());
			assertEquals(title, shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
		}
		finally
		{
			https.stop();
			// Clearing these properties means later tests use the default trust store and no pins.
			for (String name : new String[] { "LIB_pin_sets", "javax.net.ssl.trustStore", "javax.net.ssl.trustStorePassword", "javax.net.ssl.trustStoreType" })
				System.clearProperty(name);
			startBackend();
		}
	}
}
