/*
 * Makes a self-signed RSA certificate for the given name by running keytool from the running JDK,
 * then loads the resulting PKCS#12 file into a KeyStore using PASSWORD.
 */
package ralravan.util;

import java.io.File;
import java.io.FileInputStream;
import java.security.KeyStore;

/** A self-signed RSA key pair in a PKCS#12 file, made with the JDK's keytool. */
class TestKeys {
	static final String PASSWORD = "changeme";

	static KeyStore make(File p12, String cn) throws Exception {
		// keytool's -validity is counted in days.
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
				"-alias", cn, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + cn, "-validity", "2",
				"-storetype", "PKCS12", "-keystore", p12.getPath(), "-storepass", PASSWORD)
				.redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
		// A non-zero exit means keytool wrote no usable file, so the load below is never tried.
		if (p.waitFor() != 0)
			throw new IllegalStateException("keytool failed for " + p12);
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (FileInputStream in = new FileInputStream(p12)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		return ks;
	}
}
