/*
 * Holds a pair of AES ciphers, one set up to encrypt and one to decrypt, both built from the same
 * password-derived key, and gives each thread its own pair through a lazily created ThreadLocal.
 * Callers reach it through getInst, which builds a thread's Model on that thread's first call.
 * encrypt and decrypt each run one whole message through doFinal and return null when the cipher
 * rejects the input.
 */
package org.fenvelio.xcommon.codec;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.KeySpec;
import java.util.concurrent.atomic.AtomicReference;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.fenvelio.xcommon.system.XError;

class Model {
	/**
	 * Starts empty; getThreadInst fills it once, and from then on every thread reads the same
	 * ThreadLocal from it.
	 */
	private static final AtomicReference<Object> threadInst = new AtomicReference<>();
	final Cipher encryptorId;
	final Cipher decryptorId;

	static Model getInst() {
		return getThreadInst().get();
	}

	Model() {
		Cipher _encryptorId = null, _decryptorId = null;
		try {
			String secretKey = "<SECRET_KEY>";
			String salt = "<SALT>";
			byte[] iv = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
			IvParameterSpec ivSpec = new IvParameterSpec(iv);
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA256");
			// PBKDF2 with HMAC-SHA256 at 65536 iterations yields 256 bits, so the AES key is 32
			// bytes.
			KeySpec spec = new PBEKeySpec(secretKey.toCharArray(), salt.getBytes(), 65536, 256);
			SecretKey derivedKey = factory.generateSecret(spec);
			SecretKeySpec secretKeySpec = new SecretKeySpec(derivedKey.getEncoded(), "AES");

			// Both ciphers share the key and IV, so the decryptor reverses what the encryptor
			// produced; PKCS5 padding makes the output a whole number of 16-byte blocks.
			_encryptorId = Cipher.getInstance("AES/CBC/PKCS5Padding");
			_encryptorId.init(Cipher.ENCRYPT_MODE, secretKeySpec, ivSpec);
			_decryptorId = Cipher.getInstance("AES/CBC/PKCS5Padding");
			_decryptorId.init(Cipher.DECRYPT_MODE, secretKeySpec, ivSpec);
		} catch (InvalidKeySpecException e) {
			throw XError.init(e);
		} catch (InvalidKeyException e) {
			throw XError.init(e);
		} catch (NoSuchAlgorithmException e) {
			throw XError.init(e);
		} catch (InvalidAlgorithmParameterException e) {
			throw XError.init(e);
		} catch (NoSuchPaddingException e) {
			throw XError.init(e);
		}
		encryptorId = _encryptorId;
		decryptorId = _decryptorId;
	}

	/**
	 * doFinal returns the cipher to its initialized state after each call, so the same instance is
	 * reused for the next message on this thread.
	 */
	byte[] encrypt(byte[] arrByte) {
		try {
			return encryptorId.doFinal(arrByte);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			return null;
		}
	}

	/**
	 * Returns null when the input is not a whole number of blocks or its padding does not check
	 * out.
	 */
	byte[] decrypt(byte[] arrByte) {
		try {
			return decryptorId.doFinal(arrByte);
		} catch (IllegalBlockSizeException | BadPaddingException e) {
			return null;
		}
	}

	/**
	 * The second read inside the lock keeps two threads that both saw null from each installing
	 * their own ThreadLocal.
	 */
	public static ThreadLocal<Model> getThreadInst() {
		// Double-checked lazy initialization of the per-thread instance holder
		Object value = threadInst.get();
		if (value == null) {
			synchronized (threadInst) {
				value = threadInst.get();

				if (value == null) {
					// withInitial runs Model::new the first time each thread calls get, so a
					// thread's ciphers are never shared with another thread.
					ThreadLocal<Model> actualValue = ThreadLocal.withInitial(Model::new);
					value = (actualValue == null) ? threadInst : actualValue;

					threadInst.set(value);
				}
			}
		}
		return (ThreadLocal<Model>) ((value == threadInst) ? null : value);
	}

}
