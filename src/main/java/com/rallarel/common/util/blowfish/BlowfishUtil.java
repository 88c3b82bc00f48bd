/*
 * Encrypts the UTF-8 bytes of a text under a key made from the UTF-8 bytes of the given string and
 * returns Base64; decryption reverses both steps. run builds a new Cipher for each call, so no
 * cipher state carries over between calls. Any GeneralSecurityException, such as a key length the
 * provider refuses, comes out as IllegalStateException.
 */
package com.rallarel.common.util.blowfish;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.util.Base64;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Encrypts text with the JDK's Blowfish cipher under the given key; the cipher text is Base64.
 */
public class BlowfishUtil {

	private final SecretKeySpec key;

	public BlowfishUtil(String key) {
		this.key = new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "Blowfish");
	}

	public String encryptString(String text) {
		return Base64.getEncoder().encodeToString(run(Cipher.ENCRYPT_MODE, text.getBytes(StandardCharsets.UTF_8)));
	}

	public String decryptString(String encrypted) {
		return new String(run(Cipher.DECRYPT_MODE, Base64.getDecoder().decode(encrypted)), StandardCharsets.UTF_8);
	}

	private byte[] run(int mode, byte[] input) {
		try {
			Cipher cipher = Cipher.getInstance("Blowfish");
			cipher.init(mode, key);
			return cipher.doFinal(input);
		} catch (GeneralSecurityException ex) {
			throw new IllegalStateException(ex);
		}
	}
}
