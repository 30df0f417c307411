/*
 * Integer codes for each kind of identity request, inherited by the request class so it can use
 * them unqualified. All values are distinct but not contiguous: 266 to 271 are not assigned,
 * REQUEST_LOGIN is 0x99 (153) and REQUEST_CODE_RESOLVE_ERR stands apart at 9000.
 */
package com.evtetec.id.android.webclient;

public interface DisneyIDWebRequestCode {
    int REQUEST_LOGOUT                      =  256;
    int REQUEST_IS_LOGGED_IN                =  257;
    int REQUEST_UPDATE_PROFILE              =  258;
    int REQUEST_CREATE_PROFILE              =  259;
    int REQUEST_FORGOT_USERNAME             =  260;
    int REQUEST_FORGOT_PASSWORD             =  261;
    int REQUEST_UPDATE_DISPLAYNAME          =  262;
    int REQUEST_NEW_PROSPECT                =  263;
    int REQUEST_ONE_CLICK_CREATE            =  264;
    int REQUEST_SILENT_LOGIN                =  265;
    int REQUEST_VALIDATE_TOKEN              =  273;
    int REQUEST_GET_GUEST                   =  272;
    int REQUEST_GOOGLE_LOGIN                =  275;
    int REQUEST_FACEBOOK_LOGIN              =  274;
    int REQUEST_UNLINK_FACEBOOK             =  276;
    int REQUEST_UNLINK_GOOGLE               =  277;
    int REQUEST_REFRESH_TOKEN               =  278;
    int REQUEST_REFRESH_TOKEN_INTERNAL      =  279;

    int REQUEST_LOGIN                       = 0x99;
    int REQUEST_CODE_RESOLVE_ERR            = 9000;
}
