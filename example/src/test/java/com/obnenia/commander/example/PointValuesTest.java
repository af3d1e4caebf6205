/*
 * Checks how the gateway service reads subscribed point values, posts them to the test cloud and
 * lists them through getPoints. It also checks how the service reloads and leases persisted
 * subscriptions and pulls network settings from the cloud. Each test registers first so a network
 * id exists, seeds cloud records that reference it, and then runs the service's private jobs by
 * name through CloudFixture.call, as its timers would.
 */
package com.obnenia.commander.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import javax.baja.control.BControlPoint;
import javax.baja.control.BNumericPoint;
import javax.baja.naming.BOrd;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.Test;

/** J11, the subscription half of J14, and J12, against the cloud stand-in. */
class PointValuesTest extends CloudFixture
{
  /**
   * Adds one device record on this station's network and one point-of-interest record per path.
   * Each point record gets id deviceId+path, deviceRef deviceId, bacnetCur set to the path below
   * slotPath, and the given licenseKey, which one test sets wrong on purpose to make posts fail.
   */
  private void subscribe(String deviceId, String slotPath, String licenseKey, String... points)
  {
    cloud.add(new JSONObject().put("tags", new JSONObject().put("device", true).put("id", deviceId)
        .put("networkRef", service.getNetworkId().getValue()).put("slotPath", slotPath).put("dis", deviceId)));
    for (String point : points)
      cloud.add(new JSONObject().put("licenseKey", licenseKey).put("tags", new JSONObject().put("pointOfInterest", true)
          .put("point", true).put("id", deviceId + point).put("deviceRef", deviceId).put("bacnetCur", point)));
  }

  /**
   * Returns the getPoints entry whose ord matches, failing the test when none does.
   */
  private JSONObject listed(String ord)
  {
    JSONArray results = new JSONObject(service.getPoints().getString()).getJSONArray("results");
    for (int i = 0; i < results.length(); i++) if (results.getJSONObject(i).getString("ord").equals(ord)) return results.getJSONObject(i);
    throw new AssertionError(ord);
  }

  @Test
  void subscribedPointsAreReadAndPosted() throws Exception
  {
    register(0);
    subscribe("dev-1", "/Drivers/Ahu1", "CK-1", "/points/Setpoint", "/points/FanCmd", "/points/Gone");
    // The cast makes the varargs array hold one null element, so args.length is 1 and call() finds
    // the one-parameter version of the job.
    call("getAndUpdateSubscriptions", (Object)null);

    JSONObject stored = cloud.get("dev-1/points/Setpoint").getJSONObject("tags");
    // Setpoint has never been written, so it reads 0.0 with status ok. FanCmd's false value goes
    // to the cloud as its falseText, Off.
    assertEquals(0.0, stored.getDouble("curVal"));
    assertEquals("ok", stored.getJSONArray("curStatus").getString(0));
    assertEquals("Off", cloud.get("dev-1/points/FanCmd").getJSONObject("tags").getString("curVal"));
    JSONObject setpoint = listed("station:|slot:/Drivers/Ahu1/points/Setpoint");
    assertEquals("Setpoint", setpoint.getString("name"));
    assertEquals("Setpoint", setpoint.getString("displayname"));
    assertEquals(0.0, setpoint.getDouble("curVal"));
    // /points/Gone resolves to no station point, yet it stays listed with an errorMessage. The
    // subscriptions are also persisted to the pointsOfInterest slot.
    assertTrue(listed("station:|slot:/Drivers/Ahu1/points/Gone").getString("errorMessage").contains("does not resolve"));
    assertTrue(((BString)service.get("pointsOfInterest")).getString().contains("/points/FanCmd"));
  }

  @Test
  void manyPointsAllPostedAndFailedPostCachedForNextPass() throws Exception
  {
    register(0);
    BComponent many = new BComponent();
    Sys.getStation().add("Many", many);
    // Twenty-three plain numeric points under a new /Many folder, all subscribed through one
    // device record.
    String[] paths = new String[23];
    for (int i = 0; i < paths.length; i++)
    {
      many.add("P" + i, new BNumericPoint());
      paths[i] = "/P" + i;
    }
    // With BAD-KEY every post fails: no curVal reaches the cloud, and the values stay cached on
    // the listed points for the next pass.
    subscribe("many", "/Many", "BAD-KEY", paths);
    call("getAndUpdateSubscriptions", (Object)null);
    assertFalse(cloud.get("many/P0").getJSONObject("tags").has("curVal"));
    assertTrue(listed("station:|slot:/Many/P22").has("cache"));

    // Fixing the key on every record lets the next pass post all points, the cached values
    // included, which is why P22 then holds two trend samples.
    for (String path : paths) cloud.get("many" + path).put("licenseKey", "CK-1");
    call("getAndUpdateSubscriptions", (Object)null);
    // Collecting updatedAt stamps shows how many separate writes carried the 23 values; two
    // distinct stamps are expected.
    java.util.Set<String> batches = new java.util.HashSet<>();
    for (String path : paths)
    {
      assertTrue(cloud.get("many" + path).getJSONObject("tags").has("curVal"), path);
      batches.add(cloud.get("many" + path).getString("updatedAt"));
    }
    assertEquals(2, batches.size());
    assertEquals(2, cloud.get("many/P22").getJSONArray("trendData").length());
  }

  @Test
  void subscriptionsReloadedAndLeased() throws Exception
  {
    register(0);
    String ord = "station:|slot:/Drivers/Ahu1/points/Mode";
    // Seeds the persisted pointsOfInterest slot as a previous run would have left it, then reloads
    // it; the listed entry must keep its pointid, m.
    service.add("pointsOfInterest", BString.make(new JSONArray().put(new JSONObject().put("ord", ord).put("pointid", "m")).toString()), 4);
    call("loadCachedPointSubscriptions");
    assertEquals("m", listed(ord).getString("pointid"));
    // Leasing must leave the resolved Mode point subscribed in the station.
    call("leaseSubscribedPoints");
    assertTrue(((BControlPoint)BOrd.make(ord).resolve().get()).isSubscribed());
  }

  @Test
  void networkInfoFromProjectSettingsAndNetworkObject() throws Exception
  {
    register(0);
    String networkId = service.getNetworkId().getValue();
    // Both sides are made stale. The service must then take its project name, update interval,
    // three schedule priorities and licence name from the cloud. The network record must get back
    // the current station name and the local IP address.
    cloud.get(networkId).getJSONObject("tags").put("stationName", "OldName");
    service.setLicenseName("stale");
    call("checkAndUpdateNetworkInfo");
    assertEquals("Campus Renamed", service.getProjectName());
    assertEquals(30000, service.getPointUpdateInterval());
    assertEquals(12, service.getSchedulePriority());
    assertEquals(11, service.getSchedulePriorityHoliday());
    assertEquals(9, service.getSchedulePriorityOverride());
    assertEquals("Station A", service.getLicenseName());
    assertEquals("ExampleStation", cloud.get(networkId).getJSONObject("tags").getString("stationName"));
    assertEquals(Sys.getLocalHost(null).getHostAddress(), cloud.get(networkId).getJSONObject("tags").getString("ipAddress"));

    // A second check with nothing changed must not rewrite the network record, so its updatedAt
    // stays equal.
    String updatedAt = cloud.get(networkId).getString("updatedAt");
    call("checkAndUpdateNetworkInfo");
    assertEquals(updatedAt, cloud.get(networkId).getString("updatedAt"));
  }

  @Test
  void olderProjectSettingsFormat() throws Exception
  {
    // Licence entry 1 uses the older settings format, which must still yield its own interval and
    // three priorities.
    register(1);
    call("checkAndUpdateNetworkInfo");
    assertEquals("Tower Renamed", service.getProjectName());
    assertEquals(45000, service.getPointUpdateInterval());
    assertEquals(14, service.getSchedulePriority());
    assertEquals(13, service.getSchedulePriorityHoliday());
    assertEquals(10, service.getSchedulePriorityOverride());
  }
}
