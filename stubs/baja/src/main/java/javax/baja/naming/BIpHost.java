package javax.baja.naming;

import javax.baja.sys.BSimple;

/** Stand-in for the station framework's BIpHost: a host name or address. */
public final class BIpHost extends BSimple
{
  public BIpHost(String hostname) { this.hostname = hostname; }

  public String getHostname() { return hostname; }
  public String toString() { return hostname; }

  private final String hostname;
}
