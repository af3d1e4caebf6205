package com.obnenia.commander.example;

import com.obnenia.commander.cloudstandin.CloudStandIn;
import com.obnenia.commander.gateway.BKmcCommanderGatewayService;
import com.obnenia.commander.gateway.BKmcCredentials;
import com.tridium.json.JSONObject;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;

import javax.baja.security.BPassword;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;

/**
 * Test helper: the cloud stand-in on 127.0.0.1:443 with the test seed, and the example station
 * started in a fresh process state (the service keeps its caches in static fields).
 */
public abstract class CloudFixture
{
  protected CloudStandIn cloud;
  protected BKmcCommanderGatewayService service;

  @BeforeEach
  protected void startCloudAndStation() throws Exception
  {
    clearCaches();
    startCloud();
    Sys.startStation(ExampleStation.build("127.0.0.1"));
    service = (BKmcCommanderGatewayService)Sys.getService(BKmcCommanderGatewayService.TYPE);
  }

  @AfterEach
  protected void stopCloudAndStation() throws Exception
  {
    Sys.stopStation();
    cloud.stop();
  }

  /** Starts the cloud stand-in anew from the test seed. */
  protected void startCloud() throws Exception
  {
    byte[] seed = CloudFixture.class.getResourceAsStream("/cloud-seed.json").readAllBytes();
    cloud = CloudStandIn.start(new org.json.JSONObject(new String(seed, StandardCharsets.UTF_8)), 443);
  }

  /** Empties the service's static caches, as a new station process starts with them empty. */
  protected static void clearCaches() throws Exception
  {
    for (String field : new String[] { "_subscribedPoints", "_schedules" })
    {
      Field f = BKmcCommanderGatewayService.class.getDeclaredField(field);
      f.setAccessible(true);
      ((Map<?, ?>)f.get(null)).clear();
    }
    Field events = BKmcCommanderGatewayService.class.getDeclaredField("_scheduleEvents");
    events.setAccessible(true);
    ((List<?>)events.get(null)).clear();
  }

  protected JSONObject login(String email, String password)
  {
    return new JSONObject(service.login(new BKmcCredentials(email, BPassword.make(password))).getString());
  }

  /** Logs in as the first user and registers the given entry of the login results. */
  protected JSONObject register(int entry)
  {
    JSONObject licence = login("ann@test", "pw-ann").getJSONArray("results").getJSONObject(entry);
    return new JSONObject(service.setActiveLicense(BString.make(licence.toString())).getString());
  }

  /** Calls one of the service's private jobs, as its timers would once licensed. */
  protected Object call(String name, Object... args) throws Exception
  {
    for (Method m : BKmcCommanderGatewayService.class.getDeclaredMethods())
      if (m.getName().equals(name) && m.getParameterCount() == args.length)
      {
        m.setAccessible(true);
        return m.invoke(service, args);
      }
    throw new NoSuchMethodException(name);
  }
}
