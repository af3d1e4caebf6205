package javax.baja.registry;

import java.io.InputStream;
import java.net.URL;
import java.util.Enumeration;

import javax.baja.nre.platform.RuntimeProfile;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;

/** Stand-in for the station framework's module registry: reads the META-INF/module.xml descriptors on the class path. */
public final class Registry
{
  public static final Registry INSTANCE = new Registry();

  private Registry() {}

  public ModuleInfo getModule(String name, RuntimeProfile profile) throws Exception
  {
    Enumeration<URL> urls = Registry.class.getClassLoader().getResources("META-INF/module.xml");
    while (urls.hasMoreElements())
    {
      try (InputStream in = urls.nextElement().openStream())
      {
        Element e = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement();
        if (e.getAttribute("name").equals(name) && e.getAttribute("runtimeProfile").equals(profile.name()))
          return new ModuleInfo(e.getAttribute("vendorVersion"));
      }
    }
    throw new Exception("Module not found: " + name + " (" + profile + ")");
  }
}
