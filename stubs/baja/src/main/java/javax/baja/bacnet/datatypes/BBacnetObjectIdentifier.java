package javax.baja.bacnet.datatypes;

import javax.baja.sys.BSimple;

/** Stand-in for the station framework's BBacnetObjectIdentifier: an object type and instance number. */
public final class BBacnetObjectIdentifier extends BSimple
{
  public static BBacnetObjectIdentifier make(int objectType, int instance) { return new BBacnetObjectIdentifier(objectType, instance); }

  private BBacnetObjectIdentifier(int objectType, int instance) { this.objectType = objectType; this.instance = instance; }

  public int getObjectType() { return objectType; }
  public int getInstance() { return instance; }
  public String toString() { return objectType + ":" + instance; }

  private final int objectType;
  private final int instance;
}
