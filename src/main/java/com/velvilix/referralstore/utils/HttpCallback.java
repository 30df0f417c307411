package com.velvilix.referralstore.utils;

public interface HttpCallback
{
	void onSuccess(String response);

	void onFailure(String error);
}
