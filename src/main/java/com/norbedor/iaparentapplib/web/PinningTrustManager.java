/*
 * Decides whether a TLS server chain is accepted: first the platform's default trust manager
 * checks it, then per-host pins of SHA-256 hashes of the public key and of the certificate. Pins
 * are looked up by the Common Name of each certificate's subject, and the chain passes if any
 * certificate in it matches. A leaf that passes both checks is remembered, so later handshakes
 * that present the same leaf skip all checks. On a pin failure it turns off new REST requests and,
 * on the main thread, sends a DataManager event asking for a dialog.
 */
package com.norbedor.iaparentapplib.web;

import android.content.Context;
import android.util.Log;

import com.norbedor.iaparentapplib.MainActivityLib;
import com.norbedor.iaparentapplib.R;
import com.norbedor.iaparentapplib.data.DataManager;
import com.norbedor.iaparentapplib.jni.RESTClient_JNI;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public class PinningTrustManager implements X509TrustManager
{
	/**
	 * Synchronized because RESTClient starts a thread per request, so several handshakes can check
	 * chains at the same time.
	 */
	private final Set<X509Certificate> cache = Collections.synchronizedSet(new HashSet<X509Certificate>());

	/**
	 * Keyed by certificate Common Name; each inner map holds SubjectHash, CertificateHash and
	 * PinningMode strings.
	 */
	HashMap<String, HashMap<String, String>>m_pins;

	private final X509TrustManager m_defaultTrustManager;

	public PinningTrustManager(HashMap<String, HashMap<String, String>> pins)
	{
		m_pins = pins;
		m_defaultTrustManager = getDefaultTrustManager();
	}

	private static X509TrustManager getDefaultTrustManager()
	{
		try
		{
			TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
			// A null KeyStore makes the factory use the system's default trust anchors.
			factory.init((KeyStore) null);
			for (TrustManager manager : factory.getTrustManagers())
			{
				if (manager instanceof X509TrustManager)
				{
					return (X509TrustManager) manager;
				}
			}
		}
		catch (GeneralSecurityException e)
		{
			throw new AssertionError(e);
		}
		throw new AssertionError("No X509TrustManager available");
	}

	@Override
	public void checkClientTrusted(X509Certificate[] cert, String authType) throws CertificateException
	{
	}

	@Override
	public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException
	{
		// Only the leaf is cached, and only after both checks pass; a failure throws before the
		// add, so that leaf is checked again next time.
		if (!cache.contains(chain[0]))
		{
			// Standard chain validation runs first, so pins are compared only for chains the
			// platform already trusts.
			m_defaultTrustManager.checkServerTrusted(chain, authType);
			this.checkPinTrust(chain);
			cache.add(chain[0]);
		}
	}

	@Override
	public X509Certificate[] getAcceptedIssuers()
	{
		return null;
	}

	private void checkPinTrust(X509Certificate[] chain) throws CertificateException
	{
		boolean trusted = false;

		for (X509Certificate cert : chain)
		{
			// The reference comparison marks only the first element of the chain as the server
			// certificate.
			trusted = isValidPin(cert, cert == chain[0]);
			if (trusted)
			{
				break;
			}
		}

		if (!trusted)
		{
			handleFailure();
			throw new CertificateException("No valid pinned certificates found");
		}
	}

	/**
	 * Acts once per disable: the first failure turns off new requests, so later failures find the
	 * flag false and send no second dialog event.
	 */
	private void handleFailure()
	{
		if(RESTClient.canMakeNewRequests())
		{
			RESTClient.disableNewRequests();
			MainActivityLib.GetInstance().runOnUiThread(new Runnable() {
				@Override
				public void run()
				{
					Map<String, String> params = new HashMap<String, String>();
					Context context = MainActivityLib.IAApplicationContext();
					params.put("title", context.getString(R.string.LIB_check_for_updates));
					params.put("message", context.getString(R.string.LIB_check_for_updates_message));
					DataManager.getInstance().dispatchEvent(DataManager.EVT_DisplaySSLFailureDialog, params);
				}
			});
		}
	}

	/**
	 * Example: "CN=host,O=Org" gives "host"; a name with no CN field gives "".
	 */
	private String getCnFromCertificateDn(String dn)
	{
		String cn = "";
		String[] fields = dn.split(",");

		for (String field : fields) {
			if (field.contains("CN=")) {
				cn = field.trim().replace("CN=", "");
				break;
			}
		}

		return cn;
	}

	private boolean isValidPin(X509Certificate cert, boolean isServerCertificate) throws CertificateException
	{
		boolean result = false;

		// Get SHA-256 of the PKI, remove the ASN1 prefix
		byte[] key = cert.getPublicKey().getEncoded();
		byte[] asn1Key = Arrays.copyOfRange(key, 24, key.length);
		String terminalKey;
		String terminalCert;

		try
		{
			// digest() resets the MessageDigest, so the same instance can hash the key and then
			// the whole certificate.
			MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
			terminalKey = byteToHex(messageDigest.digest(asn1Key));
			terminalCert = byteToHex(messageDigest.digest(cert.getEncoded()));
		}
		catch (NoSuchAlgorithmException e)
		{
			e.printStackTrace();
			// Digest or encoding errors also count as a pin failure and turn off requests before
			// the handshake fails.
			handleFailure();
			throw new CertificateException(e);
		}
		catch (CertificateEncodingException e)
		{
			e.printStackTrace();
			handleFailure();
			throw new CertificateException(e);
		}

		// Get the server name from the certificate
		String serverName = getCnFromCertificateDn(cert.getSubjectX500Principal().getName());
		HashMap<String, String> serverPins = this.m_pins.get(serverName);

		if(!RESTClient_JNI.isCertificatePinningEnabled())
		{
			Log.d("PinningTrustManager.isValidPin", "WARNING: Certificate pinning is disabled. Remember to re-enable it for the store build.");
			result = true;
		}
		else if (serverPins != null)
		{
			// The comparisons use equals, so stored hashes must be lowercase hex to match the
			// output of byteToHex.
			String terminalKeyHash = serverPins.get("SubjectHash");
			String terminalCertHash = serverPins.get("CertificateHash");
			String pinningMode = serverPins.get("PinningMode");

			boolean validPublicKey = terminalKeyHash.equals(terminalKey);

			// A matching certificate is always accepted
			if (terminalCertHash.equals(terminalCert))
			{
				result = true;
			}
			// A matching public key is enough in PERMISSIVE or ADVISORY mode
			else if (validPublicKey && (pinningMode.equals("PERMISSIVE") || pinningMode.equals("ADVISORY")))
			{
				result = true;
			}
			// ADVISORY mode never rejects
			else if (pinningMode.equals("ADVISORY"))
			{
				result = true;
			}
			else
			{
				// Returning false lets checkPinTrust try the next certificate up the chain.
				return false;
			}
		}
		else
		{
			// No pins known for this server; a certificate further up the chain with no pins proves nothing
			result = isServerCertificate;
		}

		return result;
	}

	/**
	 * Writes each byte as two lowercase hex digits, for example 0x0a as "0a" and -1 as "ff", so a
	 * SHA-256 digest becomes 64 characters.
	 */
	private static String byteToHex(final byte[] hash)
	{
		StringBuilder result = new StringBuilder();
		for (byte aHash : hash)
		{
			String str = String.format("%02x", aHash);
			if (str.length() == 1)
			{
				result.append("0");
			}
			result.append(str);
		}
		return result.toString();
	}
}
