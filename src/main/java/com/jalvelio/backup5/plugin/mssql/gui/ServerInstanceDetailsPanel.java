package com.jalvelio.backup5.plugin.mssql.gui;

import com.jalvelio.util.gui.NumberTextField;

import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;
import javax.swing.text.BadLocationException;
import javax.swing.text.Document;

import org.apache.log4j.Logger;

/**
 * A panel for selecting a MS SQL server TCP/IP address and port pair.
 *
 */
public class ServerInstanceDetailsPanel extends JPanel
{
	// Logger
	private static final Logger log = Logger.getLogger(ServerInstanceDetailsPanel.class);

	private static final long serialVersionUID = 6268343739481299962L;
	private JTextField addressField;
	private NumberTextField portField;
	private JTextField userNameField;
	private JPasswordField passwordField;
	private JLabel statusLabel;	
	private JLabel inputErrorLabel;	
	
	/**
	 * Unchecked, so listener methods may throw it without a declared throws clause.
	 */
	public static class InvalidChangeException extends IllegalArgumentException
	{
		public InvalidChangeException(String msg)
		{
			super(msg);
		}
	}
	// Internal flag to identify which field changed for an event.
	private static abstract class FieldType
	{
		/**
		 * Each constant sends a text change to its own listener method. A new field needs a new
		 * constant and a new FieldChangeListener method.
		 */
		public static FieldType address = new FieldType() { public void fireChangeEvent(FieldChangeListener listener, String newValue) { listener.serverFieldChanged(newValue); } };
		public static FieldType port = new FieldType() {public void fireChangeEvent(FieldChangeListener listener, String newValue) { listener.portFieldChanged(newValue); } };
		public static FieldType username = new FieldType() {public void fireChangeEvent(FieldChangeListener listener, String newValue) { listener.usernameFieldChanged(newValue); } };
		public static FieldType password = new FieldType() {public void fireChangeEvent(FieldChangeListener listener, String newValue) { listener.passwordFieldChanged(newValue); } };
		
		public abstract void fireChangeEvent(FieldChangeListener listener, String newValue);
	}

	/**
	 * Listener interface for changes to the field contents of this panel.
	 */
	public interface FieldChangeListener
	{
		public void serverFieldChanged(String newValue) throws InvalidChangeException;
		public void portFieldChanged(String newValue) throws InvalidChangeException;
		public void usernameFieldChanged(String newValue) throws InvalidChangeException;
		public void passwordFieldChanged(String newValue) throws InvalidChangeException;
	}
	
	/**
	 * Stays null until setFieldChangeListener is called. Until then, edits only clear the input
	 * error label.
	 */
	private FieldChangeListener fieldChangeListener = null;
	
	class TextFieldChangeLister implements DocumentListener
	{
		private final FieldType fieldType;

		TextFieldChangeLister(FieldType fieldType)
		{
			this.fieldType = fieldType;
		}
		
		private void handleEvent(DocumentEvent e)
		{
			Document d = e.getDocument();
			String newVal;
			try
			{
				// The whole document text is passed on every insert or remove, not just the
				// changed part.
				newVal = d.getText(0, d.getLength());
			}
			catch (BadLocationException exception)
			{
				log.warn("Bad location from document.", exception);
				// If the text cannot be read, the listener is given an empty string.
				newVal = "";
			}
			try
			{
				// Cleared before notifying, so an error message stays only until the next edit the
				// listener accepts.
				inputErrorLabel.setText("");
				if (fieldChangeListener != null)
					fieldType.fireChangeEvent(fieldChangeListener, newVal);
			}
			catch (InvalidChangeException err)
			{
				// listener rejected the change; show its reason.
				log.warn("Change listener failed while processing event.", err);
				inputErrorLabel.setText(err.getMessage());
			}
			catch (Exception err)
			{
				// unexpected failure; show a generic message.
				log.warn("Change listener failed while processing event.", err);
				inputErrorLabel.setText("Error. Please try again!");
			}
		}
		
		public void insertUpdate(DocumentEvent e)
		{
			handleEvent(e);
		}
		
		public void removeUpdate(DocumentEvent e)
		{
			handleEvent(e);
		}
		
		public void changedUpdate(DocumentEvent e)
		{
			/* Only change event for formatted text documents that, we ignore */
		}
	}

	public ServerInstanceDetailsPanel()
	{
		addressField = new JTextField(25);
		addressField.setEnabled(true);
		// Listeners are attached here, so the setters below also notify the change listener, not
		// just typing.
		addressField.getDocument().addDocumentListener(new TextFieldChangeLister(FieldType.address));
		
		portField = new com.jalvelio.util.gui.NumberTextField(1433, 5);
		portField.getDocument().addDocumentListener(new TextFieldChangeLister(FieldType.port));

		userNameField = new JTextField(25);
		userNameField.getDocument().addDocumentListener(new TextFieldChangeLister(FieldType.username));
		passwordField = new JPasswordField(25);
		passwordField.getDocument().addDocumentListener(new TextFieldChangeLister(FieldType.password));

		GridBagLayout gb = new GridBagLayout();
		this.setLayout(gb);
		GridBagConstraints c = new GridBagConstraints();
		c.anchor = GridBagConstraints.WEST;
		c.insets = new Insets(2, 2, 2, 2);

		c.gridwidth = 1;
		add(new JLabel("Last Status: "), c);
		statusLabel = new JLabel("...");
		// REMAINDER ends the grid row. This gives four rows: status, address with port, user name
		// with error label, and password.
		c.gridwidth = GridBagConstraints.REMAINDER;
		add(statusLabel, c);
		JLabel l;
		l = new JLabel("Server address:");
		c.gridwidth = 1;
		gb.setConstraints(l, c);
		add(l);
		gb.setConstraints(addressField, c);
		add(addressField);
		l = new JLabel(" port:");
		gb.setConstraints(l, c);
		add(l);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(portField, c);
		add(portField);

		c.gridwidth = 1;
		l = new JLabel("User name:");
		add(l, c);
		add(userNameField, c);
		c.gridwidth = GridBagConstraints.REMAINDER;
		// This is the only assignment of inputErrorLabel. handleEvent dereferences it, so no field
		// text may change earlier in the constructor.
		add(inputErrorLabel = new JLabel(""), c);
		c.gridwidth = 1;
		l = new JLabel("Password:");
		gb.setConstraints(l, c);
		add(l);
		c.gridwidth = GridBagConstraints.REMAINDER;
		gb.setConstraints(passwordField, c);
		add(passwordField);

	}
	
	
	/**
	 * Set the server address field of the panel to the given string
	 * @param value
	 */
	public void setAddress(String value)
	{
		// Replacing non-empty text fires a remove and then an insert. The listener therefore first
		// sees an empty value.
		addressField.setText(value);
	}
	
	/**
	 * @return the user-entered content of the server address.
	 */
	public String getAddress()
	{
		return addressField.getText();
	}
	
	/**
	 * @return the user-entered content of the server port.
	 */
	public int getPort() throws NumberFormatException
	{
		// Empty or non-numeric text throws NumberFormatException. There is no range check, so
		// 99999 is returned as is.
		return Integer.parseInt(portField.getText());
	}
	
	/**
	 * Set the server port field of the panel to the given value
	 * @param value
	 */
	public void setPort(int value)
	{
		portField.setText(value + "");
	}
	
	/**
	 * Set the password for the login
	 * @param value
	 */
	public void setPassword(String value)
	{
		passwordField.setText(value);
	}
	
	/**
	 * @return the user-entered login password
	 */
	public String getPassword()
	{
		// Copies the field's char array into a new String on each call.
		return new String(passwordField.getPassword());
	}
	
	/**
	 * Set the username for the login
	 * @param value
	 */
	public void setUsername(String value)
	{
		userNameField.setText(value);
	}
	
	/**
	 * @return the user-entered login name
	 */
	public String getUsername()
	{
		return userNameField.getText();
	}

	public void setErrorStatus(String msg)
	{
		// This is the connection status row, separate from the input error label used for rejected
		// edits.
		statusLabel.setText(msg);
	}

	public void setOKStatus()
	{
		statusLabel.setText("OK");
	}

	public void resetStatus()
	{
		statusLabel.setText("...");
	}

	public String getStatus()
	{
		return statusLabel.getText();
	}
	
	/**
	 * Set the listener which will be notified of field content changes
	 * in this panel.
	 * @param changeListener
	 */
	public void setFieldChangeListener(FieldChangeListener changeListener)
	{
		fieldChangeListener = changeListener; 
	}

}
