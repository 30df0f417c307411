package com.evtetec.id.android.webclient;

/**
 * The interface which defines the possible error codes.
 */
public interface DisneyIDWebErrorCode {
    /** General failure. */
    int RESULT_ERROR                            =  6;

    /** General network failure. */
    int RESULT_NETWORK_ERROR                    =  7;

    /**
     * The host address could not be found or the host name could not be resolved.
     */
    int RESULT_ERROR_HOST_LOOKUP                = -2;

    /**
     * Failed to connect to the server.
     */
    int RESULT_ERROR_CONNECT                    = -6;

    /**
     * The connection to the server timed out.
     */
    int RESULT_ERROR_TIMEOUT                    = -8;

    /**
     * Failed to read or write to the server.
     */
    int RESULT_ERROR_IO                         = -7;

    /**
     * The server failed to authenticate the request.
     */
    int RESULT_ERROR_AUTHENTICATION             = -4;

    /**
     * User authentication failed on the proxy.
     */
    int RESULT_ERROR_PROXY_AUTHENTICATION       = -5;

    /**
     * The site is being redirected to too many other sites.
     */
    int RESULT_ERROR_REDIRECT_LOOP              = -9;

    /**
     * The WebView does not recognize the given URL scheme.
     */
    int RESULT_ERROR_UNSUPPORTED_SCHEME         = -10;

    /**
     * An error occurred while attempting to connect with an SSL.
     */
    int RESULT_ERROR_FAILED_SSL_HANDSHAKE       = -11;

    /**
     * The given URL was invalid.
     */
    int RESULT_ERROR_BAD_URL                    = -12;

    /**
     * There was a problem with the file.
     */
    int RESULT_ERROR_FILE                       = -13;

    /**
     * The file could not be found.
     */
    int RESULT_ERROR_FILE_NOT_FOUND             = -14;

    /**
     * Too many requests during this load.
     */
    int RESULT_ERROR_TOO_MANY_REQUESTS          = -15;

    /**
     * Unable to complete request due to lack of support for the authentication scheme.
     */
    int RESULT_ERROR_UNSUPPORTED_AUTH_SCHEME    = -3;

    /**
     * Unknown error.
     */
    int RESULT_ERROR_UNKNOWN                    = -1;
}
