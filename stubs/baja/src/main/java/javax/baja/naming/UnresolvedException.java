package javax.baja.naming;

/** Stand-in for the station framework's UnresolvedException: an ord names nothing that exists. */
public class UnresolvedException extends RuntimeException
{
  public UnresolvedException(String message) { super(message); }
}
