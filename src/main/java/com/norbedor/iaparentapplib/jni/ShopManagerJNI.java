/*
 * Connects a Unity game to the in-app billing service and runs the shop on top of it. onCreate
 * binds the service, and the connection callback runs init, which loads shop items from
 * ChildDataManagerJNI, keys them by SKU in s_shopItems and fills in localized prices from the
 * service. getShopItemsToDisplay waits on a semaphore until init has finished once, then returns
 * the single items plus at most one bundle. purchaseItem starts the buy flow, whose result comes
 * back through onActivityResult, while restorePurchases grants entitlements again for SKUs the
 * account owns. Every result reaches the native side through a PPAppNativeHelper callback posted
 * to the main looper.
 */
package com.norbedor.iaparentapplib.jni;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.RemoteException;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.norbedor.iaparentapplib.helpers.PPAppNativeHelper;
import com.norbedor.iaparentapplib.models.Entitlement;
import com.norbedor.iaparentapplib.models.ShopItem;
import com.unity3d.player.UnityPlayer;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Semaphore;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JNI bridge functions
 * Handles all the shop methods
 */
public class ShopManagerJNI
{
    /**
     * Request code passed to startIntentSenderForResult and checked in onActivityResult; results
     * carrying any other code are ignored there.
     */
    private static int PURCHASE_REQUEST_CODE = 18992;
    /**
     * Largest number of SKUs sent in one getSkuDetails query; init splits the id list into chunks
     * of this size.
     */
    private static int OFFER_COUNT_LIMIT = 20;

    /**
     * Binder proxy set on connect and cleared on disconnect; every public entry point checks it
     * for null before using it.
     */
    private static IInAppBillingService s_service = null;
    /**
     * Activity that launches the purchase intent; only onCreate sets it.
     */
    private static Activity s_activity;
    private static String s_packageName = "";
    /**
     * Keyed by Google.Sku, not by ProviderItemId; init replaces the whole map each time it runs.
     */
    private static Map<String, ShopItem> s_shopItems = new HashMap<>();

	/**
	 * Starts with zero permits, so getShopItemsToDisplay blocks until init releases one in its
	 * finally block, which runs on every exit of init, including the early return when the service
	 * is null.
	 */
	private static final Semaphore lock = new Semaphore(0, true);

    /**
     * Loading starts as soon as the service connects, so no item data or prices exist before
     * binding completes.
     */
    private static ServiceConnection s_serviceConn = new ServiceConnection()
    {
        @Override public void onServiceDisconnected(ComponentName name)
        {
            Log.d("SHOP", "Service Disconnected.");
            s_service = null;
        }

        @Override public void onServiceConnected(ComponentName name, IBinder service)
        {
            Log.d("SHOP", "Service Connected.");
            s_service = IInAppBillingService.Stub.asInterface(service);
			ShopManagerJNI.init();
        }
    };

    /**
     * Entry point for Unity code; binds the service using the current Unity activity and that
     * activity's own package name.
     */
    private static void CreateShopManager()
	{
		Activity activity = UnityPlayer.currentActivity;
		ShopManagerJNI.onCreate(activity, activity.getPackageName());
	}

	/**
	 * Scans the map values because the map is keyed by SKU while callers pass the provider id;
	 * returns the first match, or null when nothing matches.
	 */
	private static ShopItem getItemByProviderId(String itemId) {
		ShopItem shopItem = null;
		for (ShopItem item : s_shopItems.values()) {
			if (item.ProviderItemId.equals(itemId)) {
				shopItem = item;
				break;
			}
		}
		return shopItem;
	}

	/**
	 * Returns an empty array at once if the service is not bound; otherwise blocks until init has
	 * completed at least once.
	 */
	public static ShopItem[] getShopItemsToDisplay() {
		ShopItem[] shopItems;
		if (s_service == null) {
			Log.d("SHOP", "Service not initialized. GetShopItemsToDisplay failed.");
			shopItems = new ShopItem[0];
		} else {
			try {
				// The permit taken here is given back in finally, so later calls do not block.
				lock.acquire();
				List<ShopItem> itemsToDisplay = new ArrayList<>();
				List<Entitlement> playerEntitlements = Arrays.asList(ChildDataManagerJNI.GetEntitlements());

				for (ShopItem shopItem : s_shopItems.values()) {
					// A single item is shown only if it has a SKU and a non-empty price, which
					// init sets only for SKUs the service returned details for.
					if (!shopItem.isBundle() && shopItem.Google != null && !shopItem.Google.Sku.equals("") && !shopItem.LocalizedCurrencyAmount.equals("")) {
						//Add individual items.
						itemsToDisplay.add(shopItem);
					}
				}

				ShopItem itemToDisplay = null;
				boolean hasPurchasedAny = false;
				// Among displayable bundles the one with the most entitlements wins. Example: with
				// unowned bundles of 2 and 3 entitlements, the 3-entitlement bundle is chosen. If
				// any bundle is already purchased, the loop stops and no bundle is shown.
				for (ShopItem shopItem : s_shopItems.values()) {
					if (shopItem.isBundle() && shopItem.Google != null && !shopItem.Google.Sku.equals("") && !shopItem.LocalizedCurrencyAmount.equals("")) {
						if (shopItem.PurchaseState == ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_PURCHASED) {
							hasPurchasedAny = true;
							itemToDisplay = null;
							break;
						} else {
							//If there are multiple offers the player does not have we show the one with the most items.
							boolean canDisplay = true;
							// A bundle with one entitlement is never filtered here; a bundle with
							// several is hidden when the player already holds any one of them.
							if (shopItem.Entitlements.length > 1) {
								for (String entitlement : shopItem.Entitlements) {
									if (userHasEntitlement(entitlement, playerEntitlements)) {
										canDisplay = false;
										break;
									}
								}
							}
							if (canDisplay) {
								if (itemToDisplay == null) {
									itemToDisplay = shopItem;
								} else if (itemToDisplay.Entitlements.length < shopItem.Entitlements.length) {
									itemToDisplay = shopItem;
								}
							}
						}
					}
				}

				//Add bundle to display to the list of items.
				if (itemToDisplay != null) {
					itemsToDisplay.add(itemToDisplay);
				}
				// These are the same ShopItem objects held in s_shopItems, so marking them
				// purchased also changes the shared map entries.
				if (hasPurchasedAny) {
					for (ShopItem shopItem : itemsToDisplay) {
						shopItem.PurchaseState = ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_PURCHASED;
					}
				}

				//Convert the list to a typed array.
				return Arrays.copyOf(itemsToDisplay.toArray(), itemsToDisplay.size(), ShopItem[].class);
			} catch (InterruptedException e) {
				Log.d("SHOP", "Service not initialized. Loading shop items was interrupted.");
				e.printStackTrace();
				shopItems = new ShopItem[0];
			} finally {
				lock.release();
			}
		}

		return shopItems;
	}

	/**
	 * Runs on whichever thread calls it: the main thread from the connection callback, or a worker
	 * thread from isShopAvailable.
	 */
	private static void init() {
		try {
			if (s_service == null) {
				Log.d("SHOP", "Service not initialized. Loading shop items failed.");
				return;
			}

			Log.d("SHOP", "Loading shop items.");
			List<ShopItem> shopItems = Arrays.asList(ChildDataManagerJNI.GetShopItems());
			s_shopItems = new HashMap<>();
			for (ShopItem shopItem : shopItems) {
				if (shopItem.Google != null && !shopItem.Google.Sku.equals("")) {
					// Restores the state saved earlier by onActivityResult or restorePurchases,
					// looked up by provider id.
					shopItem.PurchaseState = ChildDataManagerJNI.GetRecordedPurchaseResponseForShopItem(shopItem.ProviderItemId);
					// Stays true unless the service returns details for this SKU, in which case it
					// is set to false below.
					shopItem.RequiresAppSwitch = true;
					s_shopItems.put(shopItem.Google.Sku, shopItem);
				}
			}

			//Querying shop item details
			ArrayList<String> itemIds = new ArrayList<>();
			for (String id : s_shopItems.keySet()) {
				itemIds.add(id);
			}

			//Item ids are queried in packets of OFFER_COUNT_LIMIT items.
			Bundle skuDetails;
			// Example: 45 SKUs give 45 / 20 + 1 = 3 chunks covering [0,20), [20,40) and [40,45);
			// endIndex is clamped to the list size.
			int numOfChunks = (itemIds.size() / OFFER_COUNT_LIMIT) + 1;
			for (int chunkIndex = 0; chunkIndex < numOfChunks; ++chunkIndex) {
				int startIndex = chunkIndex * OFFER_COUNT_LIMIT;
				int endIndex = startIndex + OFFER_COUNT_LIMIT > itemIds.size() ? itemIds.size() : startIndex + OFFER_COUNT_LIMIT;

				ArrayList<String> subList = new ArrayList<>();
				subList.addAll(itemIds.subList(startIndex, endIndex));
				Bundle querySkus = new Bundle();
				querySkus.putStringArrayList("ITEM_ID_LIST", subList);

				try {
					// Blocking call to the service, using API version 3 and the "inapp" item type.
					skuDetails = s_service.getSkuDetails(3, s_packageName, "inapp", querySkus);
				} catch (RemoteException e) {
					Log.d("SHOP", "Failed to get item details from Google Play.");
					e.printStackTrace();
					// A remote failure empties the map, so the next isShopAvailable call runs init
					// again; the non-zero response path below returns but keeps the items and any
					// prices already filled in.
					s_shopItems.clear();
					return;
				}

				int response = skuDetails.getInt("RESPONSE_CODE");

				if (response != 0) {
					Log.d("SHOP", "Failed to get item details from Google Play.");
					return;
				}

				ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");
				for (String thisResponse : responseList) {
					Log.d("SHOP", "Item List:" + thisResponse);
					try {
						JSONObject object = new JSONObject(thisResponse);
						try {
							// Matches productId against the SKU keys; details for SKUs that are
							// not in the map are skipped.
							ShopItem shopItem = s_shopItems.get(object.getString("productId"));
							if (shopItem != null) {
								shopItem.RequiresAppSwitch = false;
								shopItem.CurrencyCode = object.getString("price_currency_code");
								shopItem.LocalizedCurrencyAmount = object.getString("price");
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
			}
		} finally {
			lock.release();
		}
	}

	/**
	 * Runs on a new thread because init makes blocking service calls; init is retried only when
	 * the map is empty. The callback reports whether the service is bound, not whether any items
	 * were loaded.
	 */
	public static void isShopAvailable() {
		Thread t = new Thread() {
			public void run() {
				if (s_shopItems.isEmpty())
				{
					init();
				}

				Handler mainThread = new Handler(Looper.getMainLooper());

				mainThread.post(new Runnable() {
					@Override public void run()
					{
						PPAppNativeHelper.IsShopAvailableCallback(s_service != null);
					}
				});
			}
		};

		t.start();
	}

	public static void onActivityResult(int requestCode, int resultCode, Intent data) {
		// For purchase results, exactly one PurchaseShopItemCallback is posted, including on JSON
		// errors and non-OK result codes.
		if (requestCode == PURCHASE_REQUEST_CODE) {
			if (resultCode == Activity.RESULT_OK) {
				try {
					JSONObject jo = new JSONObject(data.getStringExtra("INAPP_PURCHASE_DATA"));
					String productId = jo.getString("productId");
					// A state of 0 counts as purchased; 1 and every other value count as not
					// purchased.
					int purchaseState = jo.getInt("purchaseState");
					final ShopItem.ShopItemPurchaseState finalState;
					//Payment has been successful.
					switch (purchaseState) {
						case 0:
							Log.d("SHOP", "Purchase complete");
							finalState = ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_PURCHASED;
							break;
						//Payment has been cancelled.
						case 1:
							Log.d("SHOP", "Purchase cancelled by user");
							finalState = ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_NOT_PURCHASED;
							break;
						default:
							Log.d("SHOP", "Purchase not completed");
							finalState = ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_NOT_PURCHASED;
							break;
					}

					Handler mainThread = new Handler(Looper.getMainLooper());

					// Entitlements and the saved state are updated on the main thread before the
					// purchase callback is sent.
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							if (productId != null)
							{
								ShopItem item = s_shopItems.get(productId);
								if (item != null) {
									if (finalState == ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_PURCHASED) {
										Log.e("[SHOP]", "Purchased product found with id:<" + productId + ">");
										for (String id : item.Entitlements)
										{
											ChildDataManagerJNI.GiveEntitlement(id);
										}
									}
									item.PurchaseState = finalState;
									// Saves the enum ordinal, which init reads back through
									// GetRecordedPurchaseResponseForShopItem, so reordering the
									// enum changes what saved values mean.
									ChildDataManagerJNI.SaveRecordedPurchaseResponseForShopItem(item.ProviderItemId, finalState.ordinal());
								}
								else {
									Log.e("[SHOP]", "Purchased product not found with id:<" + productId + ">");
								}
							}

							Log.d("SHOP", "PurchaseCallback with value:" + finalState.ordinal());
							// The native side also receives the ordinal, so it depends on the same
							// enum order.
							PPAppNativeHelper.PurchaseShopItemCallback(finalState.ordinal());
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
					Handler mainThread = new Handler(Looper.getMainLooper());

					mainThread.post(new Runnable() {
						@Override
						public void run() {
							Log.d("SHOP", "Purchase cancelled.");
							PPAppNativeHelper.PurchaseShopItemCallback(ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_NOT_PURCHASED.ordinal());
						}
					});
				}
			} else {
				Handler mainThread = new Handler(Looper.getMainLooper());

				mainThread.post(new Runnable() {
					@Override public void run() {
						Log.d("SHOP", "Purchase cancelled.");
						PPAppNativeHelper.PurchaseShopItemCallback(ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_NOT_PURCHASED.ordinal());
					}
				});
			}
		}
	}

    /**
     * Binding is asynchronous; s_service stays null until onServiceConnected runs, so calls made
     * before then report failure.
     */
    public static void onCreate(Activity activity, String packageName) {

		Log.d("SHOP", "onCreate.");
		s_packageName = packageName;
		s_activity = activity;

		Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
		serviceIntent.setPackage("com.android.vending");

		activity.bindService(serviceIntent, s_serviceConn, activity.BIND_AUTO_CREATE);
	}

    /**
     * Unbinds only while connected; after a disconnect s_service is null and no unbind is
     * attempted.
     */
    public static void onDestroy(Activity activity) {
		if (s_service != null) {
			activity.unbindService(s_serviceConn);
		}
    }

	/**
	 * Looks the item up by provider id, not by SKU. Every path posts exactly one
	 * PurchaseShopItemCallback, except response 0, where the callback comes later from
	 * onActivityResult.
	 */
	public static void purchaseItem(String id) {

		if (s_service == null) {
			Handler mainThread = new Handler(Looper.getMainLooper());

			Log.d("SHOP", "Service not initialized. Purchase item failed. This should never happen..");

			mainThread.post(new Runnable() {
				@Override public void run() {
					PPAppNativeHelper.PurchaseShopItemCallback(ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_NOT_PURCHASED.ordinal());
				}
			});
			return;
		}

		try {
			final ShopItem shopItem = getItemByProviderId(id);
			if (shopItem != null) {
				// Passes "random_string" as the developer payload, with API version 3 and the
				// "inapp" type.
				Bundle buyIntentBundle = s_service.getBuyIntent(3, s_packageName, shopItem.Google.Sku, "inapp", "random_string");
				int response = buyIntentBundle.getInt("RESPONSE_CODE");

				if (response == 0) {
					PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
					//The user did not purchase this item before.
					s_activity.startIntentSenderForResult(pendingIntent.getIntentSender(), PURCHASE_REQUEST_CODE,
							new Intent(), Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0));
				} else if (response == 7) {
					//Already purchased. We grant the player all the entitlements to restore progress if erased.
					Handler mainThread = new Handler(Looper.getMainLooper());

					mainThread.post(new Runnable() {
						@Override public void run() {
							if (shopItem != null) {
								for (String entitlement : shopItem.Entitlements) {
									ChildDataManagerJNI.GiveEntitlement(entitlement);
								}
								shopItem.PurchaseState = ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_PURCHASED;
							}
							PPAppNativeHelper.PurchaseShopItemCallback(ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_PURCHASED.ordinal());
						}
					});
				} else {
					// Any other response code becomes an exception, so the catch below reports not
					// purchased.
					throw new IllegalStateException("getBuyIntent answered " + response);
				}
			} else {
				Handler mainThread = new Handler(Looper.getMainLooper());
				mainThread.post(new Runnable() {
					@Override public void run() {
						PPAppNativeHelper.PurchaseShopItemCallback(ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_NOT_PURCHASED.ordinal());
					}
				});
			}
		} catch (Exception e) {
			e.printStackTrace();

			Handler mainThread = new Handler(Looper.getMainLooper());
			mainThread.post(new Runnable() {
				@Override public void run() {
					PPAppNativeHelper.PurchaseShopItemCallback(ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_NOT_PURCHASED.ordinal());
				}
			});
		}
	}

	//Restore purchases and give player the entitlements in case of app data reset.
	public static void restorePurchases() {

		if (s_service == null) {
			Handler mainThread = new Handler(Looper.getMainLooper());
			Log.d("SHOP", "Service not initialized. Restore purchases failed.");
			mainThread.post(new Runnable() {
				@Override public void run() {
					PPAppNativeHelper.RestorePurchasesCallback(false);
				}
			});
			return;
		}

		// getPurchases blocks, so it runs on a new thread; the entitlement grants and map updates
		// happen on that thread rather than the main thread.
		Thread t = new Thread() {
			public void run() {
				try {
					Bundle ownedItems = s_service.getPurchases(3, s_packageName, "inapp", null);
					int response = ownedItems.getInt("RESPONSE_CODE");
					if (response == 0) {
						ArrayList ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
						for (Object ownedSku1 : ownedSkus) {
							// Owned SKUs are looked up among the map keys. SKUs missing from the
							// map, for example because init has not run, grant nothing, but the
							// callback still reports true.
							ShopItem item = s_shopItems.get(ownedSku1);
							if ( item != null ) {
								for (String entitlement : item.Entitlements) {
									ChildDataManagerJNI.GiveEntitlement(entitlement);
								}

								item.PurchaseState = ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_PURCHASED;
								ChildDataManagerJNI.SaveRecordedPurchaseResponseForShopItem(item.ProviderItemId, ShopItem.ShopItemPurchaseState.SHOP_ITEM_PURCHASE_STATE_PURCHASED.ordinal());
							}
						}

						Handler mainThread = new Handler(Looper.getMainLooper());
						mainThread.post(new Runnable() {
							@Override public void run() {
								PPAppNativeHelper.RestorePurchasesCallback(true);
							}
						});
					} else {
						Handler mainThread = new Handler(Looper.getMainLooper());
						mainThread.post(new Runnable() {
							@Override public void run() {
								PPAppNativeHelper.RestorePurchasesCallback(false);
							}
						});
					}
				} catch (RemoteException e) {
					e.printStackTrace();

					Handler mainThread = new Handler(Looper.getMainLooper());
					mainThread.post(new Runnable() {
						@Override public void run() {
							PPAppNativeHelper.RestorePurchasesCallback(false);
						}
					});
				}
			}
		};
		t.start();
	}

	/**
	 * Compares against the package name stored by onCreate; before onCreate s_packageName is
	 * empty, so this returns true.
	 */
	public static boolean shouldShopShowInMenu() {
		return !s_packageName.equals("com.pelvaza.parents");
	}

	/**
	 * Returns HasEntitlement of the first entry whose Id matches, and false when none matches or
	 * the list is empty.
	 */
	private static boolean userHasEntitlement(String id, List<Entitlement> entitlements) {

		for (Entitlement entitlement : entitlements) {
			if (entitlement.Id.equals(id)) {
				return entitlement.HasEntitlement;
			}
		}

		return false;
	}
}
