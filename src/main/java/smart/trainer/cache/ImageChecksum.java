package smart.trainer.cache;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Cache keys made from image data.
 */
public class ImageChecksum {

	/**
	 * Answers the lower-case hex MD5 of the text.
	 */
	public static String getMD5EncryptedString(String text) {
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes());
			StringBuilder hex = new StringBuilder();
			for (byte b : digest) {
				hex.append(String.format("%02x", b & 0xff));
			}
			return hex.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}
}
