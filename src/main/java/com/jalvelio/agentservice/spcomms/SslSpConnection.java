/*
 * Opens TLS connections to a storage platform on top of the base connection's tunnel sockets,
 * trusting a JKS trust store and, when CRL checking is on, an extra CrlTrustManager fed by a
 * certificate revocation list. open() first obtains a CRL (a cached file, refreshed from the name
 * server when it is older than an hour or past its next update) and then builds the socket factory
 * that openPort() uses to wrap sockets. After each handshake the peer chain is matched against
 * trust store entries, and a settings flag records once the root CA alias has been seen, so later
 * connections refuse a chain that matches any other alias. The ks field is filled by
 * getTrustManagers and read during verification, so a context must be built before openPort runs
 * with secure set.
 */
package com.jalvelio.agentservice.spcomms;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.locale.AppLocale;
import com.jalvelio.agentframework.locale.MessageBundle;
import com.jalvelio.agentframework.logging.Level;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.LbpEvent;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.text.PropertiesUtils;
import com.jalvelio.util.text.StringUtils;
import com.jalvelio.util.type.Cast;
import com.tne.util.TNETimer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.net.UnknownHostException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Security;
import java.security.SignatureException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Enumeration;
import java.util.Properties;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.log4j.Logger;

public class SslSpConnection extends SpConnection {

    /**
     * Socket factory used by openPort for secure sockets; replaced by each getSSLContext call made
     * from open, the test methods or loadCRLFromNet.
     */
    private SSLSocketFactory sf;

    /**
     * Set by getTrustManagers whenever a CRL manager is appended; openPort asks it hasRevoked
     * after an SSL failure to choose the revocation message.
     */
    private CrlTrustManager crlTrustManager;

    /**
     * CRL assigned by open after getCRL returns; getTrustManagers hands it to the CrlTrustManager.
     */
    private X509CRL crl;

    private MessageBundle logmessages = AppLocale.getCurrent().getLogRes();

    private static final boolean DEBUG = false;

    /**
     * Preferred provider looked up by the name SunJSSE; the constructor falls back when it is
     * absent.
     */
    private Provider prov = Security.getProvider("SunJSSE");
    /**
     * Trust store loaded by getTrustManagers and reused by verifyCertificateAuthority in openPort;
     * it stays null until a context has been built.
     */
    private KeyStore ks;

    public SslSpConnection() {
        super();
        // Without a SunJSSE provider, take the first installed provider whose name contains JSSE;
        // if there is still none, register the default SSLContext's provider, and fail
        // construction if that lookup throws.
        if (prov == null) {
            Provider[] provs = Security.getProviders();
            if (provs != null) {
                for (int i = 0; i < provs.length; i++) {
                    if (provs[i].getName().indexOf("JSSE") > -1) { //$NON-NLS-1$
                        prov = provs[i];
                        break;
                    }
                }
            }
        }
        if (prov == null) {
            try {
                Security.addProvider(SSLContext.getDefault().getProvider());
            } catch (Exception e) {
                throw new RuntimeException("No SSL provider found");
            }
        }
    }

    /**
     * Starts a 120000 ms timer (client edition only), loads the CRL when useCRL is set, then
     * builds the socket factory. getCRL must run first because loadCRLFromNet overwrites sf with
     * its own factory; the one built afterwards is what openPort uses. On failure the timer is
     * stopped and the exception is rethrown.
     */
    protected void open(Proxy proxy) throws TransferException {
        wd = new TNETimer(120000, this);
        if (!Manager.isServerEdition()) wd.startTimer();

        try  {
            if (useCRL) crl = getCRL();
            sf = getSSLContext(false).getSocketFactory();
        } catch (TransferException te) {
            logError(logmessages.getString("J_B_C_Transfer_failed"));
            logger.prlogErr(logmessages.getString("J_B_C_Transfer_failed"));
            wd.stopTimer();
            logger.log(Level.DEBUG, "Transfer failed", te);
            throw te;
        }
    }

    /**
     * Returns the raw tunnel socket when secure is false; otherwise wraps it in a client-mode
     * SSLSocket, handshakes and checks the peer chain before returning. Each failure type is
     * logged, sets the error field to its own code and becomes a TransferException.
     */
    protected Socket openPort(String IP, int port, Proxy proxy, boolean secure) throws TransferException {
        try {

            if (!secure) {
                return getTunnelSocket(IP, port, proxy);
            }

            // Get a socket to destination server via the tunnel.
            Socket so = getTunnelSocket(IP, port, proxy);
            // Read timeout and a 2-second linger on close apply to the underlying socket that the
            // SSL socket wraps.
            so.setSoTimeout(SOCKET_TIMEOUT);
            so.setSoLinger(true, 2);

            //Wrap Socket to SSLSocket for encryption/decryption
            SSLSocket sslSocket = (SSLSocket) sf.createSocket(so, IP, port, true);
            // The last createSocket argument makes closing the SSL socket also close the tunnel
            // socket. HTTPS endpoint identification makes the handshake fail when the certificate
            // does not match the host IP.
            SSLParameters sslParams = sslSocket.getSSLParameters();
            sslParams.setEndpointIdentificationAlgorithm("HTTPS");
            sslSocket.setSSLParameters(sslParams);

            UserSettings settings = Manager
                    .getInstance()
                    .getCoreFactory()
                    .getUserSettings();
            //cipher
            String suite = UserSetting.SECURITY_SSL_CIPHER.getString(settings);
            // A configured cipher setting replaces the enabled list with that single suite; an
            // empty setting keeps the provider defaults.
            if (StringUtils.hasText(suite)) {
                String[] suites = new String[1];
                suites[0] = suite;
                sslSocket.setEnabledCipherSuites(suites);
                String msg = "Using non default cipher suite "+suite;
                logger.prlogWarn(msg);
                logger.logWarning(msg);
            }

            sslSocket.setUseClientMode(true);

            // A failed handshake throws SSLException, which reaches the SSL handler below rather
            // than the general IOException one.
            sslSocket.startHandshake();

            SSLSession session = sslSocket.getSession();
            Certificate[] peerCerts = session.getPeerCertificates();
            try {
                String alias = verifyCertificateAuthority(ks, peerCerts);
                if (alias != null) {
                    // the certificate is correct
                    boolean rootCaUsed = Cast.toBoolean(settings.get(UserSetting.ROOTCA_USED));
                    // Seeing the root CA alias sets rootca.used once and saves settings; once it
                    // is set, any other matching alias is refused with an IOException, while
                    // before that only a warning is logged.
                    if (alias.equals("attix5cacert")) {
                        if (!rootCaUsed) {
                            settings.setBoolean("rootca.used", true);
                            BackupCoreFactory.getUserSettingsManager().saveUserSettings();
                        }
                    } else {
                        if (rootCaUsed) {
                            throw new IOException("For security reasons the backup client will not connect to a Storage Platform that was downgraded from a signed certificate to a temporary certificate");
                        } else {
                            String msg = "The Storage Platform is using a temporary certificate and not a signed certificate";
                            logger.prlogWarn(msg);
                            logger.logWarning(msg);
                        }
                    }
                } else {
                    throw new IOException("Certificate alias not found in keystore");
                }
            } catch (KeyStoreException | InvalidKeyException | CertificateException | NoSuchAlgorithmException | NoSuchProviderException e) {
                // Key store and verification errors are rewrapped as IOException with the cause
                // kept, so they reach the IOException handler below.
                IOException exception = new IOException(e.getMessage());
                exception.initCause(e);
                throw exception;
            }
            // The peer name (CN, O, L) is stored in SSLServerName before the status event is
            // fired, so listeners can read it.
            String peerName = getPeerName(session);
            SSLServerName = peerName;
            fireStatusEvent(new LbpEvent(this, 3));

            if (logger.isFineEnabled())
                logger.prlog(logmessages.getString("J_B_C_Server_name") + " " + peerName); //$NON-NLS-1$ //$NON-NLS-2$
            logger.logFine(logmessages.getString("J_B_C_SSL_Server_name") + " " + peerName); //$NON-NLS-1$ //$NON-NLS-2$

            return sslSocket;
        } catch (UnknownHostException uh) {
            logger.log(Level.DEBUG, "Server not found", uh);
            error = -1;
            logger.prlogErr(logmessages.getString("J_B_C_Storage_server_not_found"));
            logger.logError(logmessages.getString("J_B_C_Storage_server_not_found"), uh);
            throw new TransferException ("Storage server not found", uh);
        } catch (SSLException ssle) {
            logger.log(Level.DEBUG, "SSL error", ssle);
            error = -28;
            // This handler must precede the IOException one because SSLException is a subclass;
            // when the CRL manager saw a revoked certificate the console message names revocation
            // instead of the raw SSL error.
            if (crlTrustManager != null && crlTrustManager.hasRevoked()) {
                logger.prlogErr(logmessages.getString("J_B_C_SSL_connection_refused_the_server_certificate_has_been_revoked"));
                logError(logmessages.getString("J_B_C_SSLException_connecting_to_server") + " " + ssle.getMessage());
            } else {
                logger.prlogErr(logmessages.getString("J_B_C_SSL_connection_failed") + " " + ssle.getMessage());
                logError(logmessages.getString("J_B_C_SSLException_connecting_to_server") + " " + ssle.getMessage());
            }
            throw new TransferException ("Connection to server failed", ssle);
        } catch (IOException e) {
            logger.log(Level.DEBUG, "IOException", e);
            error = -1;
            logger.prlogErr(logmessages.getString("J_B_C_Cannot_connect_to_storage_server") + " " + e.getMessage());
            logError(logmessages.getString("J_B_C_IOException_connecting_to_server") + " " + e.getMessage());
            throw new TransferException ("Connection to server failed", e);
        }
    }


    public void testConnection(String host, int port, Proxy proxy) throws IOException, TransferException {
        // A factory built without requiring a CRL is created only when none exists yet, so a
        // factory already built by open is reused.
        if (sf == null) sf = getSSLContext(true).getSocketFactory();
        super.testConnection(host, port, proxy);
    }

    public void testNameServerConnection(Proxy proxy) throws IOException, TransferException {
        if (sf == null) sf = getSSLContext(true).getSocketFactory();
        super.testNameServerConnection(proxy);
    }

    /**
     * Walks trust store aliases in enumeration order and, for each key, tries the peer chain from
     * the last certificate toward the first, returning the alias on the first signature that
     * verifies. Non-X509 certificates and signatures by other keys are skipped; other verify
     * errors propagate. Example: for chain [server, intermediate] and a store holding the
     * intermediate's issuer, index 1 is tried first and that alias is returned.
     */
    protected String verifyCertificateAuthority(KeyStore ks, Certificate[] peercerts) throws SSLException, KeyStoreException, InvalidKeyException, CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
        Enumeration<String> aliases = ks.aliases();
        while (aliases.hasMoreElements()) {
            String alias = aliases.nextElement();
            if (alias == null) continue;
            Certificate localcert = ks.getCertificate(alias);
            if (localcert == null) continue;
            PublicKey pubkey = localcert.getPublicKey();
            for (int pc = peercerts.length - 1; pc >= 0; pc--) {
                try {
                    X509Certificate cert = (X509Certificate)peercerts[pc];
                    cert.verify(pubkey);
                    return alias;
                } catch (ClassCastException | SignatureException e) {
                    // not signed by this key, try the next certificate in the chain
                }
            }
        }
        // Reached when no key verifies any chain certificate, including an empty store or an empty
        // chain.
        throw new SSLException("Authority of peer certificate not found in keystore");
    }
    /**
     * Builds a TLS context with no key managers, so no client certificate is offered, trust
     * managers from getTrustManagers and a SHA1PRNG random source. Any failure sets error to -2
     * and becomes a TransferException.
     */
    private SSLContext getSSLContext(boolean withoutCRL) throws TransferException {
        if (logger.isFineEnabled()) logger.prlog(logmessages.getString("J_B_C_Initializing_secure_random_generator"));
        SecureRandom random = null;
        SSLContext sc = null;
        try {
            random = SecureRandom.getInstance("SHA1PRNG");
        } catch (NoSuchAlgorithmException e) {
            logger.prlogErr(logmessages.getString("J_B_C_Unable_to_init_SSL"));
            error = -2;
            throw new TransferException("unable to init secure random", e);
        }

        try {
            sc = SSLContext.getInstance("TLS");
            TrustManager[] trustmanagers = getTrustManagers(withoutCRL);
            sc.init(null, trustmanagers, random);
            return sc;
        } catch (Exception e) {
            logger.logError("Unable to init SSL", e);
            logger.prlogErr(logmessages.getString("J_B_C_Unable_to_init_SSL"));
            error = -2;
            throw new TransferException("unable to init SSL context", e);
        }
    }

    /**
     * Splits the leaf certificate's subject DN on commas into properties and joins CN, O and L
     * with ", ", using empty text for missing parts; if parsing yields CN=a and O=b only, the
     * result is "a, b, ".
     */
    private String getPeerName(SSLSession session) throws SSLPeerUnverifiedException {
        Certificate[] chain = session.getPeerCertificates();
        String dnameStr = ((X509Certificate) chain[0]).getSubjectDN().getName();
        Properties dname = new Properties();
        dname.putAll(PropertiesUtils.delimitedToProperties(dnameStr, ","));
        return dname.getProperty("CN", "") + ", " + dname.getProperty("O", "") + ", " + dname.getProperty("L", "");
    }

    /**
     * Loads the JKS trust store into ks and builds default-algorithm trust managers from it,
     * optionally followed by a CrlTrustManager. Each call replaces crlTrustManager when one is
     * added.
     */
    private TrustManager[] getTrustManagers(boolean withoutCRL) throws TransferException, CRLException {
        char[] p = "TRUSTSTORE_PASSWORD".toCharArray();
        TrustManagerFactory factory = null;
        try {
            ks = KeyStore.getInstance ("JKS");
            ks.load(new FileInputStream(Files.getFile(Files.TRUST_STORE)), p);
            factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm ());
            factory.init (ks);
        } catch (Exception e) {
            logger.prlogErr(logmessages.getString("J_B_C_Unable_to_init_SSL")+e.getMessage());
            logger.logError(logmessages.getString("J_B_C_Unable_to_init_SSL"), e);
            error = -2;
			// Any load or factory error is reported with its message and sets error to -2.
			throw new TransferException("unable to init trustmanager: "+e.getMessage());
        }

        TrustManager [] tms = factory.getTrustManagers ();
        // With withoutCRL true the CRL manager is still appended once the crl field is loaded;
        // with withoutCRL false it is appended even while crl is null. The first manager is cast
        // to X509TrustManager to supply the accepted issuer list.
        if (useCRL && (crl != null || !withoutCRL)) {
            TrustManager[] newtms = new TrustManager[tms.length+1];
            for (int i = 0; i < tms.length; i++) newtms[i] = tms[i];
            crlTrustManager = new CrlTrustManager(crl,((X509TrustManager)tms[0]).getAcceptedIssuers());
            newtms[tms.length] = crlTrustManager;
            return newtms;
        } else return tms;



    }
    /**
     * returns a valid CRL guaranteed.
     * tries to load it from disk first, loads
     * a new one from the net if the local
     * copy is expired or does not exist
     *
     * @return X509CRL object
     * @throws TransferException
     */
    private X509CRL getCRL() throws TransferException {
        // latest marks a CRL just fetched in full, so its expiry is an error rather than a reason
        // to refetch; oldcrl marks a cached file last modified more than 3600000 ms (one hour)
        // ago.
        boolean latest = false;
        boolean oldcrl = false;

        Date now = new Date();
        X509CRL crl = null;

        File crlfile = Files.getFile(Files.CRL_FILE);
        // A cached file that fails to parse is logged and treated as missing, but its age is still
        // measured.
        if (crlfile.exists()) {
            try {
                crl = loadCRLFromFile();
            } catch (IOException io) {
                logger.log(Level.DEBUG, "IOException loading CRL", io);
            } catch (GeneralSecurityException gse) {
                logger.log(Level.DEBUG, "GeneralSecurityException", gse);
            }
            long crldate = crlfile.lastModified();
            if (now.getTime() - crldate > 3600000L) oldcrl = true;
        }

        if (crl == null) {
            if (logger.isFineEnabled()) logger.prlog(logmessages.getString("J_B_C_Getting_new_CRL"));
            // Passing the epoch as the cached date makes any dated server CRL count as newer, so
            // the full CRL is requested.
            crl = loadCRLFromNet(new Date(0L));
            if (crl == null) {
                logger.prlogErr(logmessages.getString("J_B_C_No_valid_CRL_available"));
                error = -27;
                throw new TransferException ("No valid CRL available");
            }
            latest = true;
        }

        Date nextUpdate = crl.getNextUpdate();
        Date thisUpdate = crl.getThisUpdate();
        // An expired cached CRL triggers a fetch keyed on its thisUpdate; if the server declines
        // or sends one already past nextUpdate, the connection fails with error -27.
        if (now.after(nextUpdate)) {
            if (latest) {
                logger.prlogErr(logmessages.getString("J_B_C_No_valid_CRL_available"));
                error = -27;
                throw new TransferException("No valid CRL available");
            } else {
                if (logger.isFineEnabled()) logger.prlog(logmessages.getString("J_B_C_CRL_expired_getting_new_CRL"));
                crl = loadCRLFromNet(thisUpdate);
                if (crl == null || now.after(crl.getNextUpdate())) {
                    logger.prlogErr(logmessages.getString("J_B_C_No_valid_CRL_available"));
                    error = -27;
                    throw new TransferException("No valid CRL available");
                }
            }
        } else if (oldcrl) {
            // A still-valid cache older than an hour is refreshed, and a null result keeps the
            // cached copy; when the server copy is not newer, loadCRLFromNet resets the file's
            // modification time so the hour starts again.
            X509CRL newcrl = null;
            newcrl = loadCRLFromNet(thisUpdate);
            if (newcrl != null) crl = newcrl;
        }
        return crl;
    }

    /**
     * Connects to the name server, writes a '>' byte, sends the request via sendText and again
     * with false, and reads the server's CRL date. The client then answers 0x01 to decline (no
     * CRL, or not newer than cachedCRLDate) or 0 to receive the CRL text, which is parsed and
     * cached. Returns null when it declined.
     */
    private X509CRL loadCRLFromNet(Date cachedCRLDate) throws TransferException {
        String crltext = null;
        try {
            // While the crl field is still null this factory carries no CRL manager, so the
            // connection that fetches the CRL does not depend on one; open builds its own factory
            // afterwards.
            sf = getSSLContext(true).getSocketFactory();

            setSocket(openPort (nameServer, getProxyFromSettings()));

            OutputStream bout = getOutputStream();
            bout.write('>');
            String request = buildRequest(6, "Get CRL");

            sendText(request);
            sendText(request, false);
            bout.flush();

            String crldatestr = readStr();
            if (crldatestr.equals("")) {
                bout.write(0x01);
                bout.flush();
                return null; // crl not available on server
            }

            Calendar calendar = Calendar.getInstance();
            // The date string is parsed as local time and then shifted by the zone and daylight
            // offsets; at an offset of 7200000 ms a parsed 12:00 becomes 14:00.
            int offset = calendar.get(Calendar.ZONE_OFFSET) + calendar.get(Calendar.DST_OFFSET);
            SimpleDateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
            Date thisUpdate = null;
            try {
                thisUpdate = formatter.parse(crldatestr);
            } catch (ParseException pe) {
                Logger.getLogger(SslSpConnection.class).error("Parse exception",pe);
            }
            thisUpdate = new Date(thisUpdate.getTime() + offset);
            // A server CRL not newer than the cached one is declined, and the cache file's
            // modification time is set to now so getCRL treats it as fresh for another hour.
            if (!cachedCRLDate.before(thisUpdate)) {
                File crlfile = Files.getFile(Files.CRL_FILE);
                crlfile.setLastModified(System.currentTimeMillis());
                bout.write(0x01);
                bout.flush();
                return null;
            }
            bout.write(0);
            bout.flush();

            crltext = receiveText();

        } catch (IOException io) {
            logger.log(Level.DEBUG, "Unable to load CRL", io);
            logger.prlogErr(logmessages.getString("J_B_C_Unable_to_load_CRL"));
            error = -2;
            throw new TransferException ("Unable to load CRL");
        }

        X509CRL crl;
        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");
            // The same default-charset bytes are parsed and written to the cache file.
            InputStream in = new ByteArrayInputStream(crltext.getBytes());
            crl = (X509CRL) cf.generateCRL(in);
        } catch (GeneralSecurityException gse) {
            logger.prlogErr(logmessages.getString("J_B_C_Invalid_CRL_received"));
            error = -27;
            throw new TransferException ("Unable to load CRL: "+gse);
        }

        // The cache is written only after the text parses as a CRL; a failed write is ignored and
        // the parsed CRL is still returned.
        try {
            try (FileOutputStream fout = new FileOutputStream(Files.getFile(Files.CRL_FILE))) {
                fout.write(crltext.getBytes());
            }
        } catch (Exception e) {
        }
        return crl;
    }

    /**
     * Parse and read errors propagate; getCRL logs them and treats the cache as absent.
     */
    private X509CRL loadCRLFromFile() throws CRLException, IOException, CertificateException {
        InputStream in = new FileInputStream(Files.getFile(Files.CRL_FILE));
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        X509CRL crl = (X509CRL)cf.generateCRL(in);
        in.close();
        return crl;
    }
}
