package com.evtetec.id.android.webclient.constants;

/**
 * Constants for handling GoKart data
 */
public interface DisneyIDGoKartConst {

	/** Key for Go Kart Object */
	public static final String GO_KART_KEY = "goKart";
	/** Key for status */
	public static final String STATUS_KEY = "status";
	/** Key for Marketing permisions object */
	public static final String MARKETING_PERMISSIONS_KEY = "marketingPermissions";
	/** Key for lists object */
	public static final String LISTS_KEY = "lists";

}
