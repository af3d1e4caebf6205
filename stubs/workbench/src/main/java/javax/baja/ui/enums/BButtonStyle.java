package javax.baja.ui.enums;

/** Stand-in for the workbench's BButtonStyle: a plain value. */
public enum BButtonStyle
{
  normal,toolBar
}
