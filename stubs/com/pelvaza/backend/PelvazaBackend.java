// Small working replacement for the parent portal's backend server (the "PelvazaBackend" service that
// RESTClient reaches at RESTClient_JNI.getServerUrl() plus a path), on the JDK's own HTTP server.
// It serves only the calls the app makes: the feed, article contents, an article's pins,
// categories, avatars and the user's avatar, and comments (listed, posted, deleted, reported and
// unreported), plus the placeholder images that its content links to. Its content is backend.json
// beside this file; comments and chosen avatars are kept in memory while it runs. Given a TLS
// context, it serves https instead of http.
// Start: mvn -q exec:java -Dexec.mainClass=com.pelvaza.backend.PelvazaBackend -Dexec.classpathScope=compile [-Dexec.args=PORT]
package com.pelvaza.backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.time.DateTimeException;
import java.time.Instant;
import java.time.ZoneOffset;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import javax.imageio.ImageIO;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PelvazaBackend
{
	public static final int DEFAULT_PORT = 8765;
	/** Comments per page, newest first. */
	public static final int COMMENT_PAGE_SIZE = 10;
	private static final int IMAGE_SIZE = 64;
	private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'").withZone(ZoneOffset.UTC);

	private final HttpServer m_server;
	private final JSONObject m_data;
	/** Feed items, newest first. */
	private final List<JSONObject> m_feed = new ArrayList<JSONObject>();
	/** Comments of each activity, oldest first. */
	private final Map<String, List<JSONObject>> m_commentsByActivity = new HashMap<String, List<JSONObject>>();
	private final Map<String, JSONObject> m_commentsById = new HashMap<String, JSONObject>();
	/** The chosen avatar id of each user, by swid. */
	private final Map<String, String> m_avatarByUser = new HashMap<String, String>();
	private Instant m_lastCommentTime = Instant.EPOCH;

	public static void main(String[] args) throws Exception
	{
		PelvazaBackend backend = new PelvazaBackend(args.length > 0 ? Integer.parseInt(args[0]) : DEFAULT_PORT);
		System.out.println("Portal backend serving at " + backend.getUrl());
	}

	/** Loads backend.json from the class path and starts serving on 127.0.0.1; port 0 picks a free port. */
	public PelvazaBackend(int port) throws IOException, JSONException
	{
		this(port, null);
	}

	/** As PelvazaBackend(port), over https with this TLS context's certificate when it isn't null. */
	public PelvazaBackend(int port, SSLContext tls) throws IOException, JSONException
	{
		try (InputStream in = PelvazaBackend.class.getResourceAsStream("backend.json"))
		{
			m_data = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		JSONArray feed = m_data.getJSONArray("feed");
		for (int i = 0; i < feed.length(); i++)
		{
			m_feed.add(feed.getJSONObject(i));
		}
		m_feed.sort((a, b) -> Instant.parse(b.optString("published")).compareTo(Instant.parse(a.optString("published"))));

		InetSocketAddress address = new InetSocketAddress(InetAddress.getLoopbackAddress(), port);
		if (tls != null)
		{
			HttpsServer server = HttpsServer.create(address, 0);
			server.setHttpsConfigurator(new HttpsConfigurator(tls));
			m_server = server;
		}
		else
		{
			m_server = HttpServer.create(address, 0);
		}
		// The default executor handles one request at a time, so the stores need no locks.
		m_server.createContext("/", this::handle);
		m_server.start();
	}

	/** The base URL to give the app, for example http://127.0.0.1:8765 */
	public String getUrl()
	{
		return scheme() + m_server.getAddress().getAddress().getHostAddress() + ":" + m_server.getAddress().getPort();
	}

	private String scheme()
	{
		return m_server instanceof HttpsServer ? "https://" : "http://";
	}

	public void stop()
	{
		m_server.stop(0);
	}

	private void handle(HttpExchange exchange) throws IOException
	{
		int status = 200;
		String type;
		byte[] body;
		try
		{
			Object result = route(exchange);
			type = result instanceof byte[] ? "image/png" : result instanceof String ? "text/plain; charset=utf-8" : "application/json; charset=utf-8";
			body = result instanceof byte[] ? (byte[])result : result.toString().getBytes(StandardCharsets.UTF_8);
		}
		catch (Exception e)
		{
			status = e instanceof NoSuchElementException ? 404 : e instanceof SecurityException ? 401 : e instanceof IllegalArgumentException || e instanceof JSONException || e instanceof DateTimeException ? 400 : 500;
			type = "text/plain; charset=utf-8";
			body = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
		}
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(status, body.length);
		try (OutputStream out = exchange.getResponseBody())
		{
			out.write(body);
		}
	}

	private Object route(HttpExchange exchange) throws Exception
	{
		String call = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath();
		String host = exchange.getRequestHeaders().getFirst("Host");
		String base = host != null ? scheme() + host : getUrl();
		Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
		List<String> args;

		if ((args = match(call, "GET /feed")) != null)
			return feed(query, base);
		if ((args = match(call, "GET /tm_contents/*")) != null)
			return new JSONArray().put(new JSONObject().put("tm_id", args.get(0)).put("contents", item(args.get(0)).getString("contents")));
		if ((args = match(call, "GET /pins/*")) != null)
			return pins(item(args.get(0)));
		if ((args = match(call, "GET /categories")) != null)
			return categories();
		if ((args = match(call, "GET /avatars")) != null)
			return avatars(base);
		if ((args = match(call, "GET /avatar/*")) != null)
			return avatar(userAvatarId(args.get(0)), base);
		if ((args = match(call, "PUT /myavatar")) != null)
			return setAvatar(exchange);
		if ((args = match(call, "GET /comments/*/")) != null)
			return comments(args.get(0), query.get("olderThanTimeStamp"), base);
		if ((args = match(call, "POST /comment/*/upsert")) != null)
			return postComment(exchange, args.get(0));
		if ((args = match(call, "DELETE /comment/*/delete/*")) != null)
			return deleteComment(exchange, args.get(0), args.get(1));
		if ((args = match(call, "POST /reportedcomments/*/*")) != null && (args.get(0).equals("insert") || args.get(0).equals("delete")))
			return report(args.get(1), args.get(0).equals("insert"));
		if ((args = match(call, "GET /images/*")) != null && args.get(0).endsWith(".png"))
			return image(args.get(0).substring(0, args.get(0).length() - 4));
		throw new NoSuchElementException("No such call: " + call);
	}

	/** The '*' segments of call when it has pattern's form, else null. */
	private static List<String> match(String call, String pattern)
	{
		String[] callParts = call.split("/", -1);
		String[] patternParts = pattern.split("/", -1);
		if (callParts.length != patternParts.length)
			return null;
		List<String> args = new ArrayList<String>();
		for (int i = 0; i < patternParts.length; i++)
		{
			if (patternParts[i].equals("*"))
				args.add(callParts[i]);
			else if (!patternParts[i].equals(callParts[i]))
				return null;
		}
		return args;
	}

	private static Map<String, String> query(String rawQuery)
	{
		Map<String, String> query = new HashMap<String, String>();
		if (rawQuery != null)
		{
			for (String pair : rawQuery.split("&"))
			{
				String[] keyValue = pair.split("=", 2);
				query.put(URLDecoder.decode(keyValue[0], StandardCharsets.UTF_8), keyValue.length > 1 ? URLDecoder.decode(keyValue[1], StandardCharsets.UTF_8) : "");
			}
		}
		return query;
	}

	private static JSONObject body(HttpExchange exchange) throws IOException, JSONException
	{
		return new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
	}

	/** Writes on a user's behalf need the signed-in user's bearer token ("Bearer <token>, <server auth>"). */
	private static void requireSignedIn(HttpExchange exchange)
	{
		String auth = exchange.getRequestHeaders().getFirst("Authorization");
		if (auth == null || !auth.startsWith("Bearer "))
			throw new SecurityException("Sign-in needed");
	}

	//region Feed, contents, pins, categories

	/**
	 * Up to count items, newest first. Articles and child activities are two streams with a cursor
	 * each: the items after the last article and after the last child activity the app holds.
	 */
	private JSONObject feed(Map<String, String> query, String base) throws JSONException
	{
		int count = Integer.parseInt(query.get("count"));
		if (count < 1)
			throw new IllegalArgumentException("count must be positive");
		int afterArticle = feedIndex(query.get("activities_after_activity_id"), false);
		int afterChildActivity = feedIndex(query.get("activities_after_child_activity_id"), true);

		JSONArray items = new JSONArray();
		for (int i = 0; i < m_feed.size() && items.length() < count; i++)
		{
			JSONObject item = m_feed.get(i);
			if (i <= (item.has("childid") ? afterChildActivity : afterArticle))
				continue;
			JSONObject out = new JSONObject();
			for (String key : new String[] { "uuid", "id", "objecttype", "tag", "title", "summary", "published", "url", "childid" })
			{
				out.putOpt(key, item.opt(key));
			}
			out.put("imageurl", base + "/images/" + item.getString("image") + ".png");
			out.put("commentCount", commentCount(item.getString("uuid")));
			items.put(out);
		}
		return new JSONObject().put("items", items);
	}

	/** Where a cursor stands in the feed: -1 without one. */
	private int feedIndex(String uuid, boolean childActivity)
	{
		if (uuid == null)
			return -1;
		for (int i = 0; i < m_feed.size(); i++)
		{
			if (m_feed.get(i).optString("uuid").equals(uuid) && m_feed.get(i).has("childid") == childActivity)
				return i;
		}
		throw new IllegalArgumentException("No such " + (childActivity ? "child activity: " : "article: ") + uuid);
	}

	/** The feed item with this content id. */
	private JSONObject item(String contentId)
	{
		for (JSONObject item : m_feed)
		{
			if (item.optString("id").equals(contentId))
				return item;
		}
		throw new NoSuchElementException("No such content: " + contentId);
	}

	private static JSONObject pins(JSONObject item) throws JSONException
	{
		JSONArray pinIds = item.optJSONArray("pins");
		JSONArray data = new JSONArray();
		for (int i = 0; pinIds != null && i < pinIds.length(); i++)
		{
			data.put(new JSONObject().put("pin_id", pinIds.getString(i)));
		}
		return new JSONObject().put("count", data.length()).put("data", data);
	}

	private JSONArray categories() throws JSONException
	{
		JSONArray names = m_data.getJSONArray("categories");
		JSONArray categories = new JSONArray();
		for (int i = 0; i < names.length(); i++)
		{
			categories.put(new JSONObject().put("name", names.getString(i)));
		}
		return categories;
	}

	private byte[] image(String name) throws IOException, JSONException
	{
		String colour = m_data.getJSONObject("images").optString(name, null);
		if (colour == null)
			throw new NoSuchElementException("No such image: " + name);
		int[] pixels = new int[IMAGE_SIZE * IMAGE_SIZE];
		Arrays.fill(pixels, Integer.decode(colour));
		BufferedImage image = new BufferedImage(IMAGE_SIZE, IMAGE_SIZE, BufferedImage.TYPE_INT_RGB);
		image.setRGB(0, 0, IMAGE_SIZE, IMAGE_SIZE, pixels, 0, IMAGE_SIZE);
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		ImageIO.write(image, "png", png);
		return png.toByteArray();
	}

	//endregion

	//region Avatars

	private JSONArray avatars(String base) throws JSONException
	{
		JSONArray ids = m_data.getJSONArray("avatars");
		JSONArray avatars = new JSONArray();
		for (int i = 0; i < ids.length(); i++)
		{
			avatars.put(avatar(ids.getString(i), base));
		}
		return avatars;
	}

	private static JSONObject avatar(String avatarId, String base) throws JSONException
	{
		return new JSONObject().put("avatar_id", avatarId).put("small_avatar_url", base + "/images/" + avatarId + ".png");
	}

	/** The user's chosen avatar; the first one until the user chooses. */
	private String userAvatarId(String swid) throws JSONException
	{
		String avatarId = m_avatarByUser.get(swid);
		return avatarId != null ? avatarId : m_data.getJSONArray("avatars").getString(0);
	}

	/** Body: { "user_swid": ..., "avatar_id": ... }; the avatar must be one of /avatars. */
	private String setAvatar(HttpExchange exchange) throws IOException, JSONException
	{
		requireSignedIn(exchange);
		JSONObject request = body(exchange);
		String avatarId = request.getString("avatar_id");
		JSONArray ids = m_data.getJSONArray("avatars");
		for (int i = 0; i < ids.length(); i++)
		{
			if (ids.getString(i).equals(avatarId))
			{
				m_avatarByUser.put(request.getString("user_swid"), avatarId);
				return "true";
			}
		}
		throw new IllegalArgumentException("No such avatar: " + avatarId);
	}

	//endregion

	//region Comments

	private int commentCount(String activityId)
	{
		int count = 0;
		for (JSONObject comment : m_commentsByActivity.getOrDefault(activityId, new ArrayList<JSONObject>()))
		{
			if (!comment.optBoolean("deleted_by_user") && !comment.optBoolean("deleted_by_moderator"))
				count++;
		}
		return count;
	}

	/** A page of the activity's comments, newest first, older than olderThan when it is given. */
	private JSONObject comments(String activityId, String olderThan, String base) throws JSONException
	{
		Instant before = olderThan != null ? Instant.parse(olderThan) : null;
		List<JSONObject> comments = m_commentsByActivity.getOrDefault(activityId, new ArrayList<JSONObject>());
		JSONArray page = new JSONArray();
		boolean hasMore = false;
		for (int i = comments.size() - 1; i >= 0; i--)
		{
			JSONObject comment = comments.get(i);
			if (before != null && !Instant.parse(comment.getString("created_at")).isBefore(before))
				continue;
			if (page.length() == COMMENT_PAGE_SIZE)
			{
				hasMore = true;
				break;
			}
			JSONObject poster = comment.getJSONObject("poster");
			poster.put("avatar_image", base + "/images/" + userAvatarId(poster.getString("swid")) + ".png");
			page.put(comment);
		}
		return new JSONObject().put("comments", page).put("hasMoreComments", hasMore);
	}

	/** Body: { "comment": ..., "poster_swid": ..., "poster_name": ... }; answers the new comment's id. */
	private String postComment(HttpExchange exchange, String activityId) throws IOException, JSONException
	{
		requireSignedIn(exchange);
		JSONObject request = body(exchange);
		// Each comment is at least a millisecond newer than the last, so the time is a cursor.
		Instant now = Instant.ofEpochMilli(System.currentTimeMillis());
		m_lastCommentTime = now.isAfter(m_lastCommentTime) ? now : m_lastCommentTime.plusMillis(1);
		String time = TIME_FORMAT.format(m_lastCommentTime);
		String id = "comment-" + (m_commentsById.size() + 1);

		JSONObject comment = new JSONObject()
			.put("activity_id", activityId)
			.put("id", id)
			.put("comment", request.getString("comment"))
			.put("created_at", time)
			.put("modified_at", time)
			.put("poster", new JSONObject().put("swid", request.getString("poster_swid")).put("name", request.getString("poster_name")))
			.put("reported", false)
			.put("deleted_by_user", false)
			.put("deleted_by_moderator", false);
		m_commentsByActivity.computeIfAbsent(activityId, key -> new ArrayList<JSONObject>()).add(comment);
		m_commentsById.put(id, comment);
		return id;
	}

	/** A deleted comment stays listed, marked deleted_by_user. */
	private String deleteComment(HttpExchange exchange, String activityId, String commentId) throws JSONException
	{
		requireSignedIn(exchange);
		JSONObject comment = comment(commentId);
		if (!comment.getString("activity_id").equals(activityId))
			throw new NoSuchElementException("No comment " + commentId + " on " + activityId);
		comment.put("deleted_by_user", true);
		return "true";
	}

	/** Answers "true", which the app takes as done. */
	private String report(String commentId, boolean reported) throws JSONException
	{
		comment(commentId).put("reported", reported);
		return "true";
	}

	private JSONObject comment(String commentId)
	{
		JSONObject comment = m_commentsById.get(commentId);
		if (comment == null)
			throw new NoSuchElementException("No such comment: " + commentId);
		return comment;
	}

	//endregion
}
