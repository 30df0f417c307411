/*
 * Checks that the bind action resolves to exactly one exported service, then binds that service
 * and sends it the first call transaction. The reply must give back the int the caller wrote,
 * followed by the id stored in the private preferences.
 */
package com.kochava.android.tracker.lite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;
import android.os.Parcel;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class OpenUDID_serviceTest
{
	@Test
	public void aBindToTheOpenUDIDActionAnswersTheCallersNumberAndTheStoredId() throws Exception
	{
		Context app = RuntimeEnvironment.getApplication();
		// commit() writes the id synchronously, so the service created below already finds it in
		// the preferences.
		app.getSharedPreferences("openudid_prefs", Context.MODE_PRIVATE).edit().putString("openudid", "5f2a9c01d7e3b864").commit();

		Intent bind = new Intent("org.OpenUDID.GETUDID");
		List<ResolveInfo> services = app.getPackageManager().queryIntentServices(bind, 0);
		assertEquals(1, services.size());
		assertEquals(OpenUDID_service.class.getName(), services.get(0).serviceInfo.name);
		assertTrue(services.get(0).serviceInfo.exported);

		// Robolectric builds and creates the service without the platform's binding, so onBind is
		// called by hand with the same intent.
		IBinder binder = Robolectric.buildService(OpenUDID_service.class, bind).create().get().onBind(bind);
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		data.writeInt(271828);
		// The parcel is rewound so the binder reads the int from the start; the reply is rewound
		// the same way before it is read.
		data.setDataPosition(0);
		binder.transact(IBinder.FIRST_CALL_TRANSACTION, data, reply, 0);
		reply.setDataPosition(0);
		assertEquals(271828, reply.readInt());
		assertEquals("5f2a9c01d7e3b864", reply.readString());
	}
}
