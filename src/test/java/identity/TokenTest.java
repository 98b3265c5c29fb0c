/*
 * Checks that a Token round-trips through its encoded form, that an empty or altered string is
 * refused with a 403 ForbiddenException, and that decoding still works under another default time
 * zone.
 */
package identity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;

import exceptions.ForbiddenException;

import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Test;

public class TokenTest {

	@Test
	public void encodedTokenDecodesToTheSameAccountAndDevice() {
		Token decoded = Token.decode(Token.createAccessToken("account-1", "phone", "2.0", "android", "14").encode());
		assertEquals("account-1", decoded.getAccountId());
		assertEquals("phone", decoded.getDeviceType());
		assertEquals("2.0", decoded.getClientVersion());
		assertEquals("android", decoded.getOs());
		assertEquals("14", decoded.getOsVersion());
		assertEquals(900, decoded.getExpiresIn());
		assertFalse(decoded.isExpired());
	}

	@Test
	public void emptyOrTamperedTokenIsForbidden() {
		String encoded = Token.createAccessToken("account-1", "phone", "2.0", "android", "14").encode();
		char last = encoded.charAt(encoded.length() - 1);
		// Replaces the last character with '0', or with '1' if it already was '0', so the string
		// differs in exactly one place.
		String tampered = encoded.substring(0, encoded.length() - 1) + (last == '0' ? '1' : '0');
		for (String token : new String[] { "", tampered }) {
			try {
				Token.decode(token);
				fail("decoded " + token);
			} catch (ForbiddenException e) {
				assertEquals(403, e.getDefaultHttpStatusCode());
			}
		}
	}

	@Test
	public void decodingInAnotherZoneLeavesDateTimesWorking() {
		DateTimeZone before = DateTimeZone.getDefault();
		// The Joda default zone applies to the whole JVM, so it is restored in finally to keep
		// other tests unaffected.
		DateTimeZone.setDefault(DateTimeZone.forID("Europe/Berlin"));
		try {
			Token decoded = Token.decode(Token.createAccessToken("account-2", "tablet", "1", "ios", "17").encode());
			assertNotNull(decoded.toString());
			assertEquals(900, decoded.getExpiresIn());
			assertNotNull(DateTime.now().toString());
		} finally {
			DateTimeZone.setDefault(before);
		}
	}
}
