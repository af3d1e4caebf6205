package javax.baja.status;

import java.util.ArrayList;
import java.util.List;

import javax.baja.sys.BSimple;
import javax.baja.sys.Context;

/** Stand-in for the station framework's BStatus: status flag bits, printed as "{flag,flag}" or "{ok}". */
public final class BStatus extends BSimple
{
  public static final int DISABLED = 1;
  public static final int FAULT = 2;
  public static final int DOWN = 4;
  public static final int ALARM = 8;
  public static final int STALE = 16;
  public static final int OVERRIDDEN = 32;
  public static final int NULL = 64;

  public static final BStatus ok = new BStatus(0);
  public static final BStatus fault = new BStatus(FAULT);
  public static final BStatus nullStatus = new BStatus(NULL);

  public static BStatus make(int bits) { return new BStatus(bits); }

  private BStatus(int bits) { this.bits = bits; }

  public boolean isNull() { return (bits & NULL) != 0; }
  public boolean isValid() { return (bits & (DISABLED | FAULT | DOWN | STALE | NULL)) == 0; }

  public String flagsToString(Context cx)
  {
    List<String> names = new ArrayList<>();
    for (int i = 0; i < NAMES.length; i++) if ((bits & (1 << i)) != 0) names.add(NAMES[i]);
    return names.isEmpty() ? "ok" : String.join(",", names);
  }

  public String toString(Context cx) { return "{" + flagsToString(cx) + "}"; }
  public String toString() { return toString(null); }
  public boolean equals(Object o) { return o instanceof BStatus && ((BStatus)o).bits == bits; }
  public int hashCode() { return bits; }

  /**
   * Only the status bits are kept. A bit above NULL, such as the framework's unacked-alarm flag,
   * has no name here, so flagsToString leaves it out where the framework lists it.
   */
  private static final String[] NAMES = { "disabled", "fault", "down", "alarm", "stale", "overridden", "null" };

  private final int bits;
}
