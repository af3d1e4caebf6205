package javax.baja.nre.security;

/** Stand-in for the station framework's ClientTlsParameters: the certificate alias a client uses. */
public final class ClientTlsParameters
{
  public static final ClientTlsParameters DEFAULT = new ClientTlsParameters("default");

  public ClientTlsParameters(String certAlias) { this.certAlias = certAlias; }

  public String getCertAlias() { return certAlias; }

  private final String certAlias;
}
