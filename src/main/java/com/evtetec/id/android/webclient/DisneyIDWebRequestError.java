/*
 * Immutable record of a failed request that holds the request code, an error code, a message and
 * an exception. Every constructor leaves a non-null exception, creating one from the message when
 * none is given. The Context constructor looks the message up by error code through the
 * error-strings class.
 */
package com.evtetec.id.android.webclient;

import android.content.Context;

/**
 * Container object for DisneyID request errors
 */
public final class DisneyIDWebRequestError implements DisneyIDWebErrorCode {
    private final int errorCode;
    private final int requestCode;
    private final String errorMessage;
    private final DisneyIDWebException exception;

    /**
     * Message and exception are both null here, so the exception is created with a null message.
     */
    public DisneyIDWebRequestError(int requestCode, int errorCode) {
        this(requestCode, errorCode, null, null);
    }

    public DisneyIDWebRequestError(int requestCode, int errorCode, Context context) {
        this.requestCode = requestCode;
        this.errorCode = errorCode;
        this.errorMessage = DisneyIDWebErrorStrings.getString(errorCode, context);
        this.exception = new DisneyIDWebException(this.errorMessage);
    }

    public DisneyIDWebRequestError(int requestCode, int errorCode, String errorMessage) {
        this(requestCode, errorCode, errorMessage, null);
    }

    public DisneyIDWebRequestError(int requestCode, int errorCode, String errorMessage, DisneyIDWebException exception) {
        this.requestCode = requestCode;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        if (exception != null) {
            this.exception = exception;
        } else {
            this.exception = new DisneyIDWebException(this.errorMessage);
        }
    }

    public int getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        // Prefers the explicit message and falls back to the exception's own; because an exception
        // is always set, the result is null only when both messages are null.
        return errorMessage != null ? errorMessage : exception != null ? exception.getLocalizedMessage() : null;
    }

    public DisneyIDWebException getException() {
        return exception;
    }

    @Override
    public String toString() {
        return "{requestCode: " + requestCode + ", errorCode: " + errorCode + ", errorMessage: " + getErrorMessage()  + "}";
    }
}
