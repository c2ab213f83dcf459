package cn.com.selmelin.android.wskh.module.khlc.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import cn.com.selmelin.android.wskh.common.AndroidSecurity;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.util.Base64;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class WskhCertDataTest {

    /** The server's CA issues a certificate for the app's request; the app's signature then verifies against it. */
    @Test
    public void signatureVerifiesAgainstTheCertificateIssuedForTheRequest() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        AndroidSecurity security = AndroidSecurity.getInstance(context);
        Provider bc = new BouncyCastleProvider();

        PKCS10CertificationRequest csr = new PKCS10CertificationRequest(Base64.getDecoder().decode(
                WskhCertData.getPrivateKey(security, "张三", null, context)));
        assertTrue(csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(bc).build(csr.getSubjectPublicKeyInfo())));
        assertEquals("CN=张三", csr.getSubject().toString());

        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA", bc);
        generator.initialize(2048);
        KeyPair ca = generator.generateKeyPair();
        BigInteger serial = new BigInteger("1A2B3C", 16);
        long now = System.currentTimeMillis();
        X509CertificateHolder cert = new X509v3CertificateBuilder(new X500Name("CN=Test CA"), serial,
                new Date(now - 86400000L), new Date(now + 86400000L), csr.getSubject(), csr.getSubjectPublicKeyInfo())
                .build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(ca.getPrivate()));

        assertNull(security.getCertId("1A2B3C"));
        assertTrue(security.importCert(Base64.getEncoder().encodeToString(cert.getEncoded())));
        assertEquals("1A2B3C", AndroidSecurity.getInstance(context).getCertId("1A2B3C"));

        byte[] sign = Base64.getDecoder().decode(WskhCertData.signMessage(security, "1A2B3C", "开户协议", null, context));
        CMSSignedData signed = new CMSSignedData(new CMSProcessableByteArray("开户协议".getBytes("UTF-8")), sign);
        SignerInformation signer = signed.getSignerInfos().getSigners().iterator().next();
        assertEquals(serial, signer.getSID().getSerialNumber());
        assertEquals(cert, signed.getCertificates().getMatches(signer.getSID()).iterator().next());
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(cert)));

        SignerInformation other = new CMSSignedData(new CMSProcessableByteArray("其他".getBytes("UTF-8")), sign)
                .getSignerInfos().getSigners().iterator().next();
        boolean verified;
        try {
            verified = other.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(cert));
        } catch (CMSException digestMismatch) {
            verified = false;
        }
        assertFalse("a signature verified over other text", verified);
    }
}
