package javax.baja.naming;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.baja.collection.BITable;
import javax.baja.collection.TableCursor;
import javax.baja.sys.BComplex;
import javax.baja.sys.BObject;
import javax.baja.sys.BSimple;
import javax.baja.sys.BValue;
import javax.baja.sys.Sys;

/**
 * Stand-in for the station framework's BOrd: "|"-separated parts resolved over the running
 * station. "station:" is the station; "slot:/a/b" walks slot names ("slot:" and "slot:/" stay
 * where they are); "bql:select * from M:T [where type = 'M:T' or ...]" answers a table of every
 * descendant that is a T (the stand-in class javax.baja.M.BT) and, with a where clause, whose own
 * type is listed. Other schemes ("view:", "module://") are held and never resolved.
 */
public final class BOrd extends BSimple
{
  public static final BOrd NULL = new BOrd("null");

  public static BOrd make(String s) { return new BOrd(s); }

  private BOrd(String s) { this.s = s; }

  public OrdTarget resolve() { return resolve(null); }

  public OrdTarget resolve(BObject base)
  {
    BObject current = base;
    for (String part : s.split("\\|"))
    {
      int colon = part.indexOf(':');
      String scheme = colon < 0 ? part : part.substring(0, colon);
      String body = colon < 0 ? "" : part.substring(colon + 1);
      // Only station, slot and bql resolve in this stub; any other scheme the framework resolves,
      // such as ip or fox, throws UnresolvedException here.
      if (scheme.equals("station")) current = station();
      else if (scheme.equals("slot")) current = walk(current == null ? station() : current, body);
      else if (scheme.equals("bql")) current = query((BComplex)current, body);
      else throw new UnresolvedException("Cannot resolve " + s);
    }
    return new OrdTarget(current);
  }

  private static BObject station()
  {
    if (Sys.getStation() == null) throw new UnresolvedException("No station is running");
    return Sys.getStation();
  }

  private BObject walk(BObject from, String path)
  {
    BObject current = from;
    for (String name : path.split("/"))
    {
      if (name.isEmpty()) continue;
      BValue next = current instanceof BComplex ? ((BComplex)current).get(name) : null;
      if (next == null) throw new UnresolvedException("Cannot resolve " + s + ": no " + name);
      current = next;
    }
    return current;
  }

  private static final Pattern BQL = Pattern.compile("select \\* from (\\w+):(\\w+)(?: where (.*))?");
  private static final Pattern TYPE = Pattern.compile("type = '(\\w+):(\\w+)'");

  private BObject query(BComplex base, String body)
  {
    // Just this one select form is parsed; other BQL the framework evaluates, such as column lists
    // or other predicates, throws here.
    Matcher m = BQL.matcher(body.trim());
    if (!m.matches()) throw new UnresolvedException("Unsupported query " + body);
    Class<?> from = typeClass(m.group(1), m.group(2));
    List<Class<?>> types = new ArrayList<>();
    if (m.group(3) != null)
    {
      Matcher t = TYPE.matcher(m.group(3));
      while (t.find()) types.add(typeClass(t.group(1), t.group(2)));
    }
    List<BObject> rows = new ArrayList<>();
    collect(base, from, types, rows);
    return new Table(rows);
  }

  private static Class<?> typeClass(String module, String name)
  {
    // Types map to classes by a naming rule, not through the framework's type registry.
    try { return Class.forName("javax.baja." + module + ".B" + name); }
    catch (ClassNotFoundException e) { throw new UnresolvedException("Unknown type " + module + ":" + name); }
  }

  private static void collect(BComplex c, Class<?> from, List<Class<?>> types, List<BObject> rows)
  {
    for (BComplex child : c.getChildren(BComplex.class))
    {
      if (from.isInstance(child) && (types.isEmpty() || types.contains(child.getClass()))) rows.add(child);
      collect(child, from, types, rows);
    }
  }

  public String toString() { return s; }
  public boolean equals(Object o) { return o instanceof BOrd && ((BOrd)o).s.equals(s); }
  public int hashCode() { return s.hashCode(); }

  private final String s;

  /** The rows a query answers. */
  private static final class Table extends BObject implements BITable<BObject>
  {
    Table(List<BObject> rows) { this.rows = rows; }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    public TableCursor cursor()
    {
      return new TableCursor<BObject>()
      {
        public boolean next() { return ++index < rows.size(); }
        public BObject get() { return rows.get(index); }
        private int index = -1;
      };
    }

    private final List<BObject> rows;
  }
}
