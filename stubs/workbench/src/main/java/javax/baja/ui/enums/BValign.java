package javax.baja.ui.enums;

/** Stand-in for the workbench's BValign: a plain value. */
public enum BValign
{
  top
}
