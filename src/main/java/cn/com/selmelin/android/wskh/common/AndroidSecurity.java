/*
 * Keeps the customer's RSA keys and certificates as files, so the app can request a certificate,
 * install it and later sign with it. newKeyPair stores the private key as the pending key.
 * importCert matches an issued certificate to that key by RSA modulus, copies the key under the
 * serial-based name and removes the pending file. getCertId, getCertificate and getPrivateKey then
 * find the pair by serial number. Every public method is synchronized on the single instance, and
 * every crypto call goes through one shared provider object.
 */
package cn.com.selmelin.android.wskh.common;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import cn.com.selmelin.android.util.LogUtils;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Locale;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

/**
 * The customer's certificate store, in the app's private storage (files/cert): the key pair of the
 * last certificate request ("pending.key", PKCS#8) and, for each imported certificate, "SN.crt"
 * (DER X.509) with its private key "SN.key", SN being the serial number in upper-case hex.
 * BouncyCastle is handed over as a provider object (the name "BC" is Android's own).
 */
public class AndroidSecurity {

	/**
	 * Created lazily under the class lock in getInstance and never replaced afterwards.
	 */
	private static AndroidSecurity instance;

	/**
	 * Shared with callers through getProvider, so keys, certificates and signatures all come from
	 * the same provider object.
	 */
	private final Provider provider = new BouncyCastleProvider();
	private final File dir;

	private AndroidSecurity(Context context) {
		// Only the derived directory is kept, not the context, and it is fixed for the life of the
		// process; write calls mkdirs again in case the directory disappears.
		dir = new File(context.getApplicationContext().getFilesDir(), "cert");
		dir.mkdirs();
	}

	/**
	 * The one store, made on first use.
	 */
	public static synchronized AndroidSecurity getInstance(Context context) {
		// Once the instance exists, the context given on later calls is ignored.
		if (instance == null) {
			instance = new AndroidSecurity(context);
		}
		return instance;
	}

	public Provider getProvider() {
		return provider;
	}

	/**
	 * Makes a new RSA 2048 key pair and keeps it as the pending pair, replacing an earlier one,
	 * until the certificate issued for it is imported.
	 */
	public synchronized KeyPair newKeyPair() throws GeneralSecurityException, IOException {
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", provider);
		generator.initialize(2048);
		KeyPair keyPair = generator.generateKeyPair();
		// Only the private half is stored, and the file is overwritten. A certificate issued for
		// an earlier request can therefore no longer be imported, because its modulus will not
		// match.
		write(new File(dir, "pending.key"), keyPair.getPrivate().getEncoded());
		return keyPair;
	}

	/**
	 * The id (upper-case hex serial number) of the installed certificate with serial number sn, or
	 * null when there is none.
	 */
	public synchronized String getCertId(String sn) {
		if (TextUtils.isEmpty(sn)) {
			return null;
		}
		// Normalises the id the way importCert names files, e.g. " 1a2b " becomes "1A2B". Both the
		// .crt and the .key file must exist.
		String id = sn.trim().toUpperCase(Locale.US);
		if (new File(dir, id + ".crt").isFile() && new File(dir, id + ".key").isFile()) {
			return id;
		}
		return null;
	}

	/**
	 * Installs a Base64 DER certificate issued for the pending key pair. False when it cannot be
	 * read or its public key is not the pending pair's.
	 */
	public synchronized boolean importCert(String base64) {
		try {
			// The certificate is parsed first, so bad Base64 or bad DER ends in the catch and
			// returns false even when no request is pending.
			CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
			X509Certificate cert = (X509Certificate) factory.generateCertificate(
					new ByteArrayInputStream(Base64.decode(base64, Base64.DEFAULT)));
			File pending = new File(dir, "pending.key");
			if (!pending.isFile()) {
				LogUtils.d("证书导入失败:没有待导入的证书请求");
				return false;
			}
			byte[] keyBytes = read(pending);
			RSAPrivateKey key = (RSAPrivateKey) loadKey(keyBytes);
			// A non-RSA certificate fails the cast with ClassCastException; the catch below turns
			// that into false.
			if (!key.getModulus().equals(((RSAPublicKey) cert.getPublicKey()).getModulus())) {
				LogUtils.d("证书导入失败:证书与证书请求的密钥不符");
				return false;
			}
			// The id is the BigInteger serial in hex without leading zeros, e.g. serial 255 gives
			// "FF".
			String id = cert.getSerialNumber().toString(16).toUpperCase(Locale.US);
			// The key is written before the certificate. getCertId needs both files, so a failure
			// between the two writes is never reported as installed.
			write(new File(dir, id + ".key"), keyBytes);
			write(new File(dir, id + ".crt"), cert.getEncoded());
			// With the pending key gone, installing another certificate needs a new newKeyPair
			// first.
			pending.delete();
			return true;
		} catch (Exception e) {
			LogUtils.d("证书导入失败", e);
			return false;
		}
	}

	/** The installed certificate with serial number sn. */
	public synchronized X509Certificate getCertificate(String sn) throws GeneralSecurityException, IOException {
		// sn must be non-null because trim is called on it; a missing file surfaces as an
		// IOException.
		byte[] der = read(new File(dir, sn.trim().toUpperCase(Locale.US) + ".crt"));
		return (X509Certificate) CertificateFactory.getInstance("X.509", provider)
				.generateCertificate(new ByteArrayInputStream(der));
	}

	/** The private key of the installed certificate with serial number sn. */
	public synchronized PrivateKey getPrivateKey(String sn) throws GeneralSecurityException, IOException {
		return loadKey(read(new File(dir, sn.trim().toUpperCase(Locale.US) + ".key")));
	}

	private PrivateKey loadKey(byte[] pkcs8) throws GeneralSecurityException {
		// Expects the PKCS#8 bytes that newKeyPair stored from getEncoded.
		return KeyFactory.getInstance("RSA", provider).generatePrivate(new PKCS8EncodedKeySpec(pkcs8));
	}

	private static byte[] read(File file) throws IOException {
		InputStream in = new FileInputStream(file);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			int n;
			// Reads in 4 KB chunks until read reports no more bytes, collecting the whole file in
			// memory.
			while ((n = in.read(buf)) > 0) {
				out.write(buf, 0, n);
			}
			return out.toByteArray();
		} finally {
			// The stream is closed even when a read throws.
			in.close();
		}
	}

	private static void write(File file, byte[] data) throws IOException {
		file.getParentFile().mkdirs();
		// FileOutputStream truncates an existing file, so writing the same name again replaces its
		// contents.
		OutputStream out = new FileOutputStream(file);
		try {
			out.write(data);
		} finally {
			out.close();
		}
	}
}
