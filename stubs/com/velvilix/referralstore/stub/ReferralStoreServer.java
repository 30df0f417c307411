// Stand-in for the referral store's web service (its config and its store pages), which this build
// can't reach. On the JDK's HTTP server it answers the config path with config.json and every other
// store path with store.html, both read from this folder. Run from the project's root:
//   java -cp target/classes com.velvilix.referralstore.stub.ReferralStoreServer [port]
package com.velvilix.referralstore.stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

public class ReferralStoreServer
{
	public static final int DEFAULT_PORT = 8471;

	private static final String STORE_PATH = "/mobilenetwork/referralstore/";
	private static final String CONFIG_PATH = STORE_PATH + "v1/config";
	private static final Path DATA = Paths.get("stubs/com/velvilix/referralstore/stub");

	private final HttpServer m_server;

	public ReferralStoreServer(int port) throws IOException
	{
		m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		m_server.createContext("/", new HttpHandler()
		{
			@Override
			public void handle(HttpExchange exchange) throws IOException
			{
				String path = exchange.getRequestURI().getPath();
				if (!"GET".equals(exchange.getRequestMethod()))
				{
					send(exchange, 405, "text/plain", "GET only".getBytes("UTF-8"));
				}
				else if (path.equals(CONFIG_PATH))
				{
					send(exchange, 200, "application/json", Files.readAllBytes(DATA.resolve("config.json")));
				}
				else if (path.startsWith(STORE_PATH))
				{
					send(exchange, 200, "text/html", Files.readAllBytes(DATA.resolve("store.html")));
				}
				else
				{
					send(exchange, 404, "text/plain", ("No page at " + path).getBytes("UTF-8"));
				}
			}
		});
		m_server.start();
	}

	private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException
	{
		exchange.getResponseHeaders().set("Content-Type", type + "; charset=utf-8");
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	public int getPort()
	{
		return m_server.getAddress().getPort();
	}

	public void stop()
	{
		m_server.stop(0);
	}

	public static void main(String[] args) throws IOException
	{
		ReferralStoreServer server = new ReferralStoreServer(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Referral store stand-in at http://127.0.0.1:" + server.getPort() + STORE_PATH);
	}
}
