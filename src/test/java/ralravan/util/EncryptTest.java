package ralravan.util;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.util.Base64;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class EncryptTest {
	@Rule
	public TemporaryFolder dir = new TemporaryFolder();

	@Test
	public void aesRoundTripWithGeneratedKeyAndSeedKeySpec() throws Exception {
		Encrypt e = new Encrypt("AES");
		SecretKey key = e.generateKey();
		String sealed = e.encrypt(key, "balance 100");
		assertNotEquals("balance 100", sealed);
		assertEquals("balance 100", e.decrypt(key, sealed));

		SecretKeySpec spec = e.generateKeySpec("0123456789abcdef");
		sealed = e.encrypt(spec, "pin 4321");
		assertEquals("pin 4321", new Encrypt("AES").decrypt(new Encrypt("AES").generateKeySpec("0123456789abcdef"), sealed));
	}

	@Test
	public void rsaRoundTripWithClasspathPrivateKeyAndCertificateFile() throws Exception {
		KeyStore ks = TestKeys.make(new File(dir.getRoot(), "rsa.p12"), "lib-test");
		File cert = new File(dir.getRoot(), "test.crt");
		Files.write(cert.toPath(), ks.getCertificate("lib-test").getEncoded());
		Key priv = ks.getKey("lib-test", TestKeys.PASSWORD.toCharArray());
		File classpathKey = new File(new File(EncryptTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), "lib_test_rsa.key");
		Files.write(classpathKey.toPath(), ("-----BEGIN PRIVATE KEY-----\n"
				+ Base64.getMimeEncoder().encodeToString(priv.getEncoded()) + "\n-----END PRIVATE KEY-----\n").getBytes());
		try {
			Encrypt e = new Encrypt("RSA/ECB/PKCS1Padding");
			e.setPublicKeyFile(cert.getPath());
			assertEquals(priv, e.setPrivateKeyFile("lib_test_rsa.key"));
			assertEquals("to the owner", e.decrypt("private", e.encrypt("public", "to the owner")));
			assertEquals("signed", e.decrypt("public", e.encrypt("private", "signed")));
			assertThrows(InvalidKeyException.class, () -> e.encrypt("secret", "x"));
			assertThrows(InvalidKeyException.class, () -> e.decrypt("secret", e.encrypt("public", "x")));
		} finally {
			classpathKey.delete();
		}
	}
}
