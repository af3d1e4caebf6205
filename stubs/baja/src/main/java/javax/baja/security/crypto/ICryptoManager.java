package javax.baja.security.crypto;

import javax.baja.nre.security.ClientTlsParameters;

/** Stand-in for the station framework's crypto manager: hands out client socket factories. */
public interface ICryptoManager
{
  Object getClientSocketFactory(ClientTlsParameters parameters) throws Exception;
}
