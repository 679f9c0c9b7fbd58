package com.solrator.toolkit.credentials;

import com.solrator.toolkit.exceptions.UALException;
import com.solrator.toolkit.exceptions.UserFatalException;
import com.solrator.toolkit.security.provider.Entrust;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;
import iaik.utils.Util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFilePermissions;
import java.security.MessageDigest;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Binds a profile password to this machine and user in a UAL (unattended login) file, so that a
 * server can log in without a person typing it: the password is encrypted (AES-GCM) under a random
 * key kept in the user's home directory, readable by the user alone. A version-1 file, encrypted
 * under a key derived from the host and user names, is still read, and reported for binding again.
 * The file is one Base64 line of
 * SEQUENCE { version INTEGER, iv OCTET STRING, encryptedPassword OCTET STRING }.
 */
final class UALUtil
{
    private static final int VERSION = 2;

    private UALUtil()
    {
    }

    private static SecretKeySpec machineKey(int version) throws Exception
    {
        if (version >= 2) return new SecretKeySpec(userSecret(), "AES");
        String binding = "UAL\0" + InetAddress.getLocalHost().getHostName() + "\0" + System.getProperty("user.name");
        byte[] digest = MessageDigest.getInstance("SHA-256").digest(binding.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(digest, 0, 16, "AES");
    }

    /** The user's UAL key, made on first use in a file that only the user can read. */
    private static byte[] userSecret() throws IOException
    {
        Path file = Paths.get(System.getProperty("user.home"), ".ual-key");
        if (!Files.exists(file))
        {
            byte[] key = new byte[16];
            Entrust.getDefaultSecureRandomInstance().nextBytes(key);
            boolean posix = file.getFileSystem().supportedFileAttributeViews().contains("posix");
            Files.write(posix ? Files.createFile(file, PosixFilePermissions.asFileAttribute(PosixFilePermissions.fromString("rw-------"))) : file, key);
        }
        return Files.readAllBytes(file);
    }

    /** Writes the password, bound to this machine and user, and closes the stream. */
    static void bind(SecureStringBuffer password, OutputStream out) throws UALException
    {
        byte[] plain = password.toUTF8ByteArray();
        try
        {
            byte[] iv = new byte[12];
            Entrust.getDefaultSecureRandomInstance().nextBytes(iv);
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, machineKey(VERSION), new GCMParameterSpec(128, iv));
            SEQUENCE seq = new SEQUENCE();
            seq.addComponent(new INTEGER(VERSION));
            seq.addComponent(new OCTET_STRING(iv));
            seq.addComponent(new OCTET_STRING(cipher.doFinal(plain)));
            out.write(Util.Base64Encode(DerCoder.encode(seq)));
            out.close();
        }
        catch (Exception e)
        {
            try
            {
                out.close();
            }
            catch (IOException ignored)
            {
            }
            throw new UALException("Unable to bind the password to the UAL file: " + e);
        }
        finally
        {
            SecureUtils.wipe(plain);
        }
    }

    /** Reads the password from a UAL file bound to this machine and user, and closes the stream. */
    static ExtractedUALData extractPassword(InputStream in) throws UserFatalException, IOException
    {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        try
        {
            for (int n; (n = in.read(buffer)) > 0; ) content.write(buffer, 0, n);
        }
        finally
        {
            in.close();
        }
        byte[] plain = null;
        try
        {
            ASN1Object seq = DerCoder.decode(Util.Base64Decode(content.toByteArray()));
            int version = ((BigInteger) seq.getComponentAt(0).getValue()).intValue();
            byte[] iv = (byte[]) seq.getComponentAt(1).getValue();
            Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
            cipher.init(Cipher.DECRYPT_MODE, machineKey(version), new GCMParameterSpec(128, iv));
            plain = cipher.doFinal((byte[]) seq.getComponentAt(2).getValue());
            char[] chars = new String(plain, StandardCharsets.UTF_8).toCharArray();
            return new ExtractedUALData(new SecureStringBuffer(chars, SecureStringBuffer.ADOPT), version < VERSION);
        }
        catch (Exception e)
        {
            throw new UserFatalException("The UAL file is damaged or bound to another machine or user", e);
        }
        finally
        {
            SecureUtils.wipe(plain);
        }
    }
}
