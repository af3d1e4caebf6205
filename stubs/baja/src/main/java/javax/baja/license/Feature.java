package javax.baja.license;

/** Stand-in for the station framework's licence Feature. The stand-in licence manager never hands one out. */
public final class Feature
{
  private Feature() {}

  public void check() throws Exception { throw new Exception("Feature not licensed"); }
}
