package javax.baja.nre.platform;

/** Stand-in for the station framework's RuntimeProfile: the part of a module a runtime loads. */
public enum RuntimeProfile
{
  rt, ux, wb
}
