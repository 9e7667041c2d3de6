/*
 * Runs account commands over one shared SpConnectionContext: creating a group user, following a
 * server-requested account move, changing the encryption key or password, and disabling the
 * account. Each exchange writes a command byte to ctx.bout, sends request text or strings,
 * flushes, then reads a response byte that ctx.checkUserCommandResponse checks. The public entry
 * points catch failures, log them, and record a code in ctx.error, usually only when no earlier
 * code was set. init should run before newGroupUser, because groupkey stays null until then.
 * ctx.request must already hold the request type that each method casts it to.
 */
package com.jalvelio.agentservice.spcomms.account;

import static com.jalvelio.agentframework.util.Shortcuts.$L;

import com.jalvelio.agentframework.account.AccountSetting;
import com.jalvelio.agentframework.defaultsettings.AppDefaultsI;
import com.jalvelio.agentframework.spcomms.InvalidConfigurationException;
import com.jalvelio.agentframework.spcomms.LbpEvent;
import com.jalvelio.agentframework.spcomms.PasswordRequestor;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentservice.account.KeyChangeRequest;
import com.jalvelio.agentservice.account.PasswordChangeRequest;
import com.jalvelio.agentservice.factory.BackupCoreFactory;
import com.jalvelio.agentservice.spcomms.SpConnectionContext;
import com.jalvelio.util.setting.PropertyStore;

import java.io.IOException;
import java.text.MessageFormat;
import java.util.Properties;

import org.apache.log4j.Logger;

public class AccountOperations
{
  private static final Logger log = Logger.getLogger(AccountOperations.class);
  /**
   * Read once when the class loads, so a later change to the logger level does not switch the
   * debug calls on or off.
   */
  private static final boolean DEBUG = log.isDebugEnabled();
  
  private final SpConnectionContext ctx;
  
  /**
   * Stays true unless init reads CHANGEPASSWORD as false. When false, changePassword will not fall
   * back to asking for the current password.
   */
  private boolean allowPasswordChange =true;
  private String groupkey;
  
  public AccountOperations (SpConnectionContext ctx)
  {
    this.ctx = ctx;
  }
  
   public void init (AppDefaultsI appDefaults) throws InvalidConfigurationException
  {
     allowPasswordChange = appDefaults.getBoolean("CHANGEPASSWORD",true);
     groupkey = appDefaults.getString("CREATE_KEY","");
  }
  
  /**
   * Retries at most twice, once per cause. An IOException triggers a single switch to the slave
   * name server. An AccountChangeRequiredException triggers a single account move followed by a
   * reconnect. A repeat of either cause ends the loop with an exception.
   */
  protected void newGroupUser() throws TransferException,IOException,InterruptedException,AccountChangeException
  {
    if (DEBUG)
      log.debug("newGroupUser: start");
    ctx.setProperty("groupkey",groupkey);
    ctx.connectToNameServer();
   
    boolean switchAttempted = false;    
    
    boolean retry;
    boolean attemptingAccountChange = false;
    do
    {
      // Cleared on every pass, so the loop ends after any attempt that neither catch block marks
      // for retry.
      retry = false;
    try
    {
      // see if we can create account
      ctx.bout.write(62);
      String xmlRequest = ctx.buildRequest(7,"GroupCommand");
      ctx.sendText(xmlRequest);
      // The same request goes out twice, the second time through the sendText overload that takes
      // false.
      ctx.sendText(xmlRequest,false); //key encrypted
      ctx.bout.flush();
      if (DEBUG)
        log.debug("newGroupUser: Waiting for creation response...");
      
      //no password details sent, just check response
      ctx.returnCode = ctx.in.read();
      ctx.checkUserCommandResponse(ctx.returnCode);
      
      String text = ctx.receiveText();
      if (DEBUG) 
      {
        log.debug("newGroupUser: Response received");
      }
      ctx.applyServerInfo(text,false,true);
      }
    catch (IOException e)
    {
    	// try the slave name server once before giving up
    	if (!switchAttempted) 
    	{
    		switchAttempted = true;
    		// If switchToSlaveNs returns false, retry stays false and the original IOException is
    		// rethrown below.
    		if (ctx.switchToSlaveNs())
    			retry = true;
    	}
    	if (!retry) 
    	{
   	      throw e;
   	    }
    }
    catch (AccountChangeRequiredException e)
    {
      // a second change request after moving the account is an error
      if (attemptingAccountChange)
    	  throw new AccountChangeException();
      
      // we have account move details provided in the request so use these, directly go to specified server
      if (DEBUG)
        log.debug("newGroupUser: Attempting account change");
      String newGroupName = ctx.request.getUserInfoProperties().getProperty("NewGroupName");
      String newUserName = ctx.request.getUserInfoProperties().getProperty("NewUserName");
      
      // Set before the move, so a second change request on the reconnected pass throws
      // AccountChangeException instead of looping.
      attemptingAccountChange = true;
      attemptAccountChange(newGroupName,newUserName);
      try
      {
        // A failure while closing the old socket is only logged, because a fresh connection to the
        // name server is opened next anyway.
        ctx.s.close();
      }
      catch (IOException io)
      {
        if (DEBUG)
          log.debug("IOException",io); //swallow
      }
      ctx.connectToNameServer();
      retry = true;
    }
    }while (retry);
    
    // Tab-separated group, user and limit, e.g. "sales\tbob\t100". A missing Limit property
    // becomes the text "null", following Java string concatenation.
    ctx.response = ctx.groupname + '\t' + ctx.suser + '\t' + ctx.request.getUserInfoProperties().getProperty("Limit");
  }

  /**
   * Updates the account settings to new values and sends acknowledgement to server
   */
  public void attemptAccountChange(String newGroupName,String newUsername) throws IOException
  {
    if (DEBUG)
      log.debug("attemptAccountChange(String, String): start");
    
    boolean anyChange = false;
    String oldGroup = ctx.groupname;
       String oldUser = ctx.suser;     
        
    // The comparison ignores case, so "Sales" against a current "sales" counts as no change and
    // nothing is saved or sent. A null name leaves the current value in place.
    if ( newGroupName != null && !newGroupName.equalsIgnoreCase(ctx.groupname))
    {
      ctx.groupname = newGroupName;
      // The group name is written to both the defaults property store and the account settings, so
      // both hold the moved group.
      PropertyStore defaultSettings  = PropertyStore.getDefaultsPropertyStore();
      Properties properties = defaultSettings.getProperties();
      properties.setProperty("GROUP_NAME",ctx.groupname);
      defaultSettings.setProperties(properties);
      
       Properties accountSettings = BackupCoreFactory.getAccountSettings();
       accountSettings.setProperty("GROUP_NAME",ctx.groupname);
      anyChange = true;
    }
    if ( newUsername != null && !newUsername.equalsIgnoreCase(ctx.suser))
    {
      ctx.suser = newUsername;
      // The connection map is updated as well as the settings, so later exchanges use the new user
      // name.
      ctx.con.put("suser",ctx.suser);
      
      Properties accountSettings = BackupCoreFactory.getAccountSettings();
      accountSettings.setProperty(AccountSetting.ACCOUNT_NAME.getPropertyCode(), ctx.suser);
      anyChange = true;
    }
    // Settings are saved, the move is logged, the status event is fired and the acknowledgement is
    // sent only when at least one name really changed. The message receives the requested values
    // as given, which may be null.
    if (anyChange)
    {
      BackupCoreFactory.saveAccountSettings();
      String msg = $L("A_B_C_Account_move_TEMPLATE",
          new Object[]{oldGroup,oldUser,newGroupName,newUsername}); 
      ctx.logger.logInfo(msg);
      ctx.logger.prlog(msg);
      ctx.fireStatusEvent(new LbpEvent(this, 5));
      sendGroupChangeAcknowledgement();    
    }
  }

  /**
   * Writes a single byte message to server telling it that we have successfully changed our account (or accepted 
   * a changed one).
   */
  private void sendGroupChangeAcknowledgement() throws IOException
  {
    if (DEBUG)
      log.debug("Sending group change acknowledgement");
    
    ctx.bout.write(11);
    ctx.bout.flush();
  }

  /**
   * Errors are logged here rather than thrown. ctx.error is set only when it is still 0, so an
   * earlier failure code is kept: -2 for I/O or transfer failures, -12 for interruption, and -8
   * for a failed account change.
   */
  public void createNewUser()
  {
    try
    {
      if (DEBUG)
        log.debug("createNewUser: start");
      newGroupUser();
      ctx.logger.prlog($L("User",new Object[0])+ " " + ctx.suser + " " + $L("created",new Object[0]));
      ctx.logMessage($L("User",new Object[0]) + " " + ctx.suser + " "+ $L("created",new Object[0]));
    }
    catch (IOException io)  
    {
      if (DEBUG)
        log.debug("IOException",io);
      if (ctx.error == 0)
        ctx.error  = -2;
          ctx.logger.logError($L("A_B_C_Communications_Error",new Object[0])+ " " + io.getMessage(),io);
          ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
          ctx.logError($L("A_B_C_Account_Creation_Failed",new Object[0]));
          ctx.logger.prlogErr($L("A_B_C_Account_Creation_Failed",new Object[0]));
    }
    catch (TransferException te)  
    {
      if (DEBUG)
        log.debug("TransferException",te);
      if (ctx.error == 0)
        ctx.error  = -2;
      ctx.logError($L("A_B_C_Account_Creation_Failed",new Object[0])+":" + te.getMessage());
      ctx.logger.prlogErr($L("A_B_C_Account_Creation_Failed",new Object[0]));
    }
    catch (InterruptedException e)  
    {
      if (DEBUG)
        log.debug("InterruptedException",e);
      if (ctx.error == 0)
        ctx.error  = -12;
      ctx.logError($L("A_B_C_New_Account_Verification_Failed",new Object[0]) + " " + e.getMessage());
      ctx.logger.prlogErr($L("A_B_C_New_Account_Verification_Failed",new Object[0]) + " " + e.getMessage());
    }
    catch (AccountChangeException e)
    {
      if (DEBUG)
        log.debug("AccountChangeException",e);
     // The localized template is filled with the exception message as its single argument.
     MessageFormat mf = new MessageFormat($L("A_B_C_Group_change_failed_TEMPLATE", new Object[]{}));
     String errorMsg = mf.format(new Object[]{e.getMessage()});
     ctx.logger.logError(errorMsg);
     log.error($L("A_B_C_Group_change_failed", new Object[]{}),e);
     
      if (ctx.error == 0)
        ctx.error  = -8;
    }
  }

    /* send the request to the server */
  private void sendNewKey(String oldkey,String newkey)  throws IOException, TransferException,InterruptedException
  {
        if (DEBUG)
          log.debug("sendNewKey(String): start");
        // The old key is sent twice, the second time through the sendStr overload that takes
        // false. The new key follows.
        ctx.bout.write(2);  //send the 'Key change' code
        ctx.sendStr(oldkey);   //send the current key
        ctx.sendStr(oldkey,false);   //send the current key already encrypted
    ctx.sendStr(newkey);   //send the new key
    ctx.bout.flush();
        ctx.logger.prlog($L("A_B_C_Converting_To_New_Key",new Object[0]));
        // The reply is taken from ctx.serverBusy rather than read straight from ctx.in. It is then
        // checked before the final byte 30 is written.
        int ch = ctx.serverBusy();
    ctx.checkUserCommandResponse(ch);
    ctx.bout.write(30);
    ctx.bout.flush();
  }
    // send the new password to the server
  private void sendNewPassword(String passw) throws IOException, TransferException
  {
      if (DEBUG)
        log.debug("sendNewPassword(String): start");
      ctx.bout.write(1);   //send the password command byte
    ctx.sendStr(passw,false);  //now send the new password
        ctx.bout.flush();
        if (DEBUG)
     log.debug("sendNewPassword(String): sent");
    // One response byte is read and checked. A rejection surfaces as a TransferException to the
    // caller.
    int ch = ctx.in.read();
    ctx.checkUserCommandResponse(ch);
  }
   //changes the key
   // String oldkey - current account encryption key
   // String newkey - account encryption key we're changing to
  public void changeKey()
  {
      if (DEBUG)
        log.debug("changeKey: start");
    // The cast fails with ClassCastException if ctx.request is not a KeyChangeRequest.
    KeyChangeRequest request = (KeyChangeRequest)ctx.request;
      String oldkey = request.getOldKey();
      String newkey = request.getNewKey();
      
      try
      {
        ctx.doUserSettingsLogin(ctx.passwordRequestor.getPassword());
    sendNewKey(oldkey,newkey);
        ctx.logger.prlog($L("A_B_C_Key_Changed_Successfully",new Object[0]));
      // The new key is stored only after sendNewKey succeeds, so a failed change leaves the old
      // key in the connection map.
      ctx.con.put("skey",newkey);
      try
    {
      // A failure while writing the closing byte 0 or reading the ack is only logged, because the
      // key has already changed by this point.
      ctx.bout.write(0);
      ctx.bout.flush();
      ctx.readAck();
    }
    catch (Exception e) 
    {
      if (DEBUG)
        log.debug("Exception",e);
    }    
      }
      catch (IOException io)  
      {
        if (DEBUG)
          log.debug("IOException",io);
        if (ctx.error == 0)
          ctx.error  = -2;
              ctx.logError($L("A_B_C_Communications_Error",new Object[0]) + " " + io.getMessage(),io);
              ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
              ctx.logError($L ("A_B_C_Account_Settings_Change_Failed",new Object[0]));
              ctx.logger.prlogErr($L ("A_B_C_Account_Settings_Change_Failed",new Object[0]));
      }
      catch (TransferException te)  
      {
        if (DEBUG)
          log.debug("TransferException",te);
        if (ctx.error == 0)
          ctx.error  = -2;
    // An earlier -14 code survives the check above unchanged and adds the wrong-password message.
    if (ctx.error == -14)
       ctx.logger.prlogErr($L("A_B_C_Wrong_Password_Used",new Object[0]));
        ctx.logError($L ("A_B_C_Account_Settings_Change_Failed",new Object[0])+te.getMessage());
        ctx.logger.prlogErr($L ("A_B_C_Account_Settings_Change_Failed",new Object[0]));
      }
      catch (InterruptedException ie)  
      {
        // Set unconditionally, unlike the other branches, so cancellation overrides any earlier
        // error code.
        ctx.error = -12;
        ctx.logger.prlogErr($L ("A_B_C_Account_Settings_Change_Cancelled",new Object[0]));
      }
  }
   
  public void changePassword ()
  {
      if (DEBUG)
        log.debug("changePassword: start");
      
      PasswordChangeRequest changeRequest = (PasswordChangeRequest)ctx.request;
      
      String newpass = changeRequest.getPassword();
      if (DEBUG)
        log.debug("changePassword: new password supplied");
      PasswordRequestor requestor = changeRequest.getPasswordRequestor();
      try
      {
          try
          {
            // If the server already accepts the new password, nothing needs sending and only the
            // stored password is updated.
            ctx.doUserSettingsLogin(newpass,false);  // log in with the NEW password
            ctx.bout.write(0);
            ctx.bout.flush();
            ctx.readAck();

            ctx.con.put("spass",newpass);
            ctx.logger.prlog($L ("A_B_C_Password_Changed_Successfully",new Object[0]));
          }
        catch (TransferException te) //now see if you used the wrong key/password
        {
            if (DEBUG)
              log.debug("TransferException",te);
          // -14 from the login above leads to asking for the current password. Any other code is
          // set to -2 if still unset, and the method returns without logging.
          if (ctx.error == -14)
          {
            if (allowPasswordChange)
            {
              String password = requestor.getPassword();
              
            // A null password from the requestor is treated as cancellation and sends nothing.
            if ( password == null)
              {
                ctx.logger.prlogErr($L ("A_B_C_Password_Change_Cancelled",new Object[0]));
                return;
              }
              
              // The connection is reopened before logging in with the current password, because
              // the failed login came first.
              ctx.open();
              ctx.doUserSettingsLogin(password);
              
              // Cleared so the -14 from the failed first login does not outlast the successful
              // retry.
              ctx.error = 0;
              sendNewPassword(newpass);
              ctx.logger.prlog($L ("A_B_C_Password_Changed_Successfully",new Object[0]));

              ctx.con.put("spass",newpass);
              try
                {
                  ctx.bout.write(0);
                  ctx.bout.flush();
                  ctx.readAck();
                }
                catch (Exception e) 
                {
                  if (DEBUG)
                    log.debug("Exception",e);                  
                }    
              return;
            }
            else
              ctx.logger.prlogErr($L (  "A_B_C_Password_changing_disabled",new Object[0]));
              // Reached only when changing passwords is disabled. The rethrow lands in the outer
              // catch, which reports a wrong password because ctx.error is still -14. Exceptions
              // thrown inside this inner catch block, such as from ctx.open, also reach the outer
              // catches.
              throw te;
          }
          else
          {
            if (ctx.error == 0)
              ctx.error  = -2;
            return;
          }
        }
        
      } //IOException or TransferException
      catch (IOException io)  
      {
        if (DEBUG)
          log.debug("IOException",io);
        if (ctx.error == 0)
          ctx.error  = -2;
            ctx.logError($L ("A_B_C_Communications_Error",new Object[0]) + " " + io.getMessage(),io);
            ctx.logger.prlogErr(ctx.COMMS_ERROR_STR);
            ctx.logError($L ("A_B_C_Account_Settings_Change_Failed",new Object[0]));
            ctx.logger.prlogErr($L ("A_B_C_Account_Settings_Change_Failed",new Object[0]));
            return;
      }
      catch (TransferException te)  
      {
        if (DEBUG)
          log.debug("TransferException",te);
        if (ctx.error == 0)
          ctx.error  = -2;
        if (ctx.error == -14)
           ctx.logger.prlogErr($L("A_B_C_Wrong_Password_Used",new Object[0]));
        ctx.logError($L ("A_B_C_Account_Settings_Change_Failed",new Object[0])+":" + te.getMessage());
        ctx.logger.prlogErr($L ("A_B_C_Account_Settings_Change_Failed",new Object[0]));
        return;
      }
      catch (InterruptedException ie)  
      {
        ctx.error = -12;
        ctx.logger.prlogErr($L ("A_B_C_Account_Settings_Change_Cancelled",new Object[0]));
        return;
      }
      
    
  }
  /**
   * Disables account.
   * @throws TransferException if the server rejects the request
   * @throws IOException if communications error occurs
   * @throws InterruptedException if task is cancelled
   */
  public void disableAccount() throws TransferException, IOException, InterruptedException
  {
    if (DEBUG)
      log.debug("disableAccount: start");
    
    // The connection is closed in the finally block whether or not the request succeeds. Any
    // exception propagates to the caller, so the warnings below are logged only after a successful
    // ack.
    ctx.connectToNameServer();

    try
    {   
      if (DEBUG)
        log.debug("disableAccount: disabling");
      ctx.bout.write(62);                
      String disableRequest = ctx.buildRequest(8,"Disable me");
      ctx.sendText(disableRequest);
      ctx.sendText(disableRequest,false); //key encrypted
      ctx.bout.flush();
      ctx.readAck();
    }
    finally
    {
      ctx.close();
    }
    if (DEBUG)
      log.debug("disableAccount: disabled");
    String msg = $L("A_B_C_Account_disabled_snapshot_backup",new Object[0]);
    ctx.logger.prlogWarn(msg);
    ctx.logger.logWarning(msg);
  }
}
