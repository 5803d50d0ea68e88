package jex.util.crypto;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Decrypts configuration values written as {@code ${ENC:xxxx}}.
 * <p>
 * xxxx is Base64 of a 16-byte IV followed by AES-128/CBC/PKCS5Padding cipher text of the UTF-8 value.
 * The key is the first 16 bytes of SHA-256 over the UTF-8 text of the system property {@code JEX.crypto.key}
 * (no property: decryption fails). To make a value with openssl:
 * <pre>
 * KEY=$(printf %s "$SECRET" | sha256sum | cut -c1-32); IV=$(openssl rand -hex 16)
 * (printf %s "$IV" | xxd -r -p; printf %s "$VALUE" | openssl enc -aes-128-cbc -K $KEY -iv $IV) | base64 -w0
 * </pre>
 */
public class CryptoUtil
{
	/** system property holding the key text */
	private static final String KEY_PROPERTY = "JEX.crypto.key";

	private static final CryptoUtil _instance = new CryptoUtil();

	public static CryptoUtil getInstance()
	{
		return _instance;
	}

	/**
	 * Decrypts "ENC:xxxx" (or a bare "xxxx").
	 */
	public String decryptConfig(String value) throws Exception
	{
		String text = value.startsWith("ENC:") ? value.substring(4) : value;
		String secret = System.getProperty(KEY_PROPERTY);
		if (secret == null)
			throw new IllegalStateException("System property " + KEY_PROPERTY + " is not set");

		byte[] key = Arrays.copyOf(MessageDigest.getInstance("SHA-256").digest(secret.getBytes(StandardCharsets.UTF_8)), 16);
		byte[] data = java.util.Base64.getMimeDecoder().decode(text.trim());
		if (data.length < 32)
			throw new IllegalArgumentException("Encrypted value too short");

		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(key, "AES"), new IvParameterSpec(data, 0, 16));
		return new String(cipher.doFinal(data, 16, data.length - 16), StandardCharsets.UTF_8);
	}
}
