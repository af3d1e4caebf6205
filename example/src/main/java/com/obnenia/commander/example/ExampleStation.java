/*
 * Assembles an in-memory station for running the gateway service. build() creates a services
 * container with a user service and a SystemService holding the host id and serial number. It also
 * adds one driver device with five points, each carrying a proxy ext and facets. Last it adds the
 * gateway service and sets its cloud host. main() builds the station, starts it, prints three of
 * the service's values and stops it, while the tests call build() themselves before starting the
 * station.
 */
package com.obnenia.commander.example;

import com.obnenia.commander.gateway.BKmcCommanderGatewayService;

import javax.baja.bacnet.datatypes.BBacnetObjectIdentifier;
import javax.baja.control.BBooleanWritable;
import javax.baja.control.BControlPoint;
import javax.baja.control.BEnumWritable;
import javax.baja.control.BNumericPoint;
import javax.baja.control.BNumericWritable;
import javax.baja.control.BStringWritable;
import javax.baja.driver.BDevice;
import javax.baja.driver.point.BProxyExt;
import javax.baja.sys.BComponent;
import javax.baja.sys.BDouble;
import javax.baja.sys.BEnumRange;
import javax.baja.sys.BFacets;
import javax.baja.sys.BObject;
import javax.baja.sys.BStation;
import javax.baja.sys.BString;
import javax.baja.sys.Sys;
import javax.baja.user.BUserService;
import javax.baja.util.BServiceContainer;

/**
 * The host's part: builds a station with services, a SystemService, and a driver folder holding a
 * device with points, adds the gateway service pointed at the cloud host given as the argument,
 * and starts the station.
 */
public class ExampleStation
{
  public static BStation build(String cloudHost)
  {
    BStation station = new BStation("ExampleStation");
    BServiceContainer services = new BServiceContainer();
    station.add("Services", services);
    services.add("UserService", new BUserService());
    BComponent platform = new BComponent();
    services.add("PlatformServices", platform);
    BComponent system = new BComponent();
    platform.add("SystemService", system);
    // These two values identify the station to the cloud: the registration test expects SN-0001 on
    // the cloud device record it finds by deviceId Example-Host-1.
    system.add("hostId", BString.make("Example-Host-1"));
    system.add("serialNumber", BString.make("SN-0001"));

    BComponent drivers = new BComponent();
    station.add("Drivers", drivers);
    BDevice device = new BDevice();
    drivers.add("Ahu1", device);
    BComponent points = new BComponent();
    device.add("points", points);
    // Each point gets a BACnet object identifier (type, instance) in its proxy ext plus facets.
    // The deviceObjects job reports Setpoint, type 2, as ANALOG_VALUE. The facets supply the
    // units, the 50 to 90 limits, the On/Off texts and the Off/Heat/Cool range that the write
    // tests depend on.
    points.add("SupplyTemp", point(new BNumericPoint(), 0, 1, facets("units", BString.make("°F"))));
    points.add("Setpoint", point(new BNumericWritable(), 2, 2,
        BFacets.make(new String[] { "units", "min", "max" }, new BObject[] { BString.make("°F"), BDouble.make(50), BDouble.make(90) })));
    points.add("FanCmd", point(new BBooleanWritable(), 5, 3,
        BFacets.make(new String[] { "trueText", "falseText" }, new BObject[] { BString.make("On"), BString.make("Off") })));
    points.add("Mode", point(new BEnumWritable(), 19, 4,
        facets("range", BEnumRange.make(new int[] { 0, 1, 2 }, new String[] { "Off", "Heat", "Cool" }))));
    // Note has no facets; it is the string point that the tests write at priority 8 with a
    // timeout.
    points.add("Note", point(new BStringWritable(), 40, 5, BFacets.NULL));

    BKmcCommanderGatewayService service = new BKmcCommanderGatewayService();
    services.add("KmcCommanderGatewayService", service);
    service.setCloudUrl(cloudHost);
    return station;
  }

  private static BFacets facets(String key, BObject value) { return BFacets.make(key, value); }

  /**
   * Attaches a fresh proxy ext whose objectId is built from objectType and instance, sets the
   * facets, and returns the same point so it can be passed straight to points.add.
   */
  private static BControlPoint point(BControlPoint point, int objectType, int instance, BFacets facets)
  {
    BProxyExt ext = new BProxyExt();
    ext.add("objectId", BBacnetObjectIdentifier.make(objectType, instance));
    point.setProxyExt(ext);
    point.setFacets(facets);
    return point;
  }

  public static void main(String[] args) throws Exception
  {
    // The first argument is the cloud host; without arguments it falls back to 127.0.0.1.
    BStation station = build(args.length > 0 ? args[0] : "127.0.0.1");
    Sys.startStation(station);
    // After startup the running service is looked up by its type, and its status, fault cause and
    // module version are printed to show how it came up.
    BKmcCommanderGatewayService service = (BKmcCommanderGatewayService)Sys.getService(BKmcCommanderGatewayService.TYPE);
    System.out.println("status: " + service.getStatus());
    System.out.println("faultCause: " + service.getFaultCause());
    System.out.println("moduleVersion: " + service.getModuleVersion());
    Sys.stopStation();
  }
}
