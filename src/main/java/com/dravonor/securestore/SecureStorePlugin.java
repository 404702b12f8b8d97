/*
 * Stores string values for a Cordova app as files in the app's private files folder, each
 * encrypted with AES/CBC under a 256-bit key derived by PBKDF2 from the device's Android ID and a
 * random salt kept in its own file. execute maps the JavaScript actions to setObject, getObject
 * and removeObject and reports each result through the callback. A list of keys saved in the
 * current format is loaded in initialize and rewritten whenever a new key is added. getObject uses
 * that list to choose the format: unlisted files are decrypted with a key generated from a seed
 * built from the Android ID, then saved again in the current format.
 */
package com.dravonor.securestore;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.ArrayList;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaInterface;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;
import org.json.JSONException;

public class SecureStorePlugin extends CordovaPlugin {
	protected static final String LOG_TAG = "Secure Store";
	private static final String FILES_ENCRYPTED = "encrypted";
	private static final String FILE_SALT = "salt";
	private static final int KEY_SIZE = 32;

	/**
	 * In-memory copy of the key list file, one key per line; only addToEncryptedList changes it,
	 * so removing a value leaves its key listed.
	 */
	private ArrayList<String> filesList = new ArrayList<String>();

	@Override
	public void initialize(CordovaInterface cordova, CordovaWebView webView) {
		super.initialize(cordova, webView);
		try {
			// On first run the list file does not exist, so openFileInput throws, the catch logs
			// it, and the list stays empty; reading by lines matches the "\n" join used when the
			// list is written.
			FileInputStream inputStream = cordova.getActivity().openFileInput(FILES_ENCRYPTED);
			BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
			String fileName = bufferedReader.readLine();
			while (fileName != null) {
				filesList.add(fileName);
				fileName = bufferedReader.readLine();
			}
			inputStream.close();
		} catch (Exception e) {
			Log.e(LOG_TAG, "Initialize: " + e.toString());
		}

	}

	@Override
	public boolean execute(String action, final JSONArray args, final CallbackContext callbackContext) {
		Log.i(LOG_TAG, "Action: " + action);

		boolean ret = true;
		if ("setObject".equals(action)) {
			try {
				final String key = args.getString(0);
				if (setObject(key, args.getString(1))) {
					callbackContext.success();
				} else {
					callbackContext.error("Can't save object: " + key);
					ret = false;
				}
			} catch (JSONException e) {
				callbackContext.error(e.toString());
				ret = false;
			}
		} else if ("getObject".equals(action)) {
			try {
				final String key = args.getString(0);
				String value = getObject(key);
				if (value != null) {
					callbackContext.success(value);
				} else {
					callbackContext.error("Can't get object: " + key);
					ret = false;
				}
			} catch (JSONException e) {
				callbackContext.error(e.toString());
				ret = false;
			}
		} else if ("removeObject".equals(action)) {
			// The result is reported through the callback only; this action always returns false
			ret = false;
			try {
				final String key = args.getString(0);
				if (removeObject(key)) {
					callbackContext.success();
				} else {
					callbackContext.error("Can't remove object: " + key);
				}
			} catch (JSONException e) {
				callbackContext.error(e.toString());
			}
		} else {
			ret = false;
		}

		return ret;
	}
	
	private boolean isEncrypted(String key) {
		return filesList.contains(key);
	}

	// The key list and the salt share the app's files folder with the stored values
	private boolean isStoreFile(String key) {
		return FILES_ENCRYPTED.equals(key) || FILE_SALT.equals(key);
	}

	/**
	 * Updates memory first, then rewrites the whole list file; on IOException the key is taken
	 * back out so memory still matches the file. A key already listed returns true without
	 * writing.
	 */
	private boolean addToEncryptedList(String key) {
		if (!isEncrypted(key)) {
			filesList.add(key);
			try {
				FileOutputStream outputStream = cordova.getActivity().openFileOutput(FILES_ENCRYPTED, Context.MODE_PRIVATE);
				outputStream.write(TextUtils.join("\n", filesList).getBytes(Charset.forName("UTF-8")));
				outputStream.close();
			} catch (IOException e) {
				Log.e(LOG_TAG, "addToEncryptedList: " + e.toString());
				filesList.remove(key);
				return false;
			}
		}
		return true;
	}

	private boolean setObject(String key, String value) {
		// Refusing the two store file names stops a value from overwriting the key list or the
		// salt.
		if (key != null && value != null && !isStoreFile(key)) {
			try {
				// The value file is written before the key is listed, so if the list write fails
				// the new-format file stays on disk and the call returns false.
				FileOutputStream outputStream = cordova.getActivity().openFileOutput(key, Context.MODE_PRIVATE);
				outputStream.write(encrypt(value, deriveKeySecurely()).getBytes(Charset.forName("UTF-8")));
				outputStream.close();
				return addToEncryptedList(key);
			} catch (IOException e) {
				return false;
			}
		}

		return false;
	}

	private String getObject(String key) {
		String ret = null;

		if (key == null) {
			return null;
		}
		try (FileInputStream inputStream = cordova.getActivity().openFileInput(key)) {
			// The buffer is sized to the whole file and filled by one read; an empty file reads 0
			// bytes, so ret stays null and execute reports an error.
			byte[] buff = new byte[(int) inputStream.getChannel().size()];
			int bytesRead = inputStream.read(buff);
			if (bytesRead > 0) {
				if (isEncrypted(key)) {
					// Stored text is Base64, so decoding it as UTF-8 loses nothing.
					ret = decrypt(new String(buff, Charset.forName("UTF-8")), deriveKeySecurely());
				} else {
					// Legacy format: decrypt with the old key and store again in the new format
					ret = decrypt(buff, bytesRead);
					// The return value is ignored; on success the key gets listed, so later reads
					// take the branch above. If the old decrypt gave null, setObject refuses it
					// and nothing changes.
					setObject(key, ret);
				}
			}
		} catch (Exception ex) {
			Log.e(LOG_TAG, "getObject: " + ex.toString());
		}
		return ret;
	}

	private boolean removeObject(String key) {
		if (key == null || isStoreFile(key)) {
			return false;
		}

		// deleteFile returns false when no file has that name.
		return cordova.getActivity().deleteFile(key);
	}

	/**
	 * Encrypts plainText using AES in CBC mode with a random IV.
	 *
	 * @param plainText  Plain text to be encrypted
	 * @param rawKey    AES Key
	 * @return Returns the Base64 encoded IV followed by the encrypted text
	 */
	public static String encrypt(String plainText, byte[] rawKey) {
		// Example: a 5-byte value pads to one 16-byte AES block, and the 16-byte IV in front gives
		// 32 bytes, which Base64 turns into 44 characters plus the line break that DEFAULT adds.
		byte[] plainTextbytes = plainText.getBytes(Charset.forName("UTF-8"));

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			int blockSize = cipher.getBlockSize();

			// Generate key
			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");

			// Generate IV
			byte[] ivBytes = new byte[blockSize];
			SecureRandom random = SecureRandom.getInstance("SHA1PRNG");
			random.nextBytes(ivBytes);

			IvParameterSpec ivParams = new IvParameterSpec(ivBytes);
			cipher.init(Cipher.ENCRYPT_MODE, skeySpec, ivParams);

			byte[] encrypted = cipher.doFinal(plainTextbytes);

			// Prepend IV to encrypted result
			byte[] ivAndEncrypted = new byte[blockSize + encrypted.length];
			System.arraycopy(ivBytes, 0, ivAndEncrypted, 0, blockSize);
			System.arraycopy(encrypted, 0, ivAndEncrypted, blockSize, encrypted.length);

			// IV attached
			return Base64.encodeToString(ivAndEncrypted, Base64.DEFAULT);
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("key argument does not contain a valid AES key");
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unexpected exception during encryption", e);
		}
	}

	/**
	 * Decrypts a Base64 encoded IV and cipher text using the key used for encryption.
	 * Returns null if the padding is invalid.
	 */
	public static String decrypt(String encrypted, byte[] rawKey) {
		// DEFAULT decoding skips the line breaks that encrypt's DEFAULT encoding inserts.
		byte[] ivAndEncrypted = Base64.decode(encrypted, Base64.DEFAULT);

		try {
			Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			int blockSize = cipher.getBlockSize();

			SecretKeySpec skeySpec = new SecretKeySpec(rawKey, "AES");

			// Retrieve the IV
			byte[] ivBytes = new byte[blockSize];
			// Input shorter than one block makes this copy throw an index exception, which is not
			// caught here and reaches getObject's catch.
			System.arraycopy(ivAndEncrypted, 0, ivBytes, 0, blockSize);
			IvParameterSpec ivParams = new IvParameterSpec(ivBytes);

			// Extract the encrypted message
			byte[] encryptedBytes = new byte[ivAndEncrypted.length - blockSize];
			System.arraycopy(ivAndEncrypted, blockSize, encryptedBytes, 0, encryptedBytes.length);

			cipher.init(Cipher.DECRYPT_MODE, skeySpec, ivParams);
			byte[] original = cipher.doFinal(encryptedBytes);

			return new String(original, Charset.forName("UTF-8"));
		} catch (InvalidKeyException e) {
			throw new IllegalArgumentException("key argument does not contain a valid AES key");
		} catch (BadPaddingException e) {
			// A wrong key usually shows up as bad padding, for example after the salt file has
			// been replaced.
			return null;
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException("Unexpected exception during decryption", e);
		}
	}

	/**
	 * Decrypts the legacy format: raw bytes, not Base64, with no IV and the provider's default
	 * mode and padding for "AES". Any failure, including a null key from getKey, is logged and
	 * gives null; the text is decoded with the platform default charset.
	 */
	private String decrypt(byte[] data, int bytesRead) {
		byte[] decodedBytes = null;
		try {
			SecretKeySpec skeySpec = new SecretKeySpec(getKey(), "AES");
			Cipher cipher = Cipher.getInstance("AES");
			cipher.init(Cipher.DECRYPT_MODE, skeySpec);


			decodedBytes = cipher.doFinal(data, 0, bytesRead);
		} catch (Exception ex) {
			Log.e(LOG_TAG, "decrypt: " + ex.toString());
		}

		if (decodedBytes == null) {
			return null;
		}

		return new String(decodedBytes);
	}

	private byte[] getSeed() {
		byte[] seed;
		byte[] pattern = "CiCoClMo".getBytes();

		String androidId = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		// Each pair of hex digits in the Android ID becomes one byte, so a 16-character ID gives 8
		// bytes and an odd last character is dropped.
		seed = new byte[androidId.length() / 2];
		for (int i = 0; i < seed.length; i++) {
			// Bytes are stored in reverse: the pair at characters 0–1 goes to seed[7] for an
			// 8-byte seed, then is XORed with pattern byte i modulo 8.
			seed[seed.length - i - 1] = Integer.valueOf(androidId.substring(i * 2, i * 2 + 2), 16).byteValue();
			seed[seed.length - i - 1] ^= pattern[i % 8];
		}

		return seed;
	}

	private byte[] getKey() {
		SecretKey key = null;
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			SecureRandom secRandom = SecureRandom.getInstance("SHA1PRNG", "Crypto");
			// Seeding the generator before it produces any output makes it deterministic, so the
			// same Android ID yields the same 128-bit key on every call.
			secRandom.setSeed(getSeed());
			keyGen.init(128, secRandom);
			key = keyGen.generateKey();
		} catch (Exception e) {
			Log.e(LOG_TAG, "getKey: " + e.toString());
		}

		// A failure above leaves key null, and the null return makes SecretKeySpec throw inside
		// the legacy decrypt, which logs it and returns null.
		if (key == null) {
			return null;
		}

		return key.getEncoded();
	}

	// Method to derive the key from the device's Android ID
	private byte[] deriveKeySecurely() {
		// Every call reads the salt file and reruns PBKDF2, so the value key changes if either the
		// Android ID or the salt changes.
		String password = Settings.Secure.getString(cordova.getActivity().getContentResolver(), Settings.Secure.ANDROID_ID);
		// derives the key with PBKDF2 with 1000 iterations and 256 bit length
		PBEKeySpec k = new PBEKeySpec(password.toCharArray(), retrieveSalt(), 1000, 256);
		try {
			SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
			return factory.generateSecret(k).getEncoded();
		} catch (Exception e) {
			throw new RuntimeException("Deal with exceptions properly!", e);
		}
	}

	private byte[] retrieveSalt() {
		// The salt is KEY_SIZE bytes, which is 32.
		byte[] salt = new byte[KEY_SIZE];
		readFromFileOrCreateRandom(FILE_SALT, salt);
		return salt;
	}

	private void readFromFileOrCreateRandom(String fileName, byte[] data) {
		// The salt is created and written only once; if the file is deleted, a new random salt is
		// made and values stored earlier fail to decrypt, so getObject returns null for them.
		if (fileExists(fileName)) {
			readBytesFromFile(fileName, data);
		} else {
			new SecureRandom().nextBytes(data);
			writeToFile(fileName, data);
		}
	}
	private boolean fileExists(String fileName) {
		return new File(cordova.getActivity().getFilesDir(), fileName).exists();
	}
	private void writeToFile(String fileName, byte[] data) {
		try {
			FileOutputStream outputStream = cordova.getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
			outputStream.write(data);
			outputStream.close();
		}
		catch (IOException e) {
			// Write failures surface as unchecked exceptions, which deriveKeySecurely does not
			// catch.
			throw new RuntimeException("Couldn't write to " + fileName, e);
		}
	}

	private void readBytesFromFile(String fileName, byte[] data) {
		try (FileInputStream inputStream = cordova.getActivity().openFileInput(fileName)) {
			int totalBytesRead = 0;
			// A single read may return fewer bytes than asked, so the loop keeps reading until
			// data is full; a file shorter than data reaches end of stream and throws.
			while (totalBytesRead < data.length) {
				int bytesRemaining = data.length - totalBytesRead;
				int bytesRead = inputStream.read(data, totalBytesRead, bytesRemaining);
				if (bytesRead > 0) {
					totalBytesRead = totalBytesRead + bytesRead;
				}
				else {
					throw new RuntimeException("Couldn't read from " + fileName);
				}
			}
		}
		catch (IOException e) {
			throw new RuntimeException("Couldn't read from " + fileName, e);
		}
	}

}
