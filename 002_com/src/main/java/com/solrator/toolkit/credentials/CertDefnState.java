/*
 * Holds the certificate-definition attributes of a key entry (key usage, archive flag, CTI, CDI
 * with its name, stream index) and converts them to and from newline-separated "key=value" text.
 * The text constructor parses known keys case-insensitively into typed fields and keeps every
 * other non-blank line verbatim in otherLines. toText writes the known fields back in a fixed
 * order, followed by those kept lines. Setters and setFromCertType update the fields from
 * EntrustCertInfoId objects, and matches compares two states by CTI and CDI only.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertInfoId;
import com.solrator.toolkit.asn1.cmpv1.gkm.EntrustCertTypeAndDefn;

import java.math.BigInteger;
import java.text.ParseException;
import java.util.StringTokenizer;

final class CertDefnState
{
   private Integer keyUsage;
   private Boolean archiveInfo;

   private BigInteger cti;
   // CDI
   private BigInteger cdi;
   private String cdiName;

   private Integer streamIndex;

   /**
    * Unrecognised lines, each stored with a leading newline so they can be appended straight after
    * the known fields in toText; it stays null after the no-argument constructor.
    */
   private StringBuffer otherLines;

   CertDefnState()
   {
   }

   CertDefnState(String text)
   throws ParseException
   {
      StringTokenizer tok = new StringTokenizer(text, "\n");
      otherLines = new StringBuffer();
      try
      {
         while (tok.hasMoreElements())
         {
            String line = tok.nextToken().trim();
            // Blank lines are dropped, so they are not reproduced when the state is written back
            // out.
            if (line.length() == 0) continue;
            // Splits at the first '=', so a value may itself contain '='; a line with no '=' is
            // kept as-is in otherLines.
            int index = line.indexOf('=');
            if (index < 0)
            {
               otherLines.append("\n");
               otherLines.append(line);
               continue;
            }

            // Only include known lines, but keep the rest
            String value;
            String key = line.substring(0, index);
            value = line.substring(index+1);
            try
            {
               // Keys are matched ignoring case but written by toText with the canonical spelling,
               // e.g. "key usage=3" comes back as "Key Usage=3".
               if (key.equalsIgnoreCase("Key Usage")) this.keyUsage = Integer.valueOf(value);
               else if (key.equalsIgnoreCase("Archive Info"))
               {
                  // Only the exact strings "0" and "1" are accepted; anything else fails the whole
                  // parse.
                  if (value.equals("0")) this.archiveInfo = Boolean.FALSE;
                  else if (value.equals("1")) this.archiveInfo = Boolean.TRUE;
                  else throw new ParseException("Invalid 'Archive Info'; allowed - '0' or '1', found - '" + value + "'", 0);
               }
               else if (key.equalsIgnoreCase("CTI")) this.cti = new BigInteger(value);
               else if (key.equalsIgnoreCase("CDI")) this.cdi = new BigInteger(value);
               else if (key.equalsIgnoreCase("CDI Name")) this.cdiName = value;
               else if (key.equalsIgnoreCase("Stream Index"))
               {
                  try
                  {
                     this.streamIndex = Integer.valueOf(value);
                  }
                  catch(NumberFormatException nfe)
                  {
                     // Use the leading part of the value up to the first non-digit
                     for(int i = 0; i < value.length(); i++)
                     {
                        // A value that is not a plain integer keeps its leading digits, e.g.
                        // "12abc" stops at index 2 and stores 12; if every character after the
                        // first is a digit, the loop never breaks and streamIndex stays unset.
                        if (!Character.isDigit(value.charAt(i)) && (i > 0))
                        {
                           this.streamIndex = Integer.valueOf(value.substring(0, i));
                           break;
                        }
                     }
                  }
               }
               else
               {
                  otherLines.append("\n");
                  otherLines.append(line);
               }
            }
            catch (NumberFormatException nfe)
            {
               // A NumberFormatException from Key Usage, CTI, CDI or the Stream Index fallback
               // becomes a ParseException naming the key, with offset 0.
               throw new ParseException("Invalid '" + key + "'; must be a string encoding of an integer, found - '" + value + "'", 0);
            }
         }
      }
      catch(ParseException pe)
      {
         // Every parse failure is rethrown with a common prefix so callers see one message format.
         throw new ParseException("Error occured while parsing 'Other Data': " + pe.getMessage(), 0);
      }
   }

   CertDefnState(CertDefnState otherData)
   {
      if (otherData == null) throw new IllegalArgumentException("'otherData' cannot be null");

      this.keyUsage = otherData.getKeyUsage();
      this.archiveInfo = otherData.getArchiveInfo();
      this.cti = otherData.getCti();
      this.cdi = otherData.getCdi();
      this.cdiName = otherData.getCdiName();
      this.streamIndex = otherData.getStreamIndex();
      // The BigInteger and String fields are immutable and shared, but otherLines gets its own
      // buffer so the copy does not share the mutable one.
      if (otherData.otherLines != null) this.otherLines = new StringBuffer(otherData.otherLines);
   }

   Integer getKeyUsage()
   {
      return this.keyUsage;
   }

   Boolean getArchiveInfo()
   {
      return this.archiveInfo;
   }

   boolean isArchived()
   {
      // Unset (null) archive info counts as not archived.
      return Boolean.TRUE.equals(this.archiveInfo);
   }

   BigInteger getCti()
   {
      return this.cti;
   }

   EntrustCertInfoId getCtiInfoId()
   {
      if (this.cti == null) return null;
      // The CTI is carried without a name.
      return new EntrustCertInfoId((String)null, this.cti);
   }

   BigInteger getCdi()
   {
      return this.cdi;
   }

   String getCdiName()
   {
      return this.cdiName;
   }

   EntrustCertInfoId getCdiInfoId()
   {
      // Returns an id when either the CDI number or its name is set, so one of them may be null
      // inside the result.
      if ((this.cdi == null) && (this.cdiName == null)) return null;
      return new EntrustCertInfoId(this.cdiName, this.cdi);
   }

   Integer getStreamIndex()
   {
      return streamIndex;
   }

   void setKeyUsage(Integer keyUsage)
   {
      this.keyUsage = keyUsage;
   }

   void setArchiveInfo(Boolean archiveInfo)
   {
      this.archiveInfo = archiveInfo;
   }

   void setCti(EntrustCertInfoId certInfoId)
   {
      // Only the numeric id is kept; certInfoId must be non-null and its name is discarded.
      this.cti = certInfoId.getId();
   }

   void setCdi(EntrustCertInfoId certInfoId)
   {
      // A null id clears the CDI and its name together.
      if (certInfoId == null)
      {
         this.cdiName = null;
         this.cdi = null;
      }
      else
      {
         this.cdiName = certInfoId.getName();
         this.cdi = certInfoId.getId();
      }
   }

   void setCdiName(String cdiName)
   {
      this.cdiName = cdiName;
   }

   void setFromCertType(EntrustCertTypeAndDefn certDef)
   {
      // A null definition clears CTI and CDI but leaves key usage, archive info and stream index
      // untouched.
      if (certDef == null)
      {
         this.cti = null;
         this.setCdi((EntrustCertInfoId)null);
      }
      else
      {
         this.cti = certDef.getCertTypeId().getId();
         this.setCdi(certDef.getCertDefnId());
      }
   }

   void setStreamIndex(Integer streamIndex)
   {
      this.streamIndex = streamIndex;
   }

   String toText()
   {
      StringBuffer result = new StringBuffer();
      // Each present field gets a leading newline in a fixed order, and the first newline is
      // removed at the end, e.g. key usage 3 and CTI 5 give "Key Usage=3\nCTI=5", which the text
      // constructor parses back to the same fields.
      if (this.keyUsage != null) result.append("\nKey Usage=").append(this.keyUsage);
      // Written as '1' or '0', the only values the parser accepts.
      if (this.archiveInfo != null) result.append("\nArchive Info=").append(this.archiveInfo ? '1' : '0');
      if (this.cti != null) result.append("\nCTI=").append(this.cti);
      if (this.cdi != null) result.append("\nCDI=").append(this.cdi);
      if (this.cdiName != null) result.append("\nCDI Name=").append(this.cdiName);
      if (this.streamIndex != null) result.append("\nStream Index=").append(this.streamIndex);

      // Kept unknown lines follow the known fields in their original order.
      if ((otherLines != null) && (otherLines.length() > 0)) result.append(otherLines.toString());

      if (result.length() != 0) result.deleteCharAt(0);
      return result.toString();
   }

   @Override
   public String toString()
   {
      return toText();
   }

   /**
    * Two states match when their CTI values are equal (both null counts as equal) and their CDI
    * ids are both absent or equivalent; key usage, archive info and stream index are ignored.
    */
   boolean matches(CertDefnState atts)
   {
      if (atts == null) return false;

      BigInteger cti1 = getCti();
      EntrustCertInfoId cdiInfoId1 = getCdiInfoId();
      BigInteger cti2 = atts.getCti();
      EntrustCertInfoId cdiInfoId2 = atts.getCdiInfoId();

      return (((cti1 == cti2) || ((cti1 != null) && cti1.equals(cti2)))
                &&
              ((cdiInfoId1 == cdiInfoId2) || ((cdiInfoId1 != null) && cdiInfoId1.isEquivalent(cdiInfoId2))));
   }
}
