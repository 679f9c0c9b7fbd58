/*
 * Tunnels PKIX-CMP messages to a manager servlet over hand-written HTTP/1.0 requests on plain
 * sockets, optionally through a web proxy. Outgoing bytes collect in the inherited out buffer,
 * which a ByteArrayOutputStream created by the constructors holds. sendAndReceive, readNegPollRep
 * and endSession drain that buffer, Base64 and PEMString encode it, and POST it with request,
 * response and protocol query parameters. A reply is fetched by a separate GET and decoded into
 * the inherited in stream. beginNewSession must succeed first: it sets connected, which sendData
 * and readData require, and firstRequest, which makes the first POST say BEGIN. Cookies from every
 * POST reply are replayed on all later requests.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.utils.Util;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.MalformedURLException;
import java.net.Socket;
import java.net.SocketException;
import java.net.URL;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.util.Vector;

public class HttpManagerClient extends ManagerTransport
{
  /**
   * Assigned once in the static block, so it is ready before any constructor runs.
   */
  private static TraceLog traceLog;
  
  /**
   * Host and path of the servlet; with a proxy the full URL goes on the request line instead.
   */
  private URL serverUrl = null;
  private int port;
  /**
   * Set only by beginNewSession; while false, sendData throws IOException and readData throws
   * GeneralSecurityException.
   */
  private boolean connected = false;
  /**
   * Holds lines such as "Cookie: name=value" taken from Set-Cookie headers, each stored once;
   * nothing in this class removes them, so they are sent with every later POST and GET.
   */
  private Vector cookies = new Vector();
  /**
   * Chooses request=BEGIN over CONTINUE; set by a successful beginNewSession and cleared after the
   * first successful POST.
   */
  private boolean firstRequest = false;
  /**
   * When null, sockets go straight to the servlet host and port.
   */
  private String proxyHost = null;
  private int proxyPort;
  /**
   * Created by addHttpHeader; each entry is a complete header line that already ends in CRLF.
   */
  private Vector httpHeaders = null;
  
  /**
   * Values of the request, response and protocol query parameters of the tunnel protocol.
   */
  public static final String REQUEST_BEGIN = "BEGIN";
  public static final String REQUEST_CONTINUE = "CONTINUE";
  public static final String RESPONSE_READ = "READ";
  public static final String RESPONSE_NOREAD = "NOREAD";
  public static final String PROTOCOL_PKIX4 = "PKIX4";
  public static final String PROTOCOL_PKIXCMP = "PKIXCMP";
  
  public HttpManagerClient(String serverUrl, int port, String recipientAddress)
    throws MalformedURLException, UnknownHostException, IOException
  {
    this.serverUrl = new URL(serverUrl);
    if (this.serverUrl.getPort() != -1) {
      this.port = this.serverUrl.getPort();
    } else {
      this.port = port;
    }
    this.recipientAddress = recipientAddress;
    
    DNSLookup();
    
    // The casts in endSession, sendAndReceive and readNegPollRep rely on out being this
    // ByteArrayOutputStream; 32768 is only the starting capacity.
    this.out = new ByteArrayOutputStream(32768);
  }
  
  /**
   * Unlike the other constructor, this sets no recipientAddress and makes no DNSLookup call.
   */
  public HttpManagerClient(String serverUrl, int port)
    throws MalformedURLException, UnknownHostException, IOException
  {
    this.serverUrl = new URL(serverUrl);
    if (this.serverUrl.getPort() != -1) {
      this.port = this.serverUrl.getPort();
    } else {
      this.port = port;
    }
    this.out = new ByteArrayOutputStream(32768);
    
    traceLog.trace("Using HttpManagerClient with toolkit Version: " + 
      Version.getInfo());
  }
  
  @Override
  public void beginNewSession()
  {
    // Probes reachability with a throwaway socket. On failure connected stays false and
    // firstRequest is unchanged, so sendData and readData throw until a later probe succeeds.
    this.connected = false;
    try
    {
      Socket s = null;
      // The proxy is probed instead of the server whenever setWebProxy has set one.
      s = this.proxyHost == null ? new Socket(this.serverUrl.getHost(), this.port) : new Socket(this.proxyHost, this.proxyPort);
      s.close();
      s = null;
      this.connected = true;
    }
    catch (IOException e)
    {
      return;
    }
    // Reached only after the probe succeeds, so the next sendData sends request=BEGIN.
    this.firstRequest = true;
  }
  
  /** The relay is available when a connection to it (or to the proxy) opens; it is closed at once. */
  @Override
  public boolean isAvailable()
  {
    try
    {
      // openSocket also applies the timeout and linger settings that the raw probe in
      // beginNewSession skips.
      openSocket().close();
      return true;
    }
    catch (IOException e)
    {
      traceLog.trace("HttpManagerClient: isAvailable() - the relay cannot be reached: " + e.getMessage());
      return false;
    }
  }
  
  /**
   * Sends whatever is still buffered, possibly nothing, as an ENDSESSION POST. It does not check
   * connected, logs failures instead of throwing, and leaves connected and firstRequest unchanged.
   */
  @Override
  public void endSession()
  {
    try
    {
      this.out.flush();
      byte[] b = ((ByteArrayOutputStream)this.out).toByteArray();
      ((ByteArrayOutputStream)this.out).reset();
      String base64Message = Util.toASCIIString(Util.Base64Encode(b));
      base64Message = new PEMString(base64Message).getPemString();
      
      StringBuffer queryString = new StringBuffer("?");
      queryString.append("request=ENDSESSION");
      queryString.append("&response=NOREAD");
      queryString.append("&protocol=PKIXCMP");
      postToServlet(base64Message, new String(queryString));
      traceLog.trace("SENT ENDSESSION TO MANAGER PROXY SERVLET");
    }
    catch (IOException e)
    {
      traceLog.trace("Failed sending data to servlet", e);
    }
  }
  
  /**
   * When basic tracing is on, the raw bytes are first written to a file in the working directory,
   * even if the session is not connected.
   */
  void sendData(byte[] data, boolean isReadReply)
    throws IOException
  {
    if (traceLog.isBasicTraceEnabled())
    {
      traceLog.trace("Sending " + data.length + " bytes to Authority");
      FileOutputStream dataFileStream = new FileOutputStream("dataToAuthorityOverTunnel.dat");
      dataFileStream.write(data);
      dataFileStream.flush();
      dataFileStream.close();
      traceLog.trace("Wrote to dataToAuthorityOverTunnel.dat");
    }
    if (!this.connected) {
      throw new IOException("Could not connect to " + this.serverUrl.toString());
    }
    String base64Message = Util.toASCIIString(Util.Base64Encode(data));
    base64Message = new PEMString(base64Message).getPemString();
    try
    {
      traceLog.trace("SENDING " + data.length + " binary bytes to servlet");
      traceLog.trace("Base64 encoded " + base64Message.length() + " bytes");
      StringBuffer queryString = new StringBuffer("?");
      // Example: the first call after beginNewSession with isReadReply true builds
      // "?request=BEGIN&response=READ&protocol=PKIXCMP"; later calls use CONTINUE.
      if (this.firstRequest) {
        queryString.append("request=BEGIN");
      } else {
        queryString.append("request=CONTINUE");
      }
      if (isReadReply) {
        queryString.append("&response=READ");
      } else {
        queryString.append("&response=NOREAD");
      }
      queryString.append("&protocol=PKIXCMP");
      postToServlet(base64Message, new String(queryString));
      // Cleared only after postToServlet returns normally, so a failed first POST is sent again as
      // BEGIN.
      this.firstRequest = false;
    }
    catch (IOException e)
    {
      traceLog.trace("HttpManagerClient could not POST data to servlet", e);
      throw e;
    }
  }
  
  /**
   * Null means the reply could not be read: getReply throws an IOException, or it returns null for
   * a "No Content" status or after swallowing its own read errors.
   */
  byte[] readData()
    throws GeneralSecurityException
  {
    if (!this.connected) {
      throw new GeneralSecurityException("Could not connect to " + this.serverUrl.toString());
    }
    byte[] readData = null;
    try
    {
      readData = getReply();
    }
    catch (IOException e)
    {
      traceLog.trace("HttpManagerClient: readData() exception: ", e);
      return null;
    }
    return readData;
  }
  
  /**
   * Writes the request line, headers and body by hand, then reads only the reply headers up to the
   * blank line, collecting cookies. The body of the reply is never read.
   */
  private void postToServlet(String base64Message, String queryString)
    throws IOException
  {
    Socket s = null;
    IOException failure = null;
    try
    {
      s = openSocket();
      DataOutputStream out = new DataOutputStream(
        new BufferedOutputStream(s.getOutputStream(), 100000));
      out.writeBytes("POST ");
      // Through a proxy the request line needs the absolute URL; directly, getFile gives the path
      // plus any query already in the URL.
      if (this.proxyHost != null) {
        out.writeBytes(this.serverUrl.toString());
      } else {
        out.writeBytes(this.serverUrl.getFile());
      }
      out.writeBytes(queryString + " HTTP/1.0\r\n");
      out.writeBytes("Content-Type: text/plain\r\n");
      // The Base64 text is ASCII, and writeBytes writes one byte per char, so the String length
      // equals the byte count.
      out.writeBytes("Content-Length: " + base64Message.length() + "\r\n");
      out.writeBytes("Host: " + this.serverUrl.getHost() + ":" + this.port + "\r\n");
      out.writeBytes("Accept: text/plain, text/html, text/*\r\n");
      if (this.httpHeaders != null) {
        for (int i = 0; i < this.httpHeaders.size(); i++) {
          out.writeBytes((String)this.httpHeaders.elementAt(i));
        }
      }
      if (!this.cookies.isEmpty()) {
        for (int i = 0; i < this.cookies.size(); i++) {
          // Cookie entries are stored without CRLF, unlike httpHeaders entries, so it is added
          // here.
          out.writeBytes((String)this.cookies.elementAt(i) + "\r\n");
        }
      }
      out.writeBytes("\r\n");
      out.writeBytes(base64Message);
      out.flush();
      traceLog.trace("--- BEGIN REPLY FROM SERVLET ---");
      BufferedReader inReader = new BufferedReader(new InputStreamReader(s.getInputStream()));
      String inString = null;
      do
      {
        inString = inReader.readLine();
        traceLog.trace(inString);
        // End of stream before the blank line that ends the headers is treated as a failed POST.
        if (inString == null) {
          throw new IOException("post():  No data read from servlet");
        }
        if (inString.startsWith("Set-Cookie"))
        {
          // Example: "Set-Cookie: JSESSIONID=abc; Path=/" ends at the ';', and substring(4, end)
          // keeps "Cookie: JSESSIONID=abc".
          int end = inString.indexOf(";");
          if (end == -1) {
            end = inString.length();
          }
          // drops the "Set-" prefix so the line can be sent back as a "Cookie" header
          String cookie = inString.substring(4, end);
          traceLog.trace("COOKIE = " + cookie);
          if (!this.cookies.contains(cookie)) {
            this.cookies.addElement(cookie);
          }
        }
      } while (inString.length() != 0);
      traceLog.trace("--- END OF REPLY FROM SERVLET ---");
    }
    catch (SocketException e)
    {
      String errorMessage = e.getMessage().toLowerCase();
      // Messages ending in "closed" are logged as the servlet closing the socket. Either way the
      // exception is thrown to the caller once the socket is closed.
      if (errorMessage.endsWith("closed")) {
        traceLog.trace("post() - Servlet closed the socket.");
      } else {
        traceLog.trace("post() - Socket exception", e);
      }
      failure = e;
    }
    catch (IOException e)
    {
      traceLog.trace("post() - IOException communicating with servlet", e);
      failure = e;
    }
    // The throw and catch here mean that when openSocket failed (s is null) the caller gets an
    // IOException. Failures after the socket opened are thrown once the socket is closed.
    try
    {
      if (s != null) {
        s.close();
      } else {
        throw new IOException("post() - Socket could not be closed!");
      }
    }
    catch (IOException e)
    {
      traceLog.trace("post() - Exception closing socket", e);
      if (s == null) {
        throw new IOException("post() - Socket is null: " + e.getMessage());
      }
    }
    if (failure != null) {
      throw failure;
    }
  }
  
  /**
   * Asks for the pending reply with GET ?request=REPLY. It returns null for a "No Content" status
   * and for most read errors, and rethrows only SocketException.
   */
  private byte[] getReply()
    throws IOException, GeneralSecurityException
  {
    Socket s = null;
    byte[] responseData = null;
    try
    {
      s = openSocket();
      PrintWriter outWriter = new PrintWriter(s.getOutputStream(), false);
      outWriter.print("GET ");
      if (this.proxyHost != null) {
        outWriter.print(this.serverUrl.toString());
      } else {
        outWriter.print(this.serverUrl.getFile());
      }
      outWriter.print("?request=REPLY HTTP/1.0\r\n");
      outWriter.print("Host: " + this.serverUrl.getHost() + ":" + this.port + "\r\n");
      outWriter.print("Accept: text/plain, text/html, text/*\r\n");
      if (this.httpHeaders != null) {
        for (int i = 0; i < this.httpHeaders.size(); i++) {
          outWriter.print((String)this.httpHeaders.elementAt(i));
        }
      }
      if (!this.cookies.isEmpty()) {
        for (int i = 0; i < this.cookies.size(); i++) {
          outWriter.print((String)this.cookies.elementAt(i) + "\r\n");
        }
      }
      outWriter.print("\r\n");
      outWriter.flush();
      if (traceLog.isBasicTraceEnabled())
      {
        traceLog.trace("SENT GET TO MANAGER PROXY SERVLET");
        traceLog.trace("--- BEGIN CONTENTS OF GET REQUEST ---");
        traceLog.trace("GET ");
        if (this.proxyHost != null) {
          traceLog.trace("readManagerTransportMessage() - " + this.serverUrl.toString());
        } else {
          traceLog.trace("readManagerTransportMessage() - " + this.serverUrl.getFile());
        }
        traceLog.trace("?request=REPLY HTTP/1.0");
        traceLog.trace("Host: " + this.serverUrl.getHost() + ":" + this.port);
        traceLog.trace("Accept: text/plain, text/html, text/*");
        if (this.httpHeaders != null) {
          for (int i = 0; i < this.httpHeaders.size(); i++) {
            traceLog.trace("readManagerTransportMessage() - " + (String)this.httpHeaders.elementAt(i));
          }
        }
        if (!this.cookies.isEmpty())
        {
          traceLog.trace("readManagerTransportMessage() - There are " + this.cookies.size() + " cookies");
          for (int i = 0; i < this.cookies.size(); i++) {
            traceLog.trace("readManagerTransportMessage() - " + (String)this.cookies.elementAt(i));
          }
        }
        traceLog.trace("");
        traceLog.trace("--- END CONTENTS OF GET REQUEST ---");
        traceLog.trace("--- START OF REPLY FROM MANAGER PROXY SERVLET ---");
      }
      BufferedReader inReader = new BufferedReader(new InputStreamReader(s.getInputStream()));
      // The first line is the HTTP status line; if it contains "No Content" the headers are
      // skipped and responseData stays null.
      String inString = inReader.readLine();
      if (inString == null) {
        throw new IOException("readManagerTransportMessage():  No data read from servlet");
      }
      traceLog.trace(inString);
      if (inString.indexOf("No Content") == -1) {
        // Reads header lines until the blank line. The single line after it is taken as the whole
        // Base64 body, and anything after that line is ignored.
        do
        {
          inString = inReader.readLine();
          if (inString == null) {
            throw new IOException("readManagerTransportMessage():  No data read from servlet");
          }
          traceLog.trace(inString);
          if (inString.length() == 0)
          {
            inString = inReader.readLine();
            traceLog.trace(inString);
            if (inString != null)
            {
              responseData = Util.Base64Decode(Util.toASCIIBytes(inString));
              break;
            }
            // Thrown when the stream ends right after the headers; the IOException handler below
            // swallows it, so the method returns null.
            throw new IOException("The ManagerTransport reply contained no data");
          }
        } while (inString != null);
      }
      traceLog.trace("--- END OF REPLY FROM MANAGER PROXY SERVLET ---");
    }
    catch (SocketException e)
    {
      String errorMessage = e.getMessage().toLowerCase();
      if (errorMessage.endsWith("closed")) {
        traceLog.trace("Servlet closed the socket.");
      } else {
        traceLog.trace("", e);
      }
      // SocketException is rethrown here after the socket is closed.
      if (s != null) {
        // Closed here because rethrowing skips the closing block below.
        s.close();
      }
      throw e;
    }
    catch (IOException e)
    {
      traceLog.trace("readManagerTransportMessage() - IOException communicating with servlet", e);
    }
    try
    {
      if (s != null) {
        s.close();
      } else {
        throw new IOException("readManagerTransportMessage() - Socket could not be closed because it was null!");
      }
    }
    catch (IOException e)
    {
      traceLog.trace("readManagerTransportMessage() - Exception closing socket", e);
      if (s == null) {
        throw new IOException("readManagerTransportMessage() - Socket is null: " + e.getMessage());
      }
    }
    return responseData;
  }

  private Socket openSocket()
    throws IOException
  {
    Socket s = null;
    if(this.proxyHost == null)
      s = new Socket(this.serverUrl.getHost(), this.port);
    else
      s = new Socket(this.proxyHost, this.proxyPort);

    // getSoTimeout and getSoLinger come from ManagerTransport, so each socket picks up their
    // current values.
    s.setSoTimeout(getSoTimeout());
    // A negative linger turns SO_LINGER off. Example: -1 gives setSoLinger(false, 0), and 5 gives
    // setSoLinger(true, 5), so the value passed is never negative.
    s.setSoLinger(getSoLinger() >= 0, Math.max(getSoLinger(), 0));

    return s;
  }

  
  /**
   * Drains the buffer into one POST and, when a reply is wanted, fetches it and exposes it through
   * in. It returns null when no reply was asked for.
   */
  private byte[] sendAndReceive(boolean isReadReply)
    throws IOException, GeneralSecurityException
  {
    byte[] replyData = null;
    this.out.flush();
    ByteArrayOutputStream baos = (ByteArrayOutputStream)this.out;
    sendData(baos.toByteArray(), isReadReply);
    // Reached only if sendData did not throw, so a failed send leaves the message buffered.
    baos.reset();
    if (isReadReply)
    {
      // readData turns read failures into null, this turns null into an IOException, and
      // readPKIXCMPResponse turns that back into null. A "No Content" reply therefore ends as a
      // null return there.
      replyData = readData();
      if (replyData == null) {
        throw new IOException("Could not read any data from the Manager");
      }
      // Replaces in so that the caller parses the reply from the inherited input stream.
      this.in = new ByteArrayInputStream(replyData);
      traceLog.trace("Received " + replyData.length + " bytes from Authority");
    }
    return replyData;
  }
  
  /**
   * Every IOException, including a missing reply, becomes null. The GeneralSecurityException that
   * readData throws when not connected reaches the caller.
   */
  @Override
  public byte[] readPKIXCMPResponse(boolean isReadReply)
    throws GeneralSecurityException
  {
    byte[] readReplyData = null;
    try
    {
      readReplyData = sendAndReceive(isReadReply);
    }
    catch (IOException e)
    {
      traceLog.trace("HttpManagerClient: readPKIXCMPResponse() exception: " + e.getMessage(), e);
      return null;
    }
    return readReplyData;
  }
    
  /**
   * Posts the buffered message with response=READ but fetches no reply here; the buffer is cleared
   * only after a successful send.
   */
  @Override
  public void readNegPollRep()
    throws IOException
  {
    this.out.flush();
    ByteArrayOutputStream baos = (ByteArrayOutputStream)this.out;
    sendData(baos.toByteArray(), true);
    baos.reset();
  }
  
  /**
   * The fields are set before the probe, so they stay set even when the probe throws.
   */
  public void setWebProxy(String proxyHost, int proxyPort)
    throws UnknownHostException, IOException
  {
    this.proxyHost = proxyHost;
    this.proxyPort = proxyPort;
    // Probes the proxy once with a socket that is closed at once.
    new Socket(this.proxyHost, this.proxyPort).close();
  }
  
  /**
   * Names are compared case-insensitively against the headers that postToServlet and getReply
   * always write themselves. Duplicates are kept, and the list is created even when the header is
   * then rejected.
   */
  public void addHttpHeader(String headerName, String headerValue)
    throws IllegalArgumentException
  {
    if (this.httpHeaders == null) {
      this.httpHeaders = new Vector();
    }
    if ((headerName.equalsIgnoreCase("host")) || 
      (headerName.equalsIgnoreCase("accept")) || 
      (headerName.equalsIgnoreCase("content-type")) || 
      (headerName.equalsIgnoreCase("content-length"))) {
      throw new IllegalArgumentException("Invalid HTTP header: " + headerName + ". This HTTP header field is reserved to tunneling request.");
    }
    // Stored with its CRLF so that both request writers can emit it as it is.
    this.httpHeaders.addElement(headerName + ": " + headerValue + "\r\n");
  }

  /**
   * Runs once when the class loads, before any constructor uses traceLog.
   */
  static 
  {
    traceLog = TraceLogFactory.getInstance().getTraceLogInstance("com.solrator.toolkit.util.HttpManagerClient", "HttpManagerClient");
  }

  /**
   * Returns the full servlet URL including its path, not just the host.
   */
  @Override
  public String getAddress()
  {
    return serverUrl.toString();
  }

  @Override
  public int getPort()
  {
    // Returns this.port, the port requests go to: the URL's own port, or the given one when the
    // URL names none.
    return this.port;
  }
}
