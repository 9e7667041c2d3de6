/*
 * Static wrappers around JOptionPane.showOptionDialog that ask a two-button question with
 * localized button labels and turn the answer into a boolean. Each dialog is modal and blocks the
 * calling thread until answered, and true means the first button was chosen.
 */
package com.jalvelio.util;

import static com.jalvelio.agentframework.util.Shortcuts.$S;

import java.awt.Component;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

public class ConfirmDialogs {

	public static boolean showYesNoQuestionDialog(Component parent, String msg) {
		return showYesNoQuestionDialog(parent, msg, $S("Question"));
	}

	/**
	 * Starts with Yes as the focused button.
	 */
	public static boolean showYesNoQuestionDialog(Component parent, String msg, String title) {
		return showYesNoQuestionDialog(parent, msg, title, true);
	}

	public static boolean showYesNoQuestionDialog(Component parent, String msg,
			String title, boolean defaultYes) {

		String yesOptionText = $S("Yes");
		String noOptionText = $S("No");
		// The initial value must be one of the option objects, so passing the Yes or No label
		// decides which button starts focused and answers Enter.
		String defaultOptionText = defaultYes ? yesOptionText : noOptionText;
		//..Show dialog
		int result = JOptionPane.showOptionDialog(
				parent,
				msg,
				title,
				JOptionPane.YES_NO_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				new Object[]{yesOptionText, noOptionText},
				defaultOptionText);

		// YES_OPTION is 0, the index of the first option; No gives 1 and closing the window gives
		// CLOSED_OPTION (-1), both mapping to false.
		return (result == JOptionPane.YES_OPTION ? true : false);
	}

	/**
	 * Like the question dialog but with a warning icon, a localized Warning title and Yes as the
	 * default button.
	 */
	public static boolean showYesNoWarningDialog(Component parent, String msg) {
		String yesOptionText = $S("Yes");
		String noOptionText = $S("No");

		//.. Show dialog
		int result = JOptionPane.showOptionDialog(
				parent,
				msg,
				$S("Warning"),
				JOptionPane.YES_NO_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				new Object[]{yesOptionText, noOptionText},
				yesOptionText);

		return (result == JOptionPane.YES_OPTION ? true : false);
	}

	public static boolean showOkCancelQuestionDialog(Component parent, String msg,	String title) {

		String okOptionText = $S("Ok");
		String cancelOptionText = $S("Cancel");

		// Fix title
		title = (title == null) ? UIManager.getString("OptionPane.titleText")
				: title;

		// Show dialog
		int result = JOptionPane.showOptionDialog(
				parent,
				msg,
				title,
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.QUESTION_MESSAGE,
				null,
				new Object[] { okOptionText, cancelOptionText },
				okOptionText);

		// OK_OPTION is also 0, so only the Ok button returns true; Cancel and closing the window
		// return false.
		return result == JOptionPane.OK_OPTION ? true : false;
	}

	/**
	 * Differs from the question variant only in its warning icon.
	 */
	public static boolean showOkCancelWarningDialog(Component parent,
			String msg, String title) {

		String okOptionText = $S("Ok");
		String cancelOptionText = $S("Cancel");

		// Fix title
		title = (title == null) ? UIManager.getString("OptionPane.titleText")
				: title;

		// Show dialog
		int result = JOptionPane.showOptionDialog(
				parent, 
				msg,
				title,
				JOptionPane.OK_CANCEL_OPTION,
				JOptionPane.WARNING_MESSAGE,
				null,
				new Object[] { okOptionText, cancelOptionText }, 
				okOptionText);

		return result == JOptionPane.OK_OPTION ? true : false;
	}

}
