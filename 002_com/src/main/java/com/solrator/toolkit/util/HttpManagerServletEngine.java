package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.tracing.TraceLevel;
import com.solrator.toolkit.tracing.TraceLog;
import com.solrator.toolkit.tracing.TraceLogFactory;

import iaik.utils.Util;
import iaik.x509.X509Certificate;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.UnavailableException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * This class is the engine which represents the back end functionality of
 * the Manager servlet.
 *
 * If a User object is supplied, the Manager connection settings and
 * credentials are taken from the User's ManagerTransport.  Otherwise a
 * transport to the given Manager IP and port is created per client.
 */
public class HttpManagerServletEngine {
  /**
   * The default maximum lifetime in milliseconds.
   */
  public static final long DEFAULT_MAXIMUM_LIFETIME = 60 * 60 * 1000;


  //Other defaults
  private boolean debug = false;  //don't print so much debug info

  private Servlet servlet = null;


  //Maximum amount of time to hold unclaimed response (i.e. for the automatic clean up)
  private long maximumLifetime = DEFAULT_MAXIMUM_LIFETIME;

  //Cleanup replies that don't belong to known clients every so often
  private static long lastCleanupTime = new Date().getTime();

  /**
   * The port on the manager host to forward the request to.
   */
  private int port;

  /**
   * The IP address of the manager to connect to
   */
  private String managerIP;

  /**
   * An optional user object may be provided for each instance
   * of HttpManagerServletEngine -- by default the User is null.
   */
  private User user;

  /**
   * Variables pertaining to connections and replies
   */
  private static final int initialCapacity = 5;

  //Hashtables for holding:
  // - last reply received from Manager for each client
  // - time the Manager for each client was created
  // - Manager for this client
  private static Hashtable replies = new Hashtable( initialCapacity, (float)0.75 );
  private static Hashtable timestamps = new Hashtable( initialCapacity, (float)0.75 );
  private static Hashtable transports = new Hashtable( initialCapacity, (float)0.75 );


  /**
   * Constants and flags
   */
  private static final int pkixCmpPort  = 709;
  private static final int pkix4Port    = 829;

  /**
   * Logging
   */
  private static final String simpleName =  HttpManagerServletEngine.class.getSimpleName();
  private static TraceLog log = TraceLogFactory.getInstance().getTraceLogInstance(
    HttpManagerServletEngine.class.getPackage().getName(), simpleName);


  /**
   * Constructor
   */
  public HttpManagerServletEngine( Servlet servlet, String managerIP, int port, long maxlife )
      throws UnavailableException {
    if (managerIP == null){
      throw new UnavailableException( servlet, "Manager IP not specified."  );
    }
    this.servlet       = servlet;
    this.managerIP     = managerIP;
    this.port          = port;
    this.maximumLifetime = maxlife;
    initialize();
  } 
  
  /** constructor with optional user for persistent connection */
  public HttpManagerServletEngine(Servlet servlet, User user, long maxlife) throws UnavailableException {
    if (user == null || !user.isLoggedIn()) {
      throw new UnavailableException( servlet, "User object is null or is not logged in"  );
    }
    log.trace( "Manager Servlet initialzied with a User object", TraceLevel.FINEST );
    this.user           = user;
    this.servlet        = servlet;
    this.maximumLifetime = maxlife;
    
    initialize();  
  }

  /**
   * Setters and Getters
   */
  public boolean isDebug(){
    return debug;
  }
  public void setDebug( boolean debug ){
    this.debug = debug;
  }
  public long getMaximumLifetime(){
    return maximumLifetime;
  }
  public void setMaximumLifetime( long maxLife ){
    maximumLifetime = maxLife;
  }
  public int getPort(){
    return port;
  }
  public void setPort( int port ){
    this.port = port;
  }
  public String getManagerIP(){
    return managerIP;
  }
  public void setManagerIP( String managerIP ){
    this.managerIP = managerIP;
  }


  /**
   * Initializes the engine and checks that the Manager can be reached.
   */
  private void initialize()
      throws UnavailableException {
    if( log.isBasicTraceEnabled() ) {
      log.trace( "Unclaimed responses will be discarded after: "+maximumLifetime+" milliseconds." );
    }
    connect();
  }
	
	private ManagerTransport createTransport() throws ServletException
	{
		ManagerTransport manSock = null;
		try
		{
			if (user == null) {
				manSock = new ManagerTransport( managerIP, port );	
			}		
			else {	
				manSock  = ManagerTransport.getInstance( user.getManagerTransport().getAddress(),
					user.getManagerTransport().getPort(), (User)null );
				manSock.setClientCredentials( user.getVerificationCertificate(), user.getCaCertificate(), user.getSigningKey() );
				manSock.setTrustRoots( new X509Certificate[] {user.getRootCaCertificate()}, user.getDirectory(), user.getClientSettings() );
			}
		}
		catch (Exception e)
		{
				throw new ServletException ("Problem occured when configuring Manager: " + e.getMessage(), e); 
		}
		return manSock;
	}


  /**
   * Handles a POST from a client: forwards the Base64 encoded message to
   * the Manager and, if a response is requested, stores the Manager's
   * reply for the client's next GET.
   */
	public synchronized void doPost( HttpServletRequest request, HttpServletResponse response )
      throws ServletException, IOException 
  {
    //Who are we communicating with?  Find or create session ID..
    String id = null;
    ManagerTransport manSock = null;
    boolean newSession  = false;
    boolean finishSend  = false;
    boolean pkixCmp     = false;
    byte[] bytes        = null;
    byte[] decoded      = null;
    String query        = null;

    if( log.isFineTraceEnabled() ){
      log.trace( "Entering "+request.getMethod(), TraceLevel.FINE );
    }

    //Parse query string as key/pairs
    Hashtable params = new Hashtable();
    query = request.getQueryString();
    if( query != null ){
      StringTokenizer tokens = new StringTokenizer( query, "=&" );
      String key, value;
      while( tokens.hasMoreTokens() ){
        key   = tokens.nextToken();
        value = tokens.hasMoreTokens() ? tokens.nextToken() : "";
        params.put( key, value );
      }
    }


    //Remove any stale clients after maximumLifeTime milliseconds
    long time = new Date().getTime();

    if( lastCleanupTime + maximumLifetime < time ){
      Enumeration sessionIds = transports.keys();
      while( sessionIds.hasMoreElements() ){
        String session = (String)sessionIds.nextElement();
        if( session != null ){
          Date lastRequestDate = (Date)timestamps.get( session );
          if( (lastRequestDate != null) && (lastRequestDate.getTime() < lastCleanupTime) ){
            if( log.isFineTraceEnabled() ){
              log.trace( "Removed stale Manager connection: "+session, TraceLevel.FINE );
            }
						ManagerTransport transport = (ManagerTransport)transports.get( session );
						if(transport != null)
						{
							transport.endSession();
						}
            transports.remove( session );
            timestamps.remove( session );
            replies.remove( session );
          }
        }
      }
      lastCleanupTime = time;
    }


    //Find out session ID for this client from the cookies
    id = null;
    Cookie[] cookies = request.getCookies();
    if( cookies != null ){
      for( int i = 0; i < cookies.length; i++ ){
        Cookie client = cookies[i];
        if( client.getName().equalsIgnoreCase("CLIENTID") ){
          id = client.getValue();
          if( log.isFineTraceEnabled() ){
            log.trace( "cookie.getName: " + client.getName(), TraceLevel.FINE );
            log.trace( "cookie.getValue(): " + client.getValue(), TraceLevel.FINE );
          }
          break;
        }
      }
    }

		HttpSession session = request.getSession(true);

    //Determine if a new session is requested and whether response sought
    String mode = request.getParameter( "request" );
    if( mode == null ){
      mode = (String)params.get( "request" );
    }
    if( "BEGIN".equals(mode) ){
      if( log.isFineTraceEnabled() ){
        log.trace( "BEGINSESSION REQUEST WAS RECEIVED", TraceLevel.FINE );
      }
      newSession = true;
    }
    else if( "CONTINUE".equals(mode) ){
      //Do nothing...
    }
    else if( log.isFineTraceEnabled() ){
      log.trace( "Received bad query string", TraceLevel.FINE );
    }


    //Determine whether a response is sought
    String response_string = request.getParameter( "response" );
    if( response_string == null ){
      response_string = (String)params.get( "response" );
    }
    if( response_string != null ){
      if( response_string.equals("READ") ){
        if( log.isFineTraceEnabled() ){
          log.trace( "A RESPONSE IS EXPECTED", TraceLevel.FINE );
        }
        finishSend = true;
      }
      else if( response_string.equals("NOREAD") ){
        //Do nothing...
      }
      else if( log.isFineTraceEnabled() ){
        log.trace( "Received bad query string", TraceLevel.FINE );
      }
    }


    //Look for protocol type in query string
    String protocol = request.getParameter( "protocol" );
    if( protocol == null ){
      protocol = (String)params.get( "protocol" );
    }
    if( protocol != null ){
      if( protocol.equals("PKIXCMP") ){
        if( log.isFineTraceEnabled() ){
          log.trace( "It's a PKIX-CMP message", TraceLevel.FINE );
        }
        pkixCmp = true;
      }
      else if( protocol.equals("PKIX4") ){
        if( log.isFineTraceEnabled() ){
          log.trace( "It's a proto PKIX4 message", TraceLevel.FINE );
        }
        pkixCmp = false;
      }
      else if( log.isFineTraceEnabled() ){
        log.trace( "Received bad query string", TraceLevel.FINE );
      }
    }


    //Assign this client a Manager
    manSock       = null;
    if( log.isFineTraceEnabled() ){
      log.trace( "id: " + id, TraceLevel.FINE );
    }

    if( id == null ){
      if( log.isFineTraceEnabled() ){
        log.trace( "id is null. Get id from session.", TraceLevel.FINE );
      }
      id = session.getId();
      if( log.isFineTraceEnabled() ){
        log.trace( "session.getId: " + id, TraceLevel.FINE );
      }

			manSock = createTransport();

      if( log.isFineTraceEnabled() ){
        log.trace( "manager created." , TraceLevel.FINE );
      }

      transports.put( id, manSock );
      timestamps.put( id, new Date() );
    }
    else {
      if( log.isFineTraceEnabled() ){
        log.trace( "id is not null: " + id, TraceLevel.FINE );
      }
      manSock = (ManagerTransport)transports.get( id );
      if( log.isFineTraceEnabled() ){
        log.trace( "get manager by id. done.", TraceLevel.FINE );
      }
      if( manSock == null ){
        if( log.isFineTraceEnabled() ){
          log.trace( "manager is null. Create a new manager.", TraceLevel.FINE );
        }

				manSock = createTransport();

        if( log.isFineTraceEnabled() ){
          log.trace( "manager created.", TraceLevel.FINE );
        }

        transports.put( id, manSock );
        timestamps.put( id, new Date() );
      }
    }

    timestamps.put( id, new Date() );

    //Begin a new Manager session if the client requested one
    if( newSession ){
      manSock.beginNewSession();
    }

    if( log.isFineTraceEnabled() ){
      log.trace( request.getQueryString()+" received from client "+id, TraceLevel.FINE );
    }


    //Check descrepancy of port versus protocol
    if( pkixCmp && port == pkix4Port ){
      if( log.isFineTraceEnabled() ){
        log.trace( "Client "+id+" requested PKIX-CMP to port "+port+" (?)", TraceLevel.FINE );
      }
    }
    else if( !pkixCmp && port == pkixCmpPort ){
      if( log.isFineTraceEnabled() ){
        log.trace( "Client "+id+" requested PKIX4 to port "+port+" (?)", TraceLevel.FINE );
      }
    }


    //Since we are sending a 200 response code, set the content type
    response.setContentType( "text/html" );
    response.setStatus( response.SC_OK );

		Cookie theCookie = new Cookie( "CLIENTID", id );


		response.addCookie( theCookie );
		if( log.isFineTraceEnabled() ){
			log.trace( "addCookie: ("+theCookie.getName()+", "+theCookie.getValue()+")", TraceLevel.FINE );
		}

    //No connection? Send error code to client and return.
    if( manSock == null ){
      if( log.isFineTraceEnabled() ){
        log.trace( "NOT CONNECTED TO MANAGER -- CANNOT FORWARD MESSAGE FROM CLIENT", TraceLevel.FINE );
      }
      response.sendError( response.SC_BAD_REQUEST, "No manager" );
      return;
    }
    if( log.isFineTraceEnabled() ){
      log.trace( "FOUND A MANAGER for this client", TraceLevel.FINE );
    }

    //Read the message as a single line from the reader
    String requestData = request.getReader().readLine();
    if( requestData == null ){

      if( log.isFineTraceEnabled() ){
        log.trace( "Request from client was null!", TraceLevel.FINE );
      }
      PrintWriter writer = response.getWriter();
      writer.println( "ACK" );
      writer.flush();
      writer.close();
      if( log.isFineTraceEnabled() ){
        log.trace( "RESPONDED to POST", TraceLevel.FINE );
      }
      return;
    }

    //Get base64 byte array
		decoded = Util.Base64Decode( Util.toASCIIBytes( requestData ) );

    if( log.isFineTraceEnabled() ){
      log.trace( "RECEIVED "+requestData.getBytes().length+" bytes from client"+"\r\n"+requestData, TraceLevel.FINE );
      log.trace( "Base64 decoded as "+decoded.length+" bytes", TraceLevel.FINE );
    }


    //Pass on the message from client to the Authority
		if( log.isFineTraceEnabled() ){
			log.trace( "Forwarding message to Authority...", TraceLevel.FINE );
		}
    try{
      manSock.dataReady( decoded );
    }
    catch( Exception e ){
      throw new IOException( "The Http Request was not formed correctly, no data will be sent: "+e.getMessage() );
    }


    if( finishSend ){
      try{
        bytes = null;

        if( pkixCmp ){
          bytes = manSock.readPKIXCMPResponse( true );
          if( log.isFineTraceEnabled() ){
            log.trace( "RECEIVED REPLY FROM MANAGER: "+bytes.length+" bytes", TraceLevel.FINE );
          }
          replies.put( theCookie.getValue(), bytes );
          if( log.isFineTraceEnabled() ){
            log.trace( "Adding to hashtable with key: " + theCookie.getValue(), TraceLevel.FINE );
            log.trace( "Hashtable contains replies for " + replies.size() + " clients", TraceLevel.FINE );
          }
        }
        else if( log.isFineTraceEnabled() ){
          log.trace( "Proto-PKIX reply requested by client, but Proto-PKIX "+
            "is no longer supported", TraceLevel.FINE );
        }
      }
      catch( Exception e ){
        if( log.isBasicTraceEnabled() ){
          log.trace( e.toString() );
          e.printStackTrace();
        }
      }
    }

    //Acknowledge the request in the body of the response
    PrintWriter writer = response.getWriter();
    writer.println( "ACK" );
    writer.flush();
    writer.close();
    if( log.isFineTraceEnabled() ){
      log.trace( "RESPONDED to POST", TraceLevel.FINE );
    }
  }

  /**
   * This method is called in the servlet's doGet.
   *
   * It looks up the client ID from the CLIENTID cookie and sends back the
   * reply stored for that client.  Sends a 400 error code if no client ID
   * is found and a 204 if no reply is stored.  An ENDSESSION request ends
   * the client's Manager session instead.
   */
  public synchronized void doGet( HttpServletRequest request, HttpServletResponse response )
    throws ServletException, IOException {
    //Who are we communicating with?
    String id = null;
    boolean isEndSession    = false;

    if( log.isFineTraceEnabled() ){
      log.entering( simpleName, "doGet" );
      log.trace( "Hashtable contains replies for " + replies.size() + " clients", TraceLevel.FINE );
    }


    //Find out session ID for this client
    id = null;
    Cookie[] cookies = request.getCookies();
    if( cookies != null ){
      for( int i = 0; i < cookies.length; i++ ){
        Cookie client = cookies[i];
        if( client.getName().equalsIgnoreCase("CLIENTID") ){
          id = client.getValue();
          if( log.isFineTraceEnabled() ){
            log.trace( "cookie.getName: " + client.getName(), TraceLevel.FINE );
            log.trace( "cookie.getValue(): " + client.getValue(), TraceLevel.FINE );
          }
          break;
        }
      }
    }

    if( id == null ){
      if( log.isFineTraceEnabled() ){
        log.trace( "Did not find a session ID for client", TraceLevel.FINE );
      }

      response.setContentType( "text/html" );
      response.sendError( response.SC_BAD_REQUEST, "No id for client" );
      if( log.isFineTraceEnabled() ){
        log.trace( "SENT SC_BAD_REQUEST BACK TO CLIENT", TraceLevel.FINE );
      }
      return;
    }


    //If the client is ending a session:
    // - end the Manager session, delete its transport, timestamp and reply
    String requestString = request.getParameter( "request" );
    if( "ENDSESSION".equals(requestString) ){
      isEndSession = true;
      if( log.isFineTraceEnabled() ){
        log.trace( "Received ENDSESSION from "+id, TraceLevel.FINE );
      }
			ManagerTransport transport = (ManagerTransport)transports.get( id );
			if( transport != null){
				transport.endSession();
			}
      transports.remove( id );
      timestamps.remove( id );
      replies.remove( id );
    }

    response.setContentType( "text/html" );
    response.setStatus( response.SC_OK );

    //If client is ending it's session, don't bother sending a reply
    PrintWriter writer = response.getWriter();
    if( !isEndSession ){
      //Obtain client's reply and get rid of it
      byte[] bytes = (byte[])replies.get( id );
      replies.remove( id );

      if( bytes == null ){
        if( log.isFineTraceEnabled() ){
          log.trace( "**** FAILED TO FIND A REPLY FOR THIS CLIENT ****", TraceLevel.FINE );
        }
        response.sendError( response.SC_NO_CONTENT, "NULL REPLY" );
      }
      else{
        if( log.isFineTraceEnabled() ){
          log.trace( "Found a reply for client "+id, TraceLevel.FINE );
        }
        PEMString pemStr = new PEMString( Util.toASCIIString( Util.Base64Encode( bytes ) ) );
        if( pemStr != null ){
          writer.println( pemStr.getPemString() );
        }
        else if( log.isFineTraceEnabled() ){
          log.trace( "FAILED to send manager reply for request "+requestString, TraceLevel.FINE );
        }
      }
    }

    writer.flush();
    writer.close();
    if( log.isFineTraceEnabled() ){
      log.trace( "RESPONDED to GET", TraceLevel.FINE );
    }
  }


  /**
   * Attempts to connect to a Manager at port and ipAddress.
   *
   * @throws UnavailableException if Can't connect
   */
  private synchronized void connect() throws UnavailableException {
  ManagerTransport transport;
    try {
      if (user == null){
        transport = new ManagerTransport( managerIP, port );
        if( log.isFineTraceEnabled() ){
          log.trace( "Attempting connection to Manager at "+managerIP+":"+port, TraceLevel.FINE );
        }
      }
      else{
        transport = user.getManagerTransport();
        if( log.isFineTraceEnabled() ){
          log.trace( "Attempting connection to Manager using User at "+
            transport.getAddress(), TraceLevel.FINE );
        }
      }
    }
    catch( Exception e ){
      throw new UnavailableException( servlet, e.getMessage() );
    }

    if ( transport != null ){
      transport.beginNewSession();
      if( log.isFineTraceEnabled() ){
        log.trace( "CONNECTED !", TraceLevel.FINE );
      }
      transport.endSession();
    }
    else{
      if( log.isFineTraceEnabled() ){
        log.trace( "NOT CONNECTED !", TraceLevel.FINE );
      }
      throw new UnavailableException( servlet, "*** MANAGER REFUSED CONNECTION  ***" );
    }
  }
}
