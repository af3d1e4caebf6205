/*
 * Tests start the example station as the host does and fetch the gateway service from it with
 * Sys.getService. Each test calls start() for a fresh station, and the @AfterEach hook stops it
 * again. The stub licence manager hands out no feature, so every started service is in fault, and
 * the tests check what still works around that. Private members are reached by reflection where a
 * test needs to feed state directly.
 */
package com.obnenia.commander.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnenia.commander.gateway.BKmcCommanderGatewayService;
import com.obnenia.commander.gateway.BKmcCommanderSchedule;
import com.obnenia.commander.gateway.BKmcCommanderSchedules;
import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.lang.reflect.Method;

import javax.baja.sys.BComponent;
import javax.baja.sys.BStation;
import javax.baja.sys.Sys;
import javax.baja.util.BNameMap;
import javax.baja.util.BServiceContainer;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** J1, J2, J6-J9, J15 and J16: the service started in a station as the host does. */
class ServiceStartTest
{
  private BKmcCommanderGatewayService start() throws Exception
  {
    BStation station = ExampleStation.build("127.0.0.1");
    Sys.startStation(station);
    return (BKmcCommanderGatewayService)Sys.getService(BKmcCommanderGatewayService.TYPE);
  }

  /**
   * Stopping after each test means the next start() cannot find a service left behind by an
   * earlier one.
   */
  @AfterEach
  void stop() throws Exception { Sys.stopStation(); }

  @Test
  void startRefusedByLicenceWithModuleVersionFromDescriptor() throws Exception
  {
    BKmcCommanderGatewayService service = start();
    // The stub licence manager returns null for every feature, so starting must leave the service
    // in fault rather than running.
    assertTrue(service.getStatus().flagsToString(null).contains("fault"));
    assertTrue(service.getFaultCause().endsWith("is not licensed."), service.getFaultCause());
    // The service must report the version it read from its module descriptor, which has to match
    // the projectVersion system property.
    assertEquals(System.getProperty("projectVersion"), service.getModuleVersion());
    assertFalse(service.isLicenseValid().getBoolean());
  }

  @Test
  void secondServiceFaultsAsDuplicateAndOnlyServiceContainerIsLegal() throws Exception
  {
    BKmcCommanderGatewayService first = start();
    BServiceContainer other = new BServiceContainer();
    BKmcCommanderGatewayService second = new BKmcCommanderGatewayService();
    other.add("Second", second);
    // started() is called by hand because this container was never added to the running station,
    // so nothing else would start the second service.
    second.started();
    assertTrue(second.getFaultCause().startsWith("Duplicate service of "), second.getFaultCause());
    // The fault text ends with the path of the service that was found first, so the duplicate can
    // be traced to it.
    assertTrue(second.getFaultCause().endsWith(first.toPathString()));
    // Only a BServiceContainer is a legal parent, so adding the service under a plain BComponent
    // must throw.
    assertThrows(IllegalArgumentException.class, () -> new BComponent().add("Gateway", new BKmcCommanderGatewayService()));
  }

  @Test
  void informationActionsThroughInvoke() throws Exception
  {
    BKmcCommanderGatewayService service = start();
    JSONObject points = new JSONObject(service.getPoints().getString());
    assertEquals("Success", points.getString("response"));
    assertEquals("ExampleStation", service.getStationName().getString());
    assertEquals(0, service.getLatency().getInt());
    assertFalse(service.isRegistered().getBoolean());
  }

  @Test
  void completedJobsCappedAtMaxJobHistory() throws Exception
  {
    BKmcCommanderGatewayService service = start();
    service.setMaxJobHistory(3);
    // addCompletedJob is private, so reflection reaches it to record jobs without running any.
    Method add = BKmcCommanderGatewayService.class.getDeclaredMethod("addCompletedJob", String.class);
    add.setAccessible(true);
    // Five jobs with a cap of 3 drop the oldest two, leaving job 3, job 4 and job 5 with the
    // oldest first.
    for (int i = 1; i <= 5; i++) add.invoke(service, "job " + i);
    JSONArray jobs = new JSONArray(service.getCompletedJobs());
    assertEquals(3, jobs.length());
    assertEquals("job 3", jobs.getJSONObject(0).getString("job"));
    assertEquals("job 5", jobs.getJSONObject(2).getString("job"));
  }

  @Test
  void schedulesContainerOnlyUnderServiceKeepsDisplayNames() throws Exception
  {
    // A schedules container outside the service must be refused, just as the service is refused
    // outside a service container.
    assertThrows(IllegalArgumentException.class, () -> new BComponent().add("Schedules", new BKmcCommanderSchedules()));
    BKmcCommanderSchedules schedules = start().getCloudSchedules();
    BKmcCommanderSchedule schedule = new BKmcCommanderSchedule("s1", "Simplified", false, "{}");
    // The third argument is a display name, stored in the container's displayNames map under the
    // slot name, and the schedule reports it back.
    schedules.add("s1", schedule, "Morning");
    schedules.add("s2", new BKmcCommanderSchedule(), "Evening");
    BNameMap names = (BNameMap)schedules.get("displayNames");
    assertEquals("Morning", names.get("s1").toString());
    assertEquals("Evening", names.get("s2").toString());
    assertEquals("Morning", schedule.getDisplayName(null));
  }
}
