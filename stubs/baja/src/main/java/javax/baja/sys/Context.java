package javax.baja.sys;

/** Stand-in for the station framework's Context: what an operation is done on behalf of. */
public interface Context
{
}
