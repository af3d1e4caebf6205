/*
 * Drives the schedule jobs against the test cloud. Schedule records map device ids to points with
 * active and default values, and event records point at a schedule with start, end, priority and
 * repeat details. getSchedulesFromCloud fetches both, writes each running event's active value at
 * the level its priority names, mirrors schedules as components, and persists them in the
 * schedules and events slots. executeEvents later ends due events by writing their defaults. Each
 * test first registers and adds device dev-1 on this network.
 */
package com.obnenia.commander.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnenia.commander.gateway.BKmcCommanderSchedule;
import com.obnenia.commander.gateway.BKmcCommanderScheduleEvent;

import java.util.Calendar;

import javax.baja.naming.BOrd;
import javax.baja.naming.SlotPath;
import javax.baja.status.BStatusValue;
import javax.baja.sys.BComponent;
import javax.baja.sys.BString;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** J13 and the schedule half of J14, against the cloud stand-in (page size 2). */
class SchedulesTest extends CloudFixture
{
  /**
   * Ords of the two Ahu1 points that the schedules write.
   */
  static final String SETPOINT = "station:|slot:/Drivers/Ahu1/points/Setpoint";
  static final String NOTE = "station:|slot:/Drivers/Ahu1/points/Note";
  static final long MINUTE = 60000;

  @BeforeEach
  void registerWithDevice()
  {
    register(0);
    device("dev-1", service.getNetworkId().getValue());
  }

  /**
   * Adds a device record with slotPath /Drivers/Ahu1 and point-of-interest records for Setpoint
   * and Note, so schedule points listed under dev-1 can be resolved to station points.
   */
  private void device(String id, String networkRef)
  {
    cloud.add(new JSONObject().put("tags", new JSONObject().put("device", true).put("id", id).put("networkRef", networkRef)
        .put("slotPath", "/Drivers/Ahu1").put("dis", "AHU")));
    for (String point : new String[] { "/points/Setpoint", "/points/Note" })
      cloud.add(new JSONObject().put("licenseKey", "CK-1").put("tags", new JSONObject().put("pointOfInterest", true).put("point", true)
          .put("id", id + point).put("deviceRef", id).put("bacnetCur", point)));
  }

  /**
   * Every listed point gets active 70 and default 60 under dev-1, and reapply becomes the
   * reapplyInterval tag.
   */
  private String schedule(String dis, long reapply, String... points)
  {
    JSONObject devicePoints = new JSONObject();
    for (String point : points) devicePoints.put(point, new JSONObject().put("active", "70").put("default", "60"));
    return cloud.add(new JSONObject().put("tags", new JSONObject().put("schedule", true).put("dis", dis).put("reapplyInterval", reapply)
        .put("objectProperties", new JSONObject().put("dev-1", devicePoints)))).getJSONObject("tags").getString("id");
  }

  /**
   * Builds a Weekly event when repeat days are given and a one-off with repeatOn null otherwise;
   * allDay is always false here.
   */
  private String event(String scheduleId, String dis, long start, long end, String priority, JSONArray weekly)
  {
    JSONObject details = new JSONObject().put("start", start).put("end", end).put("priority", priority).put("allDay", false)
        .put("repeat", weekly == null ? "None" : "Weekly").put("repeatOn", weekly == null ? JSONObject.NULL : weekly);
    return cloud.add(new JSONObject().put("tags", new JSONObject().put("event", true).put("active", true).put("dis", dis)
        .put("scheduleRef", scheduleId).put("eventDetails", details))).getJSONObject("tags").getString("id");
  }

  /**
   * Reads the priority input in<priority> of the point at the ord, for example in16.
   */
  private static BStatusValue in(String ord, int priority)
  {
    return (BStatusValue)((BComponent)BOrd.make(ord).resolve().get()).get("in" + priority);
  }

  /**
   * Finds a persisted entry by id. Event entries keep their id under tags, while schedule entries
   * are searched at top level. It returns null when no entry matches.
   */
  private JSONObject stored(String slot, String id)
  {
    JSONArray array = new JSONArray(((BString)service.get(slot)).getString());
    for (int i = 0; i < array.length(); i++)
    {
      JSONObject entry = array.getJSONObject(i);
      JSONObject tags = entry.has("tags") ? entry.getJSONObject("tags") : entry;
      if (tags.getString("id").equals(id)) return entry;
    }
    return null;
  }

  @Test
  void runningEventWritesActiveValueAndIsMirrored() throws Exception
  {
    long now = System.currentTimeMillis();
    String morning = schedule("Morning", 0, "/points/Setpoint");
    String unmapped = schedule("Unmapped", 0, "/points/Missing");
    String other = schedule("Other", 0, "/points/Note");
    String normal = event(morning, "Normal run", now - MINUTE, now + 60 * MINUTE, "Normal", null);
    // With updatedAt removed from this record, the event must still be picked up and written.
    cloud.get(normal).remove("updatedAt");
    // Holiday and Override events on the same schedule are expected on levels 15 and 8, and the
    // Normal one on level 16.
    event(morning, "Holiday run", now - MINUTE, now + 60 * MINUTE, "Holiday", null);
    event(morning, "Override run", now - MINUTE, now + 60 * MINUTE, "Override", null);
    call("getSchedulesFromCloud");

    for (int priority : new int[] { 16, 15, 8 }) assertEquals("70.0", in(SETPOINT, priority).getValueValue().toString());
    JSONObject normalJson = stored("events", normal);
    // Before writing, each point's previous value is kept per level in restoreValues; the
    // unwritten Setpoint stores "null". The event's next execution is its end time.
    assertEquals("null", normalJson.getJSONObject("tags").getJSONObject("restoreValues").getJSONObject("16").getString(SETPOINT));
    assertEquals(now + 60 * MINUTE, normalJson.getLong("nextExecution"));
    assertTrue(stored("schedules", other) != null);
    // A schedule whose point does not exist in the station is stored with dev-1 dropped from its
    // mapping and is not mirrored as a component.
    assertFalse(stored("schedules", unmapped).getJSONObject("objectProperties").has("dev-1"));

    // Mirrored schedules are children of cloudSchedules named by the escaped cloud id, and their
    // events are children named the same way.
    BComponent mirrored = (BComponent)service.getCloudSchedules().get(SlotPath.escape(morning));
    assertEquals("Morning", ((BKmcCommanderSchedule)mirrored).getDisplayName(null));
    BKmcCommanderScheduleEvent eventNode = (BKmcCommanderScheduleEvent)mirrored.get(SlotPath.escape(normal));
    assertEquals("Normal run", eventNode.getDisplayName(null));
    assertEquals("Normal", eventNode.getPriority());
    assertNull(service.getCloudSchedules().get(SlotPath.escape(unmapped)));

    // A second pass with nothing changed must keep the written value and the stored event.
    call("getSchedulesFromCloud");
    assertFalse(in(SETPOINT, 16).getStatus().isNull());
    assertTrue(stored("events", normal) != null);
  }

  @Test
  void eventEndWritesDefaultAndStampsHistory() throws Exception
  {
    long now = System.currentTimeMillis();
    String id = schedule("Short", 0, "/points/Setpoint");
    String shortEvent = event(id, "Short run", now - MINUTE, now + 1000, "Normal", null);
    call("getSchedulesFromCloud");
    assertEquals("70.0", in(SETPOINT, 16).getValueValue().toString());
    // Starting the event adds one entry to its activeHistory.
    JSONObject details = stored("events", shortEvent).getJSONObject("tags").getJSONObject("eventDetails");
    assertEquals(1, details.getJSONArray("activeHistory").length());
    // Waiting past the one-second end lets executeEvents end the event, which writes the default
    // 60 at level 16 and logs the write.
    Thread.sleep(1500);
    call("executeEvents");
    assertEquals("60.0", in(SETPOINT, 16).getValueValue().toString());
    assertTrue(service.getCompletedJobs().contains("Write 60@16 to " + SETPOINT + " succeeded."));
  }

  @Test
  void subscribedPointsMapScheduleWithoutDeviceLookup() throws Exception
  {
    // Subscribing first maps dev-1 locally, so the schedule still resolves after the cloud moves
    // the device to another network. Note is a string point and shows 70 without the .0 of a
    // numeric write.
    call("getAndUpdateSubscriptions", (Object)null);
    cloud.get("dev-1").getJSONObject("tags").put("networkRef", "another-network");
    long now = System.currentTimeMillis();
    event(schedule("Mapped", 0, "/points/Note"), "Run", now - MINUTE, now + 60 * MINUTE, "Normal", null);
    call("getSchedulesFromCloud");
    assertEquals("70", in(NOTE, 16).getValueValue().toString());
  }

  @Test
  void weeklyEventMovesToNextRepeatDayAndReapplyFallsOnFiveMinuteMark() throws Exception
  {
    // today is midnight plus one second, and the weekly event ran a week ago on this weekday for
    // 500 ms.
    Calendar today = Calendar.getInstance();
    today.set(Calendar.HOUR_OF_DAY, 0);
    today.set(Calendar.MINUTE, 0);
    today.set(Calendar.SECOND, 1);
    today.set(Calendar.MILLISECOND, 0);
    String[] names = { "Sunday", "Monday", "Tuesday", "Wednesday", "Thursday", "Friday", "Saturday" };
    int weekDay = today.get(Calendar.DAY_OF_WEEK);
    // Calendar weekdays run 1 to 7 from Sunday. Index weekDay-1 is today and index (weekDay+1)%7
    // is two days on; for example, Friday (6) gives Friday and index 0, Sunday. Today's run at
    // 00:00:01 has passed, so the next execution is two days later at the same time.
    JSONArray days = new JSONArray().put(names[weekDay - 1]).put(names[(weekDay + 1) % 7]);
    Calendar weekAgoDay = (Calendar)today.clone();
    weekAgoDay.add(Calendar.DAY_OF_YEAR, -7);
    long weekAgo = weekAgoDay.getTimeInMillis();
    String id = schedule("Weekly", 0, "/points/Setpoint");
    String weekly = event(id, "Early", weekAgo, weekAgo + 500, "Normal", days);

    long now = System.currentTimeMillis();
    // The event started seven minutes ago with reapplyInterval 1. Its five-minute marks fall at
    // now-2 minutes, already passed, and now+3 minutes, which is the expected next execution.
    String reapplied = event(schedule("Reapply", 1, "/points/Note"), "Long", now - 7 * MINUTE, now + 60 * MINUTE, "Normal", null);
    call("getSchedulesFromCloud");

    Calendar next = (Calendar)today.clone();
    next.add(Calendar.DAY_OF_YEAR, 2);
    assertEquals(next.getTimeInMillis(), stored("events", weekly).getLong("nextExecution"));
    assertEquals(now + 3 * MINUTE, stored("events", reapplied).getLong("nextExecution"));
  }

  @Test
  void eventEndedLongAgoIsMarkedInactive() throws Exception
  {
    long now = System.currentTimeMillis();
    // The event ended 200 minutes ago, so its cloud record must be flipped to inactive and no
    // local entry may be stored.
    String old = event(schedule("Past", 0, "/points/Setpoint"), "Old", now - 300 * MINUTE, now - 200 * MINUTE, "Normal", null);
    call("getSchedulesFromCloud");
    JSONObject tags = cloud.get(old).getJSONObject("tags");
    assertFalse(tags.getBoolean("active"));
    assertTrue(tags.getBoolean("inactive"));
    assertNull(stored("events", old));
  }

  @Test
  void removedPointAndDeletedScheduleAreRestored() throws Exception
  {
    long now = System.currentTimeMillis();
    // Both writes Setpoint and Note at level 16, and Doomed writes Setpoint at Holiday level 15.
    String both = schedule("Both", 0, "/points/Setpoint", "/points/Note");
    event(both, "Both run", now - MINUTE, now + 60 * MINUTE, "Normal", null);
    String doomed = schedule("Doomed", 0, "/points/Setpoint");
    event(doomed, "Doomed run", now - MINUTE, now + 60 * MINUTE, "Holiday", null);
    call("getSchedulesFromCloud");
    assertEquals("70", in(NOTE, 16).getValueValue().toString());
    assertEquals("70.0", in(SETPOINT, 15).getValueValue().toString());

    JSONObject bothObject = cloud.get(both);
    // Removing Note and changing updatedAt marks Both as changed, and removing the schedule tag
    // makes Doomed disappear. After the pass, Note at 16 and Setpoint at 15 must be restored to
    // null, Setpoint at 16 must keep 70, and Doomed's component must be removed.
    bothObject.getJSONObject("tags").getJSONObject("objectProperties").getJSONObject("dev-1").remove("/points/Note");
    bothObject.put("updatedAt", "changed");
    cloud.get(doomed).getJSONObject("tags").remove("schedule");
    call("getSchedulesFromCloud");

    assertTrue(in(NOTE, 16).getStatus().isNull());
    assertEquals("70.0", in(SETPOINT, 16).getValueValue().toString());
    assertTrue(in(SETPOINT, 15).getStatus().isNull());
    assertNull(service.getCloudSchedules().get(SlotPath.escape(doomed)));
  }

  @Test
  void schedulesReloadedFromPropertiesEndOnTime() throws Exception
  {
    long now = System.currentTimeMillis();
    event(schedule("Reload", 0, "/points/Setpoint"), "Reload run", now - MINUTE, now + 1000, "Normal", null);
    call("getSchedulesFromCloud");
    // Stopping the timers and emptying the static caches acts like a restart, so only the
    // persisted slots can bring the event back and end it on time.
    call("stopTimers");
    clearCaches();
    call("loadSchedulesFromProperties");
    Thread.sleep(1500);
    call("executeEvents");
    assertEquals("60.0", in(SETPOINT, 16).getValueValue().toString());
  }
}
