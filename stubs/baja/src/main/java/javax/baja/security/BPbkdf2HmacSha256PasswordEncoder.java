package javax.baja.security;

/** Stand-in for the station framework's PBKDF2 password encoder: only its encoding name. */
public final class BPbkdf2HmacSha256PasswordEncoder
{
  public static final String ENCODING_TYPE = "pbkdf2hmacsha256";

  private BPbkdf2HmacSha256PasswordEncoder() {}
}
