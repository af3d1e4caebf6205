package javax.baja.sys;

import javax.baja.user.BUser;

/** Stand-in for the station framework's BasicContext: a context that may carry a user. */
public class BasicContext implements Context
{
  public BasicContext() {}
  public BasicContext(BUser user) { this.user = user; }

  public BUser getUser() { return user; }

  private BUser user;
}
