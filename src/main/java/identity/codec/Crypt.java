/*
 * Symmetric AES/CBC encryption with PKCS5 padding, under a key and IV both derived from a password
 * and salt. Wrappers add Base16 text and UTF-8 string conversion. Each thread lazily gets its own
 * encrypt and decrypt Cipher, initialized from the key fields the constructor sets.
 */
package identity.codec;

import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.SecureRandom;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {

	private static final String keyScheme = "AES";
	private static final String scheme = "AES/CBC/PKCS5Padding";
	private Key secretKey;
	private IvParameterSpec ivKey;

	public byte[] encrypt(byte[] value) {
		try {
			// doFinal leaves this thread's cipher ready for the next call with the same key and
			// IV. On failure an empty doFinal is issued on the same cipher, its own errors are
			// only printed, and the first exception is rethrown inside a RuntimeException.
			return encryptCipher.get().doFinal(value);
		} catch (Exception e) {
			try {
				encryptCipher.get().doFinal();
			} catch (IllegalBlockSizeException e1) {
				e1.printStackTrace();
			} catch (BadPaddingException e1) {
				e1.printStackTrace();
			}
            throw new RuntimeException(e);
		}
	}

	public byte[] decrypt(byte[] encryptedValue) {
		try {
			return decryptCipher.get().doFinal(encryptedValue);
		} catch (Exception e) {
			try {
				decryptCipher.get().doFinal();
			} catch (IllegalBlockSizeException e1) {
				e1.printStackTrace();
			} catch (BadPaddingException e1) {
				e1.printStackTrace();
			}
            throw new RuntimeException(e);
		}
	}

	public String encryptAndBase16EncodeByte(byte[] value) {
		return Base16Coder.encodeBytes(encrypt(value));
	}

	public byte[] decryptAndBase16DecodeByte(String encodedValue) {
		return decrypt(Base16Coder.decodeBytes(encodedValue));
	}

	/**
	 * Round-trips with decryptAndBase16Decode, both using UTF-8.
	 */
	public String encryptAndBase16Encode(String value) {
		byte[] temp = null;
		try {
			temp = value.getBytes("UTF-8");
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return encryptAndBase16EncodeByte(temp);
	}
	public String decryptAndBase16Decode(String encodedValue) {
		return new String(decryptAndBase16DecodeByte(encodedValue), StandardCharsets.UTF_8);
	}

	public Crypt(String password, String salt) {
		// SHA-256 of salt followed by password gives 32 bytes. Even positions become the 128-bit
		// key and odd ones the IV, e.g. byte 0 goes to key[0], byte 1 to iv[0] and byte 31 to
		// iv[15].
		byte[] sha256 = Hash.sha256.hash(salt + password);
		byte[] key128 = new byte[16];
		byte[] iv128 = new byte[16];
		for (int i = 0; i < 16; i++) {
			key128[i] = sha256[i * 2];
			iv128[i] = sha256[(i * 2) + 1];
		}
		this.secretKey = new SecretKeySpec(key128, keyScheme);
		this.ivKey = new IvParameterSpec(iv128);
	}

	/**
	 * 
	 * @return 20 character long random password in ascii chars (33-126)
	 */
	public static String generateRandomPassword() {
		SecureRandom random = new SecureRandom();
		char[] password = new char[20];
		for (int i = 0; i < password.length; i++) {
			// nextInt(94) yields 0..93, so characters span 33 ('!') to 126 ('~').
			password[i] = (char) (33 + random.nextInt(94));
		}
		return new String(password);
	}

	/**
	 * Field initializers run before the constructor body, but initialValue runs only at the first
	 * get on each thread, when secretKey and ivKey are already set.
	 */
	ThreadLocal<Cipher> encryptCipher = new ThreadLocal<Cipher>() {

		@Override
		protected Cipher initialValue() {
			try {
				Cipher cipher = Cipher.getInstance(scheme);
				cipher.init(Cipher.ENCRYPT_MODE, secretKey, ivKey);
				return cipher;
			} catch (Exception e) {
                throw new RuntimeException(e);
			}
		}
	};

	ThreadLocal<Cipher> decryptCipher = new ThreadLocal<Cipher>() {

		@Override
		protected Cipher initialValue() {
			try {
				Cipher cipher = Cipher.getInstance(scheme);
				cipher.init(Cipher.DECRYPT_MODE, secretKey, ivKey);
				return cipher;
			} catch (Exception e) {
                throw new RuntimeException(e);
			}
		}
	};

}
