/*
 * Response result codes; RESULT_OK and RESULT_CANCELED reuse the Android Activity values -1 and 0.
 */
package com.evtetec.id.android.webclient;

public interface DisneyIDWebResponseCode {
    int RESULT_OK          =  -1;
    int RESULT_CANCELED    =   0;

    int RESULT_LOGGED_IN   =  3;
    int RESULT_LOGGED_OUT  =  4;
    int RESULT_PROFILE_OK  =  5;

}
