package com.norbedor.iaparentapplib.web;

import com.norbedor.iaparentapplib.jni.RESTClient_JNI;

import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of RESTClient. Its TLS context trusts a server only through
 * PinningTrustManager with the native pin sets, so every https request is checked against them.
 */
public class PinningSSLSocketFactory extends SSLSocketFactory
{
	/**
	 * @param keyStore the client's own key material (RESTClient passes an empty store)
	 */
	public PinningSSLSocketFactory(KeyStore keyStore)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		super(createContext(keyStore), BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
	}

	private static SSLContext createContext(KeyStore keyStore)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		keyManagers.init(keyStore, null);

		SSLContext context = SSLContext.getInstance("TLS");
		context.init(keyManagers.getKeyManagers(), new TrustManager[] { new PinningTrustManager(RESTClient_JNI.getPinSets()) }, null);
		return context;
	}
}
