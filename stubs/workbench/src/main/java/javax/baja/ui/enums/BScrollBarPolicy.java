package javax.baja.ui.enums;

/** Stand-in for the workbench's BScrollBarPolicy: a plain value. */
public enum BScrollBarPolicy
{
  asNeeded
}
