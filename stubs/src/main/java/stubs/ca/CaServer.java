package stubs.ca;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

/**
 * Stand-in for the certification authority's PKIX-CMP listener: the TCP-based management
 * protocol the toolkit's ManagerTransport speaks, on 127.0.0.1. Each frame is a four-byte
 * big-endian length (of what follows), a message type byte and the DER message; every message is
 * answered by the {@link CertificationAuthority} in a frame of type 0, a confirmation by an empty
 * negative polling response (type 3), an error message by nothing.
 *
 * <pre>
 * java -cp stubs.jar:&lt;BouncyCastle, UnboundID jars&gt; stubs.ca.CaServer [port [CA DN [user DN ...]]]
 * </pre>
 * starts a CA alone (port 8829, "CN=CA,O=Example,C=US" by default; the system property ca.keyType
 * sets the key type, "RSA-2048" by default) and prints the reference number and authorization code
 * of each user it adds. stubs.directory.StandIns starts it with the directory, CRL and OCSP stand-ins.
 */
public class CaServer {

    /** The frame type of a PKIX-CMP message. */
    static final int PKI_MSG = 0;

    /** The frame type of a negative polling response. */
    static final int NEG_POLL_REP = 3;

    private final CertificationAuthority ca;

    private final ServerSocket server;

    public CaServer(CertificationAuthority ca, int port) throws IOException {
        this.ca = ca;
        this.server = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::accept, "CA stand-in " + getPort());
        t.setDaemon(true);
        t.start();
    }

    public int getPort() {
        return server.getLocalPort();
    }

    public CertificationAuthority getCertificationAuthority() {
        return ca;
    }

    public void stop() throws IOException {
        server.close();
    }

    private void accept() {
        while (!server.isClosed()) {
            try {
                Socket s = server.accept();
                Thread t = new Thread(() -> serve(s), "CA stand-in connection");
                t.setDaemon(true);
                t.start();
            } catch (IOException e) {
                // closed
            }
        }
    }

    // Answers the frames of one connection until the client closes it.
    private void serve(Socket s) {
        try (Socket socket = s) {
            DataInputStream in = new DataInputStream(socket.getInputStream());
            DataOutputStream out = new DataOutputStream(socket.getOutputStream());
            while (true) {
                int length;
                try {
                    length = in.readInt();
                } catch (EOFException e) {
                    return;
                }
                if (length < 1 || length > 16 * 1024 * 1024) {
                    return;
                }
                in.readUnsignedByte();
                byte[] message = new byte[length - 1];
                in.readFully(message);
                byte[] reply = ca.process(message);
                if (reply == null) {
                    continue;
                }
                out.writeInt(reply.length + 1);
                out.writeByte(reply.length == 0 ? NEG_POLL_REP : PKI_MSG);
                out.write(reply);
                out.flush();
            }
        } catch (IOException e) {
            // the client went away
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8829;
        String dn = args.length > 1 ? args[1] : "CN=CA,O=Example,C=US";
        CertificationAuthority ca = new CertificationAuthority(dn, System.getProperty("ca.keyType", "RSA-2048"));
        CaServer server = new CaServer(ca, port);
        System.out.println("CA " + dn + " on 127.0.0.1:" + server.getPort());
        for (int i = 2; i < args.length; i++) {
            String[] codes = ca.addUser(args[i]);
            System.out.println(args[i] + ": reference number " + codes[0] + ", authorization code " + codes[1]);
        }
        Thread.currentThread().join();
    }
}
