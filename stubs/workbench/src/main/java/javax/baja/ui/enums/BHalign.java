package javax.baja.ui.enums;

/** Stand-in for the workbench's BHalign: a plain value. */
public enum BHalign
{
  left,fill
}
