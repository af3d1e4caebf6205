package javax.baja.sys;

/** Stand-in for the station framework's BSimple: an immutable value. */
public abstract class BSimple extends BValue
{
}
