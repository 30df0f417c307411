package com.evtetec.id.android.external;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * One outside sign-in provider. The host sets the context and callback, then getExternalData()
 * delivers the provider's data, error or cancel to the callback. The lifecycle hooks pass the
 * host activity's events on; providers override the ones they need.
 */
public abstract class DisneyIDExternal {

	protected Context mContext;

	protected DisneyIDExternalCallback mCallback;

	public void setContext(Context context) {
		mContext = context;
	}

	public void setCallback(DisneyIDExternalCallback callback) {
		mCallback = callback;
	}

	/**
	 * True when the provider can be used now.
	 */
	public boolean check() {
		return isAvailable() == -1;
	}

	public abstract void getExternalData();

	public abstract String getNamespace();

	/**
	 * -1 when the provider is usable; any other value is the reason it is not.
	 */
	public int isAvailable() {
		return -1;
	}

	public void logout() {
	}

	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	public void onStart() {
	}

	public void onStop() {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	public void onDestroy() {
	}
}
