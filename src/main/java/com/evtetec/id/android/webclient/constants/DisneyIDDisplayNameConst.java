package com.evtetec.id.android.webclient.constants;

/**
 * Constants for Display Names
 */
public interface DisneyIDDisplayNameConst {
	/** Key for namespace */
	public static final String NAMESPACE_KEY = "namespace";
	/** Key for enabled */
	public static final String ENABLED_KEY = "enabled";
	/** Key for swid */
	public static final String SWID_KEY = "swid";
	/** Key for ETag */
	public static final String ETAG_KEY = "eTag";
	/** Key for generation prefix */
	public static final String GENERATION_PREFIX_KEY = "generationPrefix";
	/** Key for display name */
	public static final String DISPLAY_NAME_KEY = "displayName";
	/** Key for isOk status */
	public static final String IS_OK_KEY = "isOk";
	/** Key for proposed display name */
	public static final String PROPOSED_DISPLAY_NAME_KEY = "proposedDisplayName";
	/** Key for proposed status */
	public static final String PROPOSED_STATUS_KEY = "proposedStatus";
	/** Key for display name created */
	public static final String DISPLAY_NAME_CREATED_KEY = "displayNameCreated";
}
