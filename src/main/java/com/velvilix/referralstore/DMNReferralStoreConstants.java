package com.velvilix.referralstore;

public class DMNReferralStoreConstants
{
	public static final boolean ENABLE_GCS_JSON_CALL = true;
}
