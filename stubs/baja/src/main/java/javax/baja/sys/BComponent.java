package javax.baja.sys;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.baja.util.BFormat;
import javax.baja.util.BNameMap;

/**
 * Stand-in for the station framework's BComponent: a complex with actions, display names, a
 * parent check, a life cycle that the host drives, and leases.
 */
public class BComponent extends BComplex
{
  public BIcon getIcon() { return null; }

  /** Checked by add: a component refused here is not added. */
  public boolean isParentLegal(BComponent parent) { return true; }

  /** Adds a child and records its display name in this component's hidden displayNames map. */
  public Property add(String name, BValue value, String displayName)
  {
    Property p = add(name, value);
    setDisplayName(p, BFormat.make(displayName), null);
    return p;
  }

  public void setDisplayName(Slot slot, BFormat displayName, Context cx)
  {
    BNameMap old = (BNameMap)get("displayNames");
    HashMap<String, BFormat> map = new HashMap<>();
    if (old != null) for (String key : old.list()) map.put(key, old.get(key));
    map.put(slot.getName(), displayName);
    if (old == null) add("displayNames", BNameMap.make(map), Flags.HIDDEN, cx);
    else set("displayNames", BNameMap.make(map), cx);
  }

  // Actions

  public Action getAction(String name) { Slot s = getSlot(name); return s instanceof Action ? (Action)s : null; }

  /** Calls do&lt;Name&gt;(arg), or do&lt;Name&gt;() for an action without a parameter, and answers its result. */
  public BValue invoke(Action action, BValue arg, Context cx)
  {
    String name = "do" + Character.toUpperCase(action.getName().charAt(0)) + action.getName().substring(1);
    try
    {
      for (Method m : getClass().getMethods())
      {
        if (!m.getName().equals(name) || m.getParameterCount() > 1) continue;
        Object result = m.getParameterCount() == 0 ? m.invoke(this) : m.invoke(this, arg);
        return result instanceof BValue ? (BValue)result : null;
      }
    }
    catch (InvocationTargetException e)
    {
      if (e.getCause() instanceof RuntimeException) throw (RuntimeException)e.getCause();
      throw new IllegalStateException(e.getCause());
    }
    catch (IllegalAccessException e) { throw new IllegalStateException(e); }
    throw new IllegalArgumentException("No method " + name + " in " + getType());
  }

  // Links

  /** Links a topic of the source to an action of this component: each event fired on the topic invokes the action. */
  public void linkTo(BComponent source, Slot topic, Slot action)
  {
    source.links.computeIfAbsent(topic.getName(), k -> new ArrayList<>()).add(new Object[] { this, action });
  }

  /** Invokes every action linked to the topic with the event. */
  public void fire(Topic topic, BValue event, Context cx)
  {
    for (Object[] link : links.getOrDefault(topic.getName(), new ArrayList<>()))
      ((BComponent)link[0]).invoke((Action)link[1], event, cx);
  }

  private final Map<String, List<Object[]>> links = new HashMap<>();

  /** Brings a component's slots in from the station; the stand-in's components always hold theirs. */
  public void loadSlots() {}

  // Life cycle, called by the host

  public void started() throws Exception {}
  public void atSteadyState() throws Exception {}
  public void stopped() throws Exception {}

  // Leases

  public void lease() { lease(1, 60000L); }
  public void lease(int depth, long millis) { leaseUntil = Math.max(leaseUntil, System.currentTimeMillis() + millis); }
  public boolean isSubscribed() { return System.currentTimeMillis() < leaseUntil; }

  private volatile long leaseUntil;
}
