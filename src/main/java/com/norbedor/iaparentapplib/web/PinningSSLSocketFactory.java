package com.norbedor.iaparentapplib.web;

import com.norbedor.iaparentapplib.jni.RESTClient_JNI;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

/**
 * The https socket factory of RESTClient. Its sockets come from a TLS context that trusts a server
 * only through PinningTrustManager with the native pin sets, so every https request is checked
 * against them.
 */
public class PinningSSLSocketFactory extends SSLSocketFactory
{
	private final SSLContext m_sslContext = SSLContext.getInstance("TLS");

	public PinningSSLSocketFactory(KeyStore trustStore)
			throws NoSuchAlgorithmException, KeyManagementException, KeyStoreException, UnrecoverableKeyException
	{
		super(trustStore);
		m_sslContext.init(null, new TrustManager[] { new PinningTrustManager(RESTClient_JNI.getPinSets()) }, null);
	}

	@Override
	public Socket createSocket() throws IOException
	{
		return m_sslContext.getSocketFactory().createSocket();
	}

	@Override
	public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException
	{
		return m_sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
	}
}
