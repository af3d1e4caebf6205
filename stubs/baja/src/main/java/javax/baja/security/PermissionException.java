package javax.baja.security;

/** Stand-in for the station framework's PermissionException (unchecked). */
public class PermissionException extends RuntimeException
{
  public PermissionException(String message) { super(message); }
}
