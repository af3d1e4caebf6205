package javax.baja.sys;

/**
 * Stand-in for the station framework's BStation: the root component of a running station. The
 * stand-in keeps the station in memory only, so save() has nothing to write.
 */
public class BStation extends BComponent
{
  public BStation() { this("station"); }
  public BStation(String stationName) { this.stationName = stationName; }

  public String getStationName() { return stationName; }

  public void save() {}

  private final String stationName;
}
