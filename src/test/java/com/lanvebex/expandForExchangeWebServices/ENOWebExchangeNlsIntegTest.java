/*
 * Checks that message lookup gives the English text for a null or German locale, and returns an
 * unknown key unchanged.
 */
package com.lanvebex.expandForExchangeWebServices;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class ENOWebExchangeNlsIntegTest {

	@Test
	void getStringLooksUpMessagesAndFillsParams() {
		String text = ENOWebExchangeNlsInteg.getString("ExportV5.Msg.InvalidRole", null);
		assertEquals("You do not have the licence needed for this export.", text);
		assertEquals(text, ENOWebExchangeNlsInteg.getString("ExportV5.Msg.InvalidRole", "de"));
		assertEquals("No.Such.Key", ENOWebExchangeNlsInteg.getString("No.Such.Key", "en"));
		// Placeholders count from one, so {1} takes a and {2} takes b.
		assertEquals("b of a", ENOWebExchangeNlsInteg.getString("{2} of {1}", "en", "a", "b"));
	}
}
