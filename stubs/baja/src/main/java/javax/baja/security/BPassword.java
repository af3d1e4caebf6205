package javax.baja.security;

import javax.baja.sys.BSimple;

/** Stand-in for the station framework's BPassword: a secret text, kept as given whatever its encoding. */
public final class BPassword extends BSimple
{
  public static BPassword make(String value) { return new BPassword(value); }
  public static BPassword make(String value, String encoding) { return new BPassword(value); }

  private BPassword(String value) { this.value = value; }

  public String getValue() { return value; }
  public String toString() { return "****"; }

  private final String value;
}
