/*
 * Serves one image from a local HTTP server and checks that ImageDataManager loads it, fires
 * EVT_ImageLoaded with its url, and answers a second load from its memory cache. The server counts
 * requests and the listener records each url, so the test can tell a fetch from a cache hit.
 */
package com.norbedor.iaparentapplib.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

@RunWith(RobolectricTestRunner.class)
public class ImageDataManagerTest
{
	private HttpServer m_server;
	/**
	 * Incremented on the server's thread and read on the test's thread, hence atomic.
	 */
	private final AtomicInteger m_requests = new AtomicInteger();
	private final List<String> m_loaded = new ArrayList<String>();
	private final EventListener m_listener = new EventListener()
	{
		@Override
		public void handleEvent(String eventName, Map<String, String> params)
		{
			m_loaded.add(params.get("url"));
		}
	};

	@Before
	public void serveAnImage() throws Exception
	{
		// The path is relative, so it resolves against the working directory, which must be the
		// module root.
		final byte[] png = Files.readAllBytes(Paths.get("src/main/res/drawable/lib_home.png"));
		// Port 0 picks a free port on the loopback address, and a backlog of 0 leaves the system
		// default.
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		m_server.createContext("/home.png", exchange -> {
			m_requests.incrementAndGet();
			exchange.sendResponseHeaders(200, png.length);
			try (OutputStream body = exchange.getResponseBody())
			{
				body.write(png);
			}
		});
		m_server.start();
	}

	@After
	public void stopServing()
	{
		// The listener is removed so that later loads in this JVM do not add to this test's list.
		DataManager.getInstance().removeListener(DataManager.EVT_ImageLoaded, m_listener);
		m_server.stop(0);
	}

	@Test
	public void aLoadedImageReachesItsListenerAndIsCachedUnderItsUrl() throws Exception
	{
		// The query is part of the url, and the assertions below expect the event's url and the
		// cache key to keep it whole.
		String url = "http://" + m_server.getAddress().getHostString() + ":" + m_server.getAddress().getPort() + "/home.png?width=512";
		DataManager.getInstance().addListener(DataManager.EVT_ImageLoaded, m_listener);

		ImageDataManager.getInstance().loadImage(url, 0, 0, false);
		awaitLoads(1);
		assertEquals(url, m_loaded.get(0));
		assertNotNull(ImageDataManager.getInstance().getBitmapFromMemCache(url));

		// A cache hit tells the listeners too, without fetching again.
		ImageDataManager.getInstance().loadImage(url, 0, 0, true);
		awaitLoads(2);
		assertEquals(url, m_loaded.get(1));
		// A single request in all shows that the second load, a cache hit, fetched nothing.
		assertEquals(1, m_requests.get());
	}

	private void awaitLoads(int count) throws InterruptedException
	{
		// Runs up to 500 rounds of 10 ms, about 5 s, and each round idles the UI thread so events
		// posted there reach the listener. The count must then match exactly, so an extra event
		// also fails.
		for (int i = 0; i < 500 && m_loaded.size() < count; i++)
		{
			Thread.sleep(10);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(count, m_loaded.size());
	}
}
