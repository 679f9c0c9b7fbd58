package com.solrator.toolkit.timestamp;

import com.solrator.toolkit.exceptions.TimeStampException;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import org.bouncycastle.asn1.nist.NISTObjectIdentifiers;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;

/**
 * Obtains time stamp tokens from a time stamping authority over HTTP (RFC 3161), for the
 * signature time stamps of signed content: the token stamps the SHA-256 hash of a signature value.
 */
public class TimeStampClient {

    private final URL url;
    private final SecureRandom random = new SecureRandom();

    /** @param url the HTTP address of the time stamping authority */
    public TimeStampClient(String url) throws IOException {
        this.url = new URL(url);
    }

    /**
     * Gets a time stamp token over the given signature value.
     *
     * @return the DER encoding of the token (a CMS ContentInfo holding SignedData)
     * @throws TimeStampException if the authority cannot be reached, refuses, or answers with a
     *     token for other data
     */
    public byte[] getTimeStampToken(byte[] signatureValue) throws TimeStampException {
        try {
            byte[] imprint = MessageDigest.getInstance("SHA-256").digest(signatureValue);
            TimeStampRequestGenerator generator = new TimeStampRequestGenerator();
            generator.setCertReq(true);
            TimeStampRequest request = generator.generate(NISTObjectIdentifiers.id_sha256, imprint,
                new BigInteger(64, random));

            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoOutput(true);
            connection.setRequestMethod("POST");
            connection.setRequestProperty("Content-Type", "application/timestamp-query");
            OutputStream out = connection.getOutputStream();
            try {
                out.write(request.getEncoded());
            } finally {
                out.close();
            }
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new TimeStampException("The time stamping authority answered HTTP " + connection.getResponseCode());
            }
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            InputStream in = connection.getInputStream();
            try {
                byte[] buffer = new byte[4096];
                for (int n; (n = in.read(buffer)) > 0; ) {
                    body.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }

            TimeStampResponse response = new TimeStampResponse(body.toByteArray());
            response.validate(request);
            if (response.getTimeStampToken() == null) {
                throw new TimeStampException("The time stamping authority refused the request: " + response.getStatusString());
            }
            return response.getTimeStampToken().getEncoded();
        } catch (IOException e) {
            throw new TimeStampException("Cannot obtain a time stamp from " + url + ": " + e);
        } catch (TSPException e) {
            throw new TimeStampException("Invalid time stamp response from " + url + ": " + e.getMessage());
        } catch (NoSuchAlgorithmException e) {
            throw new TimeStampException("SHA-256 is not available: " + e.getMessage());
        }
    }
}
