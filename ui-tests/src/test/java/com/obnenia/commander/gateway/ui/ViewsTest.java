/*
 * Loads the gateway service's setup, points and jobs views and opens its login dialog against the
 * fixture's cloud, reading their private widgets and table models by reflection. Each view first
 * shows the not-licensed message. Tests then change the service or the cloud and wait past a
 * refresh. holdUiThread blocks the UI thread across a refresh to show that updates land only once
 * it is freed. The setup test also checks that deactivated stops further updates.
 */
package com.obnenia.commander.gateway.ui;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obnenia.commander.example.CloudFixture;
import com.obnenia.commander.gateway.BKmcCommanderGatewayService;
import com.tridium.workbench.fieldeditors.BPasswordFE;

import java.awt.EventQueue;
import java.lang.reflect.Field;

import javax.baja.control.BNumericPoint;
import javax.baja.driver.BDevice;
import javax.baja.sys.BComponent;
import javax.baja.sys.BasicContext;
import javax.baja.sys.Sys;
import javax.baja.ui.BButton;
import javax.baja.ui.BDialog;
import javax.baja.ui.BLabel;
import javax.baja.ui.BListDropDown;
import javax.baja.ui.BTextField;
import javax.baja.ui.Command;
import javax.baja.ui.event.BMouseEvent;
import javax.baja.ui.event.BWidgetEvent;
import javax.baja.ui.pane.BEdgePane;
import javax.baja.ui.table.DefaultTableModel;
import javax.baja.workbench.view.BWbView;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;

/** J17-J20: the views opened on the service as the workbench does, and the login dialog. */
class ViewsTest extends CloudFixture
{
  /**
   * getDeclaredField looks only at the owner's own runtime class, not its superclasses. The cast
   * is unchecked, so a wrong type fails with ClassCastException at the caller's assignment.
   */
  @SuppressWarnings("unchecked")
  static <T> T field(Object owner, String name) throws Exception
  {
    Field f = owner.getClass().getDeclaredField(name);
    f.setAccessible(true);
    return (T)f.get(owner);
  }

  static String text(Object owner, String name) throws Exception { return ((BTextField)field(owner, name)).getText(); }

  /** Holds the UI thread past a refresh tick and runs the check on it before letting it go. */
  static void holdUiThread(Executable check) throws Exception
  {
    // invokeAndWait keeps the test thread waiting until the check finishes. A failed check,
    // wrapped in AssertionError, reaches the test as InvocationTargetException.
    EventQueue.invokeAndWait(() -> {
      try { Thread.sleep(1500); check.execute(); }
      catch (Throwable t) { throw new AssertionError(t); }
    });
  }

  /**
   * Tests press a button by firing a mouse-released event on it with a null context.
   */
  static void release(BButton button) { button.fire(BButton.mouseEvent, new BMouseEvent(BMouseEvent.MOUSE_RELEASED), null); }

  private <V extends BWbView> V open(V view) throws Exception
  {
    // The sleep of 1.7 s allows a refresh tick before checking the label in the centre of the
    // view's edge pane.
    view.loadValue(service, new BasicContext());
    Thread.sleep(1700);
    assertEquals(BKmcCommanderGatewayService.NOT_LICENSED_MESSAGE, ((BLabel)((BEdgePane)view.getContent()).getCenter()).getText());
    return view;
  }

  @Test
  void setupViewShowsRegistrationAndOpensLoginDialog() throws Exception
  {
    BKmcCommanderGatewaySetupView view = open(new BKmcCommanderGatewaySetupView());
    assertEquals("Unregistered", text(view, "_statusText"));
    assertEquals("None", text(view, "_networkNameText"));
    BButton connect = field(view, "_connectButton");
    assertTrue(connect.isEnabled());
    release(connect);
    assertTrue(BDialog.showing().stream().anyMatch(d -> d instanceof BKmcCommanderGatewayLoginDialog));
    BDialog.showing().forEach(BDialog::close);

    // After registration, the fields show the network name and licence, the latency as the
    // service's value plus "ms" (for example 42 gives "42ms"), and the connect button is disabled.
    service.setNetworkName("Plant");
    register(0);
    Thread.sleep(1300);
    assertEquals("Registered", text(view, "_statusText"));
    assertEquals("Plant", text(view, "_networkNameText"));
    assertEquals(service.getLatency().getInt() + "ms", text(view, "_latencyText"));
    assertEquals("Station A", text(view, "_licenseText"));
    assertEquals("Campus", text(view, "_projectText"));
    assertFalse(connect.isEnabled());

    service.setProjectName("Held");
    // While the UI thread sleeps, the project text must still read "Campus". The 300 ms after its
    // release lets the queued update show "Held".
    holdUiThread(() -> assertEquals("Campus", text(view, "_projectText")));
    Thread.sleep(300);
    // Once deactivated has run on the UI thread, the later change to "Changed" must not reach the
    // view.
    EventQueue.invokeAndWait(view::deactivated);
    service.setProjectName("Changed");
    Thread.sleep(1300);
    assertEquals("Held", text(view, "_projectText"));
  }

  @Test
  void loginDialogLogsInAndRegistersTheChosenLicence() throws Exception
  {
    BKmcCommanderGatewayLoginDialog dialog = new BKmcCommanderGatewayLoginDialog(null, service, "Commander Login");
    dialog.open();
    assertEquals("ExampleStation", text(dialog, "_networkNameTextField"));
    BButton connect = field(dialog, "_connectButton");
    // Connect stays disabled until a textModified event follows a user name.
    assertFalse(connect.isEnabled());
    BTextField user = field(dialog, "_userNameTextField");
    user.setText("ann@test");
    user.fire(BTextField.textModified, new BWidgetEvent(), null);
    assertTrue(connect.isEnabled());
    BPasswordFE password = field(dialog, "_password");
    ((BTextField)password.getContent()).setText("wrong");
    password.fire(BPasswordFE.modified, new BWidgetEvent(), null);
    release(connect);
    assertEquals("Login failed: Invalid email or password.", text(dialog, "_statusTextField"));

    ((BTextField)password.getContent()).setText("pw-ann");
    release(connect);
    assertEquals("Connected", text(dialog, "_statusTextField"));
    BListDropDown licences = field(dialog, "_licenseSelector");
    assertEquals(2, licences.getList().getItemCount());
    assertEquals("Station A -- Campus", licences.getSelectedItem());
    BButton ok = field(dialog, "_okButton");
    BTextField networkName = field(dialog, "_networkNameTextField");
    // An empty network name keeps the dialog open.
    networkName.setText("");
    release(ok);
    assertTrue(dialog.isShowing());

    networkName.setText("Plant");
    // With the cloud stopped, pressing OK also keeps the dialog open, and the result stays 0.
    cloud.stop();
    release(ok);
    assertTrue(dialog.isShowing());
    assertEquals(0, dialog.getResult());
    startCloud();
    // After the restart, the user field fires textModified again before connecting. OK then closes
    // the dialog with result 1 and stores the network name.
    user.fire(BTextField.textModified, new BWidgetEvent(), null);
    release(connect);
    release(ok);
    assertEquals(1, dialog.getResult());
    assertFalse(dialog.isShowing());
    assertEquals("Plant", service.getNetworkName());
    assertTrue(service.isRegistered().getBoolean());

    BKmcCommanderGatewayLoginDialog cancelled = new BKmcCommanderGatewayLoginDialog(null, service, "Commander Login");
    cancelled.open();
    ((Command)field(cancelled, "_cancel")).invoke();
    assertEquals(2, cancelled.getResult());
    assertFalse(cancelled.isShowing());
  }

  /**
   * Adds one device record and one record for each point suffix. A point's id is the device id
   * plus the suffix, so "dev-1" with "/points/Gone" gives "dev-1/points/Gone", the key used later
   * with cloud.get.
   */
  private void subscribe(String deviceId, String dis, String slotPath, String... points)
  {
    cloud.add(new org.json.JSONObject().put("tags", new org.json.JSONObject().put("device", true).put("id", deviceId)
        .put("networkRef", service.getNetworkId().getValue()).put("slotPath", slotPath).put("dis", dis)));
    for (String point : points)
      cloud.add(new org.json.JSONObject().put("licenseKey", "CK-1").put("tags", new org.json.JSONObject().put("pointOfInterest", true)
          .put("point", true).put("id", deviceId + point).put("deviceRef", deviceId).put("bacnetCur", point)));
  }

  @Test
  void pointsViewListsSubscribedPointsSortedByDevice() throws Exception
  {
    register(0);
    // Only Boiler with its Temp point is added to the station here.
    BDevice boiler = new BDevice();
    ((BComponent)Sys.getStation().get("Drivers")).add("Boiler", boiler);
    boiler.add("Temp", new BNumericPoint());
    subscribe("dev-2", "BOILER", "/Drivers/Boiler", "/Temp");
    subscribe("dev-1", "AHU", "/Drivers/Ahu1", "/points/FanCmd", "/points/Gone");
    call("getAndUpdateSubscriptions", (Object)null);
    BKmcCommanderGatewayPointsView view = open(new BKmcCommanderGatewayPointsView());
    DefaultTableModel rows = field(view, "_pointsTableModel");
    // Three points appear, sorted by the device name in column 1: the two AHU rows come before
    // BOILER.
    assertEquals(3, rows.getRowCount());
    assertEquals("AHU", rows.getValueAt(0, 1));
    assertEquals("AHU", rows.getValueAt(1, 1));
    assertEquals("BOILER", rows.getValueAt(2, 1));
    // The AHU rows may come in either order, so each is identified by its id. FanCmd shows its
    // value in column 4, and the other AHU row shows an error in column 5.
    for (int row = 0; row < 2; row++)
      if (rows.getValueAt(row, 0).toString().endsWith("FanCmd")) assertEquals("Off {[\"ok\"]}", rows.getValueAt(row, 4));
      else assertTrue(rows.getValueAt(row, 5).toString().contains("does not resolve"));

    // Removing pointOfInterest from the Gone point drops its row after a sync, but only once the
    // held UI thread is freed.
    cloud.get("dev-1/points/Gone").getJSONObject("tags").remove("pointOfInterest");
    call("getAndUpdateSubscriptions", (Object)null);
    holdUiThread(() -> assertEquals(3, rows.getRowCount()));
    Thread.sleep(300);
    assertEquals(2, rows.getRowCount());
    view.deactivated();
  }

  @Test
  void jobsViewListsCompletedJobsNewestFirst() throws Exception
  {
    // Jobs added in order "first", "second" are listed newest first.
    call("addCompletedJob", "first");
    call("addCompletedJob", "second");
    BKmcCommanderGatewayJobsView view = open(new BKmcCommanderGatewayJobsView());
    DefaultTableModel rows = field(view, "_jobsTableModel");
    assertEquals(2, rows.getRowCount());
    assertEquals("second", rows.getValueAt(0, 1));
    assertEquals("first", rows.getValueAt(1, 1));

    call("addCompletedJob", "third");
    // The third job appears at row 0 only after the held UI thread is freed.
    holdUiThread(() -> assertEquals(2, rows.getRowCount()));
    Thread.sleep(300);
    assertEquals("third", rows.getValueAt(0, 1));
    view.deactivated();
  }
}
