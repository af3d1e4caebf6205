package javax.baja.control;

/** Stand-in for the station framework's BIWritablePoint: a point with inputs in1..in16 and fallback. */
public interface BIWritablePoint
{
}
