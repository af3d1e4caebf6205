package javax.baja.driver.point;

import javax.baja.control.ext.BAbstractProxyExt;

/** Stand-in for the station framework's driver BProxyExt; its objectId slot is added by whoever builds the device. */
public class BProxyExt extends BAbstractProxyExt
{
}
