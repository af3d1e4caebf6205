package javax.baja.registry;

/** Stand-in for the station framework's ModuleInfo: a module's vendor version. */
public final class ModuleInfo
{
  ModuleInfo(String vendorVersion) { this.vendorVersion = vendorVersion; }

  public String getVendorVersion() { return vendorVersion; }

  private final String vendorVersion;
}
