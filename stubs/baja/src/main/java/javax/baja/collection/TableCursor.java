package javax.baja.collection;

/** Stand-in for the station framework's TableCursor: next() moves to a row, get() answers it. */
public interface TableCursor<T>
{
  boolean next();
  T get();
}
