package com.jalvelio.agentframework.locale;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import com.jalvelio.agentframework.util.Shortcuts;

import java.util.MissingResourceException;

import org.apache.log4j.Logger;
import org.junit.Test;

/**
 * Loads the shipped resource bundles and checks that the default locale is the one initialize
 * picks, that its main bundle answers a key, and that $L fills in an argument. An unknown key must
 * throw MissingResourceException.
 */
public class AppLocaleTest {

	@Test
	public void shippedBundlesAnswerTheirKeys() throws Exception {
		// verifyFilesExist runs before initialize, so a missing bundle fails here first.
		AppLocale.DEFAULT_LOCALE.verifyFilesExist();
		// assertSame demands the same DEFAULT_LOCALE instance back, not merely an equal one.
		assertSame(AppLocale.DEFAULT_LOCALE, AppLocale.initialize(Logger.getLogger(AppLocaleTest.class)));
		assertEquals("Cancel", AppLocale.getCurrent().getMainRes().getString("Cancel"));
		// a log text, with its argument filled in
		assertEquals("Creating account: alice", Shortcuts.$L("ACCOUNT_CONNECT_Creating_account", "alice"));
	}

	@Test(expected = MissingResourceException.class)
	public void unknownKeyIsMissing() {
		// ResourceBundle.getString throws MissingResourceException for a key in no bundle, which
		// the expected clause of the test requires.
		AppLocale.DEFAULT_LOCALE.getMainRes().getString("No_such_key_anywhere");
	}
}
