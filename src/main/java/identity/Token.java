/*
 * Access token holding an account id, creation and expiry times and client device details, carried
 * as an opaque Base16 string. encode serializes the fields with Protostuff, wraps them in a SHA-1
 * signature, encrypts through the shared Crypt, XOR-scrambles the bytes and Base16-encodes them.
 * decode runs the same steps in reverse, rebuilds the token from the verified bytes and reports
 * any failure as ForbiddenException.
 */
package identity;

import com.dyuproject.protostuff.Input;
import com.dyuproject.protostuff.LinkedBuffer;
import com.dyuproject.protostuff.Output;
import com.dyuproject.protostuff.Pipe;
import com.dyuproject.protostuff.ProtostuffIOUtil;
import com.dyuproject.protostuff.Schema;
import com.dyuproject.protostuff.WireFormat.FieldType;
import com.dyuproject.protostuff.runtime.DefaultIdStrategy;
import com.dyuproject.protostuff.runtime.Delegate;
import com.dyuproject.protostuff.runtime.RuntimeEnv;
import com.dyuproject.protostuff.runtime.RuntimeSchema;

import exceptions.ForbiddenException;

import identity.codec.Base16Coder;
import identity.codec.Crypt;
import identity.codec.Hash;

import java.io.IOException;
import java.util.Arrays;

import org.joda.time.DateTime;

public class Token {

	/**
	 * Shared by every encode and decode; a token only decodes with the same password and salt it
	 * was encoded with.
	 */
	private static  Crypt crypt = new Crypt("CRYPT_PASSWORD_PLACEHOLDER", "CRYPT_SALT_PLACEHOLDER");

	private static final int CURRENT_VERSION = 1;
	public final static int ACCESS_TOKEN_EXPIRATION = 900; // in seconds

	// a DateTime travels as its millis: merging Joda's object graph would break the shared default chronology
	static {
		((DefaultIdStrategy) RuntimeEnv.ID_STRATEGY).registerDelegate(new Delegate<DateTime>() {
			// Registered once at class load, so it is in place before encode or decode first build
			// the Token schema; both directions use one fixed64 field of epoch milliseconds.
			public FieldType getFieldType() {
				return FieldType.FIXED64;
			}
			public DateTime readFrom(Input input) throws IOException {
				// new DateTime(long) uses the default time zone, so a decoded time keeps its
				// instant but takes this JVM's zone.
				return new DateTime(input.readFixed64());
			}
			public void writeTo(Output output, int number, DateTime value, boolean repeated) throws IOException {
				output.writeFixed64(number, value.getMillis(), repeated);
			}
			public void transfer(Pipe pipe, Input input, Output output, int number, boolean repeated) throws IOException {
				output.writeFixed64(number, input.readFixed64(), repeated);
			}
			public Class<?> typeClass() {
				return DateTime.class;
			}
		});
	}

	private String accountId;
	private DateTime creationTime;
	private DateTime expirationTime;
	/**
	 * Set by createAccessToken; a token from the no-arg constructor has none, and the device
	 * getters below read it without a check.
	 */
	private Device client = null;

	public Token() {
	}

	/**
	 * Deserializes the plaintext into a temporary token and copies its four fields here. Malformed
	 * bytes throw from mergeFrom, and decode turns that into ForbiddenException.
	 */
	private Token(byte[] tokenByteArray) {
		Token tmpToken = new Token();
		Schema<Token> tokenSchema = RuntimeSchema.getSchema(Token.class);
		ProtostuffIOUtil.mergeFrom(tokenByteArray, tmpToken, tokenSchema);
		this.accountId = tmpToken.accountId;
		this.creationTime = tmpToken.creationTime;
		this.expirationTime = tmpToken.expirationTime;
		this.client = tmpToken.client;
	}

	/**
	 * Expiry is ACCESS_TOKEN_EXPIRATION seconds after creation, e.g. a token created at 10:00:00
	 * expires at 10:15:00.
	 */
	private Token(String accountId) {
		this.accountId = accountId;
		this.creationTime = DateTime.now();
		this.expirationTime = creationTime.plusSeconds(ACCESS_TOKEN_EXPIRATION);
	}

	public static Token createAccessToken(String accountId, String deviceType, String clientVersion, String os, String osVersion) {
		Token token = new Token(accountId);
		token.client = new Device(deviceType, clientVersion, os, osVersion);
		return token;
	}

	/**
	 * Token whose account id and four device fields are all the literal BACKGROUND, with the usual
	 * 900-second lifetime.
	 */
	public static Token backGroundAccessToke() {
		return createAccessToken("BACKGROUND", "BACKGROUND", "BACKGROUND", "BACKGROUND", "BACKGROUND");
	}

	public String getAccountId() {
		return accountId;
	}

	public DateTime getCreationTime() {
		return creationTime;
	}

	public DateTime getExpirationTime() {
		return expirationTime;
	}

	/**
	 * Strict comparison: a token whose expiry equals now is not yet expired.
	 */
	public boolean isExpired() {
		return expirationTime.isBefore(DateTime.now());
	}

	/**
	 * Returns the full lifetime, not the time left: a fresh token gives 900000 ms / 1000 = 900,
	 * and it still gives 900 just before expiry.
	 */
	public int getExpiresIn() {
		long diff = expirationTime.getMillis() - creationTime.getMillis();
		return (int) (diff / 1000);
	}

	public String getDeviceType() {
		return client.deviceType;
	}
	public String getClientVersion(){
		return client.clientVersion;
	}
	public String getOs(){
		return client.os;
	}
	public String getOsVersion(){
		return client.osVersion;
	}
	
	public static class Device {

		private String deviceType;
		private String clientVersion;
		private String os;
		private String osVersion;

		/**
		 * Null arguments become empty strings, so equals can call equals on every field.
		 */
		public Device(String deviceType, String clientVersion, String os, String osVersion) {
			if (deviceType == null)
				deviceType = "";
			if (clientVersion == null)
				clientVersion = "";
			if (os == null)
				os = "";
			if (osVersion == null)
				osVersion = "";

			this.deviceType = deviceType;
			this.clientVersion = clientVersion;
			this.os = os;
			this.osVersion = osVersion;
		}

		public boolean equals(Device other) {
			if (!this.clientVersion.equals(other.clientVersion)) {
				return false;
			}
			if (!this.deviceType.equals(other.deviceType)) {
				return false;
			}
			if (!this.os.equals(other.os)) {
				return false;
			}
			if (!this.osVersion.equals(other.osVersion)) {
				return false;
			}
			return true;
		}

		@Override
		public int hashCode() {
			return toString().hashCode();
		}

		@Override
		public String toString() {
			// Pairs have no separator between them, e.g.
			// clientVersion=2.1os=aosVersion=7deviceType=phone.
			StringBuffer buffer = new StringBuffer();
			buffer.append("clientVersion=");
			buffer.append(clientVersion);
			buffer.append("os=");
			buffer.append(os);
			buffer.append("osVersion=");
			buffer.append(osVersion);
			buffer.append("deviceType=");
			buffer.append(deviceType);
			return buffer.toString();
		}
	}

	@Override
	public int hashCode() {
		// Hash of the string form, which includes all four fields, so equal tokens get equal
		// hashes.
		return toString().hashCode();
	}

	public boolean equals(Token other) {
		if (!accountId.equals(other.accountId)) {
			return false;
		}
		if (!expirationTime.equals(other.expirationTime)) {
			return false;
		}
		if (!creationTime.equals(other.creationTime)) {
			return false;
		}
		// Clients must either both be present and equal, or both be null.
		if ((client != null) && (other.client != null)) {
			if (!client.equals(other.client)) {
				return false;
			}
		} else if ((client != null) || (other.client != null)) {
			return false;
		}
		return true;
	}

	@Override
	public String toString() {
		StringBuffer b = new StringBuffer();
		b.append("accountId=");
		b.append(accountId);
		b.append(", expiration=");
		b.append(expirationTime);
		b.append(", creation=");
		b.append(creationTime);
		b.append(", client=");
		if (client != null) {
			b.append(client.toString());
		} else {
			b.append("null");
		}
		return b.toString();
	}

	public static Token decode(String encodedToken) {
		if ((encodedToken == null) || (encodedToken.isEmpty())) {
			throw new ForbiddenException("Empty or null Access Token", null);
		}
		try {
			return new Token(verifyAndRemoveSignature(crypt.decrypt(symmetricScramble(Base16Coder.decodeBytes(encodedToken)))));
		} catch (Exception e) {
			throw new ForbiddenException("Decode access token failed. ", e, null);
		}
	}

	/**
	 * Flip bits in value in place with a position-dependent mask; applying it twice restores the input.
	 */
	private static byte[] symmetricScramble(byte[] value) {
		for (int i = 0; i < value.length; i++) {
			// The mask for byte i is the low 8 bits of 79 + 12i: i = 0 gives 79, i = 1 gives 91,
			// and i = 22 gives 343 & 0xFF = 87.
			value[i] ^= ((79 + (i * 12)) & 0xFF);
		}
		return value;
	}

	private static byte[] verifyAndRemoveSignature(byte[] encodedValueWithSignature) {
		byte[] signature = new byte[16];
		final int length = encodedValueWithSignature.length;
		// Rebuilds the layout written by signAndAddSignature: signature bytes 0..7 are read
		// backwards from the end, and bytes 8..15 come from the front.
		for (int i = 0; i < 8; i++) {
			signature[i] = encodedValueWithSignature[length - i - 1];
			signature[i + 8] = encodedValueWithSignature[i];
		}
		// Keeps the middle, e.g. 46 bytes in gives bytes 8 to 37. Input under 16 bytes throws here
		// or in the loop above, and decode reports that as ForbiddenException.
		byte[] encodedValueWithoutSignature = Arrays.copyOfRange(encodedValueWithSignature, 8, length - 8);
		byte[] calculatedSignature = Hash.sha1.hash(encodedValueWithoutSignature);
		// Only the first 16 of SHA-1's 20 bytes are compared.
		for (int i = 0; i < 16; i++) {
			if (signature[i] != calculatedSignature[i])
				throw new ForbiddenException("Failed to deserialize token, attempted tampering.", null);
		}
		return encodedValueWithoutSignature;
	}


	public String encode() {
		Schema<Token> tokenSchema = RuntimeSchema.getSchema(Token.class);
        LinkedBuffer buffer = LinkedBuffer.allocate(LinkedBuffer.DEFAULT_BUFFER_SIZE);
        try {
            byte[] serialized = ProtostuffIOUtil.toByteArray(this, tokenSchema, buffer);
            
           return Base16Coder.encodeBytes(symmetricScramble(crypt.encrypt(signAndAddSignature(serialized))));
        } finally {
            // Reset in finally so the buffer is cleared even when serialization throws.
            buffer.clear();
        }
	}

	/**
	 * Compute a SHA-1 signature and wrap 16 bytes of it around the original array:
	 * 8 bytes in front of it and 8 bytes, reversed, behind it.
	 *
	 * @param encodedValueWithoutSignature the serialized object to sign
	 * @return array with signature added to it
	 */
	private static byte[] signAndAddSignature(byte[] encodedValueWithoutSignature) {
		byte[] encodedValueWithSignature = new byte[encodedValueWithoutSignature.length + 16];
		byte[] calculatedSignature = Hash.sha1.hash(encodedValueWithoutSignature);
		final int length = encodedValueWithSignature.length;
		for (int i = 0; i < 8; i++) {
			// A 30-byte payload gives 46 bytes: hash bytes 8..15 at 0..7, the payload at 8..37,
			// and hash bytes 0..7 at 45 down to 38.
			encodedValueWithSignature[length - i - 1] = calculatedSignature[i];
			encodedValueWithSignature[i] = calculatedSignature[i + 8];
		}
		System.arraycopy(encodedValueWithoutSignature, 0, encodedValueWithSignature, 8, encodedValueWithoutSignature.length);
		return encodedValueWithSignature;
	}

}
