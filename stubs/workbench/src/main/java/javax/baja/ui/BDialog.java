package javax.baja.ui;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the workbench's BDialog: open() shows the dialog and returns at once (no window is
 * drawn); the dialogs showing are kept in showing() until closed. error() writes its text to
 * standard error.
 */
public class BDialog extends BWidget
{
  public BDialog() { this(null, "", true); }
  public BDialog(BWidget owner, String title, boolean modal) {}

  public static void error(BWidget owner, String text) { System.err.println("Error: " + text); }

  public static List<BDialog> showing() { return SHOWING; }

  public void open() { if (!SHOWING.contains(this)) SHOWING.add(this); }
  public void close() { SHOWING.remove(this); }
  public boolean isShowing() { return SHOWING.contains(this); }

  public BWidget getContent() { return content; }
  public void setContent(BWidget v) { content = v; }
  public void setScreenSizeToPreferredSize() {}
  public void setBoundsCenteredOnOwner() {}

  private static final List<BDialog> SHOWING = new CopyOnWriteArrayList<>();

  private BWidget content;
}
