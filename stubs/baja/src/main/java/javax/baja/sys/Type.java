package javax.baja.sys;

/** Stand-in for the station framework's Type: a class known as "module:Name". */
public final class Type
{
  Type(Class<?> cls) { this.cls = cls; }

  public Class<?> getTypeClass() { return cls; }

  /**
   * Uses the package here; the framework uses the declaring module's name.
   */
  public String getModuleName()
  {
    String pkg = cls.getPackageName();
    return pkg.startsWith("javax.baja.") ? pkg.substring("javax.baja.".length()) : pkg;
  }

  public String getTypeName()
  {
    String n = cls.getSimpleName();
    return n.startsWith("B") && n.length() > 1 ? n.substring(1) : n;
  }

  public boolean is(Type other) { return other.cls.isAssignableFrom(cls); }

  public String toString() { return getModuleName() + ":" + getTypeName(); }

  private final Class<?> cls;
}
