package com.evtetec.id.android.webclient;

public class DisneyIDWebResponse implements DisneyIDWebResponseCode {

    private final int responseCode;
    private final DisneyIDWebRequest request;
    private final DisneyIDWebRequestError error;

    DisneyIDWebResponse(int responseCode, int requestCode) {
        // Builds a request with no data from the code alone.
        this(responseCode, new DisneyIDWebRequest(requestCode));
    }

    DisneyIDWebResponse(int responseCode, DisneyIDWebRequest request) {
        this(responseCode, request, null);
    }

    /**
     * error is null on success; the request may also be null.
     */
    DisneyIDWebResponse(int responseCode, DisneyIDWebRequest request, DisneyIDWebRequestError error) {
        this.responseCode = responseCode;
        this.request = request;
        this.error = error;
    }

    /**
     * @return an {@link DisneyIDWebRequestError} object that contains information
     * about errors that occurred during the request. The method returns
     * {@code null} if no errors are available.
     **/
    public final DisneyIDWebRequestError getError() {
        return this.error;
    }

    public DisneyIDWebRequest getRequest() {
        return this.request;
    }

    /**
     * @return an {@code int} that represents the response code from a request.
     **/
    public final int getResponseCode() {
        return this.responseCode;
    }

    @Override
    public String toString() {
        StringBuilder info = new StringBuilder();
        info.append("{Response:");

        // Codes are rendered as text by DisneyIDWebUtils; the request part is omitted when there
        // is no request.
        if (this.request != null) {
            info.append(" requestCode: " + DisneyIDWebUtils.getRequestCodeStr(this.request.getRequestCode()));
        }

        info.append(" responseCode: " + DisneyIDWebUtils.getResultCodeStr(this.responseCode));

        if (this.error != null)
            info.append(", error: " + this.error.toString());

        info.append("}");

        return info.toString();
    }
}
