package javax.baja.util;

import javax.baja.sys.BComponent;

/** Stand-in for the station framework's BServiceContainer: the folder that holds a station's services. */
public class BServiceContainer extends BComponent
{
}
