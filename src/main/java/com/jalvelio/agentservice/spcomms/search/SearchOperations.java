/*
 * Runs a single search against the server through a shared connection context. doFileSearch checks
 * that the context holds a SearchRequest, logs in, sends the query text and waits for the server.
 * It then reads a DataPack-wrapped reply into a DateIndexMap and stores it as the context's
 * response. Failures are not thrown; they become error codes on the context and user-facing log
 * lines.
 */
package com.jalvelio.agentservice.spcomms.search;

import com.jalvelio.agentframework.datapackformat.DataPackInputStream;
import com.jalvelio.agentframework.index.DateIndexMap;
import com.jalvelio.agentframework.spcomms.SearchRequest;
import com.jalvelio.agentframework.spcomms.TransferException;
import com.jalvelio.agentservice.spcomms.SpConnectionContext;

import java.io.IOException;
import java.io.InputStream;

import org.apache.log4j.Logger;

import static com.jalvelio.agentframework.util.Shortcuts.$L;

public class SearchOperations
{
  private static final Logger log = Logger.getLogger(SearchOperations.class);
  /**
   * Captured once when the class loads, so the debug guards below follow the log level at that
   * moment, not later changes.
   */
  private static final boolean DEBUG = log.isDebugEnabled();
  private final SpConnectionContext ctx;

  public SearchOperations(SpConnectionContext ctx)
  {
    this.ctx = ctx;
  }

  public void init() {}

  public void doFileSearch()
  {
    if (DEBUG) { log.debug("doFileSerach: start"); }

    // A wrong or null request object ends the call after one log line, and the context's error and
    // response are left untouched.
    if (!(this.ctx.request instanceof SearchRequest))
    {
      this.ctx.logger.prlog($L("A_B_C_Invalid_User_Object_For_This_Command", new Object[0]));
      return;
    }
    String spec = ((SearchRequest)this.ctx.request).getQueryString();
    try
    {
      this.ctx.setProperty("request", "find");
      this.ctx.loginAndAuthenticate(false);
      if (DEBUG) { log.debug("doFileSearch: spec->" + spec); }
      this.ctx.sendText(spec);
      // The query is flushed before waiting for the server's ready signal, so the whole spec has
      // been sent by the time the reply is awaited.
      this.ctx.bout.flush();
      this.ctx.waitUntilServerReady();

      InputStream compressedIn = new DataPackInputStream(this.ctx.in);
      DateIndexMap indexMap = new DateIndexMap();
      indexMap.load(compressedIn, false);

      // The response is set only after the whole map has loaded, so a failed load leaves the
      // previous response in place.
      this.ctx.response = indexMap;
      this.ctx.logger.prlog($L("A_B_C_Result_Set_Received", new Object[0]));
    }
    catch (IOException e)
    {
      if (DEBUG) { log.debug("IOException", e); }
      this.ctx.error = -2;
      this.ctx.logger.prlogErr(this.ctx.COMMS_ERROR_STR);
      this.ctx.logError($L("A_B_C_Communications_Error", new Object[0]) + " " + e.getMessage(), e);
    }
    catch (InterruptedException e)
    {
      log.debug("File search interrupted.", e);
      // An existing -4 code is kept as it is; any other value is overwritten with -12 and an
      // interruption message is shown.
      if (this.ctx.error != -4)
      {
        this.ctx.error = -12;
        this.ctx.logger.prlogErr($L("Interrupted_by_user", new Object[0]));
      }
    }
    catch (TransferException e)
    {
      if (DEBUG) { log.debug("TransferException", e); }
      this.ctx.logger.prlogErr($L("A_B_C_Search_Command_Failed", new Object[0]));
      // A transfer failure sets -2 only when no error code was recorded yet, so a code already set
      // during the exchange survives.
      if (this.ctx.error == 0) {
        this.ctx.error = -2;
      }
    }
  }
}
