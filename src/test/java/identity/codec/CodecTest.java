/*
 * Checks that Crypt round-trips text, non-ASCII characters included, and that Hash gives a fixed
 * hex digest.
 */
package identity.codec;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class CodecTest {

	@Test
	public void cryptGivesTheTextBack() {
		Crypt crypt = new Crypt("password", "salt");
		String encrypted = crypt.encryptAndBase16Encode("Grüße, DNA");
		assertNotEquals("Grüße, DNA", encrypted);
		assertEquals("Grüße, DNA", crypt.decryptAndBase16Decode(encrypted));
	}

	@Test
	public void hashIsTheSha256OfTheText() {
		// The expected value is 64 hex digits, that is 32 bytes.
		assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", Hash.hashAndByte16Encode("abc"));
	}
}
