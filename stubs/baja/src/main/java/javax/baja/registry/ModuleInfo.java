package javax.baja.registry;

/** Stand-in for the station framework's ModuleInfo: a module's name, runtime profile and vendor version. */
public final class ModuleInfo
{
  ModuleInfo(String name, String runtimeProfile, String vendorVersion)
  {
    this.name = name;
    this.runtimeProfile = runtimeProfile;
    this.vendorVersion = vendorVersion;
  }

  public String getModuleName() { return name; }
  public String getRuntimeProfile() { return runtimeProfile; }
  public String getVendorVersion() { return vendorVersion; }

  private final String name;
  private final String runtimeProfile;
  private final String vendorVersion;
}
