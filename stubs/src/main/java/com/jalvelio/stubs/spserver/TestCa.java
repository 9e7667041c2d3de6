/* STAND-IN for the storage platform (account and storage servers), which cannot be had here: see SpServer. */
package com.jalvelio.stubs.spserver;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Date;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CRLConverter;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v2CRLBuilder;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

/**
 * The TLS material of one run: a test CA, the servers' certificate signed by it for 127.0.0.1, and a CRL of the CA
 * (revoking nothing) valid for {@link #CRL_DAYS} days. The agent trusts the CA through the JKS trust store written into
 * its install directory under the password its SslSpConnection uses.
 */
final class TestCa {

	static final String TRUST_STORE_PASSWORD = "TRUSTSTORE_PASSWORD";
	static final String CA_ALIAS = "standin-ca";
	static final int CRL_DAYS = 30;
	private static final long DAY = 24L * 3600 * 1000;

	private final KeyPair caKeys;
	private final X509Certificate caCert;
	private final KeyPair serverKeys;
	private final X509Certificate serverCert;
	private final String crlPem;
	/** thisUpdate of the CRL, whole seconds as in the CRL. */
	private final Date crlDate;

	TestCa() throws GeneralSecurityException, IOException {
		try {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(2048);
			caKeys = generator.generateKeyPair();
			serverKeys = generator.generateKeyPair();
			long now = System.currentTimeMillis() / 1000 * 1000;
			Date from = new Date(now - DAY), to = new Date(now + 365 * DAY);
			X500Name caName = new X500Name("CN=Jalvelio storage platform stand-in CA, O=Jalvelio, L=loopback");
			X509v3CertificateBuilder ca = new JcaX509v3CertificateBuilder(caName, BigInteger.ONE, from, to, caName,
					caKeys.getPublic());
			ca.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			ca.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
			caCert = new JcaX509CertificateConverter().getCertificate(ca.build(signer()));
			X509v3CertificateBuilder server = new JcaX509v3CertificateBuilder(caCert, BigInteger.TWO, from, to,
					new X500Name("CN=127.0.0.1, O=Jalvelio storage platform stand-in, L=loopback"), serverKeys.getPublic());
			server.addExtension(Extension.subjectAlternativeName, false,
					new GeneralNames(new GeneralName(GeneralName.iPAddress, "127.0.0.1")));
			serverCert = new JcaX509CertificateConverter().getCertificate(server.build(signer()));
			crlDate = new Date(now - 60000);
			JcaX509v2CRLBuilder crl = new JcaX509v2CRLBuilder(caCert, crlDate);
			crl.setNextUpdate(new Date(now + CRL_DAYS * DAY));
			StringWriter pem = new StringWriter();
			try (JcaPEMWriter writer = new JcaPEMWriter(pem)) {
				writer.writeObject(new JcaX509CRLConverter().getCRL(crl.build(signer())));
			}
			crlPem = pem.toString();
		} catch (OperatorCreationException e) {
			throw new GeneralSecurityException(e);
		}
	}

	private ContentSigner signer() throws OperatorCreationException {
		return new JcaContentSignerBuilder("SHA256withRSA").build(caKeys.getPrivate());
	}

	/** The context of the servers' sockets: the server key with its chain; no client certificate is asked for. */
	SSLContext serverContext() throws GeneralSecurityException, IOException {
		KeyStore keys = KeyStore.getInstance("PKCS12");
		keys.load(null, null);
		char[] password = TRUST_STORE_PASSWORD.toCharArray();
		keys.setKeyEntry("server", serverKeys.getPrivate(), password, new X509Certificate[] {serverCert, caCert});
		KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		factory.init(keys, password);
		SSLContext context = SSLContext.getInstance("TLS");
		context.init(factory.getKeyManagers(), null, null);
		return context;
	}

	/** Writes the trust store (JKS holding the CA) and the CRL (PEM) where the agent reads them. */
	void writeAgentFiles(File trustStore, File crlFile) throws GeneralSecurityException, IOException {
		KeyStore store = KeyStore.getInstance("JKS");
		store.load(null, null);
		store.setCertificateEntry(CA_ALIAS, caCert);
		try (OutputStream out = new FileOutputStream(trustStore)) {
			store.store(out, TRUST_STORE_PASSWORD.toCharArray());
		}
		try (OutputStream out = new FileOutputStream(crlFile)) {
			out.write(crlPem.getBytes());
		}
	}

	String getCrlPem() {
		return crlPem;
	}

	Date getCrlDate() {
		return crlDate;
	}
}
