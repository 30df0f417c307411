// Replacement for Pinterest's Pin It SDK, which no registry serves: it hands the pin to the
// Pinterest app or site with an ACTION_VIEW intent on the site's pin-create page.
package com.pinterest.pinit;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

public class PinIt
{
	private static final String PIN_CREATE_URL = "https://www.pinterest.com/pin/create/button/";

	private static String s_partnerId;

	private String m_imageUrl;
	private String m_url;
	private String m_description;

	public static void setPartnerId(String partnerId)
	{
		s_partnerId = partnerId;
	}

	/** A pin needs the partner id that identifies the app. */
	public static boolean meetsRequirements()
	{
		return s_partnerId != null && s_partnerId.length() > 0;
	}

	public void setImageUrl(String imageUrl)
	{
		m_imageUrl = imageUrl;
	}

	public void setUrl(String url)
	{
		m_url = url;
	}

	public void setDescription(String description)
	{
		m_description = description;
	}

	public void doPinIt(Context context)
	{
		Uri.Builder uri = Uri.parse(PIN_CREATE_URL).buildUpon();
		if (m_url != null) uri.appendQueryParameter("url", m_url);
		if (m_imageUrl != null) uri.appendQueryParameter("media", m_imageUrl);
		if (m_description != null) uri.appendQueryParameter("description", m_description);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri.build());
		if (!(context instanceof Activity))
		{
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		}
		context.startActivity(intent);
	}
}
