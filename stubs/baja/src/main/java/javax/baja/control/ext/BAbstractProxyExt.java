package javax.baja.control.ext;

import javax.baja.sys.BComponent;

/** Stand-in for the station framework's BAbstractProxyExt: the extension that links a point to its source. */
public class BAbstractProxyExt extends BComponent
{
}
