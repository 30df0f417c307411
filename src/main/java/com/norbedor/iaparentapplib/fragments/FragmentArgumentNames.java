package com.norbedor.iaparentapplib.fragments;

public class FragmentArgumentNames {

	private static final String FRAG_ARG_PREFIX = "frag_arg_";

	/** The id for an article selected by the user. */
	public static final String ACTIVITY_ID = FRAG_ARG_PREFIX + "activity_id";
	
	/** The id for the child selected by the user. */
	public static final String CHILD_ID = FRAG_ARG_PREFIX + "child_id";

	/**
	 * Unlike the other keys, this one has no prefix, so it is the bare string.
	 */
	public static final String SCROLL_TO_BOTTOM = "scroll_to_bottom";

	/**
	 * A private constructor with no factory means this class is never instantiated.
	 */
	private FragmentArgumentNames() {
		// prevent instantiation. This class is simply a collection of key names.
	}

}
