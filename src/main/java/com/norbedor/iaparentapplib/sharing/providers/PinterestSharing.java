/*
 * Pins an image with a source link and description through the PinIt SDK, reusing one PinIt
 * instance whose fields every share call overwrites.
 */
package com.norbedor.iaparentapplib.sharing.providers;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.pinterest.pinit.PinIt;

public class PinterestSharing implements SharingProvider {
    
	private Activity m_activity;
	private PinIt m_pinIt;
	
	public PinterestSharing(Activity activity) {		
		m_activity = activity;
		m_pinIt = new PinIt();		
	}
	
    // Use the Partner ID provided by Pinterest
    static {
    	// Runs once when the class loads, so the partner ID is set before any instance calls
    	// doPinIt.
    	PinIt.setPartnerId("YOUR_PINTEREST_PARTNER_ID");
    }
    
    @Override
    public boolean isAvailable() {
        
        boolean installed;

        try {
        	m_activity.getPackageManager().getApplicationInfo("com.pinterest", 0);
        	installed = true; 
        } catch (PackageManager.NameNotFoundException e) {
        	installed = false;
        }
        return installed;
    }

    /**
     * Delegates to the SDK's own requirement check, which is separate from whether the Pinterest
     * app is installed.
     */
    public boolean isDeviceCompatible() {
        return PinIt.meetsRequirements();
    }

    public void share(final Pinable fromPin) {

    	m_pinIt.setImageUrl(fromPin.getImageURL());
        m_pinIt.setUrl(fromPin.getSourceURL());
        m_pinIt.setDescription(fromPin.getDescription());
        m_pinIt.doPinIt(m_activity);
    }
}
