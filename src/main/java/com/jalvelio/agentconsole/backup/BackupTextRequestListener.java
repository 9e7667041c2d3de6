package com.jalvelio.agentconsole.backup;

import com.jalvelio.agentconsole.backup.tasks.TextRequestTask;
import com.jalvelio.util.gui.xuml.TextRequest;
import com.jalvelio.util.gui.xuml.TextRequestListenerI;

import javax.swing.JTree;

/**
 * <p>Listener for backup tree and backup table text requests.</p>
 * <p>Text requests are performed in a background thread.</p>
 */
public class BackupTextRequestListener implements TextRequestListenerI
{
  private final JTree tree;

  public BackupTextRequestListener (JTree tree)
  {
    this.tree = tree;
  }

  /**
   * <p>Send a text request.</p>
   * <p>The request is performed in a background thread.</p>
   * 
   * @param request the request to perform.
   */
  public void sendRequest (TextRequest request)
  {
    TextRequestTask runner = new TextRequestTask(tree, request);
    try {
      // The state is verified on the calling thread. A failure there or in starting the thread is
      // reported through requestFailed rather than thrown.
      runner.verifyState();
      new Thread(runner).start();
    } catch (Exception e) {
    	runner.requestFailed(e);
    }
  }
}
