/*
 * Implements the client side of a socket protocol with an account name server and a storage
 * server, and is extended by subclasses that open the sockets, send backup sizes, supply backup
 * analysis and change accounts. All methods share one mutable connection state: the current socket
 * and its four streams, the account credentials, and the `error`/`responseCode` pair that callers
 * read back through `getError`. `init` must run before any request is built, and `setLogger`
 * before `init`. A typical login goes through `connectToNameServer`, then `getServerInformation`,
 * which sends an XML login and hands the reply to `applyServerInfo`, then `connectToStorageServer`
 * and `sendFileServerRequest`. Most failures both set a negative `error` code and throw; an I/O
 * failure on the name server leads to one retry against a slave name server taken from user
 * settings.
 */
package com.jalvelio.agentservice.spcomms;

import static com.jalvelio.agentframework.util.Shortcuts.$L;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.account.AccountSettingsDao;
import com.jalvelio.agentframework.backup.BackupStats;
import com.jalvelio.agentframework.backup.ana.BackupAnalysisI;
import com.jalvelio.agentframework.backupthrottle.CachedSpeedLimitProvider;
import com.jalvelio.agentframework.backupthrottle.ThrottleModelSpeedLimitProvider;
import com.jalvelio.agentframework.backupthrottle.ThrottledOutputStream;
import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.logging.Level;
import com.jalvelio.agentframework.profiling.ProfiledSelections;
import com.jalvelio.agentframework.rez.AppFile;
import com.jalvelio.agentframework.rez.Files;
import com.jalvelio.agentframework.settings.UserSetting;
import com.jalvelio.agentframework.settings.UserSettings;
import com.jalvelio.agentframework.spcomms.ApplicationDescriptorProvider;
import com.jalvelio.agentframework.spcomms.DeduplicationSavings;
import com.jalvelio.agentframework.spcomms.ErrorResponse;
import com.jalvelio.agentframework.spcomms.InvalidConfigurationException;
import com.jalvelio.agentframework.spcomms.LbpEvent;
import com.jalvelio.agentframework.spcomms.LbpEventListener;
import com.jalvelio.agentframework.spcomms.LbpRequest;
import com.jalvelio.agentframework.spcomms.NoUpdateException;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentframework.spcomms.SpConnectionI;
import com.jalvelio.agentframework.spcomms.SpTransferListener;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentservice.account.AccountSettingsDaoImpl;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.spcomms.account.AccountChangeException;
import com.jalvelio.agentservice.spcomms.account.AccountChangeRequiredException;
import com.jalvelio.agentservice.spcomms.account.AccountSettings;
import com.jalvelio.agentservice.spcomms.backup.UserSettingsRequest;
import com.jalvelio.agentservice.spcomms.update.UpdateOperations;
import com.jalvelio.agentservice.upgrade.service.FeatureDiscoveryService;
import com.jalvelio.net.Server;
import com.jalvelio.net.TunnelConnector;
import com.jalvelio.util.convert.Base64;
import com.jalvelio.util.exceptions.ArgumentNullException;
import com.jalvelio.util.net.Proxy;
import com.jalvelio.util.setting.PropertyStore;
import com.jalvelio.util.stream.Progress;
import com.jalvelio.util.stream.SizeLimitedInputStream;
import com.jalvelio.util.text.FormatUtils;
import com.jalvelio.util.xml.XmlUtil;
import com.tne.util.TNETimer;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.Socket;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Properties;

import org.apache.commons.io.IOUtils;
import org.apache.log4j.Logger;

/**
 * Implements `ActionListener` so that a `TNETimer` held in `wd` can call back `actionPerformed` as
 * a watchdog. `stopWatchDog` detaches this listener again. Most public fields are read and written
 * directly by helper classes that receive this instance, such as `UpdateOperations`.
 */
public abstract class SpConnectionContext implements ActionListener, SpConnectionI {

    public static Logger log = Logger.getLogger(SpConnection.class);
    
    /**
     * Used as the message of every `InterruptedException` raised by `readAck`, `serverBusy` and
     * `progressReceive`.
     */
    public static String INTERRUPTED_STR="interrupted by user";
    /**
     * Prefix of `TransferException` messages raised when a reply byte or a length-prefixed string
     * does not match what the protocol expects.
     */
    public static String BAD_RESPONSE_STR="bad response from server";
    
    /**
     * Written first in every request built by `buildRequest`. The descriptor text appended after
     * the request has everything before its first `<app` removed, so only this one header is sent.
     */
    private static final String XML_HEAD ="<?xml version=\"1.0\" encoding=\"utf-8\" standalone=\"yes\"?>";
    protected static final int WATCHDOG_WAIT=120000;
    
    public boolean verRestart    = false;
    public boolean retrieveNewVersion=false;
    
    
    /**
     * Transfer buffer shared by `progressSend`, `progressReceive` and `performSpeedTest`. `init`
     * allocates it with the size from `BACKUP_TRANSFER_BUFSIZE`, and it is null before that, so
     * every bulk transfer needs `init` to have run first.
     */
    public byte [] netbuf = null;
    

    /**
     * Wrapped in a synchronized list so listeners can be added or removed from other threads.
     * `fireStatusEvent` walks it on the caller's thread.
     */
    private List<LbpEventListener> listenerList;
    
    public boolean registered = false;
    public boolean showProgress = true;
    /**
     * Account properties for this connection. `init` reads the credentials from it.
     * `applyServerInfo` reads and rewrites the `userstatus`, `displayadvert` and `adverturl`
     * entries and copies all entries into the factory's account settings.
     */
    public Properties con;
    public String groupname;
    public String suser;
    public String skey;
    /**
     * The stored password. `checkLogin` and `doUserSettingsLogin` swap it out temporarily so that
     * `getUserTag` embeds a different password, and restore it in a `finally` block.
     */
    private String spass;
    private String assignedName;
    /**
     * Name/value pairs sent as `property` elements inside every request built afterwards. Callers
     * add to it through `setProperty`; for example, `doSpeedTest` adds `request=speedcheck` and
     * `applyServerInfo` adds the assigned name.
     */
    private Properties propertyTags;
    /**
     * Keeps the first `AsLoginResponse` seen: `getServerInformation` assigns it only while it is
     * still null, so later logins on the same instance do not replace it.
     */
    public Object response;
    private String currentMessage="";
    /**
     * Account status from the last login reply. A value of 1 makes `registered` true;
     * `applyServerInfo` compares the value against the status stored in `con` to decide whether to
     * rewrite it.
     */
    private int userStatus    =0;
    /**
     * Soft backup limit from the server. `applyServerInfo` multiplies it by 1048576 before
     * comparing it with `totalSelectionSize`.
     */
    public int bklimit        =0;
    /**
     * Hard limit, scaled like `bklimit`. A value of 0 or less means a selection over the soft
     * limit always fails with `error` -25.
     */
    public float hardlimit    =0;
    private String advertURL;
    private String dailyMsg;
    private boolean displayAdvertOn=false;
    /**
     * Set only by the watchdog callback. From then on `logError`, `logWarning` and `logMessage` do
     * nothing, so a timed-out session does not flood the log with follow-up failures.
     */
    private boolean timeout=false;
    /**
     * Size of the current backup selection. `doNSCheck` fills it from the request, and
     * `applyServerInfo` checks it against the server limits.
     */
    public long totalSelectionSize;
    private long totalProtectedSize;
    
    /**
     * Set by `switchToSlaveNs`. While true, `applyServerInfo` leaves the stored slave name server
     * setting untouched, so a reply obtained from the slave cannot erase or replace it.
     */
    private boolean usingSlaveNs = false;
    
    
    /**
     * Watchdog timer. Several methods reset it while data moves; `getServerInformation`,
     * `serverBusy`, `progressSend` and `progressReceive` call it without a null check.
     */
    public TNETimer wd;
    public Socket s;
    /**
     * Cooperative stop request. It is checked next to the thread's interrupt flag in `readAck`,
     * `serverBusy`, `close` and `loginAndAuthenticate`.
     */
    public volatile boolean stopFlag;
    /**
     * Throttled output stream of the current socket. `dout` wraps it, so both raw bytes and `int`
     * length prefixes pass through the same throttling and stay in order.
     */
    public OutputStream bout;
    public DataOutputStream dout;
    public DataInputStream din;
    public InputStream in;
    public SpTransferListener callback;
    public com.jalvelio.agentframework.logging.Logger logger;
    public Progress totalProgress;
    public Progress currentProgress;
    public TransferStatistics stats;
    public  PasswordRequestor passwordRequestor;
    public UserSettings settings;
    
    /**
     * Connection timeout read from `CONNECTION_TIMEOUT` in `init`, for use by subclasses when
     * opening sockets.
     */
    protected int SOCKET_TIMEOUT;
    /**
     * Last failure code, 0 when no failure is recorded. It is volatile because the watchdog
     * callback writes -4 from the timer's thread. Many handlers set it only while it is still 0,
     * so the first, more specific code survives.
     */
    public volatile int error;
    /**
     * Last command response byte received, recorded by `checkUserCommandResponse` and
     * `sendFileServerRequest`; -1 until a reply has been read. `getError` returns it together with
     * `error`.
     */
    public volatile int responseCode=-1;
    public int returnCode;
    /**
     * Becomes true only after `init` has passed every check; any early throw leaves it false.
     */
    protected boolean initOk;
    
    /**
     * True only when the `RNG` application default is exactly `quick`; otherwise it stays false.
     */
    protected boolean quickRNG    =false;
    /**
     * Taken from the `CRL_CHECK` application default, with true as the default.
     */
    protected boolean useCRL      =true;
    
    /**
     * Storage server address from the last login reply. `connectToStorageServer` overwrites it in
     * the disaster-recovery modes, and later connections reuse the overwritten value.
     */
    protected String serverIP;
    public LbpRequest request;
    /**
     * Empty until a subclass sets it; exposed through `getSSLServerName`.
     */
    protected String SSLServerName ="";
    public BackupStats backupStats;
    public BackupAnalysisI backupAnalysis;
    protected int serverPort;
    /**
     * Primary account name server, resolved in `init` from the defaults or the account settings.
     * `init` fails with a configuration error when it cannot be resolved.
     */
    protected Server nameServer;
    
    /**
     * Localized messages loaded once in the constructor and reused by many error paths.
     */
    public String TRANSFER_ERROR_STR;
    public String COMMS_ERROR_STR;
    public String SP_COMMS_ERROR_STR;
    public String FILE_NOT_FOUND_STR;
    
    /**
     * Set once `getServerInformation` has fallen back to the server information saved in the
     * account settings instead of a live name-server reply.
     */
    public boolean bypassConnection=false;
    
    public DeduplicationSavings deduplicationSavingsInfo;
    /**
     * Fetches the advert banner whenever `applyServerInfo` receives a non-empty advert URL outside
     * the server edition.
     */
    private BannerDownloader bannerDownloader = new BannerDownloader();
    
    private AccountSettingsDao accountSettingsDAO;
    private ApplicationDescriptorProvider applicationDescriptorProvider;
    private final FeatureDiscoveryService featureDiscoveryService;

    /**
     * Prepares only the localized strings and empty collections. Credentials, buffers and the name
     * server are set up later by `init`.
     */
    public SpConnectionContext() {
        log.debug("Initialising AbstractBackupClient");
        initOk=false;
        TRANSFER_ERROR_STR=$L("A_B_C_Transfer_Error");
        COMMS_ERROR_STR=$L("A_B_C_Communications_Error_Please_Try_Again");
        SP_COMMS_ERROR_STR=$L("A_B_C_Communications_Error_On_SP");
        FILE_NOT_FOUND_STR=$L("A_B_C_receiveFile_failed");
        
        listenerList = Collections.synchronizedList(new ArrayList<LbpEventListener>());
        propertyTags  = new Properties();
        featureDiscoveryService = new FeatureDiscoveryService();
    }

    @Override
    public DeduplicationSavings getDeduplicationSavingsInfo() {
        return deduplicationSavingsInfo;
    }

    /**
     * Watchdog callback. It sets `timeout`, which silences the logging helpers, and sets `error`
     * to -4. `doNSCheck` and `verifyUser` check for -4 so that the interrupt that follows is not
     * reported as a user stop. Listeners receive event type 4 before the current thread's
     * interrupt flag is raised.
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        log.debug("backup client: watchdog timeout");
        timeout=true;
        error=-4;
        fireStatusEvent(new LbpEvent(this,4));
        Thread.currentThread().interrupt(); //exit worker thread
    }    

    /**
     * Add a {@link LbpEventListener} to this connection.
     * 
     * @param listener the newly added {@link LbpEventListener}
     */
    public void addLBPEventListener(LbpEventListener listener) {
        // The list accepts duplicates, so a listener added twice receives every event twice.
        listenerList.add(listener);
    }

    @Override
    public boolean getVerRestart() {
        return verRestart;
    }

    /**
     * Verifies a password without changing the stored one. A null argument checks the stored
     * password. The original value comes back in `finally`, even when `verify` throws.
     */
    public void checkLogin(String password)
            throws TransferException, IOException, InterruptedException {
        String original = spass;
        spass = password != null ? password : spass;

        try {
            verify();
        } finally {
            spass = original;
        }
    }

    @Override
    public void close() {
        log.debug("Closing current connection");
        // Exceptions from closing are swallowed, except that an `InterruptedIOException` re-raises
        // the thread's interrupt flag. When a stop was requested or the thread is interrupted,
        // `error` becomes -12. The watchdog is stopped in every case.
        if(s!=null)
        {
            try {

                s.close();
            }
            catch(InterruptedIOException e)
            {
                Thread.currentThread().interrupt();//exit worker thread
            }
            catch (Exception e) {
                log.debug("Exception",e);
            }
        }
        if(stopFlag || Thread.currentThread().isInterrupted())
        {
            error=-12;
        }
        stopWatchDog();        
    }

    /**
     * Switches the connection to an unencrypted storage server when `getNonSecureServer` returns a
     * `host:port` value. For example, `name:8080` splits into two parts and opens a plain socket
     * to port 8080. A value without a colon, with extra colons or with a non-numeric port, or a
     * null result, reopens an SSL socket to `serverIP`:`serverPort` instead. Every exception is
     * only logged, so callers see no failure from this method.
     */
    @Override
    public void setupNonSecurePort() {        
        try {
            boolean fallbackToSSL = false;
            
            log.debug("setupNonSecurePort: start");
          
            String nonSecureServer = getNonSecureServer();

            if (nonSecureServer != null) {
                String[] serverSplit = nonSecureServer.split(":");
                if (serverSplit.length != 2) {
                    log.warn("Could not parse non secure server address:"
                            + nonSecureServer);
                    fallbackToSSL = true;
                } else {
                    String serverAddress = serverSplit[0];
                    // -1 is a sentinel that stays in place when `parseInt` fails, which routes the
                    // value to the SSL fallback below.
                    int port = -1;
                    try {
                        port = Integer.parseInt(serverSplit[1]);
                    } catch (NumberFormatException e) {
                    }

                    if (port == -1) {
                        log.warn("Could not parse non secure server address:"
                                + nonSecureServer);
                        fallbackToSSL = true;
                    } else {
                        // The storage-server socket opened by `getNonSecureServer` is closed
                        // before `setSocket` replaces it with the plain one.
                        s.close();
                        setSocket(openPort(serverAddress,port,getProxyFromSettings(),false));
                        String message = $L("A_B_C_Non_SSL_warning");
                        logger.prlogWarn(message);
                        logger.logWarning(message);
                    }
                }
            } else {
                fallbackToSSL = true;
            }

            if (fallbackToSSL) {
                try {
                    s.close();
                } catch (IOException e) {
                }
                
                setSocket(openPort(serverIP,serverPort,getProxyFromSettings(),true));
            }
        }
        catch (Exception e)  {
            log.debug("Exception",e);
            log.error("Failed to connect to non secure server",e);
        }        
    }

    /**
     * Runs a name-server login for the backup size held by the request. The cast means the request
     * must be a `UserSettingsRequest`. Each exception type maps to an `error` code, but only when
     * no code is set yet, except for interruption. Interruption writes -12 unless the watchdog
     * already stored -4.
     */
    @Override
    public void doNSCheck() {
        log.debug("doNSCheck: start");
        totalSelectionSize=((UserSettingsRequest)request).getBackupSize();
        try {
            getServerInformation(true);
        }
        catch (TransferException e) {
            log.debug("TransferException",e);
            if(error==0)
                error=-8;
        }
        catch (IOException io) {
            log.debug("IOException",io);
            if(error==0)
                error=-2;
            logger.prlogErr(COMMS_ERROR_STR);
        }
        catch (InterruptedException ie) {
            log.debug("InterruptedException",ie);
            if(error!=-4)//no timeout
            {
                error=-12;
                logger.prlogErr($L("Interrupted_by_user"));
            }
        }
        catch (AccountChangeException e) {
            log.debug("AccountChangeException",e);
            MessageFormat mf = new MessageFormat($L("A_B_C_Group_change_failed_TEMPLATE"));
            String errorMsg = mf.format(new Object[] { e.getMessage() });
            logger.logError(errorMsg);
            if(error==0)
                error=-8;
        }
    }

    /**
     *  Does a speed test of the line.  Returns the data in the request object
     */
    @Override
    public void doSpeedTest() {
        log.debug("doSpeedTest: start");
        showProgress=true;
        try {
            // set request type on storagePlatform
            setProperty("request","speedcheck");

            boolean useSsl = UserSetting.CONNECTION_SSL_ENCRYPTION_ENABLED.getBoolean(settings);

            if (!useSsl) {
                setupNonSecurePort();
                sendFileServerRequest();
            } else {
                loginAndAuthenticate(false, true);
            }
            performSpeedTest();
        }
        catch (IOException e) {
            log.debug("IOException",e);
            error=-2;
            logger.prlogErr(COMMS_ERROR_STR);
            logger.logError($L("A_B_C_Communications_Error")+" "+e.getMessage(),e);
        }
        catch (InterruptedException ie) {
            log.debug("InterruptedException",ie);
            error=-12;
            logger.prlogErr($L("Interrupted_by_user"));
            logError($L("Interrupted_by_user"));
        }
        catch (TransferException te) {
            log.debug("TransferException",te);
            logger.prlogErr($L("A_B_C_Connection_speed_failed"));
            logger.logError($L("A_B_C_Connection_speed_failed"),te);
            if(error==0)
                error=-2;
        }
    }


   
    /**
     * @return The URL the advertisement refers to
     */
    public String getAdvertURL() {        
        return advertURL;
    }


    public String getCurrentMessage() {
        return currentMessage;
    }

    /**
     * @return The daily message retrieved off the server
     */
    @Override
    public String getDailyMsg() {
        return dailyMsg;
    }

    /**
     * @return The error code from the last operation
     */
    @Override
    public ErrorResponse getError() {
        // Returns a new snapshot of `error` and `responseCode` on each call, so later failures do
        // not change a previously returned object.
        return new ErrorResponse(error,responseCode);
    }

    @Override
    public InputStream getInputStream() {
        return in;
    }

    public DataInputStream getDataInputStream() {
        return din;
    }

    @Override
    public OutputStream getOutputStream() {
        return bout;
    }
    
    /**
     * @return The <code>response</code> object from the last operation
     */
    @Override
    public Object getResponse() {
        return response;
    }

    public String getSSLServerName() {
        return SSLServerName;
    }

    public int getUserStatus() {        
        return userStatus;
    }

    /**
     * Initializes this instance
     * 
     * <p>
     * All required data is read from the user settings and the resources 
     * available.
     * </p>
     * 
     * @see #init(ApplicationDescriptorProvider, Properties, AccountSettingsDao, AppDefaultsI, UserSettings, LbpRequest)
     * @throws InvalidConfigurationException  
     */
    @Override
    public void init() throws InvalidConfigurationException {
        log.debug("init(): start");
       
        if (con==null) {      
            con=BackupCoreFactory.getAccountSettings();
        }
        
        AppDefaultsI appDefaults = BackupCoreFactory.getDefaults();
        if (appDefaults == null) {
            logger.prlogErr($L("Missing") + " defaults.properties "
                    + $L("file"));
            logger.prlogErr($L("A_B_C_Contact_Support_Or_Re-install"));
            throw new InvalidConfigurationException("Application defaults not found");
        }
        
        ApplicationDescriptorProvider applicationDescriptorProvider = 
            BackupCoreFactory.getApplicationDescriptorManager();
        
        init(applicationDescriptorProvider, con, new AccountSettingsDaoImpl(), appDefaults, BackupCoreFactory.getUserSettingsManager().getUserSettings(), request);        
    }
    
    /**
     * Initializes this instance
     * 
     * @param appDefaults the application user settings data
     * @param userSettings the users settings data
     * @param request the user specific data for this connection 
     * @throws InvalidConfigurationException
     *             fatal error if invalid config detected
     */
    public void init(ApplicationDescriptorProvider applicationDescriptorProvider,
            Properties accountSettings, 
            AccountSettingsDao accountSettingsDAO,
            AppDefaultsI appDefaults, 
            UserSettings userSettings, 
            LbpRequest request) throws InvalidConfigurationException {
        // Only a null descriptor provider raises `ArgumentNullException`; the check happens before
        // any field changes. `logger` must already be set, because every failure path and the
        // success path write to it. `error` is reset to 0 only after the name server has been
        // resolved, so a failed `init` leaves -8 behind.
        if (applicationDescriptorProvider == null) {
            throw new ArgumentNullException("applicationDescriptorProvider");
        }
        
        log.debug("init(Properties, ...): start");
        this.applicationDescriptorProvider = applicationDescriptorProvider;
        con = accountSettings;
        settings = userSettings;
        
        this.request = request;
        this.accountSettingsDAO = accountSettingsDAO;
       
        // Any earlier contents of the transfer buffer are discarded here; its size follows the
        // user settings passed in.
        netbuf = new byte[UserSetting.BACKUP_TRANSFER_BUFSIZE.getInt(settings)];

        String val=appDefaults.getString ("RNG","");
        
        if(val.equals("quick"))
            quickRNG=true;
        
        useCRL=appDefaults.getBoolean("CRL_CHECK",true);

        nameServer = getServerFromResource(appDefaults,"SSL_SERVER", accountSettings);
        

        if(nameServer==null) {
            error=-8;
            String msg=$L("A_B_C_Missing_accountserver_entry_in")
                    + " defaults.properties";
            logger.prlogErr(msg);
            throw new InvalidConfigurationException(msg);
        }
        error=0;
        
        // Credentials come from `con`, which the line above just set to the `accountSettings`
        // argument.
        SOCKET_TIMEOUT = UserSetting.CONNECTION_TIMEOUT.getInt(userSettings); 
        suser=(String)con.get("suser");
        spass=(String)con.get("spass");
        skey=(String)con.get("skey");        
        
        //groupname        
        String tempgroup = accountSettings.getProperty("GROUP_NAME", appDefaults.getString("GROUP_NAME",""));      
        groupname=tempgroup;         
        // This runs before the credential check, so a missing user name is logged as `null` before
        // the configuration error is raised.
        logger.logInfo($L("A_B_C_Using_backup_account") + " " + groupname + "\\" + suser);
                

        // All three of user, password and key must be present; any missing one sets `error` to -8
        // and aborts `init`.
        if(suser==null || spass==null || skey==null)
        {
            String emsg = $L("A_B_C_Invalid_user_information");
            logger.prlogErr(emsg);
            logger.prlogErr($L("A_B_C_Contact_Support_Or_Run_Setup_Wizard_Again"));
            error=-8;
            throw new InvalidConfigurationException(emsg);
        }
        
        // The default requestor reads `spass` on every call rather than capturing it once, so it
        // also sees the temporary swaps made by `checkLogin` and `doUserSettingsLogin`.
        if(passwordRequestor == null) {
            passwordRequestor = new PasswordRequestor () {
                @Override
                public String getPassword() {
                    return spass;
                }
            };
        }
       
        initOk=true;
    }

    public boolean isDisplayAdvertOn() {
        return displayAdvertOn;
    }
    
    @Override
    public boolean isRegistered() {
        return registered;
    }

    /**
     * Checks the password and gets the server information
     * 
     * @param getDailyMessage if on daily messages will be downloaded
     * @throws TransferException If any of the service calls give an error
     * @throws IOException
     *             for comms errors.
     * @throws InterruptedException
     *             if the user stops the login
     */
    @Override
    public void loginAndAuthenticate(boolean getDailyMessage)
            throws TransferException, IOException, InterruptedException {
        loginAndAuthenticate(getDailyMessage, true);
    }

    /**
     * Logs in at the name server, closes that socket in every case, then connects to the storage
     * server and sends the file-server request there. An `AccountChangeException` is logged, and
     * sets `error` to -8 when no code is set yet, but it is not rethrown, so the storage-server
     * connection is still attempted.
     */
    private void loginAndAuthenticate(boolean getDailyMessage, boolean useSsl)
            throws TransferException, IOException, InterruptedException {
        log.debug("loginAndAuthenticate(boolean): start");
        boolean retry;
        do {
            retry = false;            
            try {
                getServerInformation(getDailyMessage);               
            } catch (AccountChangeException e) {
               log.error("Failed to get server information.",e);
               MessageFormat mf = new MessageFormat($L("A_B_C_Group_change_failed_TEMPLATE"));
               String errorMsg = mf.format(new Object[] { e.getMessage() });
               logger.logError(errorMsg);
               if(error==0)
                   error=-8;
               break; //no retry
            } finally {
                try {
                    s.close();
                } catch (Exception e) {
                    log.debug("Exception",e);
                }
            }          
        } while (retry);

        // The storage server address used here comes from `serverIP`/`serverPort`, which
        // `applyServerInfo` just filled from the login reply.
        connectToStorageServer(getProxyFromSettings(), useSsl);

        // send user details to the requestserver for checking
        sendFileServerRequest();

        // The success message is skipped when a stop was requested or the thread was interrupted.
        if (!stopFlag && !Thread.currentThread().isInterrupted()) {
            logger.prlog($L("A_B_C_User_authenticated"));
        }
    }

    /**
     * Returns an empty `Proxy` when none is configured, so callers never receive null.
     */
    protected Proxy getProxyFromSettings() {
        log.debug("getProxyFromSettings()");

        Proxy result = UserSetting.CONNECTION_PROXY.getValue(settings,
                Proxy.class);

        return result != null ? result : new Proxy();
    }

    /**
     * Declared `final` so that every subclass opens with the proxy from the current user settings;
     * subclasses implement only the abstract overload.
     */
    @Override
    public final void open() throws TransferException {
        open(getProxyFromSettings());
    }

    protected abstract void open(Proxy proxy) throws TransferException;

    /**
     * Remove a {@link LbpEventListener} from this connection.
     * 
     * @param listener the particular {@link LbpEventListener} to remove
     */
    public void removeLBPEventListener(LbpEventListener listener) {
        listenerList.remove(listener);
    }

    @Override
    public void resetWatchDog() {
        if(wd!=null)
            wd.reset();
    }

    @Override
    public void retrieveUpdate(File destDir)
            throws TransferException, IOException, InterruptedException,
            NoUpdateException {
        // The property becomes part of every request built from now on, including those sent by
        // `UpdateOperations`.
        setProperty("detectedStateIncluded", "true");
        new UpdateOperations (this).retrieveUpdate (destDir, featureDiscoveryService);
    }
    
    public void sendStr(String str) throws IOException {
        sendStr(str,true);
    }
    
    /**
     * Sends a string with a one-byte length prefix: `OutputStream.write(int)` sends only the low
     * eight bits of the length. This matches `readStr`, which reads the length as a single byte,
     * and differs from `sendText`, which uses a four-byte prefix. The `usePlatformEncoding` flag
     * picks the JVM default charset over UTF-8.
     */
    public void sendStr(String str,boolean usePlatformEncoding) throws IOException {
        try {
            log.debug("sendStr(String, boolean): start");
            byte [] sbytes=null;

            if(usePlatformEncoding) {
                sbytes= str.getBytes();
            }
            else {
                sbytes= str.getBytes("UTF-8");
            }
            
            bout.write(sbytes.length);
            bout.write(sbytes,0,sbytes.length);

        }
        catch (IOException io) {
            // Any write failure is recorded as -2 and logged before being rethrown.
            error=-2;
            logError(TRANSFER_ERROR_STR);
            throw io;
        }
    }

    @Override
    public void setCallback(SpTransferListener callback) {
        this.callback = callback;
    }

    @Override
    public void setConnectionProperties(Properties prop) {
        con = prop;
    }

    public void setGroupname(String groupname) {
        this.groupname = groupname;
    }

    @Override
    public void setLogger(com.jalvelio.agentframework.logging.Logger logger) {
        this.logger = logger;
    }

    @Override
    public void setPartProgress(Progress progress) {
        this.currentProgress=progress;
    }

    @Override
    public void setPasswordRequestor(PasswordRequestor requestor) {
        this.passwordRequestor=requestor;
    }

    @Override
    public void setProgress(Progress progress) {
        totalProgress = progress;
    }

    @Override
    public void setProperty(String name, String value) {
        propertyTags.setProperty(name, value);
    }

    @Override
    public LbpRequest getRequest() {
        return request;
    }

    @Override
    public void setRequest(LbpRequest val) {
        this.request=val;
    }

    @Override
    public void setRetrieveNewVersion(boolean val) {
        retrieveNewVersion=val;
    }

    /**
     * Accepts a value and has no effect.
     */
    @Deprecated
    public void setRxLimit(int value)
    {
    }

    @Override
    public void setShowProgress(boolean val) {
        showProgress=val;
    }

    /**
     * Detaches this instance before dropping the timer, so a tick already queued no longer reaches
     * `actionPerformed`. It does nothing harmful when no timer is set.
     */
    @Override
    public void stopWatchDog() {
        if(wd!=null) {
            wd.stopTimer();
            wd.removeActionListener(this);
        }

        wd=null;
    }

    /**
     * Replaces the current socket and all four stream fields together. The raw input is used
     * unchanged, while output is throttled by a speed limit from the backup throttle model,
     * queried through a caching provider. The previous socket is not closed here. Failure to
     * obtain a stream sets `error` to -1 and raises a `TransferException`.
     */
    protected void setSocket(Socket socket) throws TransferException {
        try {
            log.debug("setSocket(Socket): start");
            s=socket;
            in=socket.getInputStream();
            din=new DataInputStream(in);
            bout=new ThrottledOutputStream(socket.getOutputStream(),new CachedSpeedLimitProvider(new ThrottleModelSpeedLimitProvider(BackupCoreFactory.getBackupThrottleModel())));
            dout=new DataOutputStream(bout);
        }
        catch (IOException e)
        {
            logger.log(Level.DEBUG,"IOException",e);
            error=-1;
            logger.prlogErr($L("J_B_C_Cannot_connect_to_storage_server")
                    + " " + e.getMessage());
            logError($L("J_B_C_IOException_connecting_to_server")
                    + " " + e.getMessage());
            throw new TransferException("Connection to server failed", e);
        }
    }

    /**
     * Reads the slave name server that `applyServerInfo` stored in user settings, and returns
     * false when it is blank or missing. Otherwise it opens an SSL socket to the slave, resets
     * `error` to 0 and marks slave use for the rest of this instance's life. Failure to open that
     * socket propagates as a `TransferException`.
     */
    public boolean switchToSlaveNs() throws TransferException {
        log.debug("switchToSlaveNs(): start");
        String slaveNS = UserSetting.CONNECTION_SLAVE_NS.getString(settings);
        if(slaveNS==null || slaveNS.trim().length()==0)
        {
            log.debug("switchToSlaveNs(): no slave AS found");
            return false;
        }
        else
        {
            log.debug("switchToSlaveNs(): slave AS found");
            logger.logInfo($L("A_B_C_Connecting_to_slave_ac",new Object [] { slaveNS }));
            Server slaveServer = new Server(slaveNS);
            setSocket(openPort(slaveServer,getProxyFromSettings()));
            error=0;
            usingSlaveNs = true;
            return true;
        }
    }
    
    public boolean usingSlave() {
        return usingSlaveNs;
    }

    /**
     * The password comes from the request's own requestor. When there is none, `checkLogin`
     * receives null and checks the stored password. On success a GUI refresh is fired; failures
     * become `error` codes using the same only-if-zero rules as `doNSCheck`.
     */
    @Override
    public void verifyUser() {
        try {
            PasswordRequestor passwordRequestor = request.getPasswordRequestor();
            String password = passwordRequestor == null ? null : passwordRequestor.getPassword();
            log.debug("verifyUser(): start");
            checkLogin(password);
            logger.prlog($L("A_B_C_User_verified"));
            //This is to post status event for GUI update 
            Manager.getInstance().fireGuiRefresh();
        } catch (TransferException e) {
            log.debug("TransferException",e);
            if(error==0)
                error=-8;
            logger.prlogErr($L("A_B_C_User_verification_failed")+": "+e.getMessage());
        }
        catch (IOException io) {
            log.debug("IOException",io); 
            if(error==0)
                error=-2;
            log.error(COMMS_ERROR_STR,io);
            logger.prlogErr(COMMS_ERROR_STR);
            logger.prlogErr($L("A_B_C_User_verification_failed")+": "+io.getMessage());
        }
        catch (InterruptedException ie) {  
            log.debug("InterruptedException",ie);
            if(error!=-4)//no timeout
            {
                error=-12;
                logger.prlogErr($L("Interrupted_by_user"));
            }
        }
    }

    @Override
    public void setError(int val) {
        error=val;
    }

    public void doUserSettingsLogin(String password) throws IOException, TransferException {
        doUserSettingsLogin(password,true);
    }

    /**
     * Sends a user command (request ID 5) built with the given password in place of the stored
     * one, and reads the single reply byte. When `logWrongPassword` is false, reply 5 sets `error`
     * to -14 and throws silently; otherwise `checkUserCommandResponse` logs and maps the code.
     * Only an `IOException` triggers a retry, and at most one, after switching to the slave name
     * server.
     */
    public void doUserSettingsLogin(String password, boolean logWrongPassword) throws IOException, TransferException {
        log.debug("doUserSettingsLogin(String, boolean): start");
        connectToNameServer();
        boolean switchAttempted = false;
        boolean retry;
    
        do {
            retry = false;
            try {
                // Each command opens with the single byte `>` written before the XML request.
                bout.write('>');
                String oldpass = spass;
                String xmlRequest;
                
                // The swap lasts only while the XML is built, because `getUserTag` reads `spass`;
                // the stored password is back in place before anything is sent.
                try {
                    spass = password;
                    xmlRequest = buildRequest(5, "UserCommand");
                } finally {
                    spass = oldpass;
                }
                
                // The same request is written twice, first in the platform encoding and then in
                // UTF-8, each time with a four-byte length prefix from `sendText`.
                sendText(xmlRequest);
                sendText(xmlRequest,false);
                bout.flush();

                int ch = in.read();
                log.debug("doUserSettingsLogin(String, boolean): received " + ch);

                if(!logWrongPassword && ch == 5) { 
                    error = -14;
                    throw new TransferException();
                } else {
                    checkUserCommandResponse(ch);
                }  
            } catch (IOException e) {
                // The `switchAttempted` flag limits this to one slave switch per call. A second
                // I/O failure, or a missing slave, rethrows the original exception.
                if (!switchAttempted) {
                    switchAttempted = true;
                    if (switchToSlaveNs()) {
                        retry = true;
                    }
                }

               if (!retry) {
                   throw e;
               }
            }
        } while(retry);        
    }

    /**
     * Looks up `entry` in the application defaults first and falls back to the account settings.
     * It returns null when both lack the entry or when the value cannot be turned into a `Server`,
     * since every exception is swallowed here.
     */
    private Server getServerFromResource(AppDefaultsI defaults, String entry, Properties accountSettings) {
        log.debug("getServerFromResource(AppDefaultsI, String): start");
        
        try {
            String str = defaults.getString(entry);
            
            if (str == null) {
                str = accountSettings.getProperty(entry);
                if (str == null) {
                    return null;
                }
            }            
            return new Server(str);            
        } catch (Exception e) {
            log.debug("Exception",e);
            return null;
        }
    }


    /**
     * If a connection can be made to the name server then
     * the server information is retrieved.  The received information is stored in an 
     * {@link AccountSettings} object
     * 
     * @param getDailyMessage Determines if the daily message is downloaded from the name server
     * @throws TransferException Thrown if an error occurred downloading server information.
     * @throws InterruptedException Thrown if the blocking operation is interrupted by the user's actions.
     * @throws AccountChangeException Thrown if an account change exception occurs
     */
    public void getServerInformation(boolean getDailyMessage)
            throws TransferException, IOException, InterruptedException, AccountChangeException {
        log.debug("getServerInformation(boolean): start");
        boolean groupNameCheck = true;
        boolean attemptingSwitch = false;
        boolean attemptingAccountChange = false;
        boolean newAccount = false;
        

        boolean connected = connectToNameServer();            
        boolean retry;            
        do {
            retry = false;
            try {
                
                if (connected) {
                    log.debug("Getting server information");
                    
                    bout.write('>');
                    log.debug("Sent the protocol version number");

                    // Request ID 0 marks a login. It carries the user tag, the property tags and
                    // the backup analysis described in `buildRequest`.
                    String xmlRequest = buildRequest(0, "Login");
                    sendText(xmlRequest);
                    sendText(xmlRequest,false);
                    bout.flush();

                    log.debug("Login request sent");
                    // The watchdog is restarted just before the blocking read of the reply byte,
                    // so the wait for the server gets a full timeout period.
                    wd.reset();
                    log.debug("Waiting for userinfo response...");
                    returnCode = in.read();
                    String infoText = null;
                    
                    // Example: reply 4, local group `Sales` and defaults group `Support`. The
                    // account is moved to `Support`, the name server is reconnected, and the login
                    // is sent once more. With `groupNameCheck` now false, a second reply 4 goes to
                    // `checkUserCommandResponse` and throws.
                    if(groupNameCheck && checkForGroupNameSchism(returnCode)) {
                        AppDefaultsI appDefaults = BackupCoreFactory.getDefaults();
                        String newGroupName = 
                            appDefaults.getString("GROUP_NAME","");
                        
                        tryAccountChange(newGroupName, null);
                        
                        groupNameCheck = false;
                        retry = true;
                    }
                    else {
                        checkUserCommandResponse(returnCode);
                        log.debug("Reading server info");                   
                        // The server information arrives as a four-byte-length-prefixed text
                        // block, so this requires a success code from the check above.
                        infoText = receiveText();
                        
                        AsLoginResponse asLoginResponse=applyServerInfo(infoText,getDailyMessage,newAccount);
                        if (response == null) {
                            response = asLoginResponse;
                        }
                    }
                    
                } else if (con.getProperty(AccountSetting.ALLOW_OFFLINE_AS.getPropertyCode(), "false").equalsIgnoreCase("true")) {
                    log.debug("Bypassing AS");
                    String infoText;
                    
                    // Throws `IOException` when nothing was saved, which the handler below treats
                    // like a connection failure.
                    infoText = retrieveText();
                    log.debug("Retrieving server info from Account settings");
                    
                    String msg = $L("A_B_C_Attempt_direct_connection");
                    logWarning(msg);
                    logger.prlogWarn(msg);
                    bypassConnection=true;
                    getDailyMessage=false;
                    newAccount=true;
                    AsLoginResponse asLoginResponse=applyServerInfo(infoText,getDailyMessage,newAccount);
                    if (response == null) {
                        response = asLoginResponse;
                    }
                }
                
            } catch (IOException e) {
                // The first I/O failure tries the slave name server and repeats the loop. A second
                // failure, or no configured slave, rethrows the exception to the caller.
                if (attemptingSwitch) {
                    throw e;
                }
                
                attemptingSwitch = true;

                if (!switchToSlaveNs()) {
                    throw e;
                } else {
                    retry=true;
                }
            }
            catch (AccountChangeRequiredException e) {
                if(attemptingAccountChange) {
                    throw new AccountChangeException();
                }
                else {
                    log.debug("getServerInformation(boolean): Account change attempt");
                    String newGroupName
                            = request.getUserInfoProperties().getProperty(
                                    "NewGroupName");
                    String newUserName
                            = request.getUserInfoProperties().getProperty(
                                    "NewUserName");
                    attemptingAccountChange = true;
                    tryAccountChange(newGroupName,newUserName);
                    retry = true;
                }
            }
       
        } while(retry);
    }
    
   
    
    
    /**
     * Returns true only when the reply is 4 and the local group name differs, ignoring case, from
     * the defaults' `GROUP_NAME`. Missing defaults or a null group name yield false, so no account
     * change is attempted.
     */
    private boolean checkForGroupNameSchism(int returnCode) 
                            throws AccountChangeRequiredException {
        AppDefaultsI appDefaults = BackupCoreFactory.getDefaults();
        boolean valuesInitialised = 
            (appDefaults!=null) && (groupname!=null);
                            
        if(valuesInitialised){
            boolean loginFailure = (returnCode == 4);
            boolean groupNamesDiffer
                = (!groupname.equalsIgnoreCase(appDefaults.getString("GROUP_NAME", "")));
            return loginFailure && groupNamesDiffer;
        }else {
            return false;
        }
   
    }
    
    /**
     * The subclass performs the change; the current socket is then closed and the name server
     * reconnected so the retried login runs on a fresh connection. A failure while closing is only
     * logged.
     */
    private void tryAccountChange(String newGroupName, 
                                  String newUserName) 
                                      throws IOException, TransferException {
        attemptAccountChange(newGroupName,newUserName);
        
        try {
            s.close();
        } catch (IOException io) {
            log.debug("IOException",io);
        }
        connectToNameServer(); 
    }
    
    protected abstract void attemptAccountChange(String newGroupName,
                                                  String newUserName) throws IOException;
    
    /**
     * Returns the login reply that `applyServerInfo` saved as Base64 in the account settings,
     * decoded with the platform charset. An empty value raises `IOException`.
     */
    private String retrieveText() throws IOException {
        log.debug("retrieveText(): start");
        String text;
        
        text = con.getProperty(AccountSetting.OFFLINE_INFO.getPropertyCode(), "");
        
        if(!text.equalsIgnoreCase("")) {
            return new String(Base64.decode(text.getBytes()));
        }else {
            throw new IOException("No server info text previously saved.");
        }
    }
    
    @Override
    public boolean isBypassConnection() {
        
        return bypassConnection;
    }

    /**
     * Streams the constant-filled buffer to the server for `timespan` milliseconds, taken from the
     * request's user info, or 10000 when that entry is missing. When present it must be an
     * `Integer`. Each chunk is preceded by its four-byte length. A zero length ends the test, and
     * the server must acknowledge with 0. Buffer size, byte count and elapsed time are written
     * back into the request's user info.
     */
    private void performSpeedTest() throws IOException, TransferException, InterruptedException {
        log.debug("performSpeedTest(): start");
        
        Arrays.fill(netbuf,(byte)178);

        Integer testTimeSpanObj = (Integer) request.getUserInfoProperties().get("timespan");
        int testTimeSpan = 10000;
        
        if (testTimeSpanObj != null) {
            testTimeSpan = testTimeSpanObj;
        }

        if (showProgress) {
            currentProgress.reset(testTimeSpan);
        }

        MessageFormat progressMessageFormat = new MessageFormat($L("HealthCheckSpeedTest_Sent_in_TEMPLATE")); 
        long bytesSent = 0;
        long prevElapsed = 0;

        long start = System.currentTimeMillis();
        long now = start;
        
        while ((now - start) < testTimeSpan) {
            dout.writeInt(netbuf.length);
            bout.write(netbuf, 0, netbuf.length);
            bytesSent += netbuf.length;

            // `Thread.interrupted` clears the flag as it is checked, so the interruption is
            // reported only through the thrown exception.
            if (Thread.interrupted()) {
                throw new InterruptedException("Speed test interrupted.");
            }

            if (showProgress) {
                long elapsed = (now - start); 
                // Progress is refreshed at most about every 100 ms. Example: 5,000,000 bytes after
                // 2000 ms shows a rate of 5,000,000 × 1000 / 2000 = 2,500,000 bytes per second;
                // `Math.max` keeps the divisor at least 1.
                if (elapsed - prevElapsed > 100) {
                    prevElapsed = elapsed;
    
                    String progressMsg = progressMessageFormat.format(new Object[] {
                            FormatUtils.formatDiskSize(bytesSent),
                            FormatUtils.formatDiskSize((long) (bytesSent * 1000.0 / Math.max(1, elapsed)))
                    });
                
                    currentProgress.setMessage(progressMsg);
                    currentProgress.update(elapsed);
                }
            }
            
            now = System.currentTimeMillis();
        }

        // A zero length tells the server that no more chunks follow; `readAck` then waits for its
        // single 0 byte.
        dout.writeInt(0);
        readAck();

        long end = System.currentTimeMillis();
        
        request.getUserInfoProperties().put("bufferSize", netbuf.length);
        request.getUserInfoProperties().put("totalBytes", bytesSent);
        request.getUserInfoProperties().put("totalTime", end - start);
    }

    /**
     * Any byte other than 0, including -1 when the stream has ended, is a bad response. A stop or
     * interrupt is reported even after a good acknowledgement, so callers stop at this boundary.
     */
    public void readAck() throws IOException, TransferException,
            InterruptedException {
        log.debug("readAck(): start");
        
        int ch = in.read();
        if (ch != 0) {
            logger.prlogErr($L("A_B_C_Bad_Response_from_server"));
            logError($L("A_B_C_readAck_received_an_invalid_response"));
            throw new TransferException(BAD_RESPONSE_STR + ": " + ch);
        }
        if (Thread.interrupted() || stopFlag) {
            throw new InterruptedException(INTERRUPTED_STR);
        }
    }

    /**
     * Requests the advert URL with command byte 8; the reply is a string with a one-byte length
     * prefix.
     */
    private String receiveAddURL() throws IOException, TransferException {
        log.debug("receiveAddUrl(): receiving add url ...");

        bout.write(8);
        bout.flush();
        
        return readStr();
    }
    
    /**
     * Requests the daily message with command byte 7; the reply uses the four-byte length prefix
     * read by `receiveText`.
     */
    private void receiveDailyMsg() throws IOException, TransferException {        
        log.debug("receiveDailyMsg(): receiving file ...");

        bout.write(7);
        bout.flush();

        dailyMsg = receiveText();
    }

   
    public int serverBusy() throws IOException, InterruptedException {
        return serverBusy(true);
    }
    
    /**
     * Byte 127 is the server's busy flag. Each 127 is acknowledged with 0, the watchdog is reset
     * and a stop is checked, then the next byte is read. Example: the sequence 127, 127, 0 sends
     * two acknowledgements and returns 0. Any other first byte, including -1 at end of stream, is
     * returned at once.
     */
    public int serverBusy(boolean toLog) throws IOException, InterruptedException {
        log.debug("serverBusy(boolean): start");
        
        if(toLog) {
            logger.prlog($L("A_B_C_Waiting_for_server"));
            logMessage($L("A_B_C_Waiting_for_server"));
        }
        
        int ch=in.read();
        if(ch == 127)
        {
            //busy flag
            while(ch == 127)
            {
                bout.write(0);//ack response
                bout.flush();
                ch=in.read();
                if (Thread.interrupted() || this.stopFlag) {
                    throw new InterruptedException(INTERRUPTED_STR);                    
                }
                wd.reset();
            }
        }
        return ch;
    }

    /**
     * Waits until the server is ready to process further requests. 
     * 
     * @throws TransferException when there is an error communicating with the server
     * @throws IOException thrown on I/O errors
     * @throws InterruptedException thrown if we are interrupted while waiting 
     */
    public void waitUntilServerReady() throws TransferException, IOException, InterruptedException {
        log.debug("waitUntilServerReady(): start");
        
        int ch=serverBusy();
        switch(ch)
        {
        case 0:
            log.debug("waitUntilServerReady(): end");
            return;

        case 17:
            logger.prlogErr($L("A_B_C_No_Previous_Backups_Found"));
            throw new TransferException("no archive dates found");

        case 27:
            logger.prlogErr($L("A_B_C_The_Specified_Searchdate_Does_Not_Include_Previous_Backups"));
            throw new TransferException("specified date not found");

        default:
            logger.prlogErr(COMMS_ERROR_STR);
            error=-2;
            throw new TransferException("comms error");
        }
    }
    
    /**
     * This will get the server info and set the properties for the client
     * 
     * @param getDailyMessage
     * @param newAccount
     * @throws IOException
     * @throws TransferException
     * @throws InterruptedException
     * @throws AccountChangeRequiredException if the client should request an 
     *         account change
     */
    public AsLoginResponse applyServerInfo(String infoText, boolean getDailyMessage, boolean newAccount)
            throws IOException, TransferException, InterruptedException,
            AccountChangeRequiredException {
        log.debug("applyServerInfo(String, boolean, boolean): start");
        
        log.debug("Server info: " + infoText);
        AccountSettings accountSettings;

        // The name server's own host and port are passed along with the XML; any parse failure
        // sets `error` to -3.
        try {
            accountSettings = AccountSettings.valueOfLoginReplyXML(nameServer.getName(), 
                                                                   nameServer.getPort(), 
                                                                   infoText);
            log.debug("Account settings: " + accountSettings.toString());
        }
        catch (Exception e) {
            error = -3;
            logger.prlogErr(COMMS_ERROR_STR);
            String msg = $L("A_B_C_Invalid_server_account_settings") 
                    + ": " + e.getMessage();
            logger.logError(msg);
            throw new TransferException(msg);
        }
        
        // These are the factory's shared account settings, which `accountSettingsDAO.save()` below
        // is expected to persist.
        Properties accountSettingsProperties = BackupCoreFactory.getAccountSettings();
        accountSettingsProperties.put(AccountSetting.ACCOUNT_GUID.getPropertyCode(), accountSettings.accountGuid);
        accountSettingsProperties.put(AccountSetting.ALLOW_OFFLINE_AS.getPropertyCode(), accountSettings.getProperty(AccountSetting.ALLOW_OFFLINE_AS.getPropertyCode(), "false"));
        request.setUserInfoProperties(accountSettings.toProperties());

        // Saving the raw reply is what allows `retrieveText` to work offline later; turning
        // offline mode off empties the saved copy. Encoding failures are only logged.
        try {
            if(accountSettingsProperties.getProperty(AccountSetting.ALLOW_OFFLINE_AS.getPropertyCode(), "false").equalsIgnoreCase("true")) {
                accountSettingsProperties.put(AccountSetting.OFFLINE_INFO.getPropertyCode(), Base64.encode(infoText.getBytes()));
            }else {
                accountSettingsProperties.put(AccountSetting.OFFLINE_INFO.getPropertyCode(), "");
            }
        } catch (Exception e) {
            log.debug("Exception",e);
          
        }

       
       
        // Thrown after the GUID and the user-info properties are stored but before any profiling
        // or the final handshake, so `getServerInformation` can read the new names and retry.
        if (accountSettings.newGroupName != null || accountSettings.newUserName != null) {
            throw new AccountChangeRequiredException();
        }
        
        Map<String, Object> profiledSettings=Collections.emptyMap();
        
        // With profiling, a reply whose profiled settings fail to parse is logged and treated like
        // an empty set.
        if(accountSettings.profilingUsed) {
            try {                
                profiledSettings = ProfiledSettings.valueOfLoginReplyXML(infoText);   
                
                if(logger.isDebugEnabled()) {
                    System.out.println("Profiled settings: " + profiledSettings.toString());
                    logger.logDebug("Profiled settings: " + profiledSettings.toString());
                }
            } catch (Exception e) {
                String msg = $L("A_B_C_Invalid_server_profiled_settings") 
                                + ": " + e.getMessage();
                logger.prlogErr(msg);
                logger.logError(msg);               
            }
            
            if (!profiledSettings.isEmpty()) {
                try {
                    Server server=null;
                    
                    // A new `SSL_SERVER` is adopted only when it differs from the one in the
                    // defaults property store.
                    if(profiledSettings.containsKey("SSL_SERVER")) {
                        String serverSpec=profiledSettings.get("SSL_SERVER").toString();                        
                        PropertyStore propertyStore = PropertyStore.getDefaultsPropertyStore();
                        Properties properties = propertyStore.getProperties();
                        if(!Objects.equals(serverSpec, properties.getProperty("SSL_SERVER")))
                            server=new Server(serverSpec);
                    }
                    
                    // Test new configuration
                    if(Files.getFile(AppFile.CONNECTION_FILE).exists()) {
                        SpConnectionI client = Manager.getInstance().getClientFactory().getConnection();
                                                    
                        client.setLogger(logger);
                        client.testConnectionSettings(profiledSettings,server);
                    }
                    
                    if(server!=null) {
                        PropertyStore propertyStore = PropertyStore.getDefaultsPropertyStore();
                        Properties properties = propertyStore.getProperties();
                        properties.setProperty("SSL_SERVER", server.toString());
                        propertyStore.setProperties(properties);
                        
                        accountSettings.setAccountServer(server.getName(), server.getPort());
                        request.setUserInfoProperties(accountSettings.toProperties());
                    }
                    // The profiled settings are applied to the global user settings and saved,
                    // with profiling marked as in use.
                    BackupCoreFactory.getUserSettingsManager().getUserSettings().assignProfiledSettings(profiledSettings);
                    BackupCoreFactory.getUserSettingsManager().getUserSettings().setProfilingUsed(true);
                    BackupCoreFactory.getUserSettingsManager().saveUserSettings();
                } catch (Exception e) {
                    String msg = $L("A_B_C_Could_not_apply_profiled_settings");
                    logger.prlogErr(msg);
                    logger.logError(msg);
                }
            } else {
                // An empty profiled set still marks profiling as used and clears earlier profiled
                // values by assigning an empty map.
                try{
                    BackupCoreFactory.getUserSettingsManager().getUserSettings().assignProfiledSettings(new HashMap(10));
                    BackupCoreFactory.getUserSettingsManager().getUserSettings().setProfilingUsed(true);
                    BackupCoreFactory.getUserSettingsManager().saveUserSettings();
                 } catch (Exception e) {
                    String msg = $L("A_B_C_Could_not_apply_profiled_settings");
                    logger.prlogErr(msg);
                    logger.logError(msg);
                 }
            }
                    
            // Lock-down and profiled selections are read from the same reply text, independently
            // of whether the profiled settings could be applied.
            ProfiledSettings.keepLockDown(infoText);
            try{
                ProfiledSelections profiledSelections = ProfiledSelections.getInstance();
                Map<String, Object> props = ProfiledSelections.valueOfLoginReplyXML(infoText);           
                log.debug("Profiled selections: " + props.toString());
                if (props != null && props.size() > 0) {
                        profiledSelections.applySelections(props);
                }
            }catch (Exception e) {
            String msg = $L("A_B_C_Invalid_server_profiled_selection_settings") 
                    + ": " + e.getMessage();
            logger.prlogErr(msg);
            logger.logError(msg);
         } 
        } 
        else 
        {
            // Without profiling, the flag is cleared, lock-down is reset with null and an empty
            // selection map replaces any earlier selections.
            BackupCoreFactory.getUserSettingsManager().getUserSettings().setProfilingUsed(false);
            BackupCoreFactory.getUserSettingsManager().saveUserSettings();
            ProfiledSettings.keepLockDown(null);
            
            ProfiledSelections profiledSelections;
            
            profiledSelections = ProfiledSelections.getInstance();
            profiledSelections.applySelections(new HashMap<String,Object>());
        }
        
        displayAdvertOn = accountSettings.displayAdvertOn;
              
        // From here on `connectToStorageServer` and `verify` use this file server address.
        serverIP = accountSettings.fileserverIP;
        serverPort = accountSettings.fileserverPort;
        log.debug("getSeverInfo: serverIP: " + serverIP + " serverPort: "
                + serverPort);

        // When connected to the primary, the slave name server from the reply is saved for
        // `switchToSlaveNs`, or the setting is removed when the reply has none.
        if (!usingSlave()) {
            String slaveNS = accountSettings.slaveNameserverIP;            
            if (slaveNS != null && slaveNS.trim().length() > 0) { 
                UserSetting.CONNECTION_SLAVE_NS.setValue(settings, slaveNS);
            } else {
                if (UserSetting.CONNECTION_SLAVE_NS.isDefined(settings)) {
                    settings.remove(UserSetting.CONNECTION_SLAVE_NS.getKey());
                }
            }
        }
        
        userStatus = accountSettings.userStatus;
        // The account GUID also travels as the `assignedname` property in every later request.
        assignedName = accountSettings.accountGuid;
        setProperty("assignedname", assignedName);

        bklimit = accountSettings.backupLimit;
        hardlimit = accountSettings.hardlimit;
        int ver = accountSettings.latestVersion;


        if (log.isDebugEnabled()) {
            log.debug("getServerInfo: fileserver name ->" + assignedName
                    + " backup limit: " + bklimit + " hard limit: " + hardlimit
                    + " latest version:" + ver);
        }
        
        
        boolean overLimit = false;
        // Example: `bklimit` 100 allows 104,857,600 bytes. A 150,000,000-byte selection exceeds
        // it, so the size is reported to the server. With `hardlimit` 200, 209,715,200 bytes
        // covers it and login continues; with `hardlimit` 0 the error -25 is recorded and raised
        // after the handshake.
        if ((bklimit*1048576l) < totalSelectionSize) {
                
                sendBackupSize(totalSelectionSize);
                
                boolean withinHardLimit =   
                    hardlimit > 0
                        && hardlimit*1048576.0f >= totalSelectionSize;                

                if (!withinHardLimit) {
                    error = -25;
                    overLimit = true;
                }
        }

        // The stored status maps to 1 only for `registered` and to 0 otherwise. Any server status
        // other than 0 or 1 therefore counts as a change on every login.
        int olds=0;
        String oldstr=(String)con.get("userstatus");
        
        if(oldstr!=null)
        {
            if(oldstr.equals("registered"))
                olds=1;
        }
        
        registered = userStatus == 1;

        if(getDailyMessage)
        {
            receiveDailyMsg();
            
            if(dailyMsg!=null)
                request.getUserInfoProperties().setProperty("DailyMessage", dailyMsg);
            
            // The advert URL is fetched only together with the daily message, when adverts are on
            // or the account is not registered. Otherwise `advertURL` keeps its earlier value.
            if(displayAdvertOn || !registered)//Don't display ADs for previously registered users
            {
                //advert url
                advertURL = receiveAddURL();
                fireStatusEvent(new LbpEvent(this,0));
            }
        }
              
        String oldDisplayAdvert = (String)con.get("displayadvert");
        String newDisplayAdvert = displayAdvertOn ? "on" : "off";
        boolean displayAdvertOnChanged=false;
        
        // A missing stored value counts as changed, so the first login always rewrites the advert
        // settings.
        if(oldDisplayAdvert==null || !oldDisplayAdvert.equals(newDisplayAdvert))
        {
            displayAdvertOnChanged=true;
        }
        
        String oldAdvertUrl = (String)con.get("adverturl");
        boolean advertChanged=false;
        
        if(oldAdvertUrl==null)
        {
            if(advertURL!=null)
                advertChanged=true;
        }
        else if(!oldAdvertUrl.equals(advertURL))
        {
            advertChanged=true;
        }

        boolean isServerEdition=BackupCoreFactory.getContext().isServerEdition();

        // The banner is downloaded on every login that has a URL, outside the server edition,
        // using the connection timeout from the user settings.
        if (advertURL!=null && advertURL.length()>0 && !isServerEdition) {            
            bannerDownloader.setUrl(advertURL);

            bannerDownloader.downloadBanner(UserSetting.CONNECTION_TIMEOUT.getInt(settings));
        }

        // `con` and the shared account settings are rewritten, and listeners get event type 1,
        // only when status, advert URL or advert flag changed.
        if(userStatus!=olds || advertChanged || displayAdvertOnChanged)
        {
            con.put("userstatus",registered ? "registered" : "evaluation");           
            //Override displayadvert status on Server Edition to OFF
            con.put("displayadvert", displayAdvertOn && !isServerEdition ? "on" : "off");
           
            if(advertURL==null) {
                con.remove("adverturl");
            }
            else {
                con.put("adverturl",advertURL);
            }
            
            // `putAll(con)` could replace the GUID stored above with an older one from `con`, so
            // the GUID is kept aside and put back afterwards.
            String accountGUID = accountSettingsProperties.getProperty("AccountGUID");
            accountSettingsProperties.putAll(con);
            accountSettingsProperties.put("AccountGUID", accountGUID);
            
            fireStatusEvent(new LbpEvent(this, 1));
        }

        // Settings are saved before the handshake, so they are kept even if the acknowledgement
        // fails.
        accountSettingsDAO.save();
        // Tell the storage platform we have finished
        if(!newAccount)
        {
            log.debug("applyServerInfo(): if not new Account...");
            // Command byte 4 ends the login exchange; `readAck` then requires a 0 reply.
            bout.write(4);
            bout.flush();

            // Wait for a response of 0 meaning that all is OK
            readAck();

            if (overLimit) {
                error = -25;
                throw new TransferException("backup limit reached");
            }
        }
        
        return new AsLoginResponse(accountSettings,profiledSettings,accountSettingsProperties,infoText);
    }

    protected abstract void sendBackupSize(long backupSize)
            throws IOException;

    /**
     * Requires `init` to have set the descriptor provider, and throws `IllegalStateException`
     * otherwise. The descriptor must contain `<app`, because everything before it is cut off;
     * without it, `indexOf` returns -1 and `substring` throws.
     */
    public String buildRequest(int requestID, String description) {
        if(applicationDescriptorProvider == null) {
            throw new IllegalStateException("not initialized");
        }
        
        log.debug("Building xml request");
        
        String applicationDescriptor = 
            applicationDescriptorProvider.getApplicationDescriptor();
        
        String xmlRequest = XML_HEAD
                + "\n<request requestID=\"" + requestID + "\" name=\""
                + description + "\">\n" + getUserTag() + "\n"
                + getPropertyTags()+"\n"+getBackupAnalysis()
                        +"\n</request>\n"
                        + applicationDescriptor.substring(
                                applicationDescriptor.indexOf("<app"));

        return xmlRequest;
    }
    
    protected abstract String getBackupAnalysis();

    /**
     * Always throws. The message depends on the local `BACKUP_ENABLE_BACKUPAPI` setting: when it
     * is enabled, the account is reported as not in backup operator mode, and when it is disabled,
     * the account is reported as in that mode.
     */
    private void backupOperatorModeMismatch() throws TransferException {
        boolean backupOps
            = UserSetting.BACKUP_ENABLE_BACKUPAPI.getBoolean(settings);

        if(backupOps) {
            logger.prlogErr($L("A_B_C_User_Account_Not_In_Backup_Operator_Mode"));
            logError($L("A_B_C_User_Account_Not_In_Backup_Operator_Mode"));
            throw new TransferException("Account Backup in Backup Operator mode");
        }
        else {
            logger.prlogErr($L("A_B_C_User_Account_In_Backup_Operator_Mode"));
            logError($L("A_B_C_User_Account_In_Backup_Operator_Mode"));
            throw new TransferException("Account Backup not in Backup Operator mode");
        }
    }

    /**
     * Records the reply byte in `responseCode`, returns only for 0, and throws for every other
     * value. Reply -1, meaning the stream ended, raises `IOException` rather than
     * `TransferException`, so callers' I/O handlers, such as the slave switch, apply to it. Some
     * codes set no `error` value and leave the previous one in place.
     */
    public void checkUserCommandResponse(int ch) throws TransferException, IOException {
        log.debug("checkUserCommandResponse(int): start");
        
        // Created with an empty pattern and filled by `applyPattern` only in the cases that format
        // parameters.
        MessageFormat mf = new MessageFormat("");
        log.debug("checkUserCommandResponse(int): responseCode " + ch);
        
        responseCode = ch;
        
        switch(ch)
        {
             case -1:
             {
                 error=-2;
                 String message = $L("A_B_C_Connection_closed_by_server");
                 logger.prlogErr(message);
                 logger.logError(message);
                 throw new IOException("Connection closed by server");
             }

             case 0:
                 break;
    
                 
             case 4:
                 error=-5;
                 logError($L("User") + " " + suser + " " + $L("A_B_C_Not_Found_On_Server"));
                 logger.prlogErr($L("A_B_C_NO_USER"));
                 
                 String errorMsg="We could not reconnect because some details are incorrect:<br>"+
                               "Backup Group<br>"+
                               "Account Name<br>"+
                               "Password<br>"+
                               "Encryption key<br>"+
                               "Please contact your backup administrator for assistance.";
                 
                 throw new TransferException(errorMsg);

            case 5:
                logger.prlogErr($L("A_B_C_Login_Failed_Check_Username_And_Password"));
                // `error` is set after logging here, so this code is visible to `getError` when
                // the exception reaches the caller.
                logError($L("A_B_C_Login_Failed_Check_Username_And_Password"));
                error=-14;
                throw new TransferException("wrong password used");
                   
            case 1: // tells us that the username is taken.
                logger.prlogErr($L("A_B_C_User_Name_Already_Exists_On_System"));
                error=-13;
                throw new TransferException("user name exists");

            case 2:
            {
                String message = $L("A_B_C_No_More_Users_Allowed_In_This_Group");
                logger.prlogErr(message);
                throw new TransferException(message);
            }

            case 3:
            {
                String message = $L("A_B_C_No_more_users_allowed");
                logger.prlogErr(message);
                throw new TransferException("No more users allowed");
            }

            case 7:
                logger.prlogErr($L("A_B_C_Invalid_User_Information"));
                throw new TransferException("invalid user information");
                
            case 9:
            logger.prlogErr($L("A_B_C_No_Group_Name_Found"));
            error=-5;
            logError($L("A_B_C_No_Group_Name_Found"));
            throw new TransferException("no group name");

            case 10:
                logger.prlogErr($L("A_B_C_Wrong_Groupkey_Used"));
                error=-5;
                logError($L("A_B_C_Wrong_Groupkey_Used"));
                throw new TransferException("wrong groupkey");
                
            case 13:
                error=-15;
                logger.prlogErr($L("A_B_C_The_Old_Key_Supplied_Seems_To_Be_Wrong"));
                throw new TransferException("wrong key used");

            case 16:
                logger.prlogErr($L("A_B_C_Not_allowed_to_create_user") + suser);
                logError($L("A_B_C_User_creation_not_allowed"));
                throw new TransferException("creation not allowed");
    
            case 14:
                logger.prlogErr($L("A_B_C_Your_Account_has_been_disabled"));
                logError($L("A_B_C_Your_Account_has_been_disabled"));
                error=-5;
                throw new TransferException("login failed");
    
            case 17:
                String message = $L("A_B_C_Remote_database_error_please_contact_support");
                logger.prlogErr(message);
                logError(message);
                throw new TransferException(message);
    
            case 18:
                error = -5;
                message = $L("A_B_C_Client_Certificate_Required");
                logger.prlogErr(message);
                logError(message);
                throw new TransferException(message);
        
            // The helper always throws, so the `break` is never reached.
            case 37:
                backupOperatorModeMismatch();
                break;           
                
            case 19: // no space allowance left for user
                error=-5;
                message = $L("A_B_C_No_More_Allocated_Disk_Space_Available_In_This_Group");
                logger.prlogErr(message);
                logError(message);
                throw new TransferException(message);
    
            case 28: // no space allowance left on the server
                error=-5;
                message = $L("A_B_C_No_More_Allocated_Disk_Space_Available_on_server");
                logger.prlogErr(message);
                logError(message);
                throw new TransferException(message);
    
            case 20:
                message = $L("A_B_C_Backup_server_licence_expired");
                error=-5;
                logger.prlogErr(message);
                logError(message);
                throw new TransferException(message);            

            case 30:
                message = "Storage Platform will only allow restores";
                error=-5;
                logger.prlogErr(message);
                logError(message);
                throw new TransferException(message);
                
            // The server sends the rejected plugin's name after this code as a one-byte-length
            // string. A read failure there is reported as a comms `TransferException`.
            case 21:
                String pluginName = "";
                try {
                    pluginName = readStr();
                } catch (IOException e) {
                    throw new TransferException(COMMS_ERROR_STR);
                }
                mf.applyPattern($L("A_B_C_Plugin_not_allowed_for_group_TEMPLATE"));
                message = mf.format(new Object[] { groupname, pluginName });
                error=-5;
                logger.prlogErr(message);
                logError(message);
                throw new TransferException(message);
                
            // The application type follows the code as a one-byte-length string. The value `DL` is
            // shown as `D&L`, and `DL` is also the fallback when the string is empty or missing
            // before the read.
            case 22:
                  String appType = "DL";  
                  try {
                    appType = readStr();
                } catch (IOException e) {
                    throw new TransferException(COMMS_ERROR_STR);
                }
                  if (appType.equals("DL")) {
                      appType = "D&L";                  
                  }
                  String errorFormat = $L("A_B_C_No_app_licenses_available");
                  mf.applyPattern(errorFormat);
                  message = mf.format(new Object[] { groupname, appType });
                  error=-5;
                  logger.prlogErr(message);
                  logError(message);
                  throw new TransferException(message);
    
            // The plugin list follows as a four-byte-length string, read with `readLongStr`. This
            // case sets `error` to -32 only after the list was read and logged.
            case 31:
                String licensePluginList;
                try {
                    licensePluginList = readLongStr();
                    message = $L("A_B_C_No_more_licenses_available");
                    logger.prlogErr(message);
                    logger.prlogErr(licensePluginList);
                    logError(message);
                    logError(licensePluginList);
                } catch (IOException e) {
                    throw new TransferException(COMMS_ERROR_STR);
                }
                error=-32;
                throw new TransferException(message);
    
            case 35: // no archive servers available
                message = $L("A_B_C_No_available_StorageServer");
                logger.prlogErr(message);
                logError(message);
                error = -24;
                throw new TransferException(message);
                  
            case 26:
                error=-5;
                logger.prlogErr($L("A_B_C_User_Already_Logged_In"));
                logError($L("A_B_C_User_Already_Logged_In"));
                throw new TransferException("user logged in");
                
            case 36: 
                error=-5;
                logger.prlogErr($L("A_B_C_User_Account_Locked_By_Move"));
                logError($L("A_B_C_User_Account_Locked_By_Move"));
                throw new TransferException("Backup Account temporarily locked - it is being moved to a different StorageServer");

            case 42:
                String conversionBusyMessage = $L("DATA_GENERATION_IN_PROGRESS");
                throw new TransferException(conversionBusyMessage);
            
            case 40:
                String missMatchMessage = $L("DATA_GENERATION_MISS_MATCH");
                throw new TransferException(missMatchMessage);
                
            case 12:
                error=-2;
                logger.prlogErr(SP_COMMS_ERROR_STR);
                logError(SP_COMMS_ERROR_STR);
                throw new TransferException("comms error between servers");
            // Any unlisted reply sets `error` to -3 and logs the raw value.
            default:
                error=-3;
                logger.prlogErr("The server returned a result code " + "("
                        + ch + ") that is not ");
                logger.prlogErr("handled by any currently installed plugins");
                throw new TransferException("invalid response received");
        }
        
    
    }

    /**
     * Connects to the StorageServer.
     * 
     * @param proxy
     * @throws TransferException
     */
    protected void connectToStorageServer(Proxy proxy, boolean useSsl)
            throws TransferException {
        log.debug("connectToStorageServer(Proxy): start");

        boolean ignoreProxy = false;
        boolean snapback = UserSetting.DR_BACKUP.getBoolean(settings)
                && (UserSetting.DR_SERVER_BACKUP.getBoolean(settings))
                && request.getRequestGroupID() == 0;
        boolean serverRestore = UserSetting.DR_SERVER_RESTORE.getBoolean(settings)
            && request.getRequestGroupID() != 0;
        
        if (snapback) {
            serverIP = UserSetting.DR_SERVER_BACKUP_ADDRESS.getString(settings);
            serverPort = UserSetting.DR_SERVER_BACKUP_PORT.getInt(settings);          
            ignoreProxy = !UserSetting.DR_SERVER_BACKUP_USE_PROXY.getBoolean(settings);
            String msg = $L("A_B_C_Logging_in_to_snapshot_server") + "(" + serverIP
                    + ":" + serverPort + ")";
            logger.prlogWarn(msg);
            logger.logWarning(msg);
        } else if (serverRestore) {
            serverIP = UserSetting.DR_SERVER_RECOVER_ADDRESS.getString(settings);
            serverPort = UserSetting.DR_SERVER_RECOVER_PORT.getInt(settings);          
            ignoreProxy = !UserSetting.DR_SERVER_RESTORE_USE_PROXY.getBoolean(settings);

            String msg = $L("A_B_C_Logging_in_to_snapshot_server") + "(" + serverIP
                    + ":" + serverPort + ")";
            logger.prlogWarn(msg);
            logger.logWarning(msg);
        } else {
            logger.prlog($L("A_B_C_Logging_in_to_file_server"));
        }

        if (ignoreProxy) {
            proxy = new Proxy();
        }
        
        setSocket(openPort(serverIP, serverPort, proxy, useSsl));
    }

    /**
     * Uses the proxy from the current user settings.
     */
    public boolean connectToNameServer() throws TransferException {
        return connectToNameServer(getProxyFromSettings());
    }

    /**
     * Fires event type 2 before connecting. Returns false only when the primary fails and the
     * slave is missing or also fails; the exceptions themselves are not propagated.
     */
    protected boolean connectToNameServer(Proxy proxy) throws TransferException {
        log.debug("connectToNameServer(Proxy): start");

        fireStatusEvent(new LbpEvent(this,2));
        try {
            setSocket(openPort(nameServer,proxy));
        }
        catch(TransferException te) {
            try {
                if(!switchToSlaveNs()) {
                    return false;
                }
            }
            catch(TransferException t) {
            return false;
            }
        }
        return true;
    }

    /**
     * Opens and closes an SSL socket only to prove the address is reachable; opening failures
     * propagate, and a close failure is only logged.
     */
    public void testConnection(String host,int port,Proxy proxy) throws IOException, TransferException {
        log.debug("testConnection: start");
        Socket socket = openPort(host,port,proxy, true);        
        try {
            socket.close();
        } catch (IOException e) {
            log.error(e);
        }        
    }
    
    /**
     * Same check as `testConnection`, against the resolved name server, which means `init` must
     * have run.
     */
    public void testNameServerConnection(Proxy proxy) throws IOException, TransferException {
        log.debug("testNameServerConnection: start");
        Socket socket = openPort(nameServer,proxy);       
        try {
            socket.close();
        } catch (IOException e) {
            log.error(e);
        }        
    }
    
    /**
     * Drops callback, progress and settings references and closes any open socket when the object
     * is finalized.
     */
    @Override
    protected void finalize() throws Throwable {
        try {
            log.debug("BackupClient finalised");
            callback = null;
            totalProgress = null;
            currentProgress = null;
            con = null;
            if (s != null) {
                s.close();
            }
            s = null;
        } finally {
            super.finalize();
        }
    }
    
    /**
     * Fires an {@link LbpEvent} to all registered listeners. This is
     * synchronous and will block the caller until all listeners have
     * handled the event.
     */
    public void fireStatusEvent(LbpEvent event) {
        Iterator<LbpEventListener> it = listenerList.iterator();
        while (it.hasNext()) {
            it.next().statusEvent(event);
        }
    }
    
    /**
     * Order follows the `Properties` enumeration, which is not sorted. Values are XML-encoded
     * while keys are inserted as they stand.
     */
    protected String getPropertyTags() {
        log.debug("Getting property tags");
        Enumeration<Object> en = propertyTags.keys();
        StringBuffer tags = new StringBuffer();
        
        while(en.hasMoreElements()) {
            String key = (String) en.nextElement();
            tags.append("<property name=\"").append(key).append(
                    "\" value=\"").append(
                    XmlUtil.encode(propertyTags.getProperty(key, ""))).append(
                    "\"/>\n");
        }
        
        return tags.toString();
    }

    /**
     * Rejects a null or empty host with `IOException`. It connects through a `TunnelConnector` set
     * up for host, port and proxy. If that fails and a proxy URI is configured, it retries with a
     * direct plain `Socket` that bypasses the proxy; without a proxy the original failure
     * propagates.
     */
    protected Socket getTunnelSocket(String host, int port, Proxy proxy) throws IOException {
        if ( host==null || host.equalsIgnoreCase("")) {
            throw new IOException("Invalid host");
        }
        
        String msg = $L("A_B_C_Connecting_to_Storage_Platform_on") + " "
                + host + ":" + port;
        
        if (logger.isFineEnabled()) {
           logger.prlog(msg);
        }
        
        logger.logInfo(msg);
        TunnelConnector tunnel;
        try {
            tunnel = TunnelConnector.getInstance(host, port, proxy);
            tunnel.setLogger(logger);
            return tunnel.connect();
        } catch (IOException e) {
            if (proxy != null && proxy.getURI() != null) {
                msg = $L("A_B_C_Proxy_connect_failed_trying_direct");
                logger.logWarning(msg);
                logger.prlogWarn(msg);                
                return new Socket(host, port);
            } else {
                throw e;
            }
        }
      
    }
    
    /**
     * Returns the current user tag
     * @return  the <code>user</code> tag 
     */
    protected String getUserTag() {
        log.debug("Getting user tag");
        String tag = "<user name=\""
            + XmlUtil.encode(suser)
            + "\" key=\""
            + XmlUtil.encode(skey)
            + "\" password=\""
            + XmlUtil.encode(spass)
            + "\" groupname=\""
            + XmlUtil.encode(groupname) + "\"/>";
        
        return tag;
    }
   
    /**
     * Writes to the log at error level, but writes nothing once the watchdog has timed out.
     */
    public void logError(String str) {
        logError(str,null);
    }
    
    /**
     * Writes to the log at warning level, but writes nothing once the watchdog has timed out.
     */
    public void logWarning(String str) {
        if(timeout)
            return;
        
        logger.logWarning(str);
    }
    
    public void logError(String str,Throwable t) {
        if(timeout)
            return;
        if(t==null)
        logger.logError(str);
        else
            logger.logError(str,t);
    }

    /**
     * Writes to the log at fine level, but writes nothing once the watchdog has timed out.
     */
    public void logMessage(String str) {
        if(timeout)
            return;
        
        logger.logFine(str);      
    }
    
    /**
     * Wrapper that opens a port against a server AS.
     */
    protected final Socket openPort(Server server, Proxy proxy) throws TransferException {
        return openPort(server.getName(), server.getPort(), proxy, true);
    }

    
    /**
     * Connects to a server AS.
     */
    protected abstract Socket openPort(String host, int port, Proxy proxy, boolean useSsl) throws TransferException;

    /**
     * Copies the remainder of a file from the socket to `pout`; the size-limited stream is given
     * `fsize - startpos` bytes. Example: `fsize` 1000 and `startpos` 400 allow 600 bytes, and
     * `rxedsize` climbs from 400 to 1000. If the stream ends after 500 bytes, `rxedsize` is 900,
     * so `error` becomes -2. A failed write to the destination sets -30. `stats` must be set when
     * `showProgress` is on.
     */
    public void progressReceive(DataOutput pout, long fsize, long startpos,
            long uncompSize) throws IOException, TransferException,
            InterruptedException {
        log.debug("progressReceive(DataOutput, long, long, long): start");
       
        int len = 1;
        long rxedsize = startpos;
        
        if(showProgress) {
            stats.currentReset();
            stats.setCurrentSizeToSend(fsize);
        }
        
        InputStream sin = new SizeLimitedInputStream(in, fsize - startpos);
        Thread currentThread = Thread.currentThread();
        
        // The loop checks the interrupt flag without clearing it; the `Thread.interrupted` check
        // afterwards clears it and converts it into an `InterruptedException`.
        while((len = sin.read(netbuf, 0, netbuf.length)) > -1 && 
                !currentThread.isInterrupted()) {
            wd.reset();
            rxedsize += len;
            
            if(showProgress)
                stats.add(len);
            
            try {
                pout.write(netbuf, 0, len);
            }
            catch (IOException io) {
                String msg = $L("A_B_C_Failed_to_write_to_destination_drive")
                    + ":" + io.getMessage();
                logError(msg);
                logger.prlogErr(msg);
                error = -30;
                throw new TransferException(msg,io);
            }
        }
        
        if (Thread.interrupted()) {
            throw new InterruptedException(INTERRUPTED_STR);
        }
        
        if (len == -1 && rxedsize != fsize) {
            String msg = $L("A_B_C_Connection_closed_by_server");           
            logError(msg);
            logger.prlogErr(msg);
            error = -2;            
            throw new TransferException(msg);
        }
        log.debug("progressReceive: resolved");        
    }

    /**
     * Sends the whole input from its start, with no resume offset.
     */
    public void progressSend(InputStream in, OutputStream out, long fsize) throws IOException, InterruptedException {
        progressSend(in,out,fsize,0);
    }
    
    /**
     * Send all the data from in to out.
     * 
     * @param in
     *            The InputStream to read data from
     * @param out
     *            The OutputStream to send data to
     * @param fsize
     *            The size of data to send
     */
    public void progressSend(InputStream in, OutputStream out, long fsize, long resumepos) throws IOException, InterruptedException {
        log.debug("progressSend: start");
       
        int len;
        Thread currentThread= Thread.currentThread();
        
        if(showProgress) {
            stats.currentReset();
            stats.setCurrentFileSizeSent(resumepos);
            stats.setCurrentSizeToSend(fsize);
        }
        
        while ( (len = in.read(netbuf, 0, netbuf.length)) > -1 &&
                !currentThread.isInterrupted()) {
            
            out.write(netbuf,  0, len);
            wd.reset();  
            
            if(showProgress) {
            
                try {
                    stats.add(len);
                }
                catch(Exception e) {
                    log.debug("Error in progress calculation",e);
                    showProgress=false;
                }
            }
        }
        
        if (Thread.interrupted()) {
            throw new InterruptedException("Send progress interrupted.");
        }       
    }
    
    /**
     * Reads a string with a four-byte big-endian length prefix. -1 is reported as a closed
     * connection, 0 yields an empty string, and a short read sets `error` to -2.
     */
    protected String readLongStr() throws IOException, TransferException {
        log.debug("readLongStr: start");
        int size = din.readInt();
        byte[] strbuf;
        if(size==-1) {
            error = -2;
            logger.prlogErr($L("A_B_C_Connection_closed_by_server"));
            throw new TransferException("Connection closed by server");
        }
        
        int len;
        strbuf = new byte[size];
        
        if(size>0) {
            len = IOUtils.read(in,strbuf, 0, size);
        }
        else {
            len = size;
        }
        
        if(len != size) {
            logger.prlogErr(COMMS_ERROR_STR);
            error = -2;
            logError($L("A_B_C_readStr_received_incomplete_message"));
            throw new TransferException(BAD_RESPONSE_STR);
        }

        return new String(strbuf);
    }
    
    /**
     * Reads a string with a one-byte length prefix, so it carries at most 255 bytes; -1 from
     * `read` means the stream ended. Bytes are decoded with the platform charset.
     */
    protected String readStr() throws IOException, TransferException {
        log.debug("readStr: start");
        int size = in.read();

        byte[] strbuf;
        
        if(size==-1) {
            error = -2;
            logger.prlogErr($L("A_B_C_Connection_closed_by_server"));
            throw new TransferException("Connection closed by server");
        }
        
        int len;
        strbuf = new byte[size];
        
        if (size > 0) {
            len = IOUtils.read(in,strbuf, 0, size);
        } else {
            len=size;
        }
        
        if(len!=size) {
            logger.prlogErr(COMMS_ERROR_STR);
            error = -2;
            logError($L("A_B_C_readStr_received_incomplete_message"));
            throw new TransferException(BAD_RESPONSE_STR);
        }
        
        return new String(strbuf);
    }

    /**
     * Logs in at the name server, where an account change failure is only logged, and always
     * closes that socket. It then connects to the storage server over SSL and asks for the
     * non-secure address with request ID 12. Reply 0 returns the address text, reply 34 logs an
     * SSL fallback warning and returns null, and any other reply also returns null without setting
     * `error`.
     */
    public String getNonSecureServer() throws TransferException,
            IOException, InterruptedException {
        log.debug("getNonSecureServer: start");
        
        try {
            try {
                getServerInformation(true);               
            } catch (AccountChangeException e) {
                MessageFormat mf = new MessageFormat($L("A_B_C_Group_change_failed_TEMPLATE"));
                String errorMsg = mf.format(new Object[] { e.getMessage() });
                logger.logError(errorMsg);
                if(error==0)
                    error=-8;
            } 
        } finally {
            try {
                s.close();
            } catch (Exception e) {
                log.debug("Exception",e);
            }
        }

        connectToStorageServer(getProxyFromSettings(),true);
        log.debug("getNonSecureServer: connected to SS");
        bout.write('>');
        String xmlRequest = buildRequest(12, "GetNonSecureServer");
        sendText(xmlRequest);
        sendText(xmlRequest,false);
        bout.flush();
        returnCode = in.read();        
        
        if (returnCode == 34) {
               
            String message = $L("A_B_C_Fall_back_to_ssl");
            logger.prlogWarn(message);
            
            logWarning(message);
        } else if(returnCode == 0){
            return receiveText();
        }
        
        return null;
    }
    
    /**
     * Reads the four-byte length first. A length of 0 returns an empty string without reading
     * more, lengths above 65535 (0xFFFF) are refused before any allocation, and a short read sets
     * `error` to -2.
     */
    public String receiveText() throws IOException, TransferException {
        log.debug("receiveText: start");
        int size = din.readInt();
        log.debug("receiveText: size = " + size);
        if (size == 0) return "";

        // Guard against oversized allocations
        if (size > 0xFFFF) {
            throw new IOException("invalid string size");
        }
        
        int len;
        byte[] strbuf = new byte[size];
        
        len = IOUtils.read(in,strbuf, 0, size);
        log.debug("receiveText: rxed = " + len);
        if (len != size) {
            logger.prlogErr(COMMS_ERROR_STR);
            error = -2;
            logError($L("A_B_C_readText_received_incomplete_message"));
            throw new TransferException(BAD_RESPONSE_STR);
        }
        
        return new String(strbuf);
    }

    /**
     * Sends the storage server request, whose ID is the request group, after the `>` byte. Groups
     * 10, 11, 0 and 1 get a descriptive name; any other group is sent with an empty name. A
     * non-zero reply sets `error` to -5 before the specific case runs. Reply 32 is only a warning:
     * it resets `error` and `returnCode` to 0 and returns normally. This table differs from
     * `checkUserCommandResponse`; for example, 13 here means the encryption key failed.
     */
    @Override
    public void sendFileServerRequest() throws TransferException, IOException  {
        log.debug("sendFileServerRequest: start");
        
         bout.write('>');
         String description = "";
         switch (request.getRequestGroupID()) {
         
             case 10:
                 description = "Push restore request";
                 break;
                 
             case 11:
                 description = "Line speed test request";
                 break;
                 
             case 0:
                 description = "Backup request";
                 break;

             case 1:
                 description = "Restore request";
                 break;                
         }
         
         String xmlRequest = buildRequest(request.getRequestGroupID(), description);
         sendText(xmlRequest);
         sendText(xmlRequest,false);
         bout.flush();
         
         log.debug("checkUser: waiting for userinfo response");
         returnCode = in.read();
         responseCode = returnCode;
         
         if (returnCode != 0) {            
             log.debug("checkUser: returnCode = " + returnCode);

             error = -5;
             switch (returnCode) {
                 case 13: // has encryption data and there was an error in the decryption                     
                     logger.prlogErr($L("A_B_C_Login_failed_encryption_key_may_be_wrong"));
                     logError($L("A_B_C_Login_failed_encryption_key_may_be_wrong"));
                     throw new TransferException("login failed, wrong encryption key");
                     
                 case 18:
                     logger.prlogErr($L("A_B_C_Client_Certificate_Required"));
                     logError($L("A_B_C_Client_Certificate_Required"));
                     throw new TransferException("no client certificate");
                
                 // The helper always throws, so the `break` is never reached and `error` stays -5.
                 case 37:
                     backupOperatorModeMismatch();
                     break;
                     
                 case 32:
                     logger.prlogWarn($L("A_B_C_Invalid_synch_token"));
                     logWarning($L("A_B_C_Invalid_synch_token"));
                     error = 0;
                     returnCode = 0;
                     return;
                 case 29: // User session expired
                     logger.prlogErr($L("A_B_C_Authentication_session_expired"));
                     throw new TransferException("session expired");                   
                     
                 case 26:
                     logger.prlogErr($L("A_B_C_User_Already_Logged_In"));
                     logError($L("A_B_C_User_Already_Logged_In"));
                     throw new TransferException("user account currently locked - please try again later");
                                         
                 case 42:
                     String conversionBusyMessage = $L("DATA_GENERATION_IN_PROGRESS");       
                     logger.prlogErr(conversionBusyMessage);
                     logError(conversionBusyMessage);
                     throw new TransferException(conversionBusyMessage);
                     
                 case 40:
                     String missMatchMessage =  $L("S_ERR_GEN_MISSMATCH");
                     logger.prlogErr(missMatchMessage);
                     logError(missMatchMessage);
                     throw new TransferException(missMatchMessage);
                     
                 case 36:
                     logger.prlogErr($L("A_B_C_User_Account_Locked_By_Move"));
                     logError($L("A_B_C_User_Account_Locked_By_Move"));                     
                     throw new TransferException("Backup Account temporarily locked - it is being moved to a different StorageServer");
                          
                     
                 default:                   
                     logger.prlogErr($L("A_B_C_Login_failed"));
                     logError($L("A_B_C_Login_failed"));
                     throw new TransferException("login failed");
            }
         }
    }

    public void sendText(String text) throws IOException {
        sendText(text,true);
    }
    
    /**
     * Sends a four-byte length via `dout`, then the bytes via `bout`. Since `dout` wraps `bout`,
     * both go through the same throttled stream in this order. A write failure sets `error` to -2,
     * logs and rethrows.
     */
    public void sendText(String text,boolean usePlatformEncoding) throws IOException {
        try {
            log.debug("sendText(String, boolean): start");
            byte [] sbytes=null;
            if(usePlatformEncoding) {
                sbytes= text.getBytes();
            } else {
                sbytes= text.getBytes("UTF-8");
            }
    
            dout.writeInt(sbytes.length);
    
            bout.write(sbytes,0,sbytes.length);
        }
        
        catch (IOException io) {
            error=-2;
            logError(TRANSFER_ERROR_STR);
            throw io;
        }
    }
    
    /**
     * Performs a full login and then the storage server handshake. After a successful
     * `sendFileServerRequest` it writes command byte 2, and the current socket is closed in every
     * case. An `AccountChangeException` is only logged and sets `error` to -8 when no code is set
     * yet; transfer and I/O failures are rethrown.
     */
    protected void verify() throws TransferException, IOException, InterruptedException {
        try {
            log.debug("Verifying user on Storage Server");
            getServerInformation(true);
            setSocket(openPort(serverIP, serverPort,getProxyFromSettings(),true));
            sendFileServerRequest();
            
            bout.write(2);
            bout.flush();
        }
        catch(TransferException te) {
            throw te;//re-throw
        } catch (AccountChangeException e) {
            MessageFormat mf = new MessageFormat($L("A_B_C_Group_change_failed_TEMPLATE"));
            String errorMsg = mf.format(new Object[] { e.getMessage() });
            logger.logError(errorMsg);
            if(error==0)
                error=-8;           
        } catch (IOException ex) {
            log.warn("Could not verify account",ex);
            throw ex;
        } finally {
            try {
                s.close();
            } catch (Exception e) {
                log.debug("Exception",e);
            }
        }       
    }
    
    /**
     * Uses the name server from the resources rather than a given one.
     */
    public void testConnectionSettings(Map<String,Object> settings) throws InvalidConfigurationException, TransferException {
        testConnectionSettings(settings, null);
    }
    
    /**
     * Tests candidate settings by re-running `init` on this instance with a clone of the global
     * user settings, changed by the given map. That replaces this instance's `con`, `settings` and
     * buffer. It then calls `open()` and opens and closes a socket to the given server, or to the
     * resource name server when none is given. The proxy used for that socket comes from the
     * global user settings, not from the clone.
     */
    @Override
    public void testConnectionSettings(Map<String, Object> settings, Server server) throws InvalidConfigurationException, TransferException {
        log.debug("testConnectionSettings: start");
        
        Proxy proxy = UserSetting.CONNECTION_PROXY.getValue(
                Manager.getInstance().getCoreFactory().getUserSettings(),
                Proxy.class);
        
        if(proxy==null)
        {
            proxy=new Proxy();
        }
        
        Properties con = BackupCoreFactory.getAccountSettings();
        AppDefaultsI appDefaults = BackupCoreFactory.getDefaults();
        
        if (appDefaults == null) {
            logger.prlogErr($L("Missing") + " defaults.properties "
                    + $L("file"));
            logger.prlogErr($L("A_B_C_Contact_Support_Or_Re-install"));
            throw new InvalidConfigurationException("Application defaults not found");
        }        
        
        if(server==null)
            server = getServerFromResource(appDefaults, "SSL_SERVER", con);
        
        UserSettings userSettingsCopy=BackupCoreFactory.getUserSettingsManager().getUserSettings().cloneSettings(settings);
        ApplicationDescriptorProvider applicationDescriptorProvider = 
            BackupCoreFactory.getApplicationDescriptorManager();
        
        init(applicationDescriptorProvider,con,new AccountSettingsDaoImpl(),appDefaults,userSettingsCopy,request);
        
        try {
            open();
            openPort(server,proxy).close();
        } catch (IOException e) {
           throw new TransferException(e.getMessage(),e);
        }
        
    }
    
    /**
     * Only stored and returned here; nothing in this class sets it on its own.
     */
    public long getTotalProtectedSize() {
        return totalProtectedSize;
    }

    public void setTotalProtectedSize(long totalProtectedSize) {
        this.totalProtectedSize = totalProtectedSize;
    }
}
