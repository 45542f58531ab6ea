/*
 * Tests how the open-message builder cleans filenames, and which errors it throws. Those errors
 * carry the message key itself rather than translated text, both for an empty expand result and
 * for a Drawing row whose cadMaster attribute is 3dexperience.
 */
package com.lanvebex.expandForExchangeWebServices;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import jakarta.json.Json;
import jakarta.json.JsonArray;

import java.io.StringReader;

import org.junit.jupiter.api.Test;

class ENOWebExchangesOpenMessageTest {

	private final ENOWebExchangesOpenMessage message = new ENOWebExchangesOpenMessage();

	/**
	 * Parses a JSON array literal, so that tests can write expand results and selections inline.
	 */
	private static JsonArray array(String json) {
		return Json.createReader(new StringReader(json)).readArray();
	}

	@Test
	void checkFilenameValidityCleansUpNames() {
		// A run of invalid characters collapses to one underscore, so <> becomes a single _
		// between a and b.
		assertEquals("a_b_c", message.checkFilenameValidity("a<>b?c"));
		// Accented letters count as invalid too, and the trailing pair of accented letters also
		// collapses to one _.
		assertEquals("Pi_ce_", message.checkFilenameValidity("Pi\u00e8ce\u00e9\u00e8"));
		// Only one trailing dot is removed: part. becomes part, but part.. keeps a dot.
		assertEquals("part", message.checkFilenameValidity("part."));
		assertEquals("part.", message.checkFilenameValidity("part.."));
		assertEquals("part", message.checkFilenameValidity("part "));
		// A bare reserved device name gets an underscore and a suffix that is not fixed, so only
		// the prefix and the added length are checked.
		String device = message.checkFilenameValidity("Con");
		assertTrue(device.startsWith("Con_") && device.length() > 4, device);
		// With an extension, the same device name is left unchanged.
		assertEquals("con.txt", message.checkFilenameValidity("con.txt"));
	}

	@Test
	void generateOpenMessageRejectsEmptyResultsAndMisplacedCadMaster() {
		Exception empty = assertThrows(Exception.class,
				() -> message.generateOpenMessage(array("[{\"results\":[]}]"), array("[]")));
		assertEquals("ExportV5.Msg.ExpandResultEmpty", empty.getMessage());

		String drawing = "[{\"results\":[{\"attributes\":[{\"name\":\"did\",\"value\":\"1001\"},"
				+ "{\"name\":\"physicalid\",\"value\":\"PH1\"},{\"name\":\"ds6w:type\",\"value\":\"Drawing\"},"
				+ "{\"name\":\"ds6w:cadMaster\",\"value\":\"3dexperience\"}]}]}]";
		Exception invalid = assertThrows(Exception.class,
				() -> new ENOWebExchangesOpenMessage().generateOpenMessage(array(drawing), array("[]")));
		assertEquals("ExportV5.Msg.InvalidInput", invalid.getMessage());
	}
}
