/*
 * Robolectric tests for ShopManagerJNI against an InAppBillingService that the game binds through
 * the store's bind action. Setup builds the service, adds it to the package manager with a BIND
 * filter, and has the shadow application return the service's binder for the bind intent. Only
 * then does it start the shop manager and idle the main looper, so the connection is delivered.
 * Shop results reach the engine as UnityPlayer log lines, which engineMessages joins in order, and
 * entitlements prints GetEntitlements as id=flag pairs.
 */
package com.norbedor.iaparentapplib.jni;

import static com.norbedor.iaparentapplib.PortalTestSupport.openPortal;
import static com.norbedor.iaparentapplib.PortalTestSupport.startGame;
import static com.norbedor.iaparentapplib.PortalTestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.android.vending.billing.stub.InAppBillingService;
import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.models.Entitlement;
import com.norbedor.iaparentapplib.models.ShopItem;
import com.norbedor.iaparentapplib.models.ShopItem.ShopItemPurchaseState;
import com.norbedor.iaparentapplib.ui.menu.DrawerItem;
import com.pelvaza.mickeysmathgalaxy.MickeysMathGalaxyActivity;
import com.unity3d.player.UnityPlayer;

import java.util.Map;
import java.util.TreeMap;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity.IntentSenderRequest;
import org.robolectric.shadows.ShadowLog;

/** The game's shop, through the billing service that the host binds as Play would (its stand-in). */
@RunWith(RobolectricTestRunner.class)
public class ShopManagerJNITest
{
	/**
	 * The action of the intent that binds the billing service.
	 */
	private static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";

	private ActivityController<MickeysMathGalaxyActivity> m_game;
	private InAppBillingService m_play;

	@Before
	public void startTheGameAndItsShop()
	{
		m_game = startGame();
		m_play = Robolectric.buildService(InAppBillingService.class).create().get();
		ComponentName play = new ComponentName("com.android.vending", InAppBillingService.class.getName());
		Intent bind = new Intent(BIND).setPackage(play.getPackageName());
		shadowOf(m_game.get().getPackageManager()).addServiceIfNotPresent(play);
		shadowOf(m_game.get().getPackageManager()).addIntentFilterForService(play, new IntentFilter(BIND));
		// Binding the intent returns the binder from the service's own onBind.
		shadowOf(m_game.get().getApplication()).setComponentNameAndServiceForBindServiceForIntent(bind, play, m_play.onBind(bind));
		// So that the game's unbinding at its end drops the service, and no test reuses another's.
		shadowOf(m_game.get().getApplication()).setUnbindServiceCallsOnServiceDisconnected(true);
		// The shop manager must start after the bind is set up. The idle delivers the connection.
		MickeysMathGalaxyActivity.initShopManager();
		shadowOf(Looper.getMainLooper()).idle();
	}

	@After
	public void stopTheGame()
	{
		// Destroying the game unbinds it, which the setting above turns into a disconnect.
		m_game.pause().stop().destroy();
	}

	@Test
	public void theShopListsThePricedPlanetsAndTheBundleOnlyWhileNoneOfItsPlanetsIsOwned() throws Exception
	{
		ShopManagerJNI.isShopAvailable();
		// Availability is reported asynchronously, as 1 on success.
		waitFor(() -> engineMessages().contains("ParentApp.IsShopAvailableCallback(1)"));

		// TreeMap sorts by item id, so the printed map has a fixed order.
		Map<String, String> prices = new TreeMap<>();
		for (ShopItem item : ShopManagerJNI.getShopItemsToDisplay())
			prices.put(item.ProviderItemId, item.LocalizedCurrencyAmount + " " + item.PurchaseState);
		assertEquals("{all_planets=$4.99 SHOP_ITEM_PURCHASE_STATE_NOT_SET, planet_numbers=$1.99 SHOP_ITEM_PURCHASE_STATE_NOT_SET, "
			+ "planet_patterns=$1.99 SHOP_ITEM_PURCHASE_STATE_NOT_SET, planet_shapes=$1.99 SHOP_ITEM_PURCHASE_STATE_NOT_SET}", prices.toString());

		ChildDataManagerJNI.GiveEntitlement("mmg_planet_shapes");
		// Owning one planet's entitlement removes the bundle: four items become three.
		assertEquals(3, ShopManagerJNI.getShopItemsToDisplay().length);
	}

	@Test
	public void aPurchaseEndsNotPurchasedThroughTheGamesActivityResult()
	{
		ShopManagerJNI.purchaseItem("planet_shapes");

		// The host runs the buy screen that the buy intent starts, and hands its result to the game.
		IntentSenderRequest request = shadowOf(m_game.get()).getLastIntentSenderRequest();
		request.send();
		Intent buy = shadowOf(m_game.get()).getNextStartedActivity();
		assertEquals(InAppBillingService.BuyScreen.class.getName(), buy.getComponent().getClassName());
		Activity screen = Robolectric.buildActivity(InAppBillingService.BuyScreen.class, buy).setup().get();
		// The buy screen's result goes back to the game under the request's own code.
		shadowOf(m_game.get()).callOnActivityResult(request.requestCode, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
		shadowOf(Looper.getMainLooper()).idle();

		// The last engine message carries NOT_PURCHASED's ordinal, and no entitlement is granted.
		assertTrue(engineMessages().endsWith("ParentApp.PurchaseShopItemCallback(" + ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_NOT_PURCHASED.ordinal() + ")"));
		assertEquals("mmg_planet_numbers=false mmg_planet_shapes=false mmg_planet_patterns=false ", entitlements());
	}

	@Test
	public void anOwnedBundleIsRestoredWithItsEntitlements() throws Exception
	{
		// The owned id is the bundle's full product id, while restore and the records use the
		// short id all_planets.
		m_play.setOwned("com.pelvaza.mickeysmathgalaxy.all_planets");
		ShopManagerJNI.restorePurchases();
		waitFor(() -> engineMessages().contains("ParentApp.RestorePurchasesCallback(1)"));

		assertEquals("mmg_planet_numbers=true mmg_planet_shapes=true mmg_planet_patterns=true ", entitlements());
		// Only the bundle's purchase response is recorded. planet_shapes stays NOT_SET although
		// its entitlement is now granted.
		assertEquals(ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_PURCHASED, ChildDataManagerJNI.GetRecordedPurchaseResponseForShopItem("all_planets"));
		assertEquals(ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_NOT_SET, ChildDataManagerJNI.GetRecordedPurchaseResponseForShopItem("planet_shapes"));
	}

	@Test
	public void theDrawerShowsTheShopForTheGameAndItsTapOpensTheGamesShop()
	{
		ActivityController<MainActivityLib> portal = openPortal(m_game.get());
		ListView drawer = (ListView) portal.get().findViewById(R.id.drawer_list);
		ListAdapter items = drawer.getAdapter();
		// -1 until the shop entry is found. The assert needs it at a position above 0.
		int shop = -1;
		for (int i = 0; i < items.getCount(); i++)
		{
			if (items.getItem(i) instanceof DrawerItem && ((DrawerItem) items.getItem(i)).getItemName().equals(portal.get().getString(R.string.LIB_menu_shop)))
				shop = i;
		}
		assertTrue(shop > 0);

		drawer.performItemClick(null, shop, 0);
		assertTrue(engineMessages().endsWith("ParentApp.ShopViewerCallback()"));
		// The portal closes after handing the shop to the game.
		assertTrue(portal.get().isFinishing());
		portal.pause().stop().destroy();
	}

	private static String engineMessages()
	{
		StringBuilder messages = new StringBuilder();
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.LOG_TAG))
			messages.append(item.msg).append('\n');
		// One message per line, trimmed, so endsWith checks the last message logged.
		return messages.toString().trim();
	}

	private static String entitlements()
	{
		StringBuilder owned = new StringBuilder();
		for (Entitlement entitlement : ChildDataManagerJNI.GetEntitlements())
			owned.append(entitlement.Id).append('=').append(entitlement.HasEntitlement).append(' ');
		return owned.toString();
	}
}
