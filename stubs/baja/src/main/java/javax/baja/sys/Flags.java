package javax.baja.sys;

/** Stand-in for the station framework's slot flags. */
public final class Flags
{
  public static final int READONLY = 1;
  public static final int HIDDEN = 4;

  private Flags() {}
}
