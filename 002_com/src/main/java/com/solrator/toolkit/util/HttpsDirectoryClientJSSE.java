package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.util.net.HttpConnection;
import com.solrator.toolkit.x509.LdapDirectory;

import iaik.utils.Util;
import iaik.x509.X509CRL;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.net.URLStreamHandler;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.CRLException;
import java.security.cert.X509Certificate;

import javax.naming.CommunicationException;
import javax.naming.NamingException;
import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSocketFactory;

/**
  * This is a class that is a small LDAP client that uses URL requests
  * to fetch the data.
  * This class requires a HttpDirectoryServlet that is running with the directory to do the 
  *  LDAP fetching for the client.
  *
*/

public class HttpsDirectoryClientJSSE 
  implements LdapDirectory
{

  static TraceLog traceLog = 
    TraceLogFactory.getInstance()
    .getTraceLogInstance("com.solrator.toolkit.util.HttpsDirectoryClientJSSE", 
                           "HttpsDirectoryClientJSSE");
  private URL url;
  /**
    * The default connection timeout is 10 seconds.
    */
  final static public int DEFAULT_TIMEOUT = 10000;

  private int connectTimeout = DEFAULT_TIMEOUT;
  private int readTimeout = DEFAULT_TIMEOUT;

  private URLStreamHandler streamHandler;

  private SSLSocketFactory sslSocketFactory;
  private HostnameVerifier hostnameVerifier;


/**
  * Create the object and store the host.  This constructor allows the various
  * parameters needed to make an SSL connection to be specified.  The parameters
  * sslSocketFactory and hostnameVerifier can be null to use the defaults.
  * The URL must be well formed (i.e. begin with http:// or https://).
  * @param host This is the HTTP URL of the host to connect to
 */
public HttpsDirectoryClientJSSE(String host,
                                SSLSocketFactory sslSocketFactory,
                                HostnameVerifier hostnameVerifier,
                                URLStreamHandler urlStreamHandler)
  throws MalformedURLException, UnknownHostException, IOException
{
  // A null handler gives the default handler for the URL's protocol.
  url = new URL(null, host, urlStreamHandler);
  streamHandler = urlStreamHandler;
  if (sslSocketFactory == null) sslSocketFactory = HttpsURLConnection.getDefaultSSLSocketFactory();
  if (hostnameVerifier == null) hostnameVerifier = HttpsURLConnection.getDefaultHostnameVerifier();
  // These are applied to this client's connections only. Null arguments use the current defaults.
  this.hostnameVerifier = hostnameVerifier;
  this.sslSocketFactory = sslSocketFactory;
  traceLog.trace("Using HttpsDirectoryClientJSSE with toolkit Version: "+Version.getInfo());
}

/**
  * Create the object and store the host.
  * Uses the default SSLSocketFactory and HostName Verifier.
  * The URL must be well formed (i.e. begin with http:// or https://).
  * @param host This is the HTTP URL of the host to connect to
 */
public HttpsDirectoryClientJSSE(String host)
  throws MalformedURLException, UnknownHostException, IOException
{
  this(host,null,null,null);
}

/**
 * The copy shares the URL and handler and leaves the JVM-wide SSL defaults untouched.
 */
public HttpsDirectoryClientJSSE(HttpsDirectoryClientJSSE other)
{
  connectTimeout = other.connectTimeout;
  readTimeout = other.readTimeout;
  streamHandler = other.streamHandler;
  sslSocketFactory = other.sslSocketFactory;
  hostnameVerifier = other.hostnameVerifier;
  url = other.url;
}

public URL getURL() {return url;}
  
HttpURLConnection openServletConnection(String dn, 
                                        String attribute,
                                        boolean checkAvailability)
  throws IOException
{
  // Null dn or attribute is sent as empty.
  if(dn==null) dn="";
  if(attribute==null) attribute="";
  String requestUrl=null;
  if (!checkAvailability) {
    String encodedDn = Util.toASCIIString(Util.Base64Encode(Util.toASCIIBytes(dn)));
    encodedDn = new PEMString(encodedDn).getPemString();
    encodedDn = URLEncoder.encode(encodedDn);
    requestUrl = url.toString()+"?attribute="+attribute+"&data=" + encodedDn;
  }
  else 
    requestUrl = url.toString()+"?checkAvailable=true";
  traceLog.trace("URL to connect to: "+requestUrl);
  // The same stream handler is used so a custom handler also serves the query URL.
  URL directoryURL = new URL(null, requestUrl, streamHandler);
  HttpURLConnection conn;

  try {
    conn = (HttpURLConnection)directoryURL.openConnection();
    if (conn instanceof HttpsURLConnection) {
      if (sslSocketFactory != null) ((HttpsURLConnection)conn).setSSLSocketFactory(sslSocketFactory);
      if (hostnameVerifier != null) ((HttpsURLConnection)conn).setHostnameVerifier(hostnameVerifier);
    }
    conn.setRequestProperty("Content-Type", "text/plain, text/html, text/*");
    conn.setRequestProperty("Accept", "text/plain, text/html, text/*");
    conn.setRequestMethod("GET");
  }
  catch (IOException e) {
    traceLog.trace("Could not open URL: "+requestUrl, TraceLevel.FINEST);
    // The message carries the URL, but the original exception is not attached.
    throw new IOException("Could not open URL: "+requestUrl);
  }
  return conn;
}

  byte[][] fetchAttributes(HttpURLConnection uc) throws NamingException {
    // Both timeouts are in milliseconds.
    HttpConnection httpConnection = new HttpConnection(connectTimeout, readTimeout);
    String resultStr;
    try {
      resultStr = Util.toASCIIString(httpConnection.get(uc));
      traceLog.trace("Data from Server: "+resultStr, TraceLevel.FINEST);
      uc.disconnect();
    } catch (IOException e) {
      NamingException nmExc = new CommunicationException("IO error communicating with servlet");
      nmExc.setRootCause(e);
      throw nmExc;
    }

    // separate each line into a string
    String[] results = resultStr.split("\n");
    byte[][] attributes = new byte[results.length][];
    for (int r=0; r<results.length; r++) 
      attributes[r] = Util.Base64Decode(Util.toASCIIBytes(results[r]));
    return attributes;
}


  boolean readAvailability(HttpURLConnection uc) throws NamingException {
    HttpConnection httpConnection = new HttpConnection(connectTimeout, readTimeout);
    try {
      String resultStr = Util.toASCIIString(httpConnection.get(uc));
      resultStr=resultStr.trim();
      traceLog.trace("Data from Server: "+resultStr, TraceLevel.FINEST);
      uc.disconnect();
      // Only the trimmed reply is tested: "true" or anything starting with it counts as available.
      // The connection is released before deciding.
      if(!resultStr.startsWith("true")) return false;
      else return true;
    }
    catch (IOException e) {
      traceLog.trace("IO error communicating with servlet: "+e.getMessage(), TraceLevel.FINEST);
      NamingException nmExc = new CommunicationException("IO error communicating with servlet");
      nmExc.setRootCause(e);
      throw nmExc;
    }
  }
  
public byte[][] getAttr(String dn, String attribute)
  throws NamingException
{
  HttpURLConnection uc=null;

  try {
    uc = openServletConnection(dn, attribute,false);
  } 
  catch (IOException e) {
    NamingException nmExc = new CommunicationException("Could not connect to directory host");
    nmExc.setRootCause(e);
    throw nmExc;
  }
  return fetchAttributes(uc);  
}

/**
Does a lookup and returns the results of the CRL query in the directory.
@param domainName The domain name to look up.
@param authority Set to true if want an Authority CRL.
@return X509CRL array returned from server.
@throws NamingException Thrown if there is a problem dealing with the directory.
@throws CRLException Error in making CRL object.
*/
public X509CRL[] getCRLs(String domainName,
                         boolean authority)
  throws NamingException, CRLException
{
  // A null name returns null without contacting the server.
  if(domainName == null) { return null; }
  byte[][] tempCRL = getAttr(domainName, 
                         authority ? "authorityRevocationList" : "certificateRevocationList");
  if (tempCRL == null)
     return null;
  // One bad entry throws CRLException and no CRLs are returned.
  X509CRL[] retCRL = new X509CRL[tempCRL.length];
  for (int i=0; i<tempCRL.length; i++)
    retCRL[i] = new X509CRL(tempCRL[i]);
  return retCRL;
}

/**
Check for the host availability by connecting to the host.
@return true if connection could be made.  False otherwise
*/
public boolean isAvailable()
{
  HttpURLConnection uc = null;
  int port;
  try {
    // The servlet is asked first. Any failure there falls back to a plain connection test below.
    uc = openServletConnection(null, null,true);
    return readAvailability(uc);
  } 
  catch (Exception ex) {
    // A URL without a port uses the protocol default, such as 443 for https.
    port = (url.getPort()==-1 ? url.getDefaultPort() : url.getPort());
    traceLog.trace("Could not check directory availability using servlet.  HttpDirectoryServlet may be old, checking if host "+url.getHost()+" on port "+port);
    traceLog.trace("Exception occured: ",ex, TraceLevel.FINEST);
  }
  // servlet may not be running latest version, so check to see if Host is alive ...
  Socket s = null;
  try {
    // openConnection does not connect. It is used only to pick the socket factory. The socket is
    // closed without I/O, so no TLS handshake is started explicitly.
    uc = (HttpURLConnection)url.openConnection();
    // For a HttpsURLConnection, create the SSL socket with this client's socket factory
    if (uc instanceof HttpsURLConnection)
      s = (sslSocketFactory != null ? sslSocketFactory : ((HttpsURLConnection)uc).getSSLSocketFactory()).createSocket(url.getHost(),port);
    else
      s = new java.net.Socket(url.getHost(),port);
    if (s != null)
      s.close();
  } catch (IOException e) {
    traceLog.trace("IOException occured: ",e, TraceLevel.FINEST);
    return false;
  }
  return true;
}

/**
 * Credentials passed here are ignored.
 */
public void setClientCredentials(X509Certificate clientCert,
                                 X509Certificate caCert,
                                 PrivateKey clientPrivateKey)
{
  // currently there is no way of setting the client credentials here
}

  /**
    * Set the connect timeout for the socket when the client connects to the server.
    * @param seconds The timeout in seconds.  Must be greater than or equal
    * to 0, otherwise the value is ignored.
    */
  public void setConnectionTimeout(int seconds) {
    // Negative values leave the timeout unchanged. Values above 2147483 seconds overflow int when
    // multiplied by 1000.
    if (seconds >= 0)
      // Multiply by 1000 to get milliseconds
      connectTimeout = seconds * 1000;
  }

  /**
   * The parameter is in seconds and is stored in milliseconds. Negative values are ignored.
   */
  public void setReadTimeout(int readTimeout) {
    if (readTimeout >= 0)
      // Multiply by 1000 to get milliseconds
      this.readTimeout = readTimeout * 1000;
  }


}
