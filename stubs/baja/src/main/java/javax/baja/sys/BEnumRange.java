package javax.baja.sys;

/** Stand-in for the station framework's BEnumRange: ordinals with their tags. */
public final class BEnumRange extends BSimple
{
  public static BEnumRange make(int[] ordinals, String[] tags) { return new BEnumRange(ordinals.clone(), tags.clone()); }

  private BEnumRange(int[] ordinals, String[] tags) { this.ordinals = ordinals; this.tags = tags; }

  public int[] getOrdinals() { return ordinals.clone(); }

  public String getTag(int ordinal)
  {
    for (int i = 0; i < ordinals.length; i++) if (ordinals[i] == ordinal) return tags[i];
    return String.valueOf(ordinal);
  }

  public String toString() { return String.join(",", tags); }

  private final int[] ordinals;
  private final String[] tags;
}
