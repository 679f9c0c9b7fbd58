/*
 * Runs a pooled HTTP or SSL server that answers directory attribute requests and, when a root
 * folder is set, file requests. The constructor must run first: loadConfig fills the static fields
 * (port, SSL flags, trace levels, logStream, pool size) that run(), log() and every ClientHandler
 * read, since ClientHandler extends this class to share them. run() starts initialHandlers handler
 * threads, then accepts connections and passes each one to an idle handler through setSocket,
 * creating a new handler when none is idle. Handlers put themselves back into idleHandlers, which
 * is guarded by its own monitor. shutdown() sets shuttingDown, wakes the blocked accept with a
 * local connection, waits for the pool to refill and then wakes each handler with a null socket so
 * that it ends.
 */
package com.solrator.toolkit.util;

import com.solrator.toolkit.User;
import com.solrator.toolkit.credentials.PKCS12Reader;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.ssl.EntrustChainVerifier;
import com.solrator.toolkit.ssl.EntrustSessionManager;
import com.solrator.toolkit.x509.LdapDirectory;
import com.solrator.toolkit.x509.directory.JNDIDirectory;

import iaik.security.ssl.CipherSuiteList;
import iaik.security.ssl.KeyAndCert;
import iaik.security.ssl.SSLServerContext;
import iaik.security.ssl.SSLServerSocket;
import iaik.x509.X509Certificate;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Properties;
import java.util.Vector;

import javax.naming.NamingException;

/**
 * Web server that serves attributes of an LDAP directory and, if a root folder
 * is configured, files, over HTTP or SSL. The configuration is read from a
 * properties file.
 */

class ProxyServer extends Thread {
    /** user whose keys and certificates are used for SSL connections */
    static User user;

    /** flag set to true when server is stopping */
    static boolean shuttingDown = false;

    /** where server output will be written. By default, stdout */
    static PrintStream logStream = null;

    /** if non-null, the name of file to which messages are logged */
    final static String logFile = null;

    /** folder with files to be served /dir/ */
    static File rootFolder;

    /** maximum number of milliseconds for HTTP connections */
    static int socketTimeout = 0;

    /** number of HTTP handler threads to start at startup */
    static int initialHandlers = 10;

    /** number of connections between garbage collections */
    static int gcInterval = 200;

    /** time period (in secs)during which SSL sessions may be resumed */
    static int resumePeriod = 120;

    /** time interval (in secs) at which SSL session cache will be resized */
    static int cachePeriod = 60;

    /** port on which to listen for HTTP/HTTPS connections */
    static int port = 0;

    /** whether client authentication is required */
    static boolean clientAuth = false;

    /** The directory for looking up requested DNs **/
    protected static LdapDirectory m_directory = null;
    /**
     * Host and port text taken by parseDirectoryUrl from the directory URL and used only in
     * messages; ldapPort is "-1" when the URL names no port, because URL.getPort returns -1 in
     * that case.
     */
    private static String ldapHost;
    private static String ldapPort;

    /** trace level for messages: client requests, server activity */
    static int messageTrace = 0;

    /** the SSL module will trace handshakes */
    static int sslTrace = 0;

    /** trace level for thread activity and memory */
    static int threadTrace = 0;

    /** is communication secure, using SSL? */
    static boolean sslEnabled = false;

    /** types of files to be served */
    static Properties mimeTypes = new Properties();

    /** list of idle handler threads, each waiting for a request */
    static Vector idleHandlers = new Vector();

    /** number of requests received since last garbage collection */
    private static long gcCounter;

    /**
     * The listener thread runs at this priority, and handler threads run at MAX_PRIORITY -
     * MAX_PRIORITY + 1, which is 1.
     */
    private final static int MAX_PRIORITY = 10;

    /**
     * Used implicitly by ClientHandler's constructor; it loads no configuration, so handlers rely
     * on the statics already filled by the other constructor.
     */
    ProxyServer() {
    }

    ProxyServer(final String configFile, final User user)
            throws IOException, UserFatalException {
        // The static user is set only when SSL is enabled, and createSslServerSocket reads it to
        // build the server credentials.
        try {
            loadConfig(configFile);
            if (sslEnabled) {
                if ((user != null) && user.isLoggedIn()) {
                    ProxyServer.user = user;
                } else {
                    throw new UserFatalException(
                            "Must supply a User to receive SSL connections");
                }
            }
            return;
        } catch (final Exception e) {
            // If loadConfig failed before it read the "trace" property, messageTrace is still 0
            // here and nothing is printed.
            if (messageTrace > 0) {
                print("Failed to load SSL LDAP server properties file: "
                        + e.toString());
            }
            // Configuration errors, including NumberFormatException from parseInt and the
            // UserFatalException above, reach the caller as an IOException that carries only the
            // message text. The Error thrown for a missing root folder is not an Exception, so it
            // passes through unwrapped.
            throw new IOException(e.toString());
        }
    }

    /**
     * Starts the server: {@code ProxyServer <properties file> [<directory host:port> | - [<PKCS#12 file> <password>]]}.
     * The directory serves the attribute requests; with SSL=true the server's keys and certificates
     * are those of the User logged in from the PKCS#12 file.
     */
    public static void main(final String[] args) throws Exception {
        if (args.length < 1) {
            print("usage: ProxyServer <properties file> [<directory host:port> | - [<PKCS#12 file> <password>]]");
            return;
        }
        User user = null;
        // A User is built only when a PKCS#12 path (args[2]) and a password (args[3]) are both
        // given; with fewer arguments and SSL=true, the constructor throws.
        if (args.length >= 4) {
            user = new User();
            final InputStream p12 = new FileInputStream(args[2]);
            try {
                user.login(new PKCS12Reader(p12), new SecureStringBuffer(new StringBuffer(args[3])));
            } finally {
                p12.close();
            }
        }
        final ProxyServer server = new ProxyServer(args[0], user);
        // A "-" in the second position skips the directory, so the PKCS#12 arguments can follow
        // without one.
        if (args.length >= 2 && !args[1].equals("-")) {
            // The split is at the last colon, so "ldaphost:389" gives host "ldaphost" and port
            // 389; with no colon, substring(0, -1) throws StringIndexOutOfBoundsException.
            final int colon = args[1].lastIndexOf(':');
            setDirectory(new JNDIDirectory(args[1].substring(0, colon),
                    Integer.parseInt(args[1].substring(colon + 1))));
            connectDirectory();
        }
        printConfiguration();
        // run() continues on the new thread, and main returns right after it starts.
        server.start();
    }

    /**
     * Set the Directory Authentication Credentials
     */
    static void setDirectoryAuthentication(final String user, final String method,
            final SecureStringBuffer secstring) throws NamingException {
        ((JNDIDirectory) m_directory).setAuthentication(user, method,
                secstring);
    }

    /**
     * Set the directory to be queried
     */
    static void setDirectory(final LdapDirectory directory) {
        m_directory = directory;
        // The directory is cast to JNDIDirectory; any other LdapDirectory type throws
        // ClassCastException here, after m_directory has already been assigned.
        parseDirectoryUrl((JNDIDirectory) directory);
    }

    /**
     * Checks whether the ldap directory is available.
     */
    static void connectDirectory() throws NamingException {
        if (m_directory == null) {
            return;
        }
        if (messageTrace > 0) {
            System.out.println("...connecting to X.500 Directory at "
                    + ldapHost + ":" + ldapPort);
        }
        // The availability check only decides whether "Connected !" is printed; a false result
        // does not clear m_directory.
        if (((JNDIDirectory) m_directory).isAvailable() && (messageTrace > 0)) {
            System.out.println("Connected !");
        }
    }

    /**
     * Listen on the server socket and pass incoming connections to client handler
     * threads.
     */
    @Override
	public void run() {
        ServerSocket serverSocket = null;
        Socket newConnection = null;
        try {
            if (!sslEnabled) {
                // With the default port 0, ServerSocket binds an ephemeral port; the "Listening"
                // message below prints the port that was actually bound.
                serverSocket = new ServerSocket(port);
            } else {
                serverSocket = createSslServerSocket();
            }

            int handlerNumber = 0;
            Thread.currentThread().setPriority(MAX_PRIORITY);
            // create waiting handler threads
            for (int i = 0; i < initialHandlers; i++) {
                // Pool threads are named handler-0 through handler-(n-1); handlerNumber keeps
                // counting, so threads created later continue the sequence as newHandler-n.
                final ClientHandler thisClient = new ClientHandler("handler-"
                        + handlerNumber++);
                final Thread handlerThread = new Thread(thisClient,
                        thisClient.threadName);
                handlerThread.setPriority(MAX_PRIORITY - MAX_PRIORITY + 1);
                if (threadTrace > 2) {
                    log("Starting thread \"" + handlerThread.getName()
                            + "\" at priority "
                            + Integer.toString(handlerThread.getPriority()));
                }
                // The thread is started before it is listed as idle. Because ClientHandler.run
                // checks socket before waiting, and both run and setSocket synchronize on the
                // handler, a socket set before the thread reaches wait() is not lost.
                handlerThread.start();
                idleHandlers.addElement(thisClient);
            }
            log("Listening " + (sslEnabled ? "for SSL" : "without SSL")
                    + " on server socket "
                    + serverSocket.getInetAddress() + ":"
                    + serverSocket.getLocalPort() + "\n\n");
            System.gc();

            long numberOfMessages = 0;
            while (true) {
                // Called once per loop pass before accept, so the garbage collection count follows
                // accepted connections.
                maybeCollectGarbage();
                newConnection = serverSocket.accept();
                numberOfMessages++;

                // shutdown() sets the flag and then connects to this port; that connection wakes
                // accept, is closed unserved, and ends the loop.
                if (shuttingDown) {
                    newConnection.close();
                    serverSocket.close();
                    break;
                }

                // This lock is shared with handlers returning themselves to the pool, so a handler
                // can't be chosen while it is being added back.
                synchronized (idleHandlers) {
                    // trace server activity
                    if (numberOfMessages % 10 == 0) {
                        if (messageTrace > 0) {
                            log("Requests received: " + numberOfMessages);
                        }
                        if (threadTrace > 1) {
                            log("Waiting threads: " + idleHandlers.size());
                            if (sslEnabled && (threadTrace > 2)) {
                                log(((SSLServerSocket) serverSocket)
                                        .getContext().getSessionManager()
                                        .toString());
                            }
                        }
                        idleHandlers.trimToSize();
                    }

                    // When the pool is empty, a new handler gets its socket before start(), so its
                    // run() serves at once without waiting. After serving, it joins idleHandlers
                    // only while the list holds fewer than initialHandlers entries; otherwise its
                    // thread ends.
                    if (idleHandlers.isEmpty()) { // create new
                        // thread if needed
                        final ClientHandler thisClient = new ClientHandler(
                                "newHandler-" + handlerNumber++);
                        if (threadTrace > 1) {
                            log("** Creating thread \"" + thisClient.threadName
                                    + "\"");
                        }
                        final Thread handlerThread = new Thread(thisClient,
                                thisClient.threadName);
                        handlerThread.setPriority(MAX_PRIORITY - MAX_PRIORITY
                                + 1);
                        thisClient.setSocket(newConnection);
                        handlerThread.start();
                    } else { // no need for another thread
                        // The index is in [0, size): with 3 idle handlers and random() = 0.7, 3 *
                        // 0.7 = 2.1 truncates to 2.
                        final int i = (int) (idleHandlers.size() * Math
                                .random());
                        final ClientHandler thisClient = (ClientHandler) idleHandlers
                                .elementAt(i);
                        // The handler is removed before it receives the socket, so the same idle
                        // handler can't be handed two connections.
                        idleHandlers.removeElementAt(i);
                        thisClient.setSocket(newConnection);
                    }
                }
            }
        } catch (final Exception e) {
            if (serverSocket != null) {
                try {
                    serverSocket.close();
                } catch (final IOException ignore) {
                }
            }
            throw new RuntimeException(e.toString());
        }
    }

    /**
     * Notify all handler threads to stop, interrupt their waiting, finish server
     * specific tasks.
     */
    static void shutdown() {
        shuttingDown = true;
        try {
            // The throwaway local connection unblocks the accept in run(), which then sees
            // shuttingDown and stops listening.
            new Socket(InetAddress.getLocalHost(), port).close();
            log("SHUTTING DOWN");
            log("Waiting for client handlers to finish...");
            synchronized (idleHandlers) {
                if (threadTrace > 0) {
                    log("Threads: " + idleHandlers.size());
                }
                // The wait ends only once initialHandlers handlers are idle; wait(100) releases
                // the lock, so busy handlers can return themselves meanwhile.
                while (idleHandlers.size() != initialHandlers) {
                    if (threadTrace > 1) {
                        log("Threads: " + idleHandlers.size());
                    }
                    idleHandlers.wait(100);
                }
            }
            log("Stopping...");
            // Each handler is woken with a null socket, and its run() loop ends when it finds no
            // socket after waking.
            for (int i = 0; i < idleHandlers.size(); i++) {
                ((ClientHandler) idleHandlers.elementAt(i))
                        .setSocket(null);
                Thread.sleep(100);
            }
            log("Stopped.");
        } catch (final IOException ex) {
            System.out.println("Warning: could not stop server");
        } catch (final InterruptedException ex) {
            throw new RuntimeException("Exiting abnormally");
        }
    }

    /**
     * Thread-safe debug messages
     */
    protected static void log(final String message) {
        // Locking on logStream keeps lines from different threads whole, but logStream stays null
        // until loadConfig runs, so calling log earlier throws NullPointerException.
        synchronized (logStream) {
            logStream.println(message);
            logStream.flush();
        }
    }

    /**
     * Print a message to stdout.
     */
    protected static void print(final String message) {
        // Writes to stdout directly, even when a log file is configured.
        System.out.println(message);
    }

    /**
     * Print out all properties.
     */
    static void printConfiguration() throws IOException {
        try {
            final InetAddress localHost = InetAddress.getLocalHost();
            print("host IP address: " + localHost.getHostAddress());
            print("port: " + port);
            print("host name: " + localHost.getHostName());
        } catch (final UnknownHostException e) {
            print("Warning: could not determine this host's IP address or name");
        }

        if (sslEnabled) {
            print("SSL is enabled");
            print("client authentication is" + (clientAuth ? " " : " not ")
                    + "required");
        } else {
            print("** SSL IS NOT ENABLED **");
        }
        if (rootFolder != null) {
            // getCanonicalPath can throw IOException, which propagates out of printConfiguration.
            print("serving files under folder: \""
                    + rootFolder.getCanonicalPath() + "\"");
            print("number of mime types: " + mimeTypes.size());
        } else {
            print("not serving files");
        }
        if (m_directory != null) {
            print("serving LDAP from : \"" + ldapHost + ":" + ldapPort + "\"");
        } else {
            print("not serving ldap");
        }

        print("message trace=" + messageTrace);
        print("SSL trace=" + sslTrace);
        print("thread and memory trace=" + threadTrace);
        if (logFile == null) {
            print("logging will go to stdout");
        } else {
            print("log file: " + logFile);
        }
        print("socket timeout (millisecs): " + socketTimeout);
        print("initial number of client handlers: " + initialHandlers);
        print("garbage collection interval (number of messages): " + gcInterval);
        print("time period during which SSL sessions may be resumed (secs.): "
                + resumePeriod);
        print("time interval at which SSL session cache will be resized (secs.): "
                + cachePeriod);
        System.out.println();
    }

    /**
     * Read ProxyServer parameters from the properties file. Set defaults. Initialize
     * static variables which will be used by all the threads.
     */
    private static void loadConfig(final String filename) throws IOException {
        final Properties properties = new Properties();
        System.out.println("Loading " + filename);

        final File configFile = new File(filename);
        // The explicit check gives a clear FileNotFoundException message before the stream is
        // opened.
        if (!configFile.exists()) {
            throw new FileNotFoundException("No properties file was found at: "
                    + filename);
        }
        final InputStream in = new BufferedInputStream(new FileInputStream(
                configFile));
        try {
            properties.load(in);
        } finally {
            in.close();
        }

        // Each property overrides its default only when present; a non-numeric value makes
        // Integer.parseInt throw, and the constructor wraps that failure.
        String temp = properties.getProperty("rootFolder");
        if (temp != null) {
            rootFolder = new File(temp);
            if (!rootFolder.exists()) {
                // A root folder that does not exist throws Error, which the constructor's catch of
                // Exception does not intercept.
                throw new Error(rootFolder + " doesn't exist as server root");
            }
        }

        temp = properties.getProperty("port");
        if (temp != null) {
            port = Integer.parseInt(temp);
        }

        temp = properties.getProperty("timeout");
        if (temp != null) {
            socketTimeout = Integer.parseInt(temp);
        }

        temp = properties.getProperty("clienthandlers");
        if (temp != null) {
            // This count sets the size of the initial pool, the most handlers kept idle, and the
            // idle count that shutdown() waits for.
            initialHandlers = Integer.parseInt(temp);
        }

        temp = properties.getProperty("garbageCollectionInterval");
        if (temp != null) {
            gcInterval = Integer.parseInt(temp);
        }

        temp = properties.getProperty("resumePeriod");
        if (temp != null) {
            resumePeriod = Integer.parseInt(temp);
        }

        temp = properties.getProperty("cachePeriod");
        if (temp != null) {
            cachePeriod = Integer.parseInt(temp);
        }

        temp = properties.getProperty("log");
        if (temp != null) {
            print("opening log file: " + temp);
            // FileOutputStream truncates an existing file; the output is buffered, but log()
            // flushes after every message.
            logStream = new PrintStream(
                    new BufferedOutputStream(new FileOutputStream(temp)));
        }

        temp = properties.getProperty("trace");
        if (temp != null) {
            messageTrace = Integer.parseInt(temp);
        }

        temp = properties.getProperty("SSLtrace");
        if (temp != null) {
            sslTrace = Integer.parseInt(temp);
        }

        temp = properties.getProperty("threadtrace");
        if (temp != null) {
            threadTrace = Integer.parseInt(temp);
        }

        temp = properties.getProperty("SSL");
        // Only "true" (trimmed, any case) enables SSL. Other values leave the flag unchanged, so
        // it is never set back to false.
        if ((temp != null) && temp.trim().equalsIgnoreCase("true")) {
            sslEnabled = true;
        }

        temp = properties.getProperty("clientAuthentication");
        if ((temp != null) && temp.trim().equalsIgnoreCase("true")) {
            clientAuth = true;
        }

        // MIME types are loaded only when files are served; without a MIMEtypes property the table
        // stays empty.
        if (rootFolder != null) {
            temp = properties.getProperty("MIMEtypes");
            if (temp != null) {
                try {
                    final InputStream mimeIn = new FileInputStream(temp);
                    try {
                        mimeTypes.load(mimeIn);
                    } finally {
                        mimeIn.close();
                    }
                    // The empty key is added after loading, so it maps to content/unknown even if
                    // the file defines it.
                    mimeTypes.put("", "content/unknown"); // default empty type
                } catch (final Exception e) {
                    throw new IOException("Failed to load content types properties file \""
                            + temp + "\": " + e.toString());
                }
            }
        }

        if ((messageTrace > 0) && (rootFolder == null)) {
            System.err.println("No root folder specified");
        }
        // Timeouts of 1000 ms or less, including the unset default 0 (no timeout for
        // setSoTimeout), are raised to 1000: timeout=500 becomes 1000, while 1500 stays 1500.
        if (socketTimeout <= 1000) {
            socketTimeout = 1000;
        }
        // Runs last, so stdout is the log only when no "log" property opened a file.
        if (logStream == null) {
            logStream = System.out;
        }
    }

    /**
     * Initialize an SSL server socket with the keys and certificates of the
     * user.
     */
    private static ServerSocket createSslServerSocket() {
        ServerSocket serverSocket = null;
        try {
            final SSLServerContext serverContext = new SSLServerContext();

            // configure for SSL
            serverContext.setSessionManager(EntrustSessionManager
                    .getEntrustSessionManager());
            // The session manager is a shared singleton, so these periods, in seconds, apply to
            // every context that uses it.
            EntrustSessionManager.getEntrustSessionManager().setResumePeriod(
                    resumePeriod);
            EntrustSessionManager.getEntrustSessionManager().setCachePeriod(
                    cachePeriod);
            serverContext.setEnabledCipherSuiteList(new CipherSuiteList(2));
            // Each chain holds the user's end certificate at index 0 and the CA certificate at
            // index 1.
            final X509Certificate[] encryptCertChain = new X509Certificate[2], signCertChain = new X509Certificate[2];

            encryptCertChain[0] = user.getEncryptionCertificate();
            encryptCertChain[1] = user.getCaCertificate();

            // The encryption chain is paired with the decryption key and the signing chain with
            // the signing key; both pairs are registered with the context below.
            final KeyAndCert keyAndEncryptCertChain = new KeyAndCert(
                    encryptCertChain, user.getDecryptionKey());

            signCertChain[0] = user.getVerificationCertificate();
            signCertChain[1] = user.getCaCertificate();

            final KeyAndCert keyAndSignCertChain = new KeyAndCert(signCertChain,
                    user.getSigningKey());
            serverContext.addServerCredentials(keyAndSignCertChain, 1);
            serverContext.addServerCredentials(keyAndEncryptCertChain, 257);

            serverContext.setRequestClientCertificate(clientAuth);
            if (sslTrace > 0) {
                serverContext.setDebugStream(System.out);
            }
            // Peer certificate chains are checked by a verifier built from the logged-in user,
            // which matters when clientAuth makes the server request client certificates.
            serverContext.setChainVerifier(new EntrustChainVerifier(user));
            if (sslTrace > 0) {
                System.out.println(serverContext);
            }

            serverSocket = new SSLServerSocket(port, serverContext);
        } catch (final Exception sslInitException) {
            // Any setup failure, including a null user, becomes a RuntimeException with only the
            // message text, which run() catches and wraps again.
            throw new RuntimeException(
                    "Could not initialize SSL server socket: "
                            + sslInitException.getMessage());
        }
        return serverSocket;
    }

    private static void parseDirectoryUrl(final JNDIDirectory jndiDirectory) {
        if (jndiDirectory == null) {
            return;
        }
        try {
            // replace the "ldap" scheme so that java.net.URL can parse it
            final String fixedUrl = "http" + jndiDirectory.getURL().substring(4);
            final URL ldapUrl = new URL(fixedUrl);
            ldapPort = Integer.toString(ldapUrl.getPort());
            ldapHost = ldapUrl.getHost();
        } catch (final MalformedURLException ignore) {
        }
    }

    /**
     * If one is allowed by settings, run the garbage collector.
     * ProxyServer.gcCounter tracks the number of requests received. maybeCollectGarbage() gets called once
     * for each request received.
     */
    private static void maybeCollectGarbage() {
        // A gcInterval of 0 turns periodic collection off.
        if (gcInterval == 0) {
            return;
        }
        // The counter is incremented before the comparison and reset on a match: with an interval
        // of 200, calls 1 to 199 do nothing and call 200 collects and resets the count to 0.
        if (++gcCounter == gcInterval) {
            gcCounter = 0;
            System.gc();
            if (threadTrace > 0) {
                final Runtime runtime = Runtime.getRuntime();
                final long totalMemory = runtime.totalMemory() / 1024;
                // Used memory is total minus free, and both figures are logged in kilobytes after
                // the collection.
                log("Memory: " + ((runtime.totalMemory() - runtime.freeMemory()) / 1024)
                        + "K (" + totalMemory
                        + "K)");
            }
        }
    }
}
