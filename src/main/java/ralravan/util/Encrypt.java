package ralravan.util;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;
import javax.xml.bind.DatatypeConverter;

/**
 * Wraps javax.crypto Cipher for symmetric keys and for an RSA key pair loaded from files.
 * Encrypted output is always Base64 text of the cipher bytes.
 */
public class Encrypt {
	public String algorithm;
	private String privateKeyFile;
	private PrivateKey privateKey;
	private String publicKeyFile;
	private PublicKey publicKey;

	/**
     * Initialising the Encryption class.  
     * 
     * @param   algorithmName the name of the algorithm to be used in the encryption/decryption.
     * 
     */

	public Encrypt(String algorithmName) {
		// The name is passed to Cipher.getInstance, KeyGenerator and SecretKeySpec alike. For
		// generateKey and generateKeySpec it must be a bare key algorithm such as "AES", not a
		// full transformation.
		algorithm = algorithmName;
	}
	/**
     * Generates a key to be used with a symmetric algorithm.   
     * 
     * @throws  NoSuchAlgorithmException  This type of algorithm does not exist.   
     * 
     */


	public SecretKey generateKey() throws NoSuchAlgorithmException {
		KeyGenerator keygen = KeyGenerator.getInstance(algorithm);

		// Only AES gets an explicit 128-bit size. Other algorithms use the provider's default key
		// size.
		if (algorithm.equals("AES")) {
			keygen.init(128);
		}

		return keygen.generateKey();
	}
	
	/**
     * Forms a SecretKeySpec from the bytes of a seed string.   
     * 
     * @param seed A string used to generate the key.
     * 
     * @throws  InvalidKeyException If key cannot be formed from seed.   
     * 
     */


	public SecretKeySpec generateKeySpec(String seed)
			throws InvalidKeyException {
		// Key bytes are the seed in the platform default charset, so the length must fit the
		// algorithm, e.g. 16 ASCII characters for AES-128. A wrong length is rejected at cipher
		// init, not here.
		byte[] seed_key = seed.getBytes();
		SecretKeySpec keySpec = new SecretKeySpec(seed_key, algorithm);

		return keySpec;
	}
	
	/**
     * Sets the Private key file to be used in Asymmetric Encryption. The private key must be PKCS8 formatted.  
     * 
     * @param fileName Name of private key file
     * 
     * @throws  IOException If key cannot be loaded.
     * 
     * @throws  GeneralSecurityException If key cannot be generated.
     * 
     */


	public PrivateKey setPrivateKeyFile(String fileName)
			throws IOException, GeneralSecurityException {
		// The name is looked up on the classpath root with a leading "/" added, not as a
		// file-system path.
		this.privateKeyFile = fileName;
		InputStream is = null;

		try {

		    is = Encrypt.class.getResourceAsStream("/" + fileName);

		    // BEGIN boiler plate to read and convert to a byte array.

		    BufferedReader br = new BufferedReader(
		            new InputStreamReader((is)));

		    StringBuilder builder = new StringBuilder();

		    // Only lines between a "-----BEGIN ... PRIVATE KEY-----" and the matching END line are
		    // kept. Body lines are joined without line breaks before Base64 decoding.
		    boolean inKey = false;
		    for (String line = br.readLine(); line != null; line = br
		            .readLine()) {
		        if (!inKey) {

		            if (line.startsWith("-----BEGIN ")
		                    && line.endsWith(" PRIVATE KEY-----")) {
		                inKey = true;
		            }
		            continue;
		        } else {
		            if (line.startsWith("-----END ")
		                    && line.endsWith(" PRIVATE KEY-----")) {
		                inKey = false;
		                break;
		            }
		            builder.append(line);
		        }
		    }

		    // The decoded bytes must be PKCS#8. A "BEGIN RSA PRIVATE KEY" file (PKCS#1) passes the
		    // marker check but fails in generatePrivate.
		    byte[] encoded = DatatypeConverter.parseBase64Binary(builder.toString());
            PKCS8EncodedKeySpec keySpec =
                new PKCS8EncodedKeySpec(encoded);
            // The key factory is always RSA, whatever algorithm was given.
            KeyFactory kf = KeyFactory.getInstance("RSA");
			
		    this.privateKey = kf.generatePrivate(keySpec);

            
		} finally {
		    try {
		        is.close();
		    } catch (Exception ign) {

				System.out.println("setPrivateKeyFile:" + ign);
		    }
		}
        return this.privateKey;

	} 
	
	/**
     * Sets the public key file to be used in Asymmetric Encryption. The public key must be in an X.509 certificate file.   
     * 
     * @param publicKeyFile Name of public key file
     * 
     * 
     */


	public void setPublicKeyFile(String publicKeyFile) {
		// The name is stored before loading, so it is kept even if loading fails. On failure the
		// exception is only printed and publicKey keeps its previous value.
		this.publicKeyFile = publicKeyFile;
		try {
			// Unlike the private key, this is a file-system path. It is read as an X.509
			// certificate, and only its public key is kept.
			try (FileInputStream fin = new FileInputStream(publicKeyFile)) {
				CertificateFactory f = CertificateFactory.getInstance("X.509");
				Certificate certificate = f.generateCertificate(fin);
				this.publicKey = certificate.getPublicKey();
			}
		} catch (FileNotFoundException fe) {
			System.out.println(fe);
		} catch (IOException ie) {
			System.out.println(ie);
		} catch (CertificateException ce) {
			System.out.println(ce);
		}
	}
	
	/**
     * Returns the name of the private key file.  
     * 
     *
     */

	public String getPrivateKeyFile() {
		return this.privateKeyFile;
	}

	/**
     * Returns the name of the public key file.  
     * 
     * 
     */

	public String getPublicKeyFile() {
		return this.publicKeyFile;
	}

	/**
     * Encrypts a string using a symmetric key.  
     * 
     * @param key Key to be used in the encryption.
     * @param plainText String to be encrypted
     * 
     * @throws NoSuchAlgorithmException This type of algorithm does not exist.
     * 
     * @throws InvalidKeyException The key could not be constructed
     * 
     * @throws NoSuchPaddingException Invalid padding characters
     * 
     * @throws IllegalBlockSizeException block size is invalid.
     * 
     * @throws BadPaddingException Invalid padding characters
     * 
     * @return        A String of the encrypted data.
     */

	public String encrypt(SecretKey key, String plainText)
			throws NoSuchAlgorithmException, InvalidKeyException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		Cipher cipher = Cipher.getInstance(algorithm);

		cipher.init(Cipher.ENCRYPT_MODE, key);
		// Text is converted with the platform default charset, so both sides need the same charset
		// for non-ASCII input.
		byte[] rawbyte = cipher.doFinal(plainText.getBytes());
		// decrypt expects exactly this Base64 form.
		return Base64.encodeBytes(rawbyte);
	}
	
	/**
     * Encrypts a string using a symmetric key spec.  
     * 
     * @param keySpec KeySpec to be used in the encryption.
     * @param plainText String to be encrypted
     * 
     * @throws NoSuchAlgorithmException This type of algorithm does not exist.
     * 
     * @throws InvalidKeyException The key could not be constructed
     * 
     * @throws NoSuchPaddingException Invalid padding characters
     * 
     * @throws IllegalBlockSizeException block size is invalid.
     * 
     * @throws BadPaddingException Invalid padding characters
     * 
     * @return        A String of the encrypted data.
     */

	public String encrypt(SecretKeySpec keySpec, String plainText)
			throws NoSuchAlgorithmException, InvalidKeyException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		Cipher cipher = Cipher.getInstance(algorithm);

		cipher.init(Cipher.ENCRYPT_MODE, keySpec);
		byte[] rawbyte = cipher.doFinal(plainText.getBytes());
		return Base64.encodeBytes(rawbyte);
	}
	
	/**
     * Encrypts a string using an Asymmetric key.  
     * 
     * @param keyType "private" or "public" Select type of key to use
     * @param plainText String to be encrypted
     * 
     * @throws NoSuchAlgorithmException This type of algorithm does not exist.
     * 
     * @throws InvalidKeyException The key could not be constructed
     * 
     * @throws NoSuchPaddingException Invalid padding characters
     * 
     * @throws IllegalBlockSizeException block size is invalid.
     * 
     * @throws BadPaddingException Invalid padding characters
     * 
     * @return        A String of the encrypted data.
     */

	public String encrypt(String keyType, String plainText)
			throws NoSuchAlgorithmException, InvalidKeyException,
			NoSuchPaddingException, IllegalBlockSizeException,
			BadPaddingException {
		// For RSA the algorithm should be a full transformation, as in main. Input size is capped
		// by key size and padding, e.g. 256 − 11 = 245 bytes for a 2048-bit key with PKCS1Padding.
		Cipher cipher = Cipher.getInstance(algorithm);

		// "public" must match exactly, while any keyType containing "private" selects the private
		// key, e.g. "privateKey". Anything else throws before any cipher work.
		if (keyType.equals("public")) {

			cipher.init(Cipher.ENCRYPT_MODE, this.publicKey);

		} else if (keyType.contains("private")) {
			cipher.init(Cipher.ENCRYPT_MODE, this.privateKey);
		} else {
			throw new InvalidKeyException(
					"Invalid key type: Use 'private' or 'public'");
		}
		byte[] rawbyte = cipher.doFinal(plainText.getBytes());
		return Base64.encodeBytes(rawbyte);
	}
	
	/**
     * Decrypts a string using a symmetric key.  
     * 
     * @param key Key to be used in the decryption.
     * @param encryptedText String to be decrepted
     * 
     * @throws NoSuchAlgorithmException This type of algorithm does not exist.
     * 
     * @throws InvalidKeyException The key could not be constructed
     * 
     * @throws NoSuchPaddingException Invalid padding characters
     * 
     * @throws IllegalBlockSizeException block size is invalid.
     * 
     * @throws BadPaddingException Invalid padding characters
     * 
     * @return        A String of the decrepted data.
     */

	public String decrypt(SecretKey key, String encryptedText)
			throws NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, NoSuchPaddingException,
			BadPaddingException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, key);
		String plainText = new String(cipher.doFinal(Base64
				.decode(encryptedText)));
		return plainText;
	}
	
	/**
     * Decrypts a string using a symmetric key spec.  
     * 
     * @param keySpec KeySpec to be used in the decryption.
     * @param encryptedText String to be decrypted
     * 
     * @throws NoSuchAlgorithmException This type of algorithm does not exist.
     * 
     * @throws InvalidKeyException The key could not be constructed
     * 
     * @throws NoSuchPaddingException Invalid padding characters
     * 
     * @throws IllegalBlockSizeException block size is invalid.
     * 
     * @throws BadPaddingException Invalid padding characters
     * 
     * @return        A String of the decrepted data.
     */

	public String decrypt(SecretKeySpec keySpec, String encryptedText)
			throws NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, NoSuchPaddingException,
			BadPaddingException {
		Cipher cipher = Cipher.getInstance(algorithm);
		cipher.init(Cipher.DECRYPT_MODE, keySpec);
		String plainText = new String(cipher.doFinal(Base64
				.decode(encryptedText)));
		return plainText;
	}
	
	/**
     * Decrypts a string using an Asymmetric key.  
     * 
     * @param keyType "private" or "public" Select type of key to use.
     * @param encryptedText String to be decrypted
     * 
     * @throws NoSuchAlgorithmException This type of algorithm does not exist.
     * 
     * @throws InvalidKeyException The key could not be constructed
     * 
     * @throws NoSuchPaddingException Invalid padding characters
     * 
     * @throws IllegalBlockSizeException block size is invalid.
     * 
     * @throws BadPaddingException Invalid padding characters
     * 
     * @return        A String of the decrypted data.
     */

	public String decrypt(String keyType, String encryptedText)
			throws NoSuchAlgorithmException, InvalidKeyException,
			IllegalBlockSizeException, NoSuchPaddingException,
			BadPaddingException {
		Cipher cipher = Cipher.getInstance(algorithm);
		// Either key can decrypt: the public key opens what the private key encrypted, and vice
		// versa.
		if (keyType.equals("public")) {
			cipher.init(Cipher.DECRYPT_MODE, this.publicKey);
		} else if (keyType.contains("private")) {
			cipher.init(Cipher.DECRYPT_MODE, this.privateKey);
		} else {
			throw new InvalidKeyException(
					"Invalid key type: Use 'private' or 'public'");
		}

		String plainText = new String(cipher.doFinal(Base64
				.decode(encryptedText)));
		return plainText;
	}

	/**
     * Test method for the Encryption class. uses test data.
     * 
     * @param args Command line arguments
     *       
     */

	public static void main(String[] args) {
		// test.crt is read from the working directory and pkcs8_test.key from the classpath. The
		// sample text is decrypted with the public key.
		Encrypt e = new Encrypt("RSA/ECB/PKCS1Padding");
		e.setPublicKeyFile("test.crt");
		try {
			e.setPrivateKeyFile("pkcs8_test.key");
		} catch (Exception ex) {
			System.out.println(ex);
		}
		try {
			String x="J7kV4gN3L3F+lUsQhQDuivY6LQYCRc50mjDyV4ccgsqrfU9OoVBr/NLbG+oDNAxsUHjggguPwAPIquSQN4hm/4xmpZBee1iF7z6iutDp83cXY8Lym76viwzJnl3CBTQPICau5nVwUVfahyugga/gNs97PEEWa7pU4l7LuvGWLKp9LOz0wsFjpQp1oTHGpJgSYVvHx6IjvCYOl3VziKBUIze6IBkjv8Xj/IL0rfjmhwNnQB9WUmU0YEQ5eiVrQk5YtJDP2us8Uj0hwLoxyQwPHSbxo5XT34uiGiKWjmOPY+ZTU/9BJAS+9Xfb32XlXgMnb5miidYpXFPOM11K9KRnaA==";
			String y = e.decrypt("public", x);
			System.out.println(y);
		} catch (Exception ex) {
			System.out.println(ex);
		}
		
	}
}
