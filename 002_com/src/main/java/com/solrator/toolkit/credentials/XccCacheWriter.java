/*
 * On logout, writes the cross-certificates from the archive cache to a .xcc file named after the
 * xcc user in the identity's xcc directory. Nothing is written unless there is an xcc user, a
 * credential writer and a cache, and the cross-certificate cache setting is on.
 */
package com.solrator.toolkit.credentials;

import com.solrator.toolkit.x509.certstore.ArchiveCertCache;

import java.io.File;
import java.io.FileOutputStream;

class XccCacheWriter implements LogoutListener
{
  private ArchiveCertCache certCache;

  final DigitalIdentity    digitalIdentity;

  XccCacheWriter(final DigitalIdentity digitalIdentity, final ArchiveCertCache certCache)
  {
    this.digitalIdentity = digitalIdentity;
    this.certCache = certCache;
  }

  public void logout()
  {
    if ((this.digitalIdentity.xccUser == null) || (this.digitalIdentity.user.getCredentialWriter() == null) || (this.certCache == null) || !this.digitalIdentity.user.getClientSettings().isXCertCacheEnabled())
    {
      return;
    }
    final File xccFile = new File(this.digitalIdentity.xccPath, this.digitalIdentity.xccUser + ".xcc");
    try
    {
      final FileOutputStream fos = new FileOutputStream(xccFile);
      try
      {
        this.certCache.addMemoryCache();
        this.certCache.write(fos, ArchiveCertCache.CROSS_CERT_ONLY);
      }
      finally
      {
        // Closed in finally so the file is released even if the write fails.
        fos.close();
      }
    }
    catch (final Exception e)
    {
      // Failures are recorded in the identity's status instead of thrown, so logout itself does
      // not fail.
      this.digitalIdentity.status.record("XCC_WRITE_FAILED", "An error occurred while writing the user's .xcc file '" + xccFile + "': " + e.toString());
    }
  }
}
