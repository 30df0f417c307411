package com.evtetec.id.android.webclient.constants;

/**
 *  Constants for handling IDAL GRX Data
 */
public interface DisneyIDGRXConst {

	/** Key for GRX object */
	public static final String GRX_KEY = "grx";
	/** Key for guestQuestions object */
	public static final String GUEST_QUESTIONS_KEY = "guestQuestions";
	/** Key for minLengthAnswer object */
	public static final String MIN_LENGTH_ANSWER_KEY = "minLengthAnswer";
	/** Key for questions object */
	public static final String QUESTIONS_KEY = "questions";
	/** Key for question object */
	public static final String QUESTION_KEY = "question";
}
