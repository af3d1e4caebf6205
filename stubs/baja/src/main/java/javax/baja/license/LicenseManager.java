package javax.baja.license;

/** Stand-in for the station framework's licence manager. It holds no licence: every feature is null. */
public final class LicenseManager
{
  public static final LicenseManager INSTANCE = new LicenseManager();

  private LicenseManager() {}

  public Feature getFeature(String vendor, String name) { return null; }
}
