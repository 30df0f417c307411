/*
 * Maps an error code to a localized user message; every code, RESULT_ERROR included, yields the
 * same clnt_service_error text from the localization manager.
 */
package com.evtetec.id.android.webclient;

import android.content.Context;

import com.evtetec.id.android.localization.LocalizationManager;

public class DisneyIDWebErrorStrings {

    private DisneyIDWebErrorStrings() {}

    public static String getString(int errorCode, Context context) {
        String error;
        switch (errorCode) {
            case DisneyIDWebErrorCode.RESULT_ERROR:
                error = LocalizationManager.getInstance(context).getText("clnt_service_error");
                break;
            default:
                error = LocalizationManager.getInstance(context).getText("clnt_service_error");
                break;
        }

        return error;
    }
}
