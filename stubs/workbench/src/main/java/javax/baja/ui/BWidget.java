package javax.baja.ui;

import javax.baja.gx.BBrush;
import javax.baja.gx.BFont;
import javax.baja.gx.BInsets;
import javax.baja.sys.BComponent;

/**
 * Stand-in for the workbench's BWidget: a component that keeps its look (colors, font, padding,
 * size) as plain values and its enabled state; nothing is drawn.
 */
public class BWidget extends BComponent
{
  public void setEnabled(boolean v) { enabled = v; }
  public boolean isEnabled() { return enabled; }
  public void setBackground(BBrush v) { background = v; }
  public void setForeground(BBrush v) { foreground = v; }
  public void setFont(BFont v) { font = v; }
  public void setPadding(BInsets v) { padding = v; }
  public void setSize(double width, double height) { this.width = width; this.height = height; }
  public void setPreferredSize(double width, double height) { setSize(width, height); }

  /** The window the widget stands in; the stand-in has no windows, so a widget is its own shell. */
  public BWidget getShell() { return this; }

  private boolean enabled = true;
  private BBrush background = BBrush.NULL;
  private BBrush foreground = BBrush.NULL;
  private BFont font;
  private BInsets padding;
  private double width, height;
}
