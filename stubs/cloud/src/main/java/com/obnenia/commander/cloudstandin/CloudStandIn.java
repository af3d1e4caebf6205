package com.obnenia.commander.cloudstandin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stand-in for the cloud server: a plain HTTP server (no TLS) that answers the requests the
 * gateway service makes, from a seed and from what earlier requests stored. The seed holds
 * "users" (email, password, "niagaraLicenses" and "commanderLicenses", each
 * {objectId, cryptokey, name, project:{objectId, name}}), "projectSettings" keyed by project
 * objectId, "objects" (each with "tags" holding its "id") and "pageSize".
 *
 * Run: java CloudStandIn seed.json [port] (port 443 by default, on 127.0.0.1).
 */
public class CloudStandIn
{
  public static void main(String[] args) throws Exception
  {
    String seed = new String(Files.readAllBytes(Paths.get(args[0])), StandardCharsets.UTF_8);
    start(new JSONObject(seed), args.length > 1 ? Integer.parseInt(args[1]) : 443);
    System.out.println("Cloud stand-in listening on 127.0.0.1:" + (args.length > 1 ? args[1] : "443"));
  }

  public static CloudStandIn start(JSONObject seed, int port) throws IOException
  {
    CloudStandIn cloud = new CloudStandIn(seed);
    cloud.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
    cloud.server.createContext("/", cloud::handle);
    cloud.server.start();
    return cloud;
  }

  public void stop() { server.stop(0); }

  private CloudStandIn(JSONObject seed)
  {
    this.seed = seed;
    pageSize = seed.optInt("pageSize", 50);
    JSONArray seeded = seed.optJSONArray("objects");
    for (int i = 0; seeded != null && i < seeded.length(); i++) add(seeded.getJSONObject(i));
  }

  // The object store

  /** Stores a new object: its top-level fields are kept, it gets an id in its tags, createdAt and updatedAt. */
  public synchronized JSONObject add(JSONObject object)
  {
    JSONObject tags = object.optJSONObject("tags");
    if (tags == null) object.put("tags", tags = new JSONObject());
    if (!tags.has("id")) tags.put("id", UUID.randomUUID().toString());
    String now = stamp();
    if (!object.has("createdAt")) object.put("createdAt", now);
    if (!object.has("updatedAt")) object.put("updatedAt", now);
    objects.put(tags.getString("id"), object);
    return object;
  }

  public synchronized JSONObject get(String id) { return objects.get(id); }

  /** The objects whose tags match every term of q: "name" (present and not false) or "name==value". */
  public synchronized List<JSONObject> query(String q)
  {
    List<JSONObject> found = new ArrayList<>();
    for (JSONObject object : objects.values())
    {
      boolean match = true;
      for (String term : q.split(" and "))
      {
        JSONObject tags = object.getJSONObject("tags");
        int eq = term.indexOf("==");
        String name = (eq < 0 ? term : term.substring(0, eq)).trim();
        Object value = tags.opt(name);
        if (eq < 0) match &= value != null && !Boolean.FALSE.equals(value) && value != JSONObject.NULL;
        else match &= value != null && String.valueOf(value).equals(term.substring(eq + 2).trim());
      }
      if (match) found.add(object);
    }
    return found;
  }

  private String stamp()
  {
    Instant now = Instant.now();
    if (!now.isAfter(lastStamp)) now = lastStamp.plusMillis(1);
    lastStamp = now;
    return now.toString();
  }

  // HTTP

  private void handle(HttpExchange exchange) throws IOException
  {
    JSONObject answer;
    try
    {
      String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
      answer = answer(exchange, body.isEmpty() ? new JSONObject() : new JSONObject(body));
    }
    catch (Exception e)
    {
      answer = error(e.toString());
    }
    byte[] bytes = answer.toString().getBytes(StandardCharsets.UTF_8);
    exchange.getResponseHeaders().set("Content-Type", "application/json");
    exchange.sendResponseHeaders(200, bytes.length);
    try (OutputStream out = exchange.getResponseBody()) { out.write(bytes); }
  }

  private synchronized JSONObject answer(HttpExchange exchange, JSONObject body)
  {
    String method = exchange.getRequestMethod();
    String path = exchange.getRequestURI().getPath();
    Map<String, String> params = params(exchange.getRequestURI().getRawQuery());

    if (method.equals("POST") && path.equals("/api/login")) return login(exchange, body);
    if (path.equals("/batchpointupdate")) return batchPointUpdate(body);

    JSONObject user = sessions.get(cookie(exchange));
    JSONObject registration = registrations.get(bearer(exchange));
    if (registration != null) user = findUser(registration.getString("email"));
    if (user == null) return error("Not authorized.");

    if (path.equals("/users/me/licenses")) return new JSONObject().put("data", user.getJSONArray("niagaraLicenses"));
    if (path.equals("/users/me/activelicenses"))
    {
      if (!params.containsKey("cryptokey")) return new JSONObject().put("data", user.getJSONArray("commanderLicenses"));
      JSONArray data = new JSONArray();
      JSONObject licence = find(user.getJSONArray("Niagara".equals(params.get("app")) ? "niagaraLicenses" : "commanderLicenses"), "cryptokey", params.get("cryptokey"));
      if (licence != null) data.put(licence);
      return new JSONObject().put("data", data);
    }
    if (method.equals("POST") && path.equals("/api/device")) return registerDevice(user, body);
    if (method.equals("POST") && path.equals("/api/niagara/registerLicense")) return registerLicense(user, body);
    if (path.equals("/settings/project"))
    {
      if (registration == null) return error("Not authorized.");
      JSONObject settings = seed.getJSONObject("projectSettings").optJSONObject(registration.getString("projectId"));
      return settings != null ? settings : error("No settings for this project.");
    }
    if (registration == null) return error("Not authorized.");
    if (method.equals("GET") && (path.equals("/data/objects") || path.equals("/data/objects/") || path.equals("/api/objects")))
      return page(query(params.getOrDefault("q", "")), params.get("page"));
    if (method.equals("POST") && path.equals("/api/objects"))
      return new JSONObject().put("results", add(body));
    if (path.startsWith("/api/objects/"))
    {
      JSONObject stored = objects.get(path.substring("/api/objects/".length()));
      if (stored == null) return error("No object " + path.substring("/api/objects/".length()) + ".");
      if (method.equals("POST"))
      {
        body.getJSONObject("tags").put("id", stored.getJSONObject("tags").getString("id"));
        body.put("createdAt", stored.optString("createdAt"));
        body.put("updatedAt", stamp());
        objects.put(stored.getJSONObject("tags").getString("id"), body);
        return success("Object replaced.");
      }
      if (method.equals("PATCH"))
      {
        JSONObject tags = body.getJSONObject("tags");
        for (String key : tags.keySet()) stored.getJSONObject("tags").put(key, tags.get(key));
        stored.put("updatedAt", stamp());
        return success("Object updated.");
      }
    }
    return error("No such endpoint: " + method + " " + path);
  }

  private JSONObject login(HttpExchange exchange, JSONObject body)
  {
    JSONObject user = findUser(body.optString("email"));
    if (user == null || !user.getString("password").equals(body.optString("password")))
      return error("Invalid email or password.");
    String sid = UUID.randomUUID().toString();
    sessions.put(sid, user);
    exchange.getResponseHeaders().add("Set-Cookie", "sid=" + sid + "; Path=/; HttpOnly");
    return success("Logged in.");
  }

  private JSONObject registerDevice(JSONObject user, JSONObject body)
  {
    if (find(user.getJSONArray("niagaraLicenses"), "cryptokey", body.optString("registrationCode")) == null)
      return error("Unknown registration code.");
    JSONObject tags = new JSONObject().put("registeredDevice", true).put("deviceId", body.getString("id"))
        .put("serialNumber", body.optString("serialNumber")).put("registrationCode", body.getString("registrationCode"));
    add(new JSONObject().put("tags", tags));
    return success("Device registered.");
  }

  private JSONObject registerLicense(JSONObject user, JSONObject body)
  {
    JSONObject licence = find(user.getJSONArray("niagaraLicenses"), "objectId", body.optString("niagaraLicense"));
    if (licence == null) return error("Unknown station license.");
    String jwt = UUID.randomUUID().toString();
    registrations.put(jwt, new JSONObject().put("email", user.getString("email"))
        .put("projectId", licence.getJSONObject("project").getString("objectId"))
        .put("deviceId", body.optString("deviceId")).put("licenseKey", body.optString("licenseKey")));
    return new JSONObject().put("jwt", jwt);
  }

  /**
   * Stores each point's tags, and its last trend data, on the object with that id, all stamped with
   * the time of the request; the licence key must be a commander licence's.
   */
  private JSONObject batchPointUpdate(JSONObject body)
  {
    boolean known = false;
    for (Object user : seed.getJSONArray("users"))
      known |= find(((JSONObject)user).getJSONArray("commanderLicenses"), "cryptokey", body.optString("licenseKey")) != null;
    if (!known) return error("Invalid license key.");
    JSONObject points = body.getJSONObject("store").getJSONObject("point");
    String now = stamp();
    for (String id : points.keySet())
    {
      JSONObject stored = objects.get(id);
      if (stored == null) continue;
      JSONObject tags = points.getJSONObject(id).getJSONObject("tags");
      for (String key : tags.keySet()) stored.getJSONObject("tags").put(key, tags.get(key));
      stored.put("trendData", points.getJSONObject(id).optJSONArray("trendData"));
      stored.put("updatedAt", now);
    }
    return success("Points updated.");
  }

  private JSONObject page(List<JSONObject> found, String page)
  {
    JSONObject answer = success("Found " + found.size() + " objects.");
    if (page == null) return answer.put("results", new JSONArray(found));
    int p = page.isEmpty() ? 1 : Integer.parseInt(page);
    int from = Math.min((p - 1) * pageSize, found.size()), to = Math.min(from + pageSize, found.size());
    answer.put("results", new JSONArray(found.subList(from, to)));
    if (to < found.size()) answer.put("nextPage", String.valueOf(p + 1));
    return answer;
  }

  private JSONObject findUser(String email)
  {
    return find(seed.getJSONArray("users"), "email", email);
  }

  private static JSONObject find(JSONArray array, String key, String value)
  {
    for (int i = 0; i < array.length(); i++) if (array.getJSONObject(i).optString(key).equals(value)) return array.getJSONObject(i);
    return null;
  }

  private static String cookie(HttpExchange exchange)
  {
    String cookie = exchange.getRequestHeaders().getFirst("Cookie");
    return cookie != null && cookie.startsWith("sid=") ? cookie.substring(4) : "";
  }

  private static String bearer(HttpExchange exchange)
  {
    String auth = exchange.getRequestHeaders().getFirst("Authorization");
    return auth != null && auth.startsWith("Bearer ") ? auth.substring(7) : "";
  }

  private static Map<String, String> params(String query)
  {
    Map<String, String> params = new HashMap<>();
    if (query == null) return params;
    for (String pair : query.split("&"))
    {
      int eq = pair.indexOf('=');
      params.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
          eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
    }
    return params;
  }

  private static JSONObject success(String message) { return new JSONObject().put("successMessage", message); }
  private static JSONObject error(String message) { return new JSONObject().put("errorMessage", message); }

  private final JSONObject seed;
  private final int pageSize;
  private final Map<String, JSONObject> objects = new LinkedHashMap<>();
  private final Map<String, JSONObject> sessions = new HashMap<>();
  private final Map<String, JSONObject> registrations = new HashMap<>();
  private Instant lastStamp = Instant.EPOCH;
  private HttpServer server;
}
