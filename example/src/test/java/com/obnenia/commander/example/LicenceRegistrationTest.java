/*
 * Exercises login, licence registration and clearing on the gateway service against the test cloud
 * that CloudFixture starts. Each test gets a fresh station and emptied static caches. login()
 * returns a JSON answer whose results array lists the user's licences. register(0) logs in and
 * hands entry 0 back to setActiveLicense. The tests then check both the cloud records and the
 * service's own properties.
 */
package com.obnenia.commander.example;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.tridium.json.JSONArray;
import com.tridium.json.JSONObject;

import java.util.List;

import javax.baja.sys.BString;

import org.junit.jupiter.api.Test;

/** J3, J4 and J5 against the cloud stand-in. */
class LicenceRegistrationTest extends CloudFixture
{
  /**
   * The seed gives this user two licences, and entry 0 carries the fields that setActiveLicense
   * later receives. A wrong password still comes back as a JSON answer, marked errorMessage, with
   * the message text the cloud sends.
   */
  @Test
  void loginListsTheUsersLicences()
  {
    JSONObject answer = login("ann@test", "pw-ann");
    assertEquals("Success", answer.getString("response"));
    JSONArray results = answer.getJSONArray("results");
    assertEquals(2, results.length());
    JSONObject first = results.getJSONObject(0);
    assertEquals("NK-1", first.getString("cryptokey"));
    assertEquals("nl-1", first.getString("niagaraLicenseId"));
    assertEquals("p-1", first.getString("projectid"));
    assertEquals("Station A", first.getString("licensename"));
    assertEquals("Campus", first.getString("projectName"));

    JSONObject refused = login("ann@test", "wrong");
    assertEquals("errorMessage", refused.getString("response"));
    assertEquals("Invalid email or password.", refused.getString("message"));
  }

  @Test
  void setActiveLicenseRegistersDeviceLicenceAndNetwork()
  {
    // The network name is set before registering, so it ends up as the network record's dis,
    // Plant.
    service.setNetworkName("Plant");
    JSONObject answer = register(0);
    assertEquals("Success", answer.getString("response"));
    assertEquals("License registered.", answer.getString("message"));

    // The device record matched by the SystemService host id must carry its serial number. The
    // network record, fetched by the network id that registration stored, must carry the station
    // name, the chosen dis and a non-empty host id.
    List<org.json.JSONObject> devices = cloud.query("registeredDevice and deviceId==Example-Host-1");
    assertEquals("SN-0001", devices.get(0).getJSONObject("tags").getString("serialNumber"));
    org.json.JSONObject network = cloud.get(service.getNetworkId().getValue()).getJSONObject("tags");
    assertEquals("ExampleStation", network.getString("stationName"));
    assertEquals("Plant", network.getString("dis"));
    assertFalse(network.getString("hostId").isEmpty());
    assertFalse(service.getJsonWebToken().getValue().isEmpty());
    assertEquals("NK-1", service.getLicenseKey().getValue());
    assertEquals("Station A", service.getLicenseName());
    assertEquals("Campus", service.getProjectName());
    assertTrue(service.isRegistered().getBoolean());
  }

  @Test
  void unknownEntryAnswersErrorAndSavesNothing()
  {
    // Logging in first means the refusal comes from the entry itself, NK-9, which the login
    // results never listed. Nothing is saved: the network id stays empty, the licence name stays
    // None and isRegistered stays false.
    login("ann@test", "pw-ann");
    String unknown = "{\"cryptokey\":\"NK-9\",\"niagaraLicenseId\":\"nl-9\",\"projectid\":\"p-9\",\"licensename\":\"X\",\"projectName\":\"Y\"}";
    JSONObject answer = new JSONObject(service.setActiveLicense(BString.make(unknown)).getString());
    assertEquals("errorMessage", answer.getString("response"));
    assertEquals("", service.getNetworkId().getValue());
    assertEquals("None", service.getLicenseName());
    assertFalse(service.isRegistered().getBoolean());
  }

  @Test
  void clearLocalLicenseForgetsTheRegistration()
  {
    // After a real registration, clearing puts the key and network id back to empty and both names
    // back to None, the same values an unregistered service shows.
    register(0);
    JSONObject answer = new JSONObject(service.clearLocalLicense().getString());
    assertEquals("Local license has been cleared.", answer.getString("message"));
    assertEquals("", service.getNetworkId().getValue());
    assertEquals("", service.getLicenseKey().getValue());
    assertEquals("None", service.getLicenseName());
    assertEquals("None", service.getProjectName());
    assertFalse(service.isRegistered().getBoolean());
  }
}
