package javax.baja.sys;

/** Stand-in for the station framework's BDynamicEnum: an enum value by ordinal. */
public final class BDynamicEnum extends BSimple
{
  public static final BDynamicEnum DEFAULT = new BDynamicEnum(0);

  public static BDynamicEnum make(int ordinal) { return new BDynamicEnum(ordinal); }

  private BDynamicEnum(int ordinal) { this.ordinal = ordinal; }

  public int getOrdinal() { return ordinal; }
  public String toString() { return String.valueOf(ordinal); }

  private final int ordinal;
}
