package javax.baja.net;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.baja.naming.BIpHost;
import javax.net.ssl.SSLSocketFactory;

/**
 * Stand-in for the station framework's HttpsConnection. It speaks HTTP/1.1 to host:port over a
 * plain socket and leaves TLS out: the socket factory is kept but not used. Each request opens its
 * own socket; the method and request headers persist across newRequest on one connection.
 */
public class HttpsConnection
{
  public HttpsConnection(BIpHost host, int port, String path, SSLSocketFactory factory)
  {
    this.host = host.getHostname();
    this.port = port;
    this.path = path;
  }

  /**
   * The flag is stored but never read, so a redirect comes back as the response, whereas the
   * framework's connection follows it when this is set.
   */
  public void setFollowRedirects(boolean follow) { this.followRedirects = follow; }
  public void setRequestMethod(String method) { this.method = method; }
  public void setRequestHeader(String name, String value) { removeRequestHeader(name); requestHeaders.put(name, value); }
  public void setRequestHeader(String name, int value) { setRequestHeader(name, String.valueOf(value)); }
  public void removeRequestHeader(String name) { requestHeaders.keySet().removeIf(k -> k.equalsIgnoreCase(name)); }

  public void connect() throws IOException { send(new byte[0]); }
  public void connect(int length, InputStream in) throws IOException { send(in.readNBytes(length)); }

  public void newRequest(String path) throws IOException { this.path = path; send(new byte[0]); }
  public void newRequest(String path, byte[] body) throws IOException { this.path = path; send(body); }
  public void newRequest(String path, int length, InputStream in) throws IOException { this.path = path; send(in.readNBytes(length)); }

  public InputStream getInputStream() { return new ByteArrayInputStream(responseBody); }
  public String getResponseHeader(String name) { return responseHeaders.get(name.toLowerCase()); }

  public void close() {}

  private void send(byte[] body) throws IOException
  {
    try (Socket socket = new Socket(host, port))
    {
      socket.setSoTimeout(30000);
      StringBuilder sb = new StringBuilder(method + " " + path + " HTTP/1.1\r\nHost: " + host + ":" + port + "\r\n");
      for (Map.Entry<String, String> e : requestHeaders.entrySet())
        if (!e.getKey().equalsIgnoreCase("content-length")) sb.append(e.getKey()).append(": ").append(e.getValue()).append("\r\n");
      sb.append("Content-Length: ").append(body.length).append("\r\nConnection: close\r\n\r\n");
      OutputStream out = socket.getOutputStream();
      out.write(sb.toString().getBytes(StandardCharsets.ISO_8859_1));
      out.write(body);
      out.flush();
      read(socket.getInputStream());
    }
  }

  private void read(InputStream in) throws IOException
  {
    String status = line(in);
    if (status == null) throw new IOException("No response from " + host + ":" + port);
    responseHeaders.clear();
    for (String l = line(in); l != null && !l.isEmpty(); l = line(in))
    {
      int colon = l.indexOf(':');
      responseHeaders.put(l.substring(0, colon).trim().toLowerCase(), l.substring(colon + 1).trim());
    }
    String length = responseHeaders.get("content-length");
    if ("chunked".equalsIgnoreCase(responseHeaders.get("transfer-encoding")))
    {
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      for (int n = Integer.parseInt(line(in).trim(), 16); n > 0; n = Integer.parseInt(line(in).trim(), 16))
      {
        body.write(in.readNBytes(n));
        line(in);
      }
      responseBody = body.toByteArray();
    }
    else responseBody = length != null ? in.readNBytes(Integer.parseInt(length)) : in.readAllBytes();
  }

  private static String line(InputStream in) throws IOException
  {
    ByteArrayOutputStream sb = new ByteArrayOutputStream();
    int c;
    while ((c = in.read()) != -1 && c != '\n') if (c != '\r') sb.write(c);
    return c == -1 && sb.size() == 0 ? null : sb.toString(StandardCharsets.ISO_8859_1);
  }

  private final String host;
  private final int port;
  private String path;
  private String method = "GET";
  private boolean followRedirects;
  private final Map<String, String> requestHeaders = new LinkedHashMap<>();
  private final Map<String, String> responseHeaders = new LinkedHashMap<>();
  private byte[] responseBody = new byte[0];
}
