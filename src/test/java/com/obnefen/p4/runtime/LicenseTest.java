/*
 * Checks that a License refuses text whose checksum line is missing or wrong, going by the message
 * of the LicenseException it throws.
 */
package com.obnefen.p4.runtime;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;

import org.junit.Test;

public class LicenseTest {
	private static String refusal(String text) throws Exception {
		try {
			new License(new ByteArrayInputStream(text.getBytes("ISO-8859-1")));
		} catch (LicenseException e) {
			return e.getMessage();
		}
		// Reached only when the constructor accepted the text; the return just gives the method a
		// value.
		fail("accepted");
		return null;
	}

	@Test
	public void refusesMissingAndWrongChecksums() throws Exception {
		String body = "licensee=Someone\nexpirationDate=2099-01-01\ncpuLimit=4\n";
		assertEquals("checksum missing", refusal(body));
		assertEquals("invalid license", refusal(body + "checksum=abc\n"));
	}
}
