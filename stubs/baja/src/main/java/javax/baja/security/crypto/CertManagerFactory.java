package javax.baja.security.crypto;

import javax.net.ssl.SSLSocketFactory;

/** Stand-in for the station framework's CertManagerFactory: answers the JVM's default SSL socket factory. */
public final class CertManagerFactory
{
  private CertManagerFactory() {}

  public static ICryptoManager getInstance() { return parameters -> SSLSocketFactory.getDefault(); }
}
