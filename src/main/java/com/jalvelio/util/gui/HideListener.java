package com.jalvelio.util.gui;

/** Told when the user asks to hide a progress dialog (its Hide button). */
public interface HideListener {

	void hidePerformed();
}
