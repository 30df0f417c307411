/*
 * Describes one purchasable item: its entitlements, sale window, descriptions, per-store details
 * and purchase state.
 */
package com.norbedor.iaparentapplib.models;

import java.util.Map;

public class ShopItem
{
	/**
	 * Inner rather than static, so an instance needs an enclosing ShopItem, and the same holds for
	 * GoogleInfo.
	 */
	public class AppleInfo
	{
		public String AppStoreLink;
		public String URLSceme;
	}
	
	public class GoogleInfo
	{
		public String Sku;
	}

	public enum ShopItemPurchaseState
	{
		SHOP_ITEM_PURCHASE_STATE_NOT_PURCHASED,
		SHOP_ITEM_PURCHASE_STATE_PURCHASED,
		SHOP_ITEM_PURCHASE_STATE_DEFERRED,
		SHOP_ITEM_PURCHASE_STATE_NOT_SET,
	}

	public Map<String, String> Images;
	
	public String GameId;
	public String RequiredEntitlements[];
	public String Entitlements[];
	
	public boolean RequiresAppSwitch;
	
	public long StartTime;
	public long EndTime;

	public String Description;
	public Map<String, String> Descriptions;
	public String LongDescription;
	public String Title;
    
    public AppleInfo Apple;
    public GoogleInfo Google;
    public String ProviderItemId;
    public String CurrencyCode;
    public String LocalizedCurrencyAmount;
    
    public String Id;
    
    /* Purchase State */
    public ShopItem.ShopItemPurchaseState PurchaseState;
    /**
     * True when the item grants two or more entitlements. Entitlements must be set, because its
     * length is read directly.
     */
    public boolean isBundle()
    {
        return Entitlements.length > 1;
    }
}
