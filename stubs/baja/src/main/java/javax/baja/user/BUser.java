package javax.baja.user;

import javax.baja.security.BPasswordAuthenticator;
import javax.baja.sys.BComponent;
import javax.baja.sys.Context;
import javax.baja.sys.Property;

/** Stand-in for the station framework's BUser: a station user, enabled by default, usable as a Context. */
public class BUser extends BComponent implements Context
{
  public static final Property fullName = newProperty(0, "", null);
  public static final Property enabled = newProperty(0, true, null);
  public static final Property roles = newProperty(0, "", null);

  public void setFullName(String v) { setString(fullName, v, null); }
  public boolean getEnabled() { return getBoolean(enabled); }
  public void setEnabled(boolean v) { setBoolean(enabled, v, null); }
  public void setRoles(String v) { setString(roles, v, null); }

  /**
   * Kept in a plain field in this stub; the framework's BUser holds its authenticator in a
   * property.
   */
  public void setAuthenticator(BPasswordAuthenticator v) { authenticator = v; }

  private BPasswordAuthenticator authenticator;
}
