package javax.baja.security;

import javax.baja.sys.BSimple;

/** Stand-in for the station framework's BPasswordAuthenticator: a user's password. */
public final class BPasswordAuthenticator extends BSimple
{
  public BPasswordAuthenticator(BPassword password) { this.password = password; }

  public BPassword getPassword() { return password; }

  private final BPassword password;
}
