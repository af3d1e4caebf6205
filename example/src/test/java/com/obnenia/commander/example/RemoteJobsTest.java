/*
 * Tests the remote-job path. A test adds job records with remoteJob and running set on this
 * station's network, call("getCloudJobs") polls them, and each job is dispatched by its function
 * tag. Each job's answer is read back from the results tag of its cloud record. register(0) runs
 * before every test, so jobs can name a valid network id. Write jobs act on the Ahu1 points that
 * ExampleStation builds, and in() reads their priority and output slots directly from the station
 * tree.
 */
package com.obnenia.commander.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnenia.commander.gateway.BKmcCommanderGatewayService;

import java.lang.reflect.Field;

import javax.baja.control.BNumericWritable;
import javax.baja.status.BStatusNumeric;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.Sys;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J10: remote jobs polled from the cloud stand-in and dispatched by function. */
class RemoteJobsTest extends CloudFixture
{
  @BeforeEach
  void registerStation() { register(0); }

  /**
   * Builds a job record with licenseKey CK-1 and empty tagTypes. It adds arguments only when they
   * are given, so a null argument tests the missing-arguments answer. It returns the id the cloud
   * assigns to the new record.
   */
  private String job(String function, Object arguments)
  {
    JSONObject tags = new JSONObject().put("remoteJob", true).put("running", true)
        .put("networkRef", service.getNetworkId().getValue()).put("function", function);
    if (arguments != null) tags.put("arguments", arguments);
    return cloud.add(new JSONObject().put("licenseKey", "CK-1").put("tagTypes", new JSONObject()).put("tags", tags))
        .getJSONObject("tags").getString("id");
  }

  private JSONObject results(String id) { return cloud.get(id).getJSONObject("tags").getJSONObject("results"); }

  /**
   * Builds updatePointTask arguments. The device is given by slotPath and the point by bacnetCur,
   * together with the active/inactive texts and the enum state list used to turn text values such
   * as On or Heat into typed writes. Then come the value and the priority level.
   */
  private static JSONObject write(String point, Object value, Object priority)
  {
    return new JSONObject().put("device", new JSONObject().put("tags", new JSONObject().put("slotPath", "/Drivers/Ahu1")))
        .put("point", new JSONObject().put("tags", new JSONObject().put("bacnetCur", "/points/" + point)
            .put("activeText", "On").put("inactiveText", "Off").put("stateText", new JSONArray().put("Off").put("Heat").put("Cool"))))
        .put("curVal", value).put("priority", priority);
  }

  /**
   * Walks Drivers/Ahu1/points to the named point and returns one of its status slots, for example
   * in10, out or fallback.
   */
  private BStatusValue in(String point, String slot)
  {
    BComponent p = (BComponent)((BComponent)((BComponent)((BComponent)Sys.getStation().get("Drivers")).get("Ahu1")).get("points")).get(point);
    return (BStatusValue)p.get(slot);
  }

  @Test
  void discoverNetworkPostsStationAndDevices() throws Exception
  {
    // A discoverNetwork job takes no arguments. Its answer lists the station itself first, with
    // slotPath station, and then the single driver device with its dis and status.
    String id = job("discoverNetwork", null);
    call("getCloudJobs");
    JSONArray devices = results(id).getJSONArray("results");
    assertEquals(2, devices.length());
    assertEquals("station", devices.getJSONObject(0).getJSONObject("tags").getString("slotPath"));
    JSONObject device = devices.getJSONObject(1).getJSONObject("tags");
    assertEquals("/Drivers/Ahu1", device.getString("slotPath"));
    assertEquals("Ahu1", device.getString("dis"));
    assertEquals("{ok}", device.getString("status"));
    // Finishing a job clears running on its record, adds its name to completedJobs and moves
    // lastTx away from its initial value, Never.
    assertFalse(cloud.get(id).getJSONObject("tags").getBoolean("running"));
    assertTrue(service.getCompletedJobs().contains("Discover Devices"));
    assertFalse(service.getLastTx().equals("Never"));
  }

  @Test
  void deviceObjectsListsDevicePointsAndStationPoints() throws Exception
  {
    // A writable point outside any driver device, so the station-level job has exactly one point
    // to list.
    BComponent loose = new BComponent();
    Sys.getStation().add("Loose", loose);
    loose.add("Spare", new BNumericWritable());
    JSONObject device = new JSONObject().put("tags", new JSONObject().put("device", true).put("id", "dev-1").put("slotPath", "/Drivers/Ahu1"))
        .put("tagTypes", new JSONObject());
    JSONObject station = new JSONObject().put("tags", new JSONObject().put("device", true).put("id", "st").put("slotPath", "station"))
        .put("tagTypes", new JSONObject());
    String deviceJob = job("deviceObjects", new JSONArray().put(device));
    String stationJob = job("deviceObjects", new JSONArray().put(station));
    // The third job carries no arguments and must answer an errorMessage mentioning No arguments.
    String emptyJob = job("deviceObjects", null);
    call("getCloudJobs");

    JSONArray points = results(deviceJob).getJSONObject("results").getJSONObject("tags").getJSONArray("points");
    // All five Ahu1 points are listed. Kind, object type, unit, texts and enum come from the point
    // classes, object ids and facets set in ExampleStation. SupplyTemp and Note report writable as
    // false.
    assertEquals(5, points.length());
    JSONObject setpoint = find(points, "/points/Setpoint");
    assertEquals("Number", setpoint.getString("kind"));
    assertEquals("ANALOG_VALUE", setpoint.getString("is"));
    assertEquals("°F", setpoint.getString("unit"));
    assertTrue(setpoint.getBoolean("writable"));
    JSONObject fan = find(points, "/points/FanCmd");
    assertEquals("Bool", fan.getString("kind"));
    assertEquals("On", fan.getString("activeText"));
    assertEquals("Off", fan.getString("curVal"));
    JSONObject mode = find(points, "/points/Mode");
    assertEquals("Off,Heat,Cool", mode.getString("enum"));
    assertFalse(find(points, "/points/SupplyTemp").getBoolean("writable"));
    assertFalse(find(points, "/points/Note").getBoolean("writable"));

    JSONArray stationPoints = results(stationJob).getJSONObject("results").getJSONObject("tags").getJSONArray("points");
    assertEquals(1, stationPoints.length());
    assertEquals("/Loose/Spare", stationPoints.getJSONObject(0).getString("bacnetCur"));
    assertTrue(results(emptyJob).getString("errorMessage").contains("No arguments"));
  }

  private static JSONObject find(JSONArray points, String bacnetCur)
  {
    for (int i = 0; i < points.length(); i++) if (points.getJSONObject(i).getString("bacnetCur").equals(bacnetCur)) return points.getJSONObject(i);
    throw new AssertionError(bacnetCur);
  }

  @Test
  void updatePointTaskWritesAtPriority() throws Exception
  {
    // Four writes of different kinds run in one poll: a number at level 10, a string at level 8
    // with a timeout, a boolean given by its activeText, and an enum given by its state name at
    // priority 0.
    String numeric = job("updatePointTask", write("Setpoint", 72, 10));
    String override = job("updatePointTask", write("Note", "hello", 8).put("timeout", 600000));
    String fan = job("updatePointTask", write("FanCmd", "On", 12));
    String mode = job("updatePointTask", write("Mode", "Heat", 0));
    call("getCloudJobs");
    assertEquals("Point written successfully", results(numeric).getString("successMessage"));
    // The value lands in the priority input and, as the only active level, also in out.
    assertEquals(72.0, ((BStatusNumeric)in("Setpoint", "in10")).getValue());
    assertEquals(72.0, ((BStatusNumeric)in("Setpoint", "out")).getValue());
    assertEquals("hello", in("Note", "in8").getValueValue().toString());
    assertEquals("hello", in("Note", "out").getValueValue().toString());
    assertEquals("true", in("FanCmd", "in12").getValueValue().toString());
    // Priority 0 writes the fallback slot, and Heat becomes ordinal 1 by its position in the
    // stateText list.
    assertEquals("1", in("Mode", "fallback").getValueValue().toString());
    assertTrue(results(fan).has("successMessage") && results(mode).has("successMessage"));

    // The string "null" releases the level, leaving in10 with a null status.
    String release = job("updatePointTask", write("Setpoint", "null", 10));
    call("getCloudJobs");
    assertTrue(results(release).has("successMessage"));
    assertTrue(in("Setpoint", "in10").getStatus().isNull());
  }

  @Test
  void updatePointTaskRefusals() throws Exception
  {
    // Each job breaks one rule: priorities 1 and 6 are refused, 120 exceeds the facets' max of 90,
    // priority 8 comes without a timeout, Dry is not a known state, and SupplyTemp cannot be
    // written. None of these jobs may change in10.
    String p1 = job("updatePointTask", write("Setpoint", 60, 1));
    String p6 = job("updatePointTask", write("Setpoint", 60, 6));
    String range = job("updatePointTask", write("Setpoint", 120, 10));
    String noTimeout = job("updatePointTask", write("Setpoint", 60, 8));
    String state = job("updatePointTask", write("Mode", "Dry", 10));
    String readOnly = job("updatePointTask", write("SupplyTemp", 60, 10));
    call("getCloudJobs");
    assertEquals("Priority 1 is not writable.", results(p1).getString("errorMessage"));
    assertEquals("Priority 6 is not writable.", results(p6).getString("errorMessage"));
    assertEquals("Value (120) is out of range.", results(range).getString("errorMessage"));
    assertEquals("Required timeout parameter is missing or null", results(noTimeout).getString("errorMessage"));
    assertEquals("Enum Write received unknown state: Dry", results(state).getString("errorMessage"));
    assertTrue(results(readOnly).getString("errorMessage").endsWith("is read-only!"));
    assertTrue(in("Setpoint", "in10").getStatus().isNull());
  }

  @Test
  void getPriorityArrayTaskAnswersSixteenLevelsAndFallback() throws Exception
  {
    // Marking in14 ok gives level 14 a value. Level 14 is index 13 in the 0-based array of 16,
    // while the untouched level 1 reports Null.
    in("Setpoint", "in14").setStatus(javax.baja.status.BStatus.ok);
    String id = job("getPriorityArrayTask", new JSONObject().put("device", "/Drivers/Ahu1").put("point", "/points/Setpoint"));
    call("getCloudJobs");
    JSONObject answer = results(id).getJSONObject("results");
    JSONArray levels = answer.getJSONArray("priorityArray");
    assertEquals(16, levels.length());
    assertEquals("Null", levels.getString(0));
    assertEquals("0.0", levels.getString(13));
    assertEquals("0.0", answer.getString("fallback"));
  }

  @Test
  void relinquishPointTaskRunsLastAndReleasesAfterTimeout() throws Exception
  {
    // The relinquish job is added before the write at the same level, yet 65 must be in place
    // after the poll. So the relinquish runs after the write, and it releases the level only once
    // its 300 ms timeout has passed.
    String relinquish = job("relinquishPointTask", write("Setpoint", null, 11).put("timeout", 300));
    job("updatePointTask", write("Setpoint", 65, 11));
    call("getCloudJobs");
    assertEquals("Relinquish scheduled", results(relinquish).getString("successMessage"));
    assertEquals(65.0, ((BStatusNumeric)in("Setpoint", "in11")).getValue());
    // 1500 ms covers the 300 ms timeout with room for the timer to fire.
    Thread.sleep(1500);
    assertTrue(in("Setpoint", "in11").getStatus().isNull());
    assertTrue(service.getCompletedJobs().contains("Relinquished station:|slot:/Drivers/Ahu1/points/Setpoint @11"));
  }

  @Test
  void finishingRelinquishLeavesTheNewerOneScheduled() throws Exception
  {
    // Holding the service's static timer map blocks the first relinquish, due after 300 ms, while
    // a newer write and relinquish for the same point and level are queued.
    Field field = BKmcCommanderGatewayService.class.getDeclaredField("_relinquishTimers");
    field.setAccessible(true);
    Object timers = field.get(null);
    job("relinquishPointTask", write("Setpoint", null, 11).put("timeout", 300));
    call("getCloudJobs");
    synchronized (timers)
    {
      // The first relinquish runs meanwhile and waits for the timers in its finally block.
      Thread.sleep(800);
      job("updatePointTask", write("Setpoint", 65, 11));
      job("relinquishPointTask", write("Setpoint", null, 11).put("timeout", 300));
      call("getCloudJobs");
    }
    // The first relinquish, once unblocked, must neither release the new 65 nor cancel the newer
    // timer. The newer timer then releases level 11 within the following second.
    assertEquals(65.0, ((BStatusNumeric)in("Setpoint", "in11")).getValue());
    Thread.sleep(1000);
    assertTrue(in("Setpoint", "in11").getStatus().isNull());
  }
}
