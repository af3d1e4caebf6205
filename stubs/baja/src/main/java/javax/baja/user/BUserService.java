package javax.baja.user;

import javax.baja.sys.BAbstractService;
import javax.baja.sys.Sys;
import javax.baja.sys.Type;

/** Stand-in for the station framework's BUserService: the service whose children are the station's users. */
public class BUserService extends BAbstractService
{
  public static final Type TYPE = Sys.loadType(BUserService.class);

  public BUser getUser(String name)
  {
    return get(name) instanceof BUser ? (BUser)get(name) : null;
  }
}
