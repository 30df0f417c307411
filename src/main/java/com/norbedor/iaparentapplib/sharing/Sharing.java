/*
 * Fragment that owns one instance of each sharing provider and hands them out by class. Providers
 * are built in onAttach from the host Activity. Every lifecycle callback shown, plus activity
 * results, is forwarded to the Facebook provider only. The map and m_fbShare stay empty until the
 * fragment is attached.
 */
package com.norbedor.iaparentapplib.sharing;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.norbedor.iaparentapplib.sharing.providers.EmailSharing;
import com.norbedor.iaparentapplib.sharing.providers.FacebookSharing;
import com.norbedor.iaparentapplib.sharing.providers.InstagramSharing;
import com.norbedor.iaparentapplib.sharing.providers.PinterestSharing;
import com.norbedor.iaparentapplib.sharing.providers.SharingProvider;

import java.util.HashMap;
import java.util.Map;

public class Sharing extends Fragment
{
    public static final String SHARING_FRAGMENT_TAG = "CF_SHARING_FRAGMENT";
    /**
     * Keyed by each provider's fully qualified class name, so a lookup must pass the exact
     * registered class, not a subclass or an interface.
     */
    private Map<String, SharingProvider> m_providers = new HashMap<String, SharingProvider>();

    // needed because facebook requires callbacks
    private FacebookSharing m_fbShare;

    /**
     * Runs on every attach, and put replaces earlier entries with providers bound to the new host.
     * The activity here is the Android Activity, not the model class.
     */
    private void createProviders(Activity activity)
    {
        m_fbShare = new FacebookSharing(activity);
        m_providers.put(FacebookSharing.class.getName(), m_fbShare);
        m_providers.put(InstagramSharing.class.getName(), new InstagramSharing(activity));
        m_providers.put(EmailSharing.class.getName(), new EmailSharing(activity));
        m_providers.put(PinterestSharing.class.getName(), new PinterestSharing(activity));
    }

    /**
     * Returns null in two cases: when no provider is registered under that class, which is also
     * logged, and when the provider reports itself unavailable. Callers must therefore check for
     * null.
     */
    @SuppressWarnings("unchecked")
    public <T extends SharingProvider> T getSharingProvider(Class<T> cls)
    {
        SharingProvider p = m_providers.get(cls.getName());
        if (p == null)
        {
            Log.e("SharingService", "SharingProvider '" + cls.getName() + "' not found. Ensure provider is being created in createProviders");
        }
        else if (!p.isAvailable())
        {
            p = null;
        }
        return (T)p;
    }

    /**
     * Passes every result to the Facebook provider, whatever the request code.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        m_fbShare.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        createProviders(activity);
    }

    /**
     * onAttach runs before onCreate in the fragment lifecycle, so m_fbShare is already set here
     * and in the later callbacks.
     */
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        m_fbShare.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy()
    {
        super.onDestroy();
        m_fbShare.onDestroy();
    }

    @Override
    public void onPause()
    {
        super.onPause();
        m_fbShare.onPause();
    }

    @Override
    public void onResume()
    {
        super.onResume();
        m_fbShare.onResume();
    }

    @Override
    public void onSaveInstanceState(Bundle outState)
    {
        super.onSaveInstanceState(outState);
        m_fbShare.onSaveInstanceState(outState);
    }

    @Override
    public void onStop()
    {
        super.onStop();
        m_fbShare.onStop();
    }
}
