/*
 * Base for request callbacks: RESTClient sets the success flag and the response on a worker
 * thread, then posts this object so that run executes on the main thread.
 */
package com.norbedor.iaparentapplib.web;

/**
 * A callback that receives the result of a request and is run on the main thread
 */
public abstract class JavaCallback implements Runnable
{
	protected String m_response;
	protected boolean m_success;

	public void setResponse(String response)
	{
		m_response = response;
	}

	public void setSuccess(boolean success)
	{
		m_success = success;
	}
}
