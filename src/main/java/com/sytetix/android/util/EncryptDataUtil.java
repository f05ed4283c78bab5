package com.sytetix.android.util;

import android.content.Context;
import android.security.KeyPairGeneratorSpec;

import com.sytetix.protocol.util.StringUtil;

import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.Calendar;
import java.util.Random;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.security.auth.x500.X500Principal;

/**
 * Class that handles file encryption and decryption, using an RSA key pair
 * kept in the Android KeyStore.
 */
public class EncryptDataUtil{

    private static final String ANDROID_KEYSTORE = "AndroidKeyStore";
    private static final String TEXT_ENCODING_TYPE = "UTF-8";
    private static final String CIPHER_PROVIDER = "AndroidOpenSSL";
    private static final String KEY_TYPE_RSA = "RSA";
    private static final String CIPHER_TRANSFORMATION = "RSA/ECB/PKCS1Padding";
    private static final String CERT_SUBJECT = "SYTETIX";

	private static Logger log = Logger.getLogger(EncryptDataUtil.class.getName());

	/**
	 * Generates an RSA key pair under the alias inside AndroidKeyStore, with a self-signed
	 * certificate valid for one year from now. Errors are only logged, so callers must check that
	 * the key exists afterwards.
	 */
	private static void createPrivateKey(Context context, String keyName) {

		// Create a start & end date for the certificate
		Calendar calendarStart = Calendar.getInstance();
		Calendar calendarEnd = Calendar.getInstance();
		calendarEnd.add(Calendar.YEAR, 1);
		try{
			KeyPairGeneratorSpec keyGeneratingSpec = new KeyPairGeneratorSpec.Builder(context)
																			.setAlias(keyName)
																			.setSubject(new X500Principal("CN=" + CERT_SUBJECT))
																			.setSerialNumber(new BigInteger(32, new Random()))
																			.setStartDate(calendarStart.getTime())
																			.setEndDate(calendarEnd.getTime())
																			.build();
			
			KeyPairGenerator generator = KeyPairGenerator.getInstance(KEY_TYPE_RSA, ANDROID_KEYSTORE);
			generator.initialize(keyGeneratingSpec);
			// Generate the key pair inside the keystore
			generator.genKeyPair();
		} catch (NoSuchAlgorithmException e) {
			log.severe("NoSuchAlgorithmException while creating private key e: " + e.getMessage());
		} catch (NoSuchProviderException e) {
			log.severe("NoSuchProviderException while creating private key e: " + e.getMessage());
		} catch (InvalidAlgorithmParameterException e) {
			log.severe("InvalidAlgorithmParameterException while creating private key e: " + e.getMessage());
		}
	}

	/**
	 * Encrypts a string and writes it to an internal filename
	 *
	 * @param filename - name of file that this String should be stored in
	 * @throws IOException if the encryption fails
	 */
	public static void encryptStringAndSaveToFile(Context context, String keyName, String filename, String stringToEncrypt) throws IOException{
        try {
            KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
            // AndroidKeyStore has to be loaded with null before any alias can be read.
            keyStore.load(null);
            // A key pair is created only on the first save for an alias, and later saves reuse it.
            if (keyStore.getCertificate(keyName) == null){
				log.info("Certificate is null so we need to create it for credentials");		
				createPrivateKey(context, keyName);
				// createPrivateKey logs and swallows its errors, so a failed creation is detected
				// here instead.
				PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyName, null);
				if (privateKey == null){
					throw new IOException("Error encrypting data", new Throwable("Private key could not be created"));
				}
			}

            // Get the public key to encrypt the data and store it to the specific filename 
            PublicKey publicKey = keyStore.getCertificate(keyName).getPublicKey();
            // The whole string is one RSA block. With PKCS#1 v1.5 padding and the default 2048-bit
            // key, that allows at most 256 - 11 = 245 bytes of UTF-8.
            Cipher inCipher = Cipher.getInstance(CIPHER_TRANSFORMATION, CIPHER_PROVIDER);
            inCipher.init(Cipher.ENCRYPT_MODE, publicKey);
            
            // Each save replaces the file.
            CipherOutputStream cipherOutputStream = new CipherOutputStream(DeviceFileUtil.openInternalFileOutput(context, filename, true), inCipher);
            cipherOutputStream.write(stringToEncrypt.getBytes(TEXT_ENCODING_TYPE));
            cipherOutputStream.close();
        } catch (Exception exception) {
			// Any failure, including an oversized input or a keystore error, surfaces as
			// IOException.
			throw new IOException("Error while encrypting string with key name '"+keyName+"': "+exception.getMessage(), exception);
        }
	}
	
	/**
	 * Converts an encrypted file back into the decrypted string
	 *
	 * @param filename - name of file that has the encrypted text we want to read into a string
	 * @return String with the text from the encrypted file
	 * @throws IOException if problem reading file
	 */
	public static String decodeEncryptedStringFromFile(Context context, String keyName, String filename) throws IOException{
		try {
			KeyStore keyStore = KeyStore.getInstance(ANDROID_KEYSTORE);
	        keyStore.load(null);
	        
	        // Get the private key
	        PrivateKey privateKey = (PrivateKey) keyStore.getKey(keyName, null);

	        // Use the private key to decrypt the data encrypted earlier
	        Cipher outCipher = Cipher.getInstance(CIPHER_TRANSFORMATION);
	        outCipher.init(Cipher.DECRYPT_MODE, privateKey);
	        return StringUtil.readString(new CipherInputStream(context.openFileInput(filename), outCipher));
		
		} catch (Exception exception) {
			throw new IOException("Error while decrypting data with key name '"+keyName+"': "+exception.getMessage(), exception);
		}	
	}
}
