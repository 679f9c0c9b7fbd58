// Stand-in for the outside iaik library's iaik.security.ssl.Handshake: the state and machinery a side's handshake
// logic runs on (messages in and out, transcript, key derivation by the TLS PRF, change of cipher spec).
package iaik.security.ssl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * The shared part of a handshake. A subclass drives the protocol ({@link #runHandshake}); this class keeps its state
 * and does the record work: {@link #sendMessage} queues a message (and adds it to the transcript),
 * {@link #flushRecord} sends what is queued, {@link #readRecordType} reads a record and on a change_cipher_spec
 * turns on the read cipher and expects the finished message (state 4). States: 1 hello, 2 key exchange, 3 change of
 * cipher spec, 4 finished.
 */
public abstract class Handshake {

    final SSLTransport log;
    final SSLContext context;
    final RecordInput reader;
    final RecordOutput alerts;
    final ByteArrayOutputStream transcript;
    Session session;
    CipherSuite cipherSuite;
    CompressionMethod compression;
    String keyExchange = "NULL";
    int state = 1;
    /** Client authentication: 0 none, 2 requested, 3 certificate received, 4 accepted, 5 rejected. */
    int clientAuthMode;
    int version;
    boolean renegotiation;
    boolean resumed;
    boolean secureRenegotiation;
    boolean serverKeyExchangeNeeded;
    /** The client hello random. */
    byte[] clientExtensions;
    /** The server hello random. */
    byte[] handshakeData;
    /** 48 random bytes that stand in for an RSA premaster secret that does not decrypt. */
    byte[] handshakeRandom = new byte[48];
    byte[] clientVerifyData;
    byte[] serverVerifyData;
    byte[] masterSecret;
    KeyMaterial readKey;
    KeyMaterial writeMacKey;
    byte[] readIv;
    byte[] writeIv;
    int readLimit = 16384;
    int writeLimit = 16384;
    TrustDecider trustDecider;

    Handshake(SSLTransport transport) {
        this.log = transport;
        this.context = transport.context;
        this.reader = transport.input;
        this.alerts = transport.output;
        this.transcript = reader.transcript;
        context.getRandomGenerator().nextBytes(handshakeRandom);
    }

    /** Runs the whole handshake. */
    abstract void runHandshake() throws IOException;

    /** Starts (or, with wait, answers) a renegotiation. */
    abstract void renegotiate(boolean wait) throws IOException;

    /** Runs the handshake again over the established connection. */
    void completeRenegotiation() throws IOException {
        renegotiation = true;
        resumed = false;
        state = 1;
        transcript.reset();
        runHandshake();
        log.handshakeCompleted(this);
    }

    void setVersion(int version) {
        this.version = version;
        alerts.setVersion(version);
    }

    /**
     * Reads a record; a change_cipher_spec turns on the read keys and moves to state 4. Application data that
     * arrives during a renegotiation is kept for the application and the next record read.
     */
    int readRecordType() throws IOException {
        int type = reader.readRecord();
        while (type == 23 && renegotiation) {
            type = reader.readRecord();
        }
        if (type == 20) {
            reader.activateCipher(readKey, readIv, cipherSuite == null ? "NULL" : cipherSuite.getCipherAlgorithm(),
                    compression);
            state = 4;
        }
        return type;
    }

    void sendMessage(HandshakeMessage message) throws IOException {
        byte[] body = message.getBody(version);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        HandshakeMessage.putInt(out, message.getType(), 1);
        HandshakeMessage.putOpaque(out, body, 3);
        byte[] encoded = out.toByteArray();
        if (message.getType() != 0) transcript.write(encoded, 0, encoded.length);
        alerts.write(encoded, 0, encoded.length);
    }

    void flushRecord(int contentType) throws IOException {
        alerts.flush(contentType);
    }

    void computeMasterSecret(byte[] preMasterSecret) throws SSLException {
        masterSecret = prf(preMasterSecret, "master secret", CipherState.concat(clientExtensions, handshakeData), 48);
        session.masterSecret = masterSecret;
    }

    /** Cuts the key block into the MAC secrets, keys and IVs of both directions. */
    void deriveKeys() throws SSLException {
        int macLength = cipherSuite.getMacLength(), keyLength = cipherSuite.getKeyLength(), ivLength = cipherSuite.getIvLength();
        byte[] block = prf(masterSecret, "key expansion", CipherState.concat(handshakeData, clientExtensions),
                2 * (macLength + keyLength + ivLength));
        int pos = 0;
        byte[] clientMac = Arrays.copyOfRange(block, pos, pos += macLength);
        byte[] serverMac = Arrays.copyOfRange(block, pos, pos += macLength);
        byte[] clientKey = Arrays.copyOfRange(block, pos, pos += keyLength);
        byte[] serverKey = Arrays.copyOfRange(block, pos, pos += keyLength);
        byte[] clientIv = Arrays.copyOfRange(block, pos, pos += ivLength);
        byte[] serverIv = Arrays.copyOfRange(block, pos, pos += ivLength);
        KeyMaterial client = new KeyMaterial(cipherSuite.getMacName(), clientMac, clientKey);
        KeyMaterial server = new KeyMaterial(cipherSuite.getMacName(), serverMac, serverKey);
        readKey = log.server ? client : server;
        writeMacKey = log.server ? server : client;
        readIv = log.server ? clientIv : serverIv;
        writeIv = log.server ? serverIv : clientIv;
    }

    /**
     * The verify data of a finished message: 1 the server's, 2 the client's. The peer's is computed over the
     * transcript before its finished message (the last one received).
     */
    byte[] computeFinished(int sender) throws SSLException {
        boolean peers = (sender == 2) == log.server;
        byte[] messages = peers ? reader.transcriptBeforeLastReceived() : transcript.toByteArray();
        byte[] hash;
        try {
            if (version >= SSLContext.TLS12) {
                hash = MessageDigest.getInstance("SHA-256").digest(messages);
            } else {
                hash = CipherState.concat(MessageDigest.getInstance("MD5").digest(messages),
                        MessageDigest.getInstance("SHA-1").digest(messages));
            }
        } catch (Exception e) {
            throw new SSLException("Cannot hash the handshake: " + e);
        }
        return prf(masterSecret, sender == 1 ? "server finished" : "client finished", hash, 12);
    }

    /** The TLS pseudo-random function: P_SHA256 for TLS 1.2, P_MD5 xor P_SHA1 before. */
    byte[] prf(byte[] secret, String label, byte[] seed, int length) throws SSLException {
        byte[] labelSeed = CipherState.concat(label.getBytes(StandardCharsets.US_ASCII), seed);
        try {
            if (version >= SSLContext.TLS12) return pHash("HmacSHA256", secret, labelSeed, length);
            int half = (secret.length + 1) / 2;
            byte[] md5 = pHash("HmacMD5", Arrays.copyOfRange(secret, 0, half), labelSeed, length);
            byte[] sha = pHash("HmacSHA1", Arrays.copyOfRange(secret, secret.length - half, secret.length), labelSeed, length);
            for (int i = 0; i < length; i++) md5[i] ^= sha[i];
            return md5;
        } catch (Exception e) {
            throw new SSLException("PRF failed: " + e);
        }
    }

    private static byte[] pHash(String algorithm, byte[] secret, byte[] seed, int length) throws Exception {
        Mac mac = Mac.getInstance(algorithm);
        mac.init(new SecretKeySpec(secret, algorithm));
        byte[] out = new byte[length];
        byte[] a = seed;
        for (int pos = 0; pos < length; ) {
            a = mac.doFinal(a);
            mac.update(a);
            byte[] chunk = mac.doFinal(seed);
            int n = Math.min(chunk.length, length - pos);
            System.arraycopy(chunk, 0, out, pos, n);
            pos += n;
        }
        return out;
    }
}
