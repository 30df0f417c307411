package com.evtetec.id.android.webclient.constants;

/**
 * Defines all the constants for Legal data formatting
 */
public interface DisneyIDLegalConst {
	
	/** Key for a legal object */
	public static final String LEGAL_KEY = "legal";
	/** Key for an account modified value */
	public static final String ACCOUNT_MODIFIED_KEY = "accountModified";
	/** Key for a selected login permission object */
	public static final String SELECTED_LOGIN_PERMISSION_KEY = "selectedLoginPermission";
	/** Key for a login permission object */
	public static final String LOGIN_PERMISSION_KEY = "loginPermission";
	/** Key for a status object */
	public static final String STATUS_KEY = "status";
	/** Key for a documents object */
	public static final String DOCUMENTS_KEY = "documents";	
	/** Key for a document type order object */
	public static final String DOCUMENT_TYPE_ORDER_KEY = "documentTypeOrder";
}
