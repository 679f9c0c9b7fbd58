package com.solrator.toolkit.util;

import com.solrator.toolkit.exceptions.CertificationRootException;
import com.solrator.toolkit.ssl.EntrustChainVerifier;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;
import com.solrator.toolkit.x509.CertVerifier;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.LdapSSL;
import com.solrator.toolkit.x509.UserRevocationInfo;
import com.solrator.toolkit.x509.policies.ClientSettings;

import iaik.security.ssl.CipherSuite;
import iaik.security.ssl.SSLClientContext;
import iaik.security.ssl.SSLSocket;
import iaik.security.ssl.Utils;
import iaik.utils.Util;

import java.io.FileOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.UnknownHostException;
import java.security.PrivateKey;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.CommunicationException;
import javax.naming.NamingException;

/**
This is a class that is a small LDAP client that uses the URL to make a
connection to a Web server to get the data over SSL.
*/

public class HttpsDirectoryClient 
  extends HttpDirectoryClient 
  implements LdapDirectory, LdapSSL 
{
  private SSLClientContext sslContext = null;
  private Map proxyHeaders = new Hashtable();
  private X509Certificate[] clientCertificates;
  private X509Certificate[] trustRoots;
  private static FileOutputStream sslDebugStream;

  static TraceLog traceLog = 
    TraceLogFactory.getInstance()
      .getTraceLogInstance("com.solrator.toolkit.util.HttpsDirectoryClient", 
                           "HttpsDirectoryClient");

/**
  * Create the object and store the host.
  * The URL must be well formed (i.e. begin with http:// or https://).
  * @param host This is the HTTP URL of the host to connect to
 */
public HttpsDirectoryClient(String host, int port)
  throws MalformedURLException, UnknownHostException, IOException
{
  super(host.toLowerCase().startsWith("https") ? "http"+host.substring(5) : host,
        port, false);
  sslContext = new SSLClientContext();
  sslContext.setEnabledCipherSuites(CipherSuite.CS_RSA);
  // Server name checking means the server certificate must match the host being contacted.
  sslContext.getChainVerifier().setCheckServerName(true);

  // determine if there is a proxy we should reach through
  m_proxyIP = System.getProperty("https.proxyHost");
  // A missing or non-numeric https.proxyPort falls back to port 80. Without https.proxyHost,
  // m_proxyPort is left unchanged.
  if (m_proxyIP != null) 
    m_proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
  setWebProxy(m_proxyIP, m_proxyPort); 
}

/**
  * Create the object and store the host.
  * The URL must be well formed (i.e. begin with http:// or https://).
  * @param host This is the HTTP URL of the host to connect to
  * @param context The SSL context to copy the settings from.
 */
public HttpsDirectoryClient(String host, int port, SSLClientContext context)
  throws MalformedURLException, UnknownHostException, IOException
{
  super(host.toLowerCase().startsWith("https") ? "http"+host.substring(5) : host,
        port, false);
  // This copies the given context, so later credential or verifier changes here do not alter the
  // caller's context.
  sslContext = new SSLClientContext(context);

  // determine if there is a proxy we should reach through
  m_proxyIP = System.getProperty("https.proxyHost");
  if (m_proxyIP != null) 
    m_proxyPort = Integer.getInteger("https.proxyPort", 80).intValue();
  setWebProxy(m_proxyIP, m_proxyPort); 
}

/**
 * Copy constructor.
 */
public HttpsDirectoryClient(HttpsDirectoryClient httpsDirectoryClient)
{
  super(httpsDirectoryClient);
  // The SSL context is copied, but the header map is the same object, so headers added on either
  // client reach both. The certificate arrays are shared as well.
  sslContext = new SSLClientContext(httpsDirectoryClient.sslContext);
  proxyHeaders = httpsDirectoryClient.proxyHeaders;
  clientCertificates = httpsDirectoryClient.clientCertificates;
  trustRoots = httpsDirectoryClient.trustRoots;
}

  
/**
Check for the host availability by connecting to the host.
@return true if connection could be made.  False otherwise
*/
public boolean isAvailable()
{
  try {
    // Any failure, including a certificate or name check rejected during connect, reports the host
    // as unavailable.
    openSocket().close();
  } catch (Exception e) {
    traceLog.trace("Exception occured: ",e, TraceLevel.FINEST);
    return false;
  }
  return true;
}

private SSLSocket openSocket() throws IOException
{
  SSLSocket s;
  if (m_proxyIP == null)
    s = Utils.proxyConnect(m_url.getHost(), m_port, sslContext, proxyHeaders);
  else {
    // A proxy host that cannot be resolved surfaces as an IOException from here.
    InetAddress proxyAddr = InetAddress.getByName(m_proxyIP);
    s = Utils.proxyConnect(m_url.getHost(), m_port, sslContext, proxyAddr,
                           m_proxyPort, proxyHeaders);
  }
  // Each socket opened while basic tracing is enabled appends to this file in the working
  // directory.
  if (traceLog.isBasicTraceEnabled())
    s.setDebugStream(getSslDebugStream());
  return s;
}

private static synchronized FileOutputStream getSslDebugStream() throws IOException
{
  if (sslDebugStream == null)
    sslDebugStream = new FileOutputStream("HttpsDirectoryClient_ssl.log", true);
  return sslDebugStream;
}

/**
Fetch the attributes for the distinguished name entry in the directory.
@param dn The distinguished name.
@param attribute The attribute to fetch.
@return A byte array or arrays with the result.  There may be many results.
@throws NamingException if there is a problem.
*/
public byte[][] getAttr(
                        String dn, 
                        String attribute) 
  throws NamingException
{
  SSLSocket socket = null;

  try {
    socket = openSocket();
  } catch (Exception ex) {
    traceLog.trace("No socket -- cannot respond to request for " + attribute + " at \"" + dn + "\"");
    // The connect failure is kept as the root cause so callers can see why.
    NamingException nmExc = new CommunicationException("Could not connect to directory host");
    nmExc.setRootCause(ex);
    throw nmExc;
  }

  try {
    return fetchAttributes(socket, dn, attribute, true, false);
  } catch (RuntimeException ex) {
    // The socket is closed here only on a RuntimeException, which is then rethrown unchanged.
    try {
      socket.close();    
    } catch (IOException e) {}
    throw ex;
  }
}

/**
  * Implementation of LdapSSL.setClientCredentials().
  */
public void setClientCredentials(X509Certificate clientCert,
                                 X509Certificate caCert,
                                 PrivateKey clientPrivateKey)
{
  try {
    // caCert is the last element, so it becomes the trust root when no trust roots were set
    // earlier. Checked failures are rethrown unchecked.
    setClientCredentials(new X509Certificate[]{clientCert, caCert},
                         clientPrivateKey);
  } catch (Exception e) {
     throw new RuntimeException("Could not set the client credentials because there was a problem with setting the trust roots: " + e.getMessage(), e);
  }
}

/**
  * This method must be called before setClientCredentials if a non-standard
  * trust roots are to be used.
  * @param trustRoots The certificate chain; the last element is used as
  * the trust root of the chain verifier.
  * @param settings The client settings which the CertVerifier is to use
  * to do it's job.
  */
public void setTrustRoots(X509Certificate[] trustRoots, ClientSettings settings)  
        throws CertificateException, CertificationRootException 
{

  UserRevocationInfo revocationInfo = new UserRevocationInfo();
  // The revocation info passed to CertVerifier has CRL revocation checking turned off.
  revocationInfo.addCRLRevocationChecking(false);
  iaik.x509.X509Certificate[] iaikTrustRoots = Util.convertCertificateChain(trustRoots);
  CertVerifier cv = new CertVerifier(iaikTrustRoots, null, settings, revocationInfo);
  // This is assigned only after CertVerifier is built, so a failure there leaves the previous
  // roots. An empty array fails on the next line.
  this.trustRoots = iaikTrustRoots;
  EntrustChainVerifier ecv = new EntrustChainVerifier(cv, iaikTrustRoots[iaikTrustRoots.length-1]);
  // Setting a new verifier replaces the one from the constructor, so server name checking is
  // enabled again here.
  ecv.setCheckServerName(true);
  sslContext.setChainVerifier(ecv);
}

/**
  * @param certChain the client's certificate chain; the last certificate is
  * the client's CA cert and is used as trust root if no other trust roots
  * have been set.
  */
public void setClientCredentials(X509Certificate[] certChain, PrivateKey clientPrivateKey) 
  throws CertificationRootException, CertificateException
{
  // Earlier credentials are cleared first so repeated calls do not accumulate chains.
  sslContext.clearClientCredentials();
  iaik.x509.X509Certificate[] iaikCerts = 
    Util.convertCertificateChain(certChain);
  clientCertificates = iaikCerts;
  sslContext.addClientCredentials(iaikCerts, clientPrivateKey);
    
  // Make sure we have at least one trust root
  if (sslContext.getChainVerifier() == null ||
      sslContext.getChainVerifier().getClass().getName().equalsIgnoreCase("iaik.security.ssl.ChainVerifier")) {
    setTrustRoots(new X509Certificate[]{iaikCerts[iaikCerts.length-1]}, null);    
  }
}

  /**
    * When this object connects to a proxy specified in the HTTPS proxy
    * settings, different headers may be set before making the GET request.
    * This allows the insertion of such headers.
    * @param headerName The name of the HTTP header (e.g. Proxy-Autharization)
    */
  public void addProxyHttpHeader(String headerName, String headerValue) {
    // The map is a Hashtable, so a null name or value throws NullPointerException.
    proxyHeaders.put(headerName, headerValue);
  }

  /**
   * This returns the stored array itself, not a copy.
   */
  public X509Certificate[] getClientCredentials() { return clientCertificates; }
  public X509Certificate[] getTrustRoots() { return trustRoots; }

}
