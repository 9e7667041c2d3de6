package com.jalvelio.util.gui;

import com.jalvelio.agentframework.rez.ImageCache;
import com.jalvelio.agentframework.util.Shortcuts;

import java.awt.Component;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.util.EnumMap;
import java.util.Map;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.KeyStroke;

/**
 * The program's dialogs: the program icon, Escape closes (as the Cancel button would), and the standard buttons
 * of {@link DialogAction} made by {@link #createButton} and given their work by {@link #setAction}.
 */
public class BaseDialog extends JDialog {

	private static final long serialVersionUID = 1L;

	private final Map<DialogAction, JButton> buttons = new EnumMap<DialogAction, JButton>(DialogAction.class);

	public BaseDialog(Frame owner) {
		this(owner, "", false);
	}

	public BaseDialog(Frame owner, boolean modal) {
		this(owner, "", modal);
	}

	public BaseDialog(Frame owner, String title) {
		this(owner, title, false);
	}

	public BaseDialog(Frame owner, String title, boolean modal) {
		super(owner, title, modal);
		init();
	}

	public BaseDialog(Dialog owner) {
		this(owner, "", false);
	}

	public BaseDialog(Dialog owner, boolean modal) {
		this(owner, "", modal);
	}

	public BaseDialog(Dialog owner, String title) {
		this(owner, title, false);
	}

	public BaseDialog(Dialog owner, String title, boolean modal) {
		super(owner, title, modal);
		init();
	}

	private void init() {
		setIconImage(ImageCache.getIcon(ImageCache.ICON).getImage());
		getRootPane().getInputMap(JComponent.WHEN_IN_FOCUSED_WINDOW).put(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0),
				"escape");
		getRootPane().getActionMap().put("escape", new AbstractAction() {
			private static final long serialVersionUID = 1L;

			@Override
			public void actionPerformed(ActionEvent e) {
				JButton cancel = buttons.get(DialogAction.CANCEL);
				if (cancel != null && cancel.getActionListeners().length > 0) {
					cancel.doClick();
				} else {
					setVisible(false);
				}
			}
		});
	}

	/** The standard button of the action (made once); the Cancel button hides the dialog until given other work. */
	public Component createButton(DialogAction action) {
		JButton button = buttons.get(action);
		if (button == null) {
			button = new JButton(Shortcuts.$S(action.getKey()));
			button.setActionCommand(action.getCommand());
			if (action == DialogAction.SUBMIT) {
				getRootPane().setDefaultButton(button);
			} else if (action == DialogAction.CANCEL) {
				button.addActionListener(new ActionListener() {
					@Override
					public void actionPerformed(ActionEvent e) {
						setVisible(false);
					}
				});
			}
			buttons.put(action, button);
		}
		return button;
	}

	/** Gives the button of the action its work, in place of any it had. */
	public void setAction(DialogAction action, ActionListener listener) {
		JButton button = (JButton) createButton(action);
		for (ActionListener old : button.getActionListeners()) {
			button.removeActionListener(old);
		}
		button.addActionListener(listener);
	}
}
