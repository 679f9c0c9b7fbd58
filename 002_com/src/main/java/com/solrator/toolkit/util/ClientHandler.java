package com.solrator.toolkit.util;

import iaik.security.ssl.SSLException;
import iaik.security.ssl.SSLSocket;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.Socket;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Locale;
import java.util.TimeZone;

/**
 * Web-server code executed by each handler thread. A handler waits until a
 * socket is set, serves the request on it, and terminates when it is woken
 * without a socket.
 */
final class ClientHandler extends ProxyServer implements HttpConstants,
        Runnable {

    private static final String SERVER_HEADER = "Server: LDAP proxy /1.0";

    private static SimpleDateFormat dateFormat = new SimpleDateFormat(
            "EEE, d MMM yyyy HH:mm:ss z", Locale.US);

    /** read the request into this many bytes */
    private static final int BUFFER_SIZE = 4096;

    /** bytes representing the HTTP end-of-line */
    final static byte CRLF[];

    static {
        // HTTP Date headers are given in GMT.
        dateFormat.setCalendar(new GregorianCalendar(TimeZone
                .getTimeZone("GMT")));
        CRLF = new byte[] { 0x0D, 0x0A };
    }

    /** identifies the thread */
    String threadName;

    /** each handler has its own buffer for reading a message */
    byte[] buffer;

    /** request line of GET */
    String requestLine;

    /** TCP connection made with the client */
    private Socket socket;

    private AttributeHandler attributeHandler = null;

    private CMPConfig fileHandler = null;

    /**
     * Constructor for client handlers.
     */
    ClientHandler(final String name) {
        threadName = name;
        buffer = new byte[BUFFER_SIZE];
        socket = null;
        attributeHandler = new AttributeHandler(this);
        if (rootFolder != null) {
            // Files are served only if rootFolder was set when this handler was constructed.
            fileHandler = new CMPConfig(this);
        }
    }

    Socket getSocket() {
        return socket;
    }

    /**
     * Called when a connection is made, used to signal a waiting handler that
     * it can read the TCP message.
     */
    synchronized void setSocket(final Socket socket) {
        // run() holds this monitor except inside wait(), so this call blocks until the handler is
        // idle and waiting. notify then wakes it.
        this.socket = socket;
        this.notify();
    }

    /**
     * Serve requests: attributes, files. Finish if woken without a socket.
     * Otherwise, return this thread to the idleHandlers list and wait again,
     * unless the list is already full.
     */
    @Override
	public synchronized void run() {
        while (true) {
            // wait for main thread to signal
            if (socket == null) {
                try {
                    this.wait();
                } catch (final InterruptedException ignore) {
                    // After an interruption the loop re-checks the socket and waits again if none
                    // has arrived.
                    continue;
                }
            }
            // Being woken without a socket is the stop signal sent by shutdown().
            if (socket == null) {
                if (threadTrace > 0) {
                    log("Stopped client " + threadName);
                }
                break; // finish
            }

            // read and reply to requests, catch all
            try {
                // Every failure while serving is swallowed so the thread survives to serve again.
                handleConnection();
            } catch (final Exception ex) {
            }

            // put back in pool and wait for conditions to be ripe
            socket = null;
            // The socket was cleared first so the next pass waits instead of reusing the old
            // connection. Handlers beyond initialHandlers end here instead of rejoining, so the
            // pool shrinks back after a burst.
            synchronized (idleHandlers) {
                if (idleHandlers.size() < initialHandlers) {
                    idleHandlers.addElement(this);
                    if (threadTrace > 2) {
                        log("Thread \"" + threadName + "\" will wait.  "
                                + "(Threads waiting:" + idleHandlers.size()
                                + ")");
                    }
                } else {
                    if (threadTrace > 1) {
                        log("Thread \"" + threadName + "\" is terminated.  "
                                + "(Threads waiting:" + idleHandlers.size()
                                + ")");
                    }
                    break; // finish
                }
            }
        }
    }

    /**
     * Conversation with one client. Uses socketTimeout and sslTrace defined in
     * ProxyServer.
     */
    private void handleConnection() throws IOException {
        PrintStream out = null;
        InputStream in = null;

        try {
            in = new BufferedInputStream(socket.getInputStream());
            out = new PrintStream(socket.getOutputStream());
        } catch (final EOFException eofException) {
            log("Client closed the connection from "
                    + socket.getInetAddress().getHostAddress() + " at \""
                    + new Date() + "\" - " + eofException.toString());
            socket.close();
            return;
        } catch (final SSLException ssl) {
            log("Failure while handling request from "
                    + socket.getInetAddress().getHostAddress() + " at \""
                    + new Date() + "\" - " + ssl.toString());

            socket.close();
            return;
        } catch (final IOException ioException) {
            socket.close();
            throw ioException;
        }

        if (sslTrace > 0 && (socket instanceof SSLSocket)) {
            log(((SSLSocket) socket).getActiveCipherSuite().toString());
        }
        // Reads block at most socketTimeout ms, which loadConfig keeps at 1000 or more.
        try {
            socket.setSoTimeout(socketTimeout);
            socket.setTcpNoDelay(true);
        } catch (final IOException ioException) {
            in.close();
            out.close();
            socket.close();
            throw ioException;
        }
        Thread.yield();

        try {
            final int requestLength[] = readRequestLine(in);

            // couldn't find CR(LF) in the maximum read size
            if (requestLength[0] == -1) {
                // -1 means no CR or LF within the first 4096 bytes, or end of stream before any
                // byte arrived.
                writeRequestTooLong(out);
                out.flush();
                in.close();
                out.close();
                socket.close();
                return;
            }

            final String requestedResource = processRequest(requestLength, out);

            if (requestedResource == null) {
             // an error occurred
                in.close();
                out.close();
                socket.close();
            } else {
                //  ?attribute= AttributeHandler is called
                if (requestedResource.startsWith("?attribute=")
                        || requestedResource.startsWith("/?attribute=")) {
                    // attributeHandler is always set by the constructor. Attribute requests match
                    // with or without a leading slash.
                    if (attributeHandler != null) {
                        attributeHandler.serveAttribute(requestedResource, out,
                                requestLine);
                    }
                } else /* Other files are served by the file handler */
                if (fileHandler != null) {
                    // Without a root folder, other requests get no reply before the connection
                    // closes.
                    fileHandler.serveFile(requestedResource, out, requestLine);
                }

                in.close();
                out.close();
                socket.close();
            }
        } catch (final Exception e) {
            out.flush();
            in.close();
            out.close();
            socket.close();
        }
    }

    /**
     * Read the request line: read bytes into the buffer until a newline
     * character is reached. The maximum number of bytes read cannot exceed
     * BUFFER_SIZE bytes.
     *
     * @return two-element array containing: index#0 = the index of the first
     *         CR or LF character, or -1 if none was found in the buffer (on
     *         end of stream, the position where the scan stopped); index#1 =
     *         the number of bytes read
     */
    private int[] readRequestLine(final InputStream in) throws IOException {
        // empty the buffer of old information
        for (int i = 0; i < BUFFER_SIZE; i++) {
            // The buffer is cleared so bytes from an earlier request cannot pass the GET check or
            // appear in replies.
            buffer[i] = 0;
        }

        // read bytes into the buffer until end-of-line
        int bytesRead = 0;
        int readBufferPosition = -1, lastReadLength = -1;
        // For "GET /x HTTP/1.0\r\n" with those 17 bytes read in one go, the scan stops at the CR
        // and {15, 17} is returned.
        readLoop: while (bytesRead < BUFFER_SIZE) {
            if ((lastReadLength = in.read(buffer, bytesRead,
                    BUFFER_SIZE - bytesRead)) == -1) {
                // At end of stream the scan position is returned as is: -1 if nothing was read
                // yet, otherwise equal to bytesRead.
                return new int[] { readBufferPosition, bytesRead };
            }
            readBufferPosition = bytesRead; // follows the last buffer written
                                            // index
            bytesRead += lastReadLength;

            // look for newline
            for (; readBufferPosition < bytesRead; readBufferPosition++) {
                if ((buffer[readBufferPosition] == 0x0A)
                        || (buffer[readBufferPosition] == 0x0D)) {
                    break readLoop;
                }
            }
        }
        Thread.yield();
        // A buffer filled without any CR or LF is reported as -1.
        if (readBufferPosition >= bytesRead) {
            readBufferPosition = -1;
        }
        return new int[] { readBufferPosition, bytesRead };
    }

    /**
     * Parse the GET request and return the requested resource. Takes bytes 4
     * to the last index of "HTTP/1." within the buffer and URL-decodes them.
     * Generic error replies are written to the client and null is returned.
     *
     * @param length : information on the request. index#0: index of the
     *            CR(LF) ending character used to signal the end of the request.
     *            index#1: number of bytes read.
     * @return String null: an error was processed; otherwise the requested
     *         resource
     */
    private String processRequest(final int[] length, final PrintStream out)
            throws IOException {
        final int lineEnd = length[0];
        final int bytesRead = length[1];
        // Only GET followed by a space is accepted. Anything else gets 405 with its first five
        // bytes echoed.
        if ((buffer[0] != 'G') || (buffer[1] != 'E') || (buffer[2] != 'T')
                || (buffer[3] != ' ')) {
            if (messageTrace > 0) {
                log("--Received garbled request from "
                    + socket.getInetAddress().getHostAddress() + " at \""
                    + new Date());
            }
            out.print("HTTP/1.0 405 unsupported method type: ");
            out.write(buffer, 0, 5);
            out.write(CRLF);
            out.flush();
            return null;
        }

        if (messageTrace > 2) {
            log("--Request from "
                    + socket.getInetAddress().getHostAddress() + " at \""
                    + new Date() + "\"\n" + (new String(buffer, 0, bytesRead))
                    + "--End of request");
        }

        // parse the requested file or directory name
        String requestedResource = null;
        int lastIndex = -1; // used to designate end of URI string
        Thread.yield(); // voluntarily yield to other threads
        // Only the bytes before the CR or LF are searched, and a line without an HTTP/1.x version
        // gets the too-long reply.
        final String request = new String(buffer, 0, lineEnd, "UTF-8");
        lastIndex = request.lastIndexOf("HTTP/1.");
        if (lastIndex == -1) {
            writeRequestTooLong(out);
            out.flush();
            return null;
        }
        Thread.yield(); // voluntarily yield to other threads

        // get and parse the requested file
        requestedResource = request.substring(4, lastIndex).trim();
        // For "GET /?attribute=x HTTP/1.0", lastIndex is 18, the resource is "/?attribute=x" and
        // requestLine is "GET /?attribute=x". If lastIndex is below 4, substring throws and
        // handleConnection closes the connection.
        requestLine = request.substring(0, lastIndex).trim();
        try {
            // Decoding happens before dispatch, so %2F%3Fattribute%3Dx also reaches the attribute
            // handler as /?attribute=x.
            requestedResource = urlDecode(requestedResource);
        } catch (final Exception e) {
            // if error parsing requested file,
            out.print("HTTP/1.0 405 bad request attributes ");
            writeHeaders(out);
            out.write(CRLF); // bad attributes in request
            out.flush();
            return null;
        }
        return requestedResource;
    }

    /**
     * Decodes a string that was encoded using the x-www-urlencoded format.
     *
     * @param encoded : the String to be decoded
     */
    private String urlDecode(final String encoded) throws IllegalArgumentException {
        if (encoded == null) {
            throw new IllegalArgumentException(
                    "Requested resource String is null");
        }
        final StringBuffer decoded = new StringBuffer();

        try {
            for (int i = 0; i < encoded.length(); i++) {
                switch (encoded.charAt(i)) {
                case '+':
                    decoded.append(' ');
                    break;
                case '%':
                    // Each %XX yields one char of that value, and multi-byte sequences are not
                    // combined. a%20b+c decodes to "a b c", and a trailing % with fewer than two
                    // digits throws.
                    decoded.append((char) Integer.parseInt(
                            encoded.substring(i + 1, i + 3), 16));
                    i += 2;
                    break;
                default:
                    decoded.append(encoded.charAt(i));
                    break;
                }
            }
        } catch (final Exception e) {
            throw new IllegalArgumentException(e.toString());
        }
        return decoded.toString();
    }

    /**
     * Ends the status line and writes the Server and Date headers. The caller
     * writes the final CRLF before any message information is sent.
     */
    void writeHeaders(final PrintStream out) throws IOException {
        out.write(CRLF);
        out.print(SERVER_HEADER);
        out.write(CRLF);
        final String date;
        synchronized (dateFormat) {
            date = dateFormat.format(new Date());
        }
        out.print("Date: " + date);
        out.write(CRLF);
    }

    /**
     * Write a "request too long" reply to the client and then write headers.
     */
    private void writeRequestTooLong(final PrintStream out) throws IOException {
        // new String(buffer) echoes the full 4096-byte buffer, trailing zero bytes included.
        out.print("HTTP/1.0 414  -- the request is too long: \""
                + (new String(buffer)) + "\"");
        writeHeaders(out); // request too long
        out.write(CRLF);
    }
}
