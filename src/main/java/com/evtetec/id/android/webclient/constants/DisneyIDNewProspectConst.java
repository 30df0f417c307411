package com.evtetec.id.android.webclient.constants;

/**
 * Constants for Creating a New Prospect
 */
public interface DisneyIDNewProspectConst {

	/** Key for the prospect object */
	public static final String PROSPECT_KEY = "prospect";
	/** Key for the params object */
	public static final String PARAMS_KEY = "params";
	/** Key for the email address */
	public static final String EMAIL_KEY = "email";
	/** Key for the list */
	public static final String LIST_KEY = "list";
}
