/*
 * Exchange restore options page built from an XUML view that is bound to a VssExRestoreOptions
 * bean. The bean is filled from the core factory's user settings when the page loads. On finish,
 * if dismount with overwrite is off, the user must confirm going on, or the page is vetoed.
 */
package com.jalvelio.backup5.plugin.vss.exchange.restore;

import com.jalvelio.agentframework.core.Manager;
import com.jalvelio.agentframework.restore.XumlRestoreOptionsPage;
import com.jalvelio.agentframework.util.Shortcuts;
import com.jalvelio.util.exceptions.ResourceNotFoundException;
import com.jalvelio.util.exceptions.VetoException;

import java.io.IOException;

import javax.swing.JOptionPane;

import org.apache.log4j.Logger;

/**
 * The restore options page for VSS/Exchange plugin.
 * 
 * 
 */
public class VssExRestoreOptionsPage extends XumlRestoreOptionsPage<VssExRestoreOptions> {
  private static final Logger log = Logger.getLogger(VssExRestoreOptionsPage.class);
  
  public VssExRestoreOptionsPage() throws ResourceNotFoundException, IOException {
    super("VSS Plug-in: Exchange", Shortcuts.$S(VssExRestoreOptionsPage.class, "VssExRestoreOptionsView.xuml"), VssExRestoreOptions.class);
  }

  @Override
  protected void loadSettingsIntoBean(VssExRestoreOptions bean) {
    bean.populateFromUserSettings(Manager.getInstance().getCoreFactory().getUserSettings());
  }

  public void onFinish() throws VetoException {
    try {
      VssExRestoreOptions opts = (VssExRestoreOptions) this.getData();
      // Only this flag decides whether the warning is shown; with dismount on, finishing goes
      // ahead without a dialog.
      if (!opts.isDisMountAndAllowOverwriteOn()) {
        if (JOptionPane.showConfirmDialog(null, "Are you sure you want to continue the restore without automatically dismounting the Exchange database(s) first?\nWithout dismounting the database(s) the restore will fail.",
            this.getPageTitle(), JOptionPane.YES_NO_OPTION, JOptionPane.WARNING_MESSAGE) != JOptionPane.YES_OPTION) {
          throw new VetoException();
        }
      }
    } catch (VetoException e) {
      // The veto is rethrown so the generic catch below can't swallow it; any other failure is
      // only logged, and finishing then goes ahead.
      throw e;
    } catch (Exception e) {
      log.error("Error onFinish", e);
    }
  }

}
