/*
 * Sends HTTP requests on background threads and gives each result to a JavaCallback on the main
 * thread. Each perform method checks a static enable flag, then starts a new thread running an
 * asyncHttpRequest. That worker builds its own client with a pinning TLS socket factory, sets the
 * URI and Authorization header, runs the request and reads the body. The flag is false until
 * getInstance first runs and is cleared by disableNewRequests, which the pinning trust manager
 * calls on a pin failure; once it is off, new requests are dropped and requests already running
 * report failure.
 */
package com.norbedor.iaparentapplib.web;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import com.norbedor.iaparentapplib.controllers.LoginManager;
import com.norbedor.iaparentapplib.jni.RESTClient_JNI;

import java.io.IOException;
import java.net.URI;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.ParseException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.util.EntityUtils;

public class RESTClient
{
	// General
	private static RESTClient m_instance;
	
	// Server/Http values
	private static String m_serverUrl;
	
	// Disable network flag
	private static boolean  s_isAbleToMakeNewRequests;
	
	public static boolean canMakeNewRequests()
	{
		return s_isAbleToMakeNewRequests;
	}
	
	public static void disableNewRequests()
	{
		// Only the first getInstance call sets the flag to true, so once disabled it stays off
		// while the process lives.
		s_isAbleToMakeNewRequests = false;
	}
	
	public static RESTClient getInstance()
	{
		// Created lazily and without locking; because the flag is set only here,
		// canMakeNewRequests returns false until the first call.
		if(m_instance == null)
		{
			m_instance = new RESTClient();
			
			// Reset network permission flag
			s_isAbleToMakeNewRequests = true;
		}
		
		return m_instance;
	}
	
	public static String getServerUrl()
	{
		// Cached after the first non-empty answer from native code; an empty or null result is
		// fetched again on the next call.
		if(m_serverUrl == null || m_serverUrl.isEmpty())
		{
			m_serverUrl = RESTClient_JNI.getServerUrl();
		}
		
		return m_serverUrl;
	}
	
	public void performDELETERequest(String service, String resourcePath, JavaCallback callback)
	{
		// When requests are off, the request is dropped and its callback never runs, so the caller
		// gets no failure notice.
		if(!canMakeNewRequests())
		{
			return;
		}

		// Each request gets its own thread and HTTP client; GET and DELETE pass an empty body that
		// run never sends.
		Thread thread = new Thread(new asyncHttpRequest(service, resourcePath, new HttpDelete(), "", callback));
		thread.start();
	}
	
	public void performGETRequest(String service, String resourcePath, JavaCallback callback)
	{
		if(!canMakeNewRequests())
		{
			return;
		}
		
		Thread thread = new Thread(new asyncHttpRequest(service, resourcePath, new HttpGet(), "", callback));
		thread.start();
	}
	
	public void performPOSTRequest(String service, String resourcePath, String data, JavaCallback callback)
	{
		if(!canMakeNewRequests())
		{
			return;
		}

		Thread thread = new Thread(new asyncHttpRequest(service, resourcePath, new HttpPost(), data, callback));
		thread.start();
	}
	
	public void performPUTRequest(String service, String resourcePath, String data, JavaCallback callback)
	{
		if(!canMakeNewRequests())
		{
			return;
		}

		Thread thread = new Thread(new asyncHttpRequest(service, resourcePath, new HttpPut(), data, callback));
		thread.start();
	}
	
	/**
	 * Carries one request's inputs from the calling thread into its worker thread.
	 */
	private class asyncHttpRequest implements Runnable
	{
		private String 	       m_data;
		private JavaCallback   m_callback;
		private HttpRequestBase m_request;
		private String         m_service;
		private String         m_resourcePath;
		
		public asyncHttpRequest(String service, String resourcePath, HttpRequestBase request, String data, JavaCallback callback)
		{
			m_service = service;
			m_resourcePath = resourcePath;
			m_callback = callback;
			m_data = data;
			m_request = request;
		}
		
		@Override
		public void run()
		{
			String response = "";
			HttpResponse httpResponse = null;
			boolean success = false;
			
			// Setup the HTTP params
			final BasicHttpParams params = new BasicHttpParams();
			HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
			HttpProtocolParams.setContentCharset(params, "ISO-8859-1");
			HttpProtocolParams.setUserAgent(params, RESTClient_JNI.getUserAgent());
			
			// Setup the SSL params
			KeyStore trustStore;
			SSLSocketFactory sslFactory;
			try
			{
				trustStore = KeyStore.getInstance(KeyStore.getDefaultType());
				// Loading with null creates an empty keystore, which is handed to the pinning
				// socket factory.
				trustStore.load(null, null);
				
				sslFactory = new PinningSSLSocketFactory(trustStore);
				sslFactory.setHostnameVerifier(SSLSocketFactory.BROWSER_COMPATIBLE_HOSTNAME_VERIFIER);
			}
			catch (KeyStoreException e)
			{
				// Any of these errors ends the worker thread with an AssertionError, so the
				// callback is never posted.
				throw new AssertionError(e);
			}
			catch (NoSuchAlgorithmException e)
			{
				throw new AssertionError(e);
			}
			catch (CertificateException e)
			{
				throw new AssertionError(e);
			}
			catch (IOException e)
			{
				throw new AssertionError(e);
			}
			catch (KeyManagementException e)
			{
				throw new AssertionError(e);
			}
			catch (UnrecoverableKeyException e)
			{
				throw new AssertionError(e);
			}
			
			// Setup the connection registry
			SchemeRegistry registry = new SchemeRegistry();
			registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
			registry.register(new Scheme("https", sslFactory, 443));
			
			// A new connection manager for each request, shut down after the response is read, so
			// connections are never reused across requests.
			ThreadSafeClientConnManager manager = new ThreadSafeClientConnManager(params, registry);
			HttpClient client = new DefaultHttpClient(manager, params);
			String uri;
			// If the uri starts with http, assume it is a complete uri
			if(m_resourcePath.startsWith("http"))
			{
				// Any path that starts with http, including https, is used as is and the service
				// prefix is ignored.
				uri = m_resourcePath;
			}
			else
			{
				// Plain concatenation with no separator added: service "S" and path "/users" give
				// "S/users".
				uri = m_service + m_resourcePath;
			}

			m_request.setURI(URI.create(uri));
			
			LoginManager loginController = LoginManager.getInstance();
			// When logged in, the header is "Bearer <token>, <server auth>"; otherwise it holds
			// only the server auth value.
			if (loginController.isLoggedIn() )
			{
				// add bearer token to header
				m_request.setHeader("Authorization", "Bearer " + loginController.getCurrentUser().BearerToken + ", " + RESTClient_JNI.getServerAuth());
			}
			else
			{
				// add server auth only to header
				m_request.setHeader("Authorization", RESTClient_JNI.getServerAuth());
			}
			
			Log.v("asyncHttpGET", "Request uri: " + m_request.getURI());
			
			try
			{
				// The exact class comparison means only HttpPut and HttpPost get a JSON body, with
				// m_data encoded as UTF-8.
				if(m_request.getClass().equals(HttpPut.class) || m_request.getClass().equals(HttpPost.class))
				{
					m_request.addHeader("Content-Type","application/json; charset=utf-8");
					
					StringEntity entity = new StringEntity(m_data, "UTF-8");
					entity.setContentType("application/json; charset=utf-8");
					
					((HttpEntityEnclosingRequestBase)m_request).setEntity(entity);
				}
				// Execute HTTP request
				httpResponse = client.execute(m_request);
			}
			catch (Exception e)
			{
				// Any failure here, including a rejected TLS handshake, leaves httpResponse null,
				// so the callback gets success false and an empty response.
				e.printStackTrace();
			}
			
			if(httpResponse != null)
			{
				// Parse the status code and response
				int status = httpResponse.getStatusLine().getStatusCode();
				
				// Any status below 400 counts as success; for example, both 200 and 304 do.
				if(status < 400 )
				{
					try
					{
						// A success may carry no body (204 No Content), which reads as ""
						if (httpResponse.getEntity() != null)
						{
							response = EntityUtils.toString(httpResponse.getEntity());
						}
						success = true;
					}
					catch (ParseException e)
					{
						// A body read error leaves success false while response keeps its earlier
						// value, "".
						e.printStackTrace();
					}
					catch (IOException e)
					{
						e.printStackTrace();
					}
					
					Log.d("[RESTClient_android]", response);
				}
				else
				{
					// An error status sends only the code as text, for example 404 gives response
					// "404" with success false; the error body is not read.
					response = Integer.toString(status);
				}
			}
			// This request's connection manager is done with: close its connections
			manager.shutdown();
			
			// If network requests are disabled at this point, always report an error
			if(!canMakeNewRequests())
			{
				success = false;
			}
			
			// Execute the callback
			m_callback.setSuccess(success);
			m_callback.setResponse(response);
			// Both fields are set before posting, so run on the main thread sees this request's
			// result.
			new Handler(Looper.getMainLooper()).post(m_callback);
		}
	}
}
