package iaik.security.ssl;

import com.solrator.toolkit.util.ByteArray;

import java.io.IOException;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.Enumeration;

import javax.crypto.interfaces.DHPublicKey;

/**
 * This class implements the SSL Handshake Protocol from the server's point of view.
 */
class ServerHandshake extends Handshake {

  /**
   * The cipher suites the client supports.
   */
  private CipherSuiteList cipherSuites;

  /**
   * The compression methods the client supports.
   */
  private CompressionMethod[] compressionMethods;

  /**
   * Private key of this server.
   */
  private PrivateKey serverPrivateKey = null;

  /**
   * Indicates a renegotiation has been initiated which is not complete yet.
   */
  private boolean renegotiationPending = false;

  /**
   * SSL server context.
   */
  private SSLServerContext serverContext;

  /**
   * Protocol version requested by the client, used for the RSA client key exchange.
   */
  private int clientVersion = 0;
  
  /**
   * Whether or not -insecure- renegotiation is permitted even if the
   * peer does NOT support the secure renegotiation indication extension.
   * Default is NOT to allow unbound legacy renegotiation.
   */
  private boolean unboundRenegotiationAllowed = false; 
  
  private byte[] requestedCertTypes = null;
  private boolean clientCertificateReceived = false;
  
  /**
   * @param connection the transport connection
   */
  ServerHandshake(SSLTransport connection) {
    super(connection);
    serverContext=(SSLServerContext)context;
    if (serverContext.getRequestClientCertificate()) {
      // Mode 2 makes sendServerHandshake send a certificate request and makes receiveMessages
      // demand a certificate message.
      clientAuthMode=2;
    }
  }



  /**
   * Sends the Server Handshake.
   * @exception IOException if an IO-error occurs.
   */
  void sendServerHandshake() throws IOException {
    // Alerts go out as handshake records while this method runs. The previous content type is
    // restored on each normal return.
    int oldLevel=alerts.getContentType();
    alerts.setContentType(22);

    switch (state) {
    case 1:
      log.debug("Sending server_hello handshake message.");
      if (!resumed) {
        // the server's enabled cipher suites
        CipherSuiteList myCipherSuites=context.getEnabledCipherSuiteList();
        String mode = System.getProperty("com.solrator.toolkit.ssl.ciphersuite","notSet");
        if (mode.equalsIgnoreCase("preferStreamCiphers")) {
          // Only the client's list is re-sorted, which changes the preference order that the loop
          // below follows.
          cipherSuites=SSLContext.sortCipherSuites(cipherSuites,false);
        }

        // store for later use:
        log.clientCipherSuites=cipherSuites;
        // select cipher suite to use
        boolean cipherSuiteFound=false;
        Enumeration e=cipherSuites.elements();
        // Walks the client's list in its own order, so the first suite that both sides enable and
        // the credentials can serve wins.
        while (cipherSuiteFound==false&&e.hasMoreElements()) {
          CipherSuite sel=(CipherSuite)e.nextElement();
          if (myCipherSuites.contains(sel)) {
            // check whether the current chain supports this cipher suite
            if (isCipherSuiteUsable(sel.getKeyExchangeAlgorithm())) {
              session.cipherSuite=sel;
              cipherSuiteFound=true;
            }
          }
        }
        if (cipherSuiteFound==false) {
          alerts.sendAlert(2, 40);
          throw new SSLException(
                                 "No common cipher suites:  No matching Ciphersuite found "+
                                 "in client ciphersuite list:  Make sure server credentials "+
                                 "have been set.");
        }

        // the server's enabled compression methods
        CompressionMethod[] myCompressionMethods=context.getEnabledCompressionMethods();
        log.enabledCompressionMethods=myCompressionMethods;
        boolean compressionFound=false;
        // The outer loop runs over the server's list, so the server's order decides. The instance
        // stored is the one from the client's list.
        for (int i=0; i<myCompressionMethods.length&&!compressionFound; i++) {
          for (int k=0; k<compressionMethods.length&&!compressionFound; k++) {
            if (myCompressionMethods[i].equals(compressionMethods[k])) {
              session.compressionMethod=compressionMethods[k];
              compressionFound=true;
            }
          }
        }
        // An empty or disjoint client list is not an error; the session simply gets no
        // compression.
        if (!compressionFound) {
          // no common method: fall back to no compression
          session.compressionMethod=new NullCompression();
        }
      }
      log.debug("Selecting CipherSuite: "+session.getCipherSuite().getName());
      log.debug("Selecting CompressionMethod: "+
                            session.getCompressionMethod().getName());

      // now initialize the algorithms
      cipherSuite=session.getCipherSuite();
      keyExchange=cipherSuite.getKeyExchangeAlgorithm();
      compression=session.getCompressionMethod();

      HandshakeWriter writer=new HandshakeWriter(session,context);
      // First Send Server Hello
      
      // If secure renegotiation send the extension
      if (secureRenegotiation) {
        HelloExtension renegotiationExt = new HelloExtension(SslExtension.RENEGOTIATION_INFO);
        // On a renegotiation the extension carries client_verify_data followed by
        // server_verify_data from the previous handshake. On the initial handshake the data stays
        // empty.
        if (renegotiation) {
          // build the data part of the renegotiation_info hello extension:
          ByteArray hsHash = new ByteArray();
          hsHash.append(clientVerifyData);
          hsHash.append(serverVerifyData);
          renegotiationExt.setData(hsHash.getArray());
        }
        ExtensionList list=new ExtensionList();
        list.add(renegotiationExt);
        writer.setExtensions(list);
        log.debug("Sending secure_renegotiation extension");
      }
      
      // send server hello message
      handshakeData=writer.getRandom();
      sendMessage(writer);
      // On resumption the keys come from the cached master secret. The server then falls through
      // to send ChangeCipherSpec and Finished right away.
      if (resumed) {
        // key generation
        masterSecret = session.getMasterSecret();
        deriveKeys();

        flushRecord(22);
        state=3;
        break;
      }

      // if this is the null key-exchange, continue
      if (keyExchange.equals("NULL")) {
        readKey = null;
        writeMacKey = null;
        readIv  = null;
        writeIv = null;

        flushRecord(22);

        state=3;
        break;
      }

      state=2;

      X509Certificate[] chain=null;
      KeyExchangeMessage km=null;

      // generate key exchange parameters:
      serverKeyExchangeNeeded=true;
      if (keyExchange.startsWith("RSA")) {
        // Whether a server_key_exchange is sent follows from the certificate's key. If the RSA
        // encryption credentials are missing, the NullPointerException forces a temporary RSA key
        // instead.
        try {
          // a NullPointerException means no RSA encryption credentials are set
          chain=serverContext.getCertificateChain(257);
          // do we need temporary keys?
          serverKeyExchangeNeeded=Utils.needsTemporaryKey(cipherSuite,chain[0].getPublicKey());
        } catch (NullPointerException e) {
          serverKeyExchangeNeeded=true;
        }
        if (serverKeyExchangeNeeded) {
          // send a temporary RSA key in the server_key_exchange message
          chain=serverContext.getCertificateChain(1);
          km=new RsaKeyExchange(cipherSuite, clientExtensions, handshakeData, 
                                log);
          km.prepare(serverContext);
        }
      } else if (keyExchange.startsWith("DHE")) {
        // DHE
        if (keyExchange.startsWith("DHE_RSA")) {
          chain=serverContext.getCertificateChain(1);
        } else if (keyExchange.startsWith("DHE_DSS")) {
          chain=serverContext.getCertificateChain(2);
        }
        km=new DheKeyExchange(cipherSuite, clientExtensions, handshakeData, log);
        km.prepare(serverContext);
        serverPrivateKey=(PrivateKey)km.getPrivateKey();
      } else if (keyExchange.startsWith("DH_anon")) {
        km=new DheKeyExchange(cipherSuite, clientExtensions, handshakeData, log);
        km.prepare(serverContext);
        serverPrivateKey=(PrivateKey)km.getPrivateKey();        
      } else if (keyExchange.startsWith("DH")) {
        // DH
        // static DH key taken from the server credentials
        KeyAndCert kc;
        if (keyExchange.startsWith("DH_RSA")) {
          kc=serverContext.getServerCredentials(3);
        } else { // DH_DSS
          kc=serverContext.getServerCredentials(4);
        }
        chain=kc.getCertificateChain();
        serverPrivateKey=kc.getPrivateKey();
        // With static DH the certificate carries the DH key, so no server_key_exchange is sent and
        // the private key comes straight from the credentials.
        serverKeyExchangeNeeded=false;
      } else {
        alerts.sendAlert(2, 80);
        throw new SSLException("Unsupported key exchange algorithm "+
                               keyExchange);
      } // switch key exchange algorithm

      if (chain!=null) {
        log.debug("Sending certificate handshake message with server certificate...");

        // store chain in session
        session.localCertificates=chain;
        log.localCertificates=chain;
        sendMessage(new SSLCertificate(chain));
      }

      // send server_key_exchange
      if (serverKeyExchangeNeeded) {
        log.debug("Sending server_key_exchange handshake message...");
        sendMessage(km);
      }

      // send certificate request
      if (clientAuthMode==2) {
        log.debug("Sending certificate_request handshake message...");
        // An anonymous suite sends no certificate request. The client is treated as having no
        // certificate, so verification runs with a null chain.
        if (keyExchange.startsWith("DH_anon")) {
          log.debug("Client authentication not available for DH_anon, assuming no certificate.");
          verifyClientCertificate((X509Certificate[])null);
        }
        else {
          sendMessage(createCertificateRequest());  
        }
      }

      // send server_hellodone
      log.debug("Sending server_hello_done handshake message...");
      sendMessage(new ServerHelloDone());

      flushRecord(22);
      alerts.setContentType(oldLevel);
      return;

    case 3:
      break;

    default:
      // error
      flushRecord(22);
      alerts.setContentType(oldLevel);
      return;
    }

    // Reached only from state 3: right after the server hello on resumption, or after the client's
    // Finished in a full handshake.
    log.debug("Sending change_cipher_spec message...");
    alerts.writeByte(1);

    flushRecord(20);
    // now activate the cipher spec
    alerts.activateCipher(writeMacKey,writeIv,
                          cipherSuite.getCipherAlgorithm(),compression);

    state=4;

    log.debug("Sending finished message...");
    EventServerTransaction sf=new EventServerTransaction(computeFinished(1));
    sendMessage(sf);
    // Kept together with clientVerifyData so the next renegotiation hello can be checked and
    // answered.
    serverVerifyData = sf.getVerifyData();
    
    state=3;
    SSLCounter.getInstance().trigger(5);
    flushRecord(22);
    alerts.setContentType(oldLevel);

  }


  /**
   * Processes the ClientHello message.
   *
   * @param ch the ClientHello message sent by the client
   * @exception IOException if an IO-error occurs.
   */
  void processClientHello(ClientHello ch) throws IOException {
    // The version the client offered, not the negotiated one, is later handed to the RSA premaster
    // secret recovery.
    clientVersion = ch.getClientVersion();
    // The client's version is kept for the RSA client key exchange.
    int selectedVersion=Utils.selectVersion(clientVersion,
      context.getMaximumAllowedProtocolVersion());
    log.debug("Client requested SSL version "+
                          Utils.versionToString(clientVersion)+
                          ", selecting version "+
                          Utils.versionToString(selectedVersion)+".");
    setVersion(selectedVersion);
    if (!context.isAllowedProtocolVersion(selectedVersion)) {
      alerts.sendAlert(2, 70);
      throw new SSLException("Client requested SSL version "+
                             Utils.versionToString(selectedVersion)+
                             " not enabled or not valid!");
    }
    reader.setVersion(selectedVersion);
    if (!ch.getSessionId().isEmpty()) {
      log.debug("Client is trying to resume session " +ch.getSessionId().asString());
    }
    // store client's cipher suites and compression suites for later use.
    cipherSuites=ch.getCipherSuites();
    compressionMethods=ch.getCompressionMethods();

    // 3a. for all renegotiations
    // verify that the empty renegotiation info ciphersuite is NOT included.
    if (renegotiation) {
      // A renegotiation hello must never carry the empty renegotiation info SCSV.
      if (cipherSuites.contains(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV)) {
        alerts.sendAlert(2, 40);
        throw new SSLException("Client renegotiation hello contains unexpected "+
                               "TLS_EMPTY_RENEGOTIATION_INFO_SCSV cipher");
      }
      // 3b. if the previous connection was secure
      // verify that the renegotiation extension is present and that it contains the correct data
      if (secureRenegotiation) {
        if (!ch.getExtensions().contains(SslExtension.RENEGOTIATION_INFO)) {
          alerts.sendAlert(2, 40);
          throw new SSLException("Client renegotiation hello does not contain renegotiation_info");
        }
        HelloExtension renegotiationInfoExtension = ch.getExtensions().get(SslExtension.RENEGOTIATION_INFO);
        // In a secure renegotiation the client's renegotiation_info must equal the
        // client_verify_data of the last Finished. Any mismatch aborts with handshake_failure.
        if (!new ByteArray(renegotiationInfoExtension.getData()).isEqual(clientVerifyData)) {
          alerts.sendAlert(2, 40);
          throw new SSLException("Client renegotiated connection info value "+
              "does not match client_verify_data");
        }
      } else {
      // 3c. if the previous connection was not secure
      // verify that the renegotiation extension is NOT present unless the test mode is enabled
        if (!unboundRenegotiationAllowed) {
          alerts.sendAlert(2, 40);
          throw new SSLException("Legacy (insecure) renegotiation is not permitted");
        } else {
          // Test mode lets a legacy renegotiation hello carry renegotiation_info.
          if (!insecureRenegotiationTest && ch.getExtensions().contains(SslExtension.RENEGOTIATION_INFO)) {
            alerts.sendAlert(2, 40);
            throw new SSLException("Client legacy renegotiation hello contain unexpected renegotiation_info");
          }
        }
      }
    } else  {
      // 4. IF THIS IS NOT A RENEGOTIATION...
      // 4a. check whether client requested secure renegotiation or indicated support with the TLS empty renego scsv
      if (ch.getExtensions().contains(SslExtension.RENEGOTIATION_INFO)) {
        // set supported secure in hs
        secureRenegotiation = true;
        // initial handshake: the renegotiated_connection field must be empty
        if (ch.getExtensions().get(SslExtension.RENEGOTIATION_INFO).getLength() != 0) {
          alerts.sendAlert(2, 40);
          throw new SSLException("Client initial hello contains renegotiated_connection field with unexpected data");
        }
      } else if (cipherSuites.contains(CipherSuite.TLS_EMPTY_RENEGOTIATION_INFO_SCSV)) {
        secureRenegotiation = true;
      } else {
        secureRenegotiation = false;
      }  
      // Test mode overrides whatever the client indicated, so the server behaves as if the client
      // had no secure renegotiation support.
      if (insecureRenegotiationTest) {
        secureRenegotiation = false;
        log.debug("Server insecure renegotiation test mode enabled");
      }
      log.debug("Client supports secure renegotiation = "+secureRenegotiation);
    }
    // 4b. Get the SessionID
    session=null;
    SessionManager 
      sm=context.getSessionManager();
    if (sm!=null) {
      // ask session manager for a session
      session=sm.getSession(log,ch.getSessionId());
    }
    // check whether that protocol version still is valid
    if (session!=null&&
      session.version!=selectedVersion) {
      session=null;
    }

    // if no session, create new one
    if (session==null) {
      // if there was none, then this is a new session
      session=new Session(context.getRandomGenerator(),
                                selectedVersion);

      resumed=false;
      log.debug("Creating new session "+
                            session.getSessionId().asString());
      /* dump client ciphersuite list: */
      log.debug("CipherSuites supported by the client:");
      Enumeration e=cipherSuites.elements();
      while (e.hasMoreElements()) {
        log.debug(e.nextElement().toString());
      }

      /* Dump compression methods: */
      log.debug("CompressionMethods supported by the client:");
      for (int i=0; i<compressionMethods.length; i++) {
        log.debug(compressionMethods[i].getName());
      }

    } else {
      log.debug("Resuming previous session...");
      resumed=true;
    }

    // Holds the client hello random, which is passed on to the key exchange messages.
    clientExtensions=ch.getRandom();    
  } // processClientHello()


  /**
   * Process client messages. Handles the states waiting for the client hello,
   * the client key exchange and the client finished message.
   *
   * @param doRead whether a new record is read first
   * @exception IOException if an IO-error occurs.
   */
  void receiveMessages(boolean doRead) throws IOException {
    int handshakeType;
    boolean finished=false;
    boolean keyExchangeReceived=false;
    int newState=0;
    X509Certificate[] chain=null;
    int keyType=256;

    do {
      if (doRead) {
        int contentType=readRecordType();
        // A v2 client hello is parsed and the call returns at once, without looping over further
        // messages.
        if (contentType==257&&
          state==1) {
          log.debug("Received v2 client hello message.");
          processClientHello(new ClientHello(reader,
                                               2));
          reader.setLimits(readLimit,writeLimit);                          
          // protocol version has been set in processClientHello:
          return;
        }

        // A client ChangeCipherSpec in a full, non-NULL handshake is rejected unless the client
        // key exchange arrived and any unverified client certificate was followed by
        // certificate_verify. Because finished is still false, the loop then reads the next
        // record.
        if (contentType==20) {
          if (!resumed&&
            !keyExchange.equals("NULL")) {
            if (clientAuthMode==3) {
              alerts.sendAlert(2, 40);
              throw new SSLException("Client didn't send a certificate verify.");
            }

            if (!keyExchangeReceived) {
              alerts.sendAlert(2, 40);
              throw new SSLException("Client didn't send client key exchange message.");
            }
          }
          continue;
        }

        if (contentType!=22) {
          alerts.sendAlert(2, 10);
          throw new SSLException("Unexpected message: "+
                                 HandshakeType.getName(contentType));
        }
      }

      EventServerTransaction sf;
      SSLCertificate sc;
      PrivateKey rsaKey;
      while (reader.available()>0) {
        handshakeType=reader.readHandshakeType();

        switch (state) { // what have we done so far

        case 1:

          if (handshakeType!=1) {
            alerts.sendAlert(2, 10);
            throw new SSLException("First message not ClientHello.");
          }
          log.debug("Received v3 client_hello handshake message.");
          processClientHello(new ClientHello(reader,
                                               768));
          finished=true;
          newState=1;
          break;

        case 2:
          newState=2;
          switch (handshakeType) {
          case 11:
            log.debug("Received certificate handshake message with client certificate.");
            clientCertificateReceived = true;
            sc=new SSLCertificate(reader);
            // An empty certificate message leaves chain null and keyType 256, so
            // verifyClientCertificate below is called with null.
            if (sc.getChainLength()==0) {
              log.debug("Certificate message is empty, client has no certificate.");
            } else {
              chain=sc.getCertificateChain();
              clientAuthMode = 3;
              keyType=Utils.getCertificateType(chain[0]);
              int keySize=Utils.getKeyLength(chain[0]);
              log.debug("Client sent a "+keySize+" bit "+Utils.certTypeToString(keyType)+" certificate, chain has "+chain.length+" elements.");
              // check if we allow this certificate type
              if (!Utils.isRequestedType(keyType,requestedCertTypes)) {
                alerts.sendAlert(2, 43);
                throw new SSLException("Client certificate is not of the requested types!");
              } 
            }
            // Types 1 and 2 are verified only after certificate_verify shows possession of the
            // key. Other types, such as 3 and 4 whose DH key enters the key exchange, are verified
            // on arrival and move the mode to 4.
            if ((keyType != 1) && (keyType != 2) ) {
              verifyClientCertificate(chain);
            }
            break;
          case 16:
            log.debug("Received client_key_exchange handshake message.");
            // When a certificate was requested (mode 2), a certificate message, even an empty one,
            // must come before the key exchange.
            if (clientCertificateReceived == false && clientAuthMode == 2) {
              alerts.sendAlert(2, 40);
              throw new SSLException("Received no client certificate message though required");
            }
            //Recover premaster secret.

            rsaKey=null;
            byte[] premasterSecret;
            if (keyExchange.startsWith("RSA")) {
              PkiSession pkiSession=new PkiSession(reader,
                                                   serverContext.getRandomGenerator(),
                                                   handshakeRandom,
                                                   clientVersion);
              // The private key must match what was sent: the temporary key pair if a
              // server_key_exchange went out, otherwise the certificate's own key.
              if (serverKeyExchangeNeeded) {
                int certType=1;
                // temp. private key to use
                if (keyExchange.equals("RSA_EXPORT")) {
                  certType=0;
                }
                rsaKey=((KeyPair)serverContext.getTemporaryKeyPair(
                                                    log,certType)).getPrivate();
              } else {
                rsaKey=serverContext.getPrivateKey(257);
              }

              try {
                premasterSecret=pkiSession.getPreMasterSecret(rsaKey);
              } catch (SSLException e) {
                // A failure to recover the premaster secret is reported with alert 80 and the
                // original exception is rethrown.
                alerts.sendAlert(2, 80);                                            
                throw e;
              }
            } else if (keyExchange.startsWith("DH")) {
              DhClientKeyExchange kx=new DhClientKeyExchange(reader);
              // For fixed-DH client certificates, the client's public value is taken from its
              // certificate.
              if ((keyType==3)||
                  (keyType==4)) {
                kx.setPublicValue(((DHPublicKey)chain[0].getPublicKey()).getY());
              }
              premasterSecret=kx.getPreMasterSecret(serverPrivateKey);
            } else {
              alerts.sendAlert(2, 80);
              throw new SSLException("Unsupported key exchange algorithm "+
                                     keyExchange);
            }
            computeMasterSecret(premasterSecret);
            deriveKeys();
            keyExchangeReceived=true;
            // With a received but unverified client certificate (mode 3), the state stays 2, so a
            // certificate_verify is still expected.
            if (clientAuthMode!=3) {
              newState=3;
            }
            break;
          case 15:
            log.debug("Received certificate_verify handshake message.");
            // certificate_verify is only accepted after a non-empty certificate message whose
            // chain was not yet verified.
            if (clientAuthMode==3
                &&chain!=null) {
              CertificateVerify cv=new CertificateVerify(reader);
              // check client's certificate verify message
              boolean verify=cv.verify(chain[0].getPublicKey(),
                                               this);
              if (!verify) {
                alerts.sendAlert(2, 42);
                throw new SSLException("Certificate verify message signature error!");
              } else {
                verifyClientCertificate(chain);
                newState=3;
              }
            } else {
              alerts.sendAlert(2, 40);
              throw new SSLException("Client sends certificate verify but no certificate.");
            }
            break;
          default:
            // unknown message type
            alerts.sendAlert(2, 80);
            throw new SSLException("Unknown handshake type: "+handshakeType);
          }
          break;
        case 4:
          if (handshakeType!=20) {
            alerts.sendAlert(2, 10);
            throw new SSLException("Expected finished handshake message.");
          }
          log.debug("Received finished message.");
          newState=3;
          finished=true;
          sf=new EventServerTransaction(reader);
          if (sf.verify(computeFinished(2))) {
            // Stored only after the hash matched. processClientHello compares the
            // renegotiation_info of the next renegotiation hello against this value.
            clientVerifyData = sf.getVerifyData();
          } else {
            alerts.sendAlert(2, 51);
            throw new SSLException("Bad hash in Finished message.");
          }

          // time to send the server finished message.
          break;
        default:
          // unknown message type
          alerts.sendAlert(2, 40);
          throw new SSLException("Client sent unexpected handshake message: "+handshakeType);
        }
        // set the read/write limit
        reader.setLimits(readLimit, writeLimit);
                
      }
      // set final state
      state=newState;

    } while (finished==false);

  }


  /**
   *  Create the certificate request.
   *
   * @return certificate request
   */
  private CertificateRequest2 createCertificateRequest() throws IOException {
    byte[] certsTmp=null;
    // When a TrustDecider is set, both the types and the principals must be configured; otherwise
    // no request can be built and the handshake aborts.
    if (trustDecider!=null) {
      Principal[] 
      trustedPrincipals=serverContext.trustedPrincipals;
      byte[] trustedCertTypes=serverContext.trustedCertificateTypes;
      if (trustedCertTypes!=null&&trustedPrincipals!=null) {
        certsTmp=trustedCertTypes;
        requestedCertTypes=certsTmp;
      } else {
        alerts.sendAlert(2, 80);
        throw new SSLException("Configuration error: CertificateRequest information missing.");
      }
      return new CertificateRequest2(certsTmp,trustedPrincipals);
    } else {
      // generate the list of ca-distinguished names
      Principal[] caDN=null;
      ChainVerifier
        cv=context.getChainVerifier();
      if (cv!=null) {
        caDN=cv.getTrustedPrincipalsArray();
      }
      // With no verifier or no trusted principals, the request carries an empty authority list.
      if (caDN==null) {
        caDN=new Principal[0];
      }

      int[] allowedCertTypes=serverContext.getAllowedCertificateTypes();
      // reduce the allowed certificate types to the supported ones;
      // for RSA key exchange only RSA certificate types are requested
      int[] filter=new int[allowedCertTypes.length];
      int filterIndex=0;
      for (int i=0;i<allowedCertTypes.length; i++) {
        int entry=allowedCertTypes[i];
        // skip unsupported certificate types
        if (Utils.isSupportedCertificateType(entry)) {
          if (!keyExchange.startsWith("RSA")) {
            filter[filterIndex++]=entry;
            continue;
          }
          // Is a RSA key exchange
          if ((entry==1)||
            (entry==2)) {            
            filter[filterIndex++]=entry;
          }
        }
      }
      // Copy out into a properly sized buffer
      certsTmp=new byte[filterIndex];
      for (int i=0; i<certsTmp.length; i++) {
        certsTmp[i]=(byte)filter[i];
      }    
      // remembered for checking the type of the client certificate
      requestedCertTypes=certsTmp;
      return new CertificateRequest2(certsTmp,caDN);
     }
  }


  /**
   * Verify the client certificate with the TrustDecider or ChainVerifier.
   *
   * @param chain the client certificate chain
   */
  void verifyClientCertificate(X509Certificate[] chain)
                                                       throws IOException {
    // A TrustDecider, if set, takes the place of the ChainVerifier. Mode 4 marks an accepted chain
    // and mode 5 a rejected one. A rejected chain is logged but never stored in the session.
    if (trustDecider!=null) {
      if (trustDecider.isTrustedPeer(new SSLCertificate(chain))) {
        session.peerCertificates=chain;
        log.peerCertificates=chain;
        clientAuthMode=4;
      } else {
        log.peerCertificates=chain;
        clientAuthMode=5;
        alerts.sendAlert(2, 42);
        throw new SSLException("Client certificate rejected by TrustDecider.");
      }
    } else {
      ChainVerifier cv=context.getChainVerifier();
      // Without a ChainVerifier the chain is accepted as it is.
      if (cv!=null&&!cv.verifyChain(chain,log)) {
        log.peerCertificates=chain;
        clientAuthMode=5;
        alerts.sendAlert(2, 42);
        throw new SSLException("Client certificate rejected by ChainVerifier.");
      }
      // keys verified...
      session.peerCertificates=chain;
      log.peerCertificates=chain;
      clientAuthMode=4;
    }

  }

  /**
   * Executes the handshake, including writing/receiving information
   * from/to the client.
   *
   * @exception IOException if an IO-error occurs.
   */
  @Override
  void runHandshake() throws IOException {
    // While a renegotiation is pending, the first pass handles the data already in the reader
    // instead of reading a new record.
    receiveMessages(!renegotiationPending); // .. if not in middle of renegotiation
    sendServerHandshake();
    receiveMessages(true);
    // For a full handshake, the client's ChangeCipherSpec and Finished are read above before the
    // server sends its own. On resumption the server already sent its Finished in the first call,
    // so no second send follows.
    if (!resumed&&
      !keyExchange.equals("NULL")) {
      sendServerHandshake();
    }
  }

  /**
   * Process renegotiations.
   *
   * @param wait true to wait for client-sent renegotiations, false to renegotiate immediately.
   * @exception IOException if an IO-error occurs.
   */
  @Override
  void renegotiate(boolean wait) throws IOException {
    // check if server allows insecure renegotiation for backwards compatibility.
    unboundRenegotiationAllowed = System.getProperty("iaik.security.ssl.serverAllowUnboundRenegotiate",
        "false").equalsIgnoreCase("true");    
    alerts.flush();

    // A true wait only marks the renegotiation as pending. The next handshake then starts on data
    // already read.
    renegotiationPending=wait;
    if (!wait) {
      // Sending hello_request is refused unless the last handshake negotiated secure renegotiation
      // or the system property allows unbound renegotiation.
      if (!secureRenegotiation & !unboundRenegotiationAllowed) {
          throw new IOException("Legacy (unsafe) SSL Renegotiation is not permitted");
      } else {
          log.debug("Sending hello_request handshake message to initiate renegotiation...");
          sendMessage(new HelloRequest());
          // send request immediately
          flushRecord(22);
      }
    }
    completeRenegotiation();
    
  }
  
  /**
   * Checks whether the cipher suite can be used with the given server key material
   * @param keyExchange the key exchange
   * @return whether it is usable
   */
  private boolean isCipherSuiteUsable(String keyExchange) {
    boolean result = false;
    KeyAndCert keyAndCert = null;
    
    // The exact match lets the RSA_EXPORT variants reach the next branch.
    if (keyExchange.equals("RSA")) {
      keyAndCert = loadCredentials(257);
    } else if (keyExchange.startsWith("RSA_EXPORT")) {
      keyAndCert = loadCredentials(257);
      // check keysize for RSA_EXPORT
      if (keyAndCert != null) {
        BigInteger modulus = ((RSAPublicKey)keyAndCert.getCertificateChain()[0].getPublicKey()).getModulus();
        // Export suites can use an RSA key of at most 512 bits directly. A larger one, e.g. 1024
        // bits, makes the suite depend on the credentials loaded with type 1.
        if (modulus.bitLength() <= 512) {
          return true;
        }
      }
      keyAndCert = loadCredentials(1);
    } else if (keyExchange.startsWith("DHE_DSS")) {
      keyAndCert = loadCredentials(2);
    } else if (keyExchange.startsWith("DHE_RSA")) {
      keyAndCert = loadCredentials(1);
    } else if (keyExchange.equals("DH_DSS")) {
      keyAndCert = loadCredentials(4);
    } else if (keyExchange.equals("DH_RSA")) {
      keyAndCert = loadCredentials(3);
    } else  if (keyExchange.startsWith("DH_anon")) {
        // Anonymous DH needs no server credentials.
        result = true;
    }
    
    if ((result == false) && (keyAndCert != null)) {
      result = true;
    }
    return (result);
  }
  
  /**
   * Loads the credentials for the given cipher suite
   * @param cipherSuiteType the type
   * @return the credentials
   */
  private KeyAndCert loadCredentials(int cipherSuiteType) {
    try {
      // A NullPointerException from the context is taken to mean that no credentials are set, and
      // gives null.
      return (serverContext.getServerCredentials(cipherSuiteType));
    } catch (NullPointerException e) {
      return (null);
    }
  }

  /**
   * Whether or not insecure renegotiation is permitted, for testing only.
   * It disables the secure renegotiation indication of the server.
   * DEFAULT is false
   * 
   * @param value
   */
  static private boolean insecureRenegotiationTest = false;
  static void setInsecureRenegotiationTest(boolean value) {
    insecureRenegotiationTest = value;
  }
  

    
}
