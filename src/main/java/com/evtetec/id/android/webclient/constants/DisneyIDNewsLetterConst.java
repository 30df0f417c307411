package com.evtetec.id.android.webclient.constants;

/**
 * Constants for formatting News Letters
 */
public interface DisneyIDNewsLetterConst {
	
	/** Key for the type */
	public static final String TYPE_KEY = "type";
	/** Key for the order */
	public static final String ORDER_KEY = "order";
	/** Key for the source */
	public static final String SOURCE_KEY = "source";
	/** Key for the defaultChecked */
	public static final String DEFAULT_CHECKED_KEY = "defaultChecked";
	/** Key for the text */
	public static final String TEXT_KEY = "text";
	/** Key for the accept */
	public static final String ACCEPT_KEY = "accept";		
	
}
