/*
 * Checks certificate chains against a single CRL for both client and server trust decisions.
 * Construction stores the CRL and issuers and verifies the CRL signature right away, throwing
 * CRLException if it cannot. Every trust check runs validateChain, which only asks the CRL whether
 * any chain certificate is revoked and keeps that answer in a field for hasRevoked. The issuer
 * array is also what getAcceptedIssuers reports.
 */
package com.jalvelio.agentservice.spcomms;

import java.security.GeneralSecurityException;
import java.security.Principal;
import java.security.cert.CRLException;
import java.security.cert.CertificateException;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;

import javax.net.ssl.X509TrustManager;

public class CrlTrustManager implements X509TrustManager {
  // A CrlTrustManager checks certificates against a CRL:
  private X509CRL crl;
  private X509Certificate[] issuers;
  /**
   * Set by every validateChain call and reset to false at its start, so it reflects only the last
   * check.
   */
  private boolean revoked = false;
  private static boolean DEBUG = false;

  public CrlTrustManager(X509CRL crl, X509Certificate[] issuers) throws CRLException {
    this.crl = crl;
    this.issuers = issuers;
    verifyCRL();
  }

  public boolean hasRevoked() {
    return revoked;

  }

  public boolean isClientTrusted(X509Certificate[] chain) {
    return validateChain(chain);

  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String type) throws CertificateException {
    if (!isClientTrusted(chain)) {
      throw new CertificateException("Client not trusted");
    }
  }

  /**
   * Scans issuers in order and uses the first whose issuer DN matches the CRL's issuer DN;
   * signature errors become CRLException carrying the original message.
   */
  private void verifyCRL() throws CRLException {
    Principal crlissuer = crl.getIssuerDN();
    if (DEBUG) {
      System.out.println("CRL Issuer dn: " + crlissuer);
      System.out.println("CRL Next update: " + crl.getNextUpdate());
    }
    try {
      for (int i = 0; i < issuers.length; i++) {
        // compare the CRL issuer with the certificate issuer:
        Principal certissuer = issuers[i].getIssuerDN();
        if (certissuer.equals(crlissuer)) {
          crl.verify(issuers[i].getPublicKey());
          return;
        }
      }
    } catch (GeneralSecurityException gse) {
      throw new CRLException("CRL not verified: " + gse.getMessage());
    }
    throw new CRLException("CRL not verified");
  }

  /**
   * A chain passes unless the CRL lists one of its certificates; chain order does not matter, and
   * the scan returns at the first revoked entry.
   */
  private boolean validateChain(X509Certificate[] chain) {
    // does the CRL contain any of the certificates listed in the chain?
    revoked = false;
    for (int i = 0; i < chain.length; i++) {
      if (crl.isRevoked(chain[i])) {
        revoked = true;
        return false;
      }
    }
    return true;
  }

  public boolean isServerTrusted(X509Certificate[] chain) {
    return validateChain(chain);

  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
    if (!isServerTrusted(chain)) {
      throw new CertificateException("Server not trusted");
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    // The constructor's array is returned without copying.
    return issuers;
  }

}
