package com.evtetec.id.android.external;

import com.evtetec.id.android.webclient.DisneyIDWebRequestError;

/**
 * Receives the outcome of DisneyIDExternal.getExternalData().
 */
public interface DisneyIDExternalCallback {

	void onCancel();

	void onError(DisneyIDWebRequestError error);

	void onExternalData(DisneyIDExternalData data);
}
