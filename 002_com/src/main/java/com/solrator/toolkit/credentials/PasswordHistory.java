package com.solrator.toolkit.credentials;

import com.solrator.toolkit.util.ExtendedHasher;
import com.solrator.toolkit.util.SecureStringBuffer;
import com.solrator.toolkit.util.SecureUtils;

import iaik.asn1.ASN1Object;
import iaik.asn1.CodingException;
import iaik.asn1.DerCoder;
import iaik.asn1.INTEGER;
import iaik.asn1.OCTET_STRING;
import iaik.asn1.SEQUENCE;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;

/**
 * The Password History security feature.
 */
final class PasswordHistory
{
   private int          timestamp;
   private List         digests;

   private ExtendedHasher hasher = new ExtendedHasher();

   /**
    * Create a password history data-structure holding <code>pwd</code>.
    *
    * @param pwd The initial password to be held in the data-structure.
    */
   PasswordHistory(SecureStringBuffer pwd)
   {
      this.digests = new ArrayList();
      if(pwd == null) this.timestamp = (int) (System.currentTimeMillis() / 1000L);
      else pushPassword(pwd);
   }

   PasswordHistory(byte[] object)
   throws CodingException
   {
      decodeFrom(DerCoder.decode(object));
   }

   void pushPassword(SecureStringBuffer pwd)
   {
      if(pwd == null) throw new IllegalArgumentException("'password' cannot be null");
      // Stick password and timestamp on end of history
      addDigest(pwd);
   }

   void setPasswordAt(SecureStringBuffer pwd, int idx)
   {
      if(pwd == null) throw new IllegalArgumentException("'password' cannot be null");
      // If the index is 0 or less then wipe the digests
      if(idx < 1)
      {
         this.digests.clear();
         // Refresh the timestamp
         this.timestamp = (int) (System.currentTimeMillis() / 1000L);
      }
      // If the index is greater then 0 then we have to trim digest down and add
      // the new digest
      else
      {
         // Trim back to just before the index
         this.trimTo(idx - 1);
         // Stick password and timestamp on end of history
         addDigest(pwd);
      }
   }

   /**
    * Get the password history timestamp.
    *
    * @return The password history timestamp. It is the timestamp of the
    *         last password pushed onto the history.
    */
   int getTimestamp()
   {
      return this.timestamp;
   }

   /**
    * Get the password history data. The array contains all previous password digests
    * created using {@link #pushPassword pushPassword}.
    *
    * @return The password history data.
    */
   byte[][] getDigests()
   {
      return (byte[][]) this.digests.toArray(new byte[this.digests.size()][]);
   }

   /**
    * Get the number of password digests in this object.
    *
    * @return The number of password digests in this object.
    */
   int getCount()
   {
      return this.digests.size();
   }

   /**
    * DER encode this object.
    *
    * @return The DER encoding of this object.
    */
   byte[] encode()
   {
      return DerCoder.encode(toAsn1());
   }

   /**
    * Trim the history down the specified size, only applies if current history
    * size is larger then the size parameter.
    *
    * @param size The desired history size
    */
   void trimTo(int size)
   {
      if(this.digests.size() > size)
      {
         int length = this.digests.size() - size;
         for(int i = 0; i < length; i++) this.digests.remove(0);
      }
   }

   /************************************************************************
    * Private stuff...
    ************************************************************************
    */

   private void addDigest(SecureStringBuffer pwd)
   {
      this.timestamp = (int) (System.currentTimeMillis() / 1000L);
      // get the password
      byte[] name = null;
      try
      {
         name = pwd.toUTF8ByteArray();
         // digest it to 20 bytes
         this.hasher.setInput(name);
         byte[] digest = hasher.getOutput(20, 2);
         this.digests.add(digest);
      }
      finally
      {
         SecureUtils.wipe(name);
         name = null;
         this.hasher.wipe();
      }
   }

   private void decodeFrom(ASN1Object obj)
   throws CodingException
   {
      if(obj == null) throw new IllegalArgumentException("'obj' cannot be null");
      try
      {
         SEQUENCE seq = null;
         try { seq = (SEQUENCE)obj; }
         catch(Exception e)
         { throw new CodingException("must be a SEQUENCE"); }

         // must contain timestamp and digests
         int count = seq.countComponents();
         if(count < 1) throw new CodingException("not enough components");
         if(count > 2) throw new CodingException("too many components");

         try
         {
            INTEGER  tsObj    = (INTEGER)seq.getComponentAt(0);
            BigInteger tsValue  = (BigInteger)tsObj.getValue();
            this.timestamp   = tsValue.intValue();
            tsObj            = null;
            tsValue          = null;
         }
         catch(Exception ce)
         { throw new CodingException("'timestamp' must be an INTEGER"); }

         SEQUENCE dgsObj = null;
         try { dgsObj = (SEQUENCE)seq.getComponentAt(1); }
         catch(Exception e)
         { throw new CodingException("'digests' must be a SEQUENCE"); }

         int digestCount = dgsObj.countComponents();
         this.digests = new ArrayList(digestCount);

         try
         {
            for(int i = 0; i < digestCount; i++)
            {
               OCTET_STRING digestObj = (OCTET_STRING)dgsObj.getComponentAt(i);
               byte[] digest = (byte[])digestObj.getValue();
               this.digests.add(digest);
               digest = null;
               digestObj = null;
            }
         }
         catch(Exception ce)
         {
            throw new CodingException("'digests' components must be an OCTET_STRINGs");
         }
      }
      catch(CodingException ce)
      {
         throw new CodingException("PasswordHistory decode error - " + ce.getMessage());
      }
   }

   private ASN1Object toAsn1()
   {
      SEQUENCE seq = new SEQUENCE();
      seq.addComponent(new INTEGER(this.timestamp));
      // Add each digest in its own OCTET_STRING
      SEQUENCE digestHolder = new SEQUENCE();
      for(int i = 0; i < this.digests.size(); i++)
      {
         byte[] digest = (byte[])this.digests.get(i);
         digestHolder.addComponent(new OCTET_STRING(digest));
      }
      seq.addComponent(digestHolder);
      return (ASN1Object)seq;
   }
}
