package javax.baja.sys;

import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.baja.naming.SlotPath;

/**
 * Stand-in for the station framework's BComplex: a value made of slots. Frozen slots are the
 * static Property and Action fields of the class and its supers, named after their fields; each
 * instance holds its own copy of their defaults. Dynamic slots are added and removed per instance.
 */
public abstract class BComplex extends BValue
{
  protected BComplex()
  {
    for (Slot slot : frozenSlots(getClass()))
    {
      slots.put(slot.getName(), slot);
      flags.put(slot.getName(), slot.getDefaultFlags());
      if (slot instanceof Property && ((Property)slot).getDefaultValue() != null)
        store(slot.getName(), ((Property)slot).getDefaultValue().newCopy());
    }
  }

  // Slot declarations

  protected static Property newProperty(int flags, BValue def, BFacets facets) { return new Property(null, flags, def, facets); }
  protected static Property newProperty(int flags, String def, BFacets facets) { return newProperty(flags, BString.make(def), facets); }
  protected static Property newProperty(int flags, boolean def, BFacets facets) { return newProperty(flags, BBoolean.make(def), facets); }
  protected static Property newProperty(int flags, int def, BFacets facets) { return newProperty(flags, BInteger.make(def), facets); }
  protected static Property newProperty(int flags, long def, BFacets facets) { return newProperty(flags, BLong.make(def), facets); }
  protected static Property newProperty(int flags, double def, BFacets facets) { return newProperty(flags, BDouble.make(def), facets); }
  protected static Action newAction(int flags, BValue argDefault, BFacets facets) { return new Action(null, flags, argDefault, facets); }
  protected static Action newAction(int flags, BFacets facets) { return newAction(flags, null, facets); }
  protected static Topic newTopic(int flags, BFacets facets) { return new Topic(flags, facets); }

  private static List<Slot> frozenSlots(Class<?> cls)
  {
    List<Slot> cached = FROZEN.get(cls);
    if (cached != null) return cached;
    Class<?> c = cls;
    List<Slot> list = new ArrayList<>();
    {
      if (c.getSuperclass() != null && BComplex.class.isAssignableFrom(c.getSuperclass()))
        list.addAll(frozenSlots(c.getSuperclass()));
      for (Field field : c.getDeclaredFields())
      {
        if (!Modifier.isStatic(field.getModifiers()) || !Slot.class.isAssignableFrom(field.getType())) continue;
        try
        {
          field.setAccessible(true);
          Slot slot = (Slot)field.get(null);
          if (slot == null) continue;
          if (slot.name == null) slot.name = field.getName();
          slot.frozen = true;
          list.add(slot);
        }
        catch (IllegalAccessException e) { throw new IllegalStateException(e); }
      }
    }
    FROZEN.put(cls, list);
    return list;
  }

  // Slots

  public Property getProperty(String name) { Slot s = slots.get(name); return s instanceof Property ? (Property)s : null; }
  public Slot getSlot(String name) { return slots.get(name); }

  public int getFlags(Slot slot) { Integer f = flags.get(slot.getName()); return f == null ? 0 : f; }
  public void setFlags(Slot slot, int f) { flags.put(slot.getName(), f); }

  // Values

  public BValue get(Property p) { return values.get(p.getName()); }
  public BValue get(String name) { return values.get(name); }

  public void set(Property p, BValue v) { set(p.getName(), v, null); }
  public void set(Property p, BValue v, Context cx) { set(p.getName(), v, cx); }
  public void set(String name, BValue v) { set(name, v, null); }
  public void set(String name, BValue v, Context cx)
  {
    Property p = getProperty(name);
    if (p == null) throw new IllegalArgumentException("No property " + name + " in " + getType());
    detach(values.get(name));
    store(name, v);
    fireChanged(p, cx);
  }

  public String getString(Property p) { return ((BString)get(p)).getString(); }
  public void setString(Property p, String v, Context cx) { set(p, BString.make(v), cx); }
  public boolean getBoolean(Property p) { return ((BBoolean)get(p)).getBoolean(); }
  public void setBoolean(Property p, boolean v, Context cx) { set(p, BBoolean.make(v), cx); }
  public int getInt(Property p) { return ((BNumber)get(p)).getInt(); }
  public void setInt(Property p, int v, Context cx) { set(p, BInteger.make(v), cx); }
  public long getLong(Property p) { return ((BNumber)get(p)).getLong(); }
  public void setLong(Property p, long v, Context cx) { set(p, BLong.make(v), cx); }
  public double getDouble(Property p) { return ((BNumber)get(p)).getDouble(); }

  public Property add(String name, BValue v) { return add(name, v, 0, null); }
  public Property add(String name, BValue v, int f) { return add(name, v, f, null); }
  public Property add(String name, BValue v, int f, Context cx)
  {
    // A taken name throws IllegalArgumentException here, where the framework throws its
    // DuplicateSlotException. A null name is stored as it is, where the framework makes up a
    // unique name.
    if (slots.containsKey(name)) throw new IllegalArgumentException("Duplicate slot name: " + name);
    if (v instanceof BComponent && this instanceof BComponent && !((BComponent)v).isParentLegal((BComponent)this))
      throw new IllegalArgumentException(v.getType() + " is not legal under " + getType());
    Property p = new Property(name, f, null, null);
    slots.put(name, p);
    flags.put(name, f);
    store(name, v);
    fireChanged(p, cx);
    return p;
  }

  public void remove(String name)
  {
    Slot s = slots.get(name);
    if (s == null) return;
    if (s.isFrozen()) throw new IllegalArgumentException("Cannot remove frozen slot " + name);
    slots.remove(name);
    flags.remove(name);
    detach(values.remove(name));
    fireChanged((Property)s, null);
  }
  public void remove(Property p) { remove(p.getName()); }
  public void remove(BComplex child) { if (child.parent == this) remove(child.propertyInParent); }

  @SuppressWarnings("unchecked")
  public <T> T[] getChildren(Class<T> cls)
  {
    List<T> list = new ArrayList<>();
    for (String name : slots.keySet()) { BValue v = values.get(name); if (cls.isInstance(v)) list.add((T)v); }
    return list.toArray((T[])Array.newInstance(cls, list.size()));
  }

  // Tree

  public Property getPropertyInParent() { return propertyInParent; }
  public String getName() { return propertyInParent == null ? null : propertyInParent.getName(); }

  public SlotPath getSlotPath()
  {
    StringBuilder sb = new StringBuilder();
    for (BComplex c = this; c.parent != null; c = c.parent) sb.insert(0, "/" + c.getName());
    return new SlotPath(sb.length() == 0 ? "/" : sb.toString());
  }

  public String toPathString() { return getSlotPath().getBody(); }

  public String getDisplayName(Context cx)
  {
    if (parent == null) return getType().getTypeName();
    return parent.getDisplayName(propertyInParent, cx);
  }

  /** The display name of a slot: its entry in this complex's hidden displayNames map, else its unescaped name. */
  public String getDisplayName(Slot slot, Context cx)
  {
    BValue map = values.get("displayNames");
    if (map instanceof javax.baja.util.BNameMap)
    {
      javax.baja.util.BFormat f = ((javax.baja.util.BNameMap)map).get(slot.getName());
      if (f != null) return f.toString();
    }
    return SlotPath.unescape(slot.getName());
  }

  public String getTypeDisplayName(Context cx) { return getType().getTypeName(); }

  /** Called after a property of this complex, or of a complex below it, has changed. */
  protected void changed(Property p, Context cx) {}

  /**
   * changed runs on every set, add and remove, whether or not the component is running, and it
   * climbs through every ancestor, child components included. The framework calls changed only on
   * running components, calls added and removed for adds and removes, and does not pass a child
   * component's changes up to its parent.
   */
  private void fireChanged(Property p, Context cx)
  {
    changed(p, cx);
    if (parent != null) parent.fireChanged(propertyInParent, cx);
  }

  private void store(String name, BValue v)
  {
    values.put(name, v);
    if (v instanceof BComplex)
    {
      BComplex c = (BComplex)v;
      // A value that already has another parent throws IllegalArgumentException here, where the
      // framework throws AlreadyParentedException.
      if (c.parent != null && c.parent != this) throw new IllegalArgumentException(v.getType() + " already has a parent");
      c.parent = this;
      c.propertyInParent = (Property)slots.get(name);
    }
  }

  private void detach(BValue old)
  {
    if (old instanceof BComplex && ((BComplex)old).parent == this)
    {
      ((BComplex)old).parent = null;
      ((BComplex)old).propertyInParent = null;
    }
  }

  public BValue newCopy()
  {
    try
    {
      BComplex copy = getClass().getDeclaredConstructor().newInstance();
      for (Map.Entry<String, Slot> e : slots.entrySet())
      {
        if (!(e.getValue() instanceof Property)) continue;
        BValue v = values.get(e.getKey());
        if (copy.getProperty(e.getKey()) != null) copy.set(e.getKey(), v == null ? null : v.newCopy());
        else copy.add(e.getKey(), v.newCopy(), getFlags(e.getValue()));
      }
      return copy;
    }
    catch (ReflectiveOperationException e) { throw new IllegalStateException(e); }
  }

  public String toString() { return getType() + " " + toPathString(); }

  private static final Map<Class<?>, List<Slot>> FROZEN = new ConcurrentHashMap<>();

  private final LinkedHashMap<String, Slot> slots = new LinkedHashMap<>();
  private final Map<String, BValue> values = new HashMap<>();
  private final Map<String, Integer> flags = new HashMap<>();
  private BComplex parent;
  private Property propertyInParent;
}
