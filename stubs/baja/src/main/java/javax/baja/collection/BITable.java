package javax.baja.collection;

/** Stand-in for the station framework's BITable: rows that a cursor walks. */
public interface BITable<T>
{
  TableCursor<T> cursor();
}
