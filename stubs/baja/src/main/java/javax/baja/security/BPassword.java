package javax.baja.security;

import javax.baja.sys.BSimple;

/** Stand-in for the station framework's BPassword: a secret text with the name of its encoding. */
public final class BPassword extends BSimple
{
  public static BPassword make(String value) { return new BPassword(value, "none"); }
  public static BPassword make(String value, String encoding) { return new BPassword(value, encoding); }

  private BPassword(String value, String encoding) { this.value = value; this.encoding = encoding; }

  public String getValue() { return value; }
  public String getEncodingType() { return encoding; }
  public String toString() { return "****"; }

  private final String value;
  private final String encoding;
}
