/*
 * Produces the two signed items the account-opening flow sends: a PKCS#10 request from a freshly
 * made key pair, and a detached CMS signature made with an installed certificate's key. Keys,
 * certificates and the provider all come from AndroidSecurity. Either failure is sent to the
 * handler as a user message before the exception is thrown, so callers only need to stop. Neither
 * method uses its context argument.
 */
package cn.com.selmelin.android.wskh.module.khlc.data;

import android.content.Context;
import android.util.Base64;

import cn.com.selmelin.android.app.util.MsgBuilder;
import cn.com.selmelin.android.tools.thread.IHandler;
import cn.com.selmelin.android.util.LogUtils;
import cn.com.selmelin.android.wskh.common.AndroidSecurity;

import java.security.KeyPair;
import java.security.Provider;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.ContentSigner;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequestBuilder;

/**
 * Certificate request and signature with the customer's keys in AndroidSecurity. When either
 * cannot be done, message 5 goes to the handler and CertFailException is thrown.
 */
public class WskhCertData {

	/**
	 * Thrown only after the user message has already gone to the handler; the cause is null when
	 * the certificate is simply not installed.
	 */
	public static class CertFailException extends Exception {
		public CertFailException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	/**
	 * Makes a new key pair and returns its certificate request: Base64 of the DER PKCS#10 request,
	 * subject CN=khxm, signed SHA256withRSA.
	 */
	public static String getCertRequest(AndroidSecurity security, String khxm, IHandler handler, Context context)
			throws CertFailException {
		try {
			Provider provider = security.getProvider();
			// This replaces the stored pending key. The request built here is therefore the only
			// one a later importCert will accept.
			KeyPair keyPair = security.newKeyPair();
			// khxm becomes the CN. A null name makes the builder throw, and that ends in the catch
			// below.
			X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, khxm).build();
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider)
					.build(keyPair.getPrivate());
			PKCS10CertificationRequest request = new JcaPKCS10CertificationRequestBuilder(subject,
					keyPair.getPublic()).build(signer);
			// NO_WRAP yields one line with no line breaks.
			return Base64.encodeToString(request.getEncoded(), Base64.NO_WRAP);
		} catch (Exception e) {
			LogUtils.d("证书请求生成失败", e);
			MsgBuilder.sendMsg(handler, 5, "证书请求生成失败[" + e.getMessage() + "]");
			throw new CertFailException("证书请求生成失败", e);
		}
	}

	/**
	 * Signs the UTF-8 bytes of text with the installed certificate of serial number sn: Base64 of
	 * a detached DER CMS SignedData (SHA256withRSA, signer by issuer and serial number, the
	 * certificate included).
	 */
	public static String signMessage(AndroidSecurity security, String sn, String text, IHandler handler, Context context)
			throws CertFailException {
		// Checked before the try, so a missing certificate gets its own message instead of the
		// generic signing failure.
		if (security.getCertId(sn) == null) {
			MsgBuilder.sendMsg(handler, 5, "证书未安装，请重新安装证书");
			throw new CertFailException("证书未安装:" + sn, null);
		}
		try {
			Provider provider = security.getProvider();
			X509Certificate cert = security.getCertificate(sn);
			ContentSigner signer = new JcaContentSignerBuilder("SHA256withRSA").setProvider(provider)
					.build(security.getPrivateKey(sn));
			CMSSignedDataGenerator generator = new CMSSignedDataGenerator();
			generator.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(
					new JcaDigestCalculatorProviderBuilder().setProvider(provider).build()).build(signer, cert));
			// Embeds the signer certificate so a verifier can find it inside the SignedData.
			generator.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
			// The false flag leaves the content out, so a verifier must be given the same UTF-8
			// text separately alongside the signature.
			CMSSignedData signed = generator.generate(new CMSProcessableByteArray(text.getBytes("UTF-8")), false);
			return Base64.encodeToString(signed.getEncoded(), Base64.NO_WRAP);
		} catch (Exception e) {
			LogUtils.d("签名失败", e);
			MsgBuilder.sendMsg(handler, 5, "签名失败[" + e.getMessage() + "]");
			throw new CertFailException("签名失败", e);
		}
	}
}
