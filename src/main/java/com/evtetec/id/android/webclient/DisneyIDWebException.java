package com.evtetec.id.android.webclient;

/**
 * Unchecked, so configuration setters can throw it without callers declaring it; loadConfig lets
 * it propagate to the app.
 */
public class DisneyIDWebException extends RuntimeException {

    /**
     * Fixed so serialized instances stay compatible while the fields are unchanged.
     */
    static final long serialVersionUID = 1L;

    /***
     * Creates a <code>DisneyIDWebException</code> with a <i>null</i> error message.
     */
    public DisneyIDWebException() {
        super();
    }

    /**
     * Creates a <code>DisneyIDWebException</code> with the given error message
     *
     * @param message the error message explaining the exception
     */
    public DisneyIDWebException(String message) {
        super(message);
    }

    /**
     * Creates an exception with a message and a cause.
     *
     * @param message the error message explaining the exception
     * @param cause the <code>Throwable</code> cause of this exception
     */
    public DisneyIDWebException(String message, Throwable cause) {
        super(message, cause);
    }

    /**
     *  Creates an exception with a cause. The error message will be automatically set to
     *  <code>cause.toString()</code>, but isn't logged to <code>System.err</code>.
     *
     *  @param cause the <code>Throwable</code> causing this exception
     */
    public DisneyIDWebException(Throwable cause) {
        super(cause);
    }
}
