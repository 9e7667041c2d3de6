/*
 * Modal Swing form that edits one ScriptAction. The constructor builds the widgets, copies an
 * existing action into them if one is given, and once shown blocks the caller. The event combo is
 * filled from EVENT_DESC, and its selected index is translated through EVENT, so the two arrays
 * must stay the same length and in matching order. OK runs validateForm and, only if it passes,
 * clears the canceled flag and closes; the caller checks isCanceled before reading a new
 * ScriptAction from the fields with getScriptAction.
 */
package com.jalvelio.backup5.plugin.script;

import com.jalvelio.util.gui.ButtonPanel;
import com.jalvelio.util.gui.FolderBrowsePanel;
import com.jalvelio.util.gui.GuiFactory;

import java.awt.BorderLayout;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.util.Vector;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;

/**
 * Dialogbox to add/edit a script action
 */
public class AddActionDialog extends JDialog implements ActionListener
{
  /**
   * The widget fields are created in initComponent and read by initFields, validateForm and
   * getScriptAction, so none of those may run before initComponent.
   */
  private JTextField nameTf;
  private JTextField paramsTf;
  private JComboBox eventCombo;
  private JCheckBox waitCb;
  private JCheckBox abortCb;
  private FolderBrowsePanel browsePanel;
  private FolderBrowsePanel workDirPanel;

  // Backup event ids, in the same order as EVENT_DESC
  private static final int[] EVENT = new int[]
  {
    1,
    15,
    2,
    11,
    5,
    6,
    12,
    0,
    16,
    17,
    18,
    19
  };

  /**
   * Labels shown in the event combo; position i describes the id at EVENT[i], so choosing "Backup
   * data created" (index 2) stores id 2.
   */
  private static final String[] EVENT_DESC = new String[]
  {
    "Backup start",
    "Compression and patching",
    "Backup data created",
    "Connection open",
    "Transfer start",
    "Transfer end",
    "Connection closed",
    "Backup end",
    "Restore start",
    "Restore transfer starts",
    "Restore transfer ends",
    "Restore end"
  };

  /**
   * Starts true, so closing the dialog any way other than a validated OK, including the window's
   * close button, reports cancellation.
   */
  private boolean canceled = true;

  public AddActionDialog(JDialog owner)
  {
    this(owner, null);
  }

  /**
   * Create Add form with all values prefilled
   *
   * @param owner
   * @param action
   */
  public AddActionDialog(JDialog owner, ScriptAction action)
  {
    super(owner);
    // Because the dialog is modal, setVisible(true) does not return until it is hidden, so the
    // caller can read the result right after showing it.
    setModal(true);
    // The widgets must exist before initFields writes into them; with a null action the defaults
    // set here remain, such as the name "Script1" and the first event.
    initComponent();
    if (action != null)
      initFields(action);
    setSize(500, 250);
    setLocationRelativeTo(owner);
  }

  protected void initFields(ScriptAction action)
  {
    nameTf.setText(action.getName());
    browsePanel.setFolderPath(action.getBinary());
    workDirPanel.setFolderPath(action.getWorkDir());
    paramsTf.setText(action.getParams());
    waitCb.setSelected(action.isWaitfor());
    abortCb.setSelected(action.isAbortNotZero());

    // An id missing from EVENT selects nothing here and leaves the combo on index 0 from
    // initComponent, so an action with event id 3 reopens as "Backup start".
    int eventId = action.getEventID();
    for (int i = 0; i < EVENT.length; i++)
    {
      if (eventId == EVENT[i])
      {
        eventCombo.setSelectedIndex(i);
        break;
      }
    }
  }

  protected void initComponent()
  {
    JPanel content = new JPanel(new BorderLayout());
    content.setBorder(GuiFactory.createEmptyBorder());
    // Both buttons report to this dialog's actionPerformed, which acts on the commands OK_ACTION
    // and CANCEL_ACTION.
    ButtonPanel buttons = ButtonPanel.createOkCancelPanel(this);
    content.add(buttons, BorderLayout.SOUTH);
    setContentPane(content);

    GridBagLayout gridBag = new GridBagLayout();
    GridBagConstraints constraints = new GridBagConstraints();
    JPanel panel = new JPanel(gridBag);
    nameTf = new JTextField("Script1");
    
    Vector<String> events = new Vector<String>(3);
    for (int i = 0; i < EVENT_DESC.length; i++)
    {
      events.addElement(EVENT_DESC[i]);
    }
    eventCombo = new JComboBox(events);
    eventCombo.setSelectedIndex(0);

    browsePanel = new FolderBrowsePanel("Execute:");
    browsePanel.setBrowseFiles(true);
    browsePanel.setBrowseDialogTitle("Select program");
    
    workDirPanel = new FolderBrowsePanel("Execute in folder:");
    workDirPanel.setBrowseFiles(false);
    workDirPanel.setBrowseDialogTitle("Select folder");
    
    paramsTf = new JTextField();
    waitCb = new JCheckBox("Wait for process to complete", true);
    abortCb = new JCheckBox("Abort backup if exit code is not 0", false);

    JLabel label = new JLabel("Script name: ");
    // RELATIVE makes the label the next-to-last cell of its row, and the following REMAINDER
    // component ends the row, which gives label and field pairs.
    constraints.gridwidth = GridBagConstraints.RELATIVE;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.fill = GridBagConstraints.NONE;
    constraints.insets = new Insets(2, 2, 2, 2);
    gridBag.setConstraints(label, constraints);
    panel.add(label);

    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(nameTf, constraints);
    panel.add(nameTf);

    label = new JLabel("Run script on event: ");
    constraints.gridwidth = GridBagConstraints.RELATIVE;
    constraints.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(label, constraints);
    panel.add(label);

    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.fill = GridBagConstraints.NONE;
    gridBag.setConstraints(eventCombo, constraints);
    panel.add(eventCombo);

    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    // Both browse panels take all spare width; weightx is set back to 0 at the Parameters label so
    // later rows claim none.
    constraints.weightx = 1.0;
    gridBag.setConstraints(browsePanel, constraints);
    panel.add(browsePanel);

    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.weightx = 1.0;
    gridBag.setConstraints(workDirPanel, constraints);
    panel.add(workDirPanel);

    label = new JLabel("Parameters: ");
    constraints.gridwidth = GridBagConstraints.RELATIVE;
    constraints.fill = GridBagConstraints.NONE;
    constraints.weightx = 0.0;
    gridBag.setConstraints(label, constraints);
    panel.add(label);

    constraints.gridwidth = GridBagConstraints.REMAINDER;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    gridBag.setConstraints(paramsTf, constraints);
    panel.add(paramsTf);

    constraints.anchor = GridBagConstraints.NORTHWEST;
    // With weighty and the NORTHWEST anchor, the check boxes absorb spare height and stay at the
    // top left instead of being centred vertically.
    constraints.weighty = 1.0;
    constraints.gridwidth = GridBagConstraints.REMAINDER;
    gridBag.setConstraints(waitCb, constraints);
    panel.add(waitCb);

    constraints.anchor = GridBagConstraints.NORTHWEST;
    constraints.weighty = 1.0;
    constraints.gridwidth = 2;
    gridBag.setConstraints(abortCb, constraints);
    panel.add(abortCb);

    content.add(panel, BorderLayout.CENTER);
  }

  private boolean validateForm()
  {
    // Checks run in order and stop at the first failure, so only one error box is shown; an empty
    // name or executable is rejected.
    if (nameTf.getText().length() == 0)
    {
      JOptionPane.showMessageDialog(this, "No script name specified", "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }

    if (browsePanel.getFolderPath().length() == 0)
    {
      JOptionPane.showMessageDialog(this, "No executable specified", "Error", JOptionPane.ERROR_MESSAGE);
      return false;
    }
    
    // The working directory is optional, but if one is given it must already exist as a directory;
    // the executable path is not checked on disk.
    if (workDirPanel.getFolderPath().length() > 0)
    {
      File dir = new File(workDirPanel.getFolderPath());    
      if (!dir.exists() || !dir.isDirectory())
      {
        JOptionPane.showMessageDialog(this, "The working directory does not exist", "Error", JOptionPane.ERROR_MESSAGE);
        return false;
      }
    }    

    return true;
  }

  /**
   * Read and return the ScriptAction that the user defined
   *
   * @return ScriptAction
   */
  public ScriptAction getScriptAction()
  {
    ScriptAction action = new ScriptAction();
    action.setName(nameTf.getText());
    // The combo index is mapped back to an id through EVENT; enabled keeps ScriptAction's default
    // of true.
    action.setEventID(EVENT[eventCombo.getSelectedIndex()]);
    action.setWaitfor(waitCb.isSelected());
    action.setAbortNotZero(abortCb.isSelected());
    action.setParams(paramsTf.getText());
    action.setWorkDir(workDirPanel.getFolderPath());
    action.setBinary(browsePanel.getFolderPath());
    return action;
  }

  public boolean isCanceled()
  {
    return canceled;
  }

  /**
   * Handle button-press events
   * @param e ActionEvent
   */
  @Override
  public void actionPerformed(ActionEvent e)
  {
    String command = e.getActionCommand();
    if (command.equals("CANCEL_ACTION"))
    {
      setVisible(false);
      dispose();
    }
    else if (command.equals("OK_ACTION"))
    {
      // When a check fails, the dialog stays open with the user's input, and canceled remains
      // true.
      if (!validateForm())
        return;
      canceled = false;
      setVisible(false);
      dispose();
    }
  }
}
