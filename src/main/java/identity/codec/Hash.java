/*
 * SHA-1 and SHA-256 digests served through shared HashProvider instances backed by the
 * BouncyCastle provider, with a helper that returns SHA-256 as Base16 text. Each HashProvider
 * keeps one MessageDigest per thread.
 */
package identity.codec;

import java.security.MessageDigest;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public abstract class Hash {
    public static HashProvider sha1 = null;
    public static HashProvider sha256 = null;

    static {
        // Registers the BC provider before any digest is requested; getInstance below asks for it
        // by name and fails without it.
        Security.addProvider(new BouncyCastleProvider());

        sha1 = new HashProvider("SHA-1");
        sha256 = new HashProvider("SHA-256");
    }
    
    public static String hashAndByte16Encode (String value) {
        return sha256.hashAndBase16Encode(value);
    }
    
    private static String hashAndEncodeUnsafe(String value) {
        return sha256.hashAndBase16Encode(value);
    }

    public static class HashProvider {
        private ThreadLocal<MessageDigest> digest;

        protected HashProvider(final String scheme) {
            digest = new ThreadLocal<MessageDigest>() {

                @Override
                protected MessageDigest initialValue() {
                    try {
                        // Created on first use in each thread, since a MessageDigest is not safe
                        // to share between threads.
                        return MessageDigest.getInstance(scheme, "BC");
                    } catch (Exception e) {
                        throw new RuntimeException(e);
                    }
                }
            };
        }

        public byte[] hash(String value) {
            try {
                // Strings are hashed as their UTF-8 bytes.
                return hash(value.getBytes("UTF-8"));
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
        }

        public byte[] hash(byte[] value) {
            try {
                MessageDigest messageDigest = digest.get();
                // reset clears any partial input left on this thread's digest by an earlier failed
                // call.
                messageDigest.reset();
                messageDigest.update(value);
                return messageDigest.digest();
            } catch (Exception e) {
                throw new RuntimeException(e);
            }

        }
        private String hashAndBase16Encode(String value) {
            
            return Base16Coder.encodeBytes(hash(value));
        }
        private String hashAndBase16Encode(byte[] value) {
            return Base16Coder.encodeBytes(hash(value));
        }
    }
}
