/*
 * Stand-in for the broker's server (test source root): its certificate authority. Keeps the
 * certificate requests (certRequest / queryCert), issues X.509 certificates signed by its own CA key
 * for the PKCS#10 requests the app makes (downLoadCert), and verifies detached CMS signatures
 * against the certificates it issued (detachedSign). Real BouncyCastle crypto, with the provider
 * handed over as an object (the name "BC" belongs to Android inside Robolectric).
 */
package stub.server;

import com.google.gson.JsonObject;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignerDigestMismatchException;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.pkcs.PKCS10CertificationRequest;
import org.bouncycastle.pkcs.jcajce.JcaPKCS10CertificationRequest;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

final class CertAuthority {

    /** One certificate request: STATUS 0 requested, 1 approved (SN assigned), 2 certificate issued. */
    static final class CertReq {
        String id;
        String owner;
        String ckh;
        String authcode;
        String sn = "";
        String dn = "";
        int status;
        boolean rejected;
        String zssqLx;
        X509Certificate cert;
    }

    /** A verified signature: who signed what with which certificate. */
    static final class SignRecord {
        String id;
        String owner;
        String sn;
        String value;
    }

    private final Provider bc = new BouncyCastleProvider();
    private final SecureRandom random = new SecureRandom();
    private KeyPair caKeys;
    private X509Certificate caCert;

    private final Map<String, CertReq> byOwner = new HashMap<>();
    private final Map<String, CertReq> byCkh = new HashMap<>();
    private final Map<String, CertReq> bySn = new HashMap<>();
    final Map<String, SignRecord> signatures = new HashMap<>();
    private long seq = 7000;

    private void ensureCa() throws Exception {
        if (caCert != null) {
            return;
        }
        KeyPairGenerator g = KeyPairGenerator.getInstance("RSA", bc);
        g.initialize(2048, random);
        caKeys = g.generateKeyPair();
        X500Name name = new X500Name("CN=Server Stand-in CA,O=wskh stub");
        long now = System.currentTimeMillis();
        JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(name, BigInteger.ONE,
                new Date(now - 86400000L), new Date(now + 3650L * 86400000L), name, caKeys.getPublic());
        b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
        b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
        caCert = new JcaX509CertificateConverter().setProvider(bc).getCertificate(
                b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc).build(caKeys.getPrivate())));
    }

    /** The owner's current request, or null. */
    CertReq current(String owner) {
        return byOwner.get(owner);
    }

    /** A new request for the owner; it replaces the owner's earlier one. */
    CertReq request(String owner, boolean rejected) {
        CertReq old = byOwner.get(owner);
        CertReq r = new CertReq();
        r.id = String.valueOf(++seq);
        r.owner = owner;
        r.ckh = "CK" + r.id;
        r.authcode = String.format("%08d", random.nextInt(100000000));
        r.rejected = rejected;
        r.zssqLx = old != null && old.cert != null ? "2" : "1";
        if (old != null) {
            byCkh.remove(old.ckh);
        }
        byOwner.put(owner, r);
        byCkh.put(r.ckh, r);
        return r;
    }

    /** A request waiting for review is reviewed now: approved with a fresh serial number, or rejected. */
    void review(CertReq r) {
        if (r.status == 0 && !r.rejected) {
            BigInteger serial;
            do {
                serial = new BigInteger(63, random);
            } while (serial.signum() == 0 || bySn.containsKey(serial.toString(16).toUpperCase()));
            r.sn = serial.toString(16).toUpperCase();
            r.status = 1;
        }
    }

    static JsonObject certJson(CertReq r) {
        return Reply.obj("ID", r.id, "STATUS", r.status, "CKH", r.ckh, "AUTHCODE", r.authcode,
                "SN", r.sn, "DN", r.dn, "zssqLx", r.zssqLx);
    }

    CertReq byCkh(String ckh) {
        return byCkh.get(ckh);
    }

    CertReq bySn(String sn) {
        return sn == null ? null : bySn.get(sn.toUpperCase());
    }

    /** Issues the certificate for an approved request; returns the failure note, or null when issued. */
    String issue(CertReq r, String base64Pkcs10) {
        byte[] der;
        try {
            der = Base64.getMimeDecoder().decode(base64Pkcs10);
        } catch (IllegalArgumentException e) {
            return "证书请求不是有效的Base64数据";
        }
        try {
            ensureCa();
            PKCS10CertificationRequest csr = new PKCS10CertificationRequest(der);
            if (!csr.isSignatureValid(new JcaContentVerifierProviderBuilder().setProvider(bc)
                    .build(csr.getSubjectPublicKeyInfo()))) {
                return "证书请求签名无效";
            }
            PublicKey pub = new JcaPKCS10CertificationRequest(csr).setProvider(bc).getPublicKey();
            long now = System.currentTimeMillis();
            JcaX509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert, new BigInteger(r.sn, 16),
                    new Date(now - 60000L), new Date(now + 2L * 365 * 86400000L), csr.getSubject(), pub);
            b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation));
            X509CertificateHolder holder = b.build(new JcaContentSignerBuilder("SHA256withRSA").setProvider(bc)
                    .build(caKeys.getPrivate()));
            r.cert = new JcaX509CertificateConverter().setProvider(bc).getCertificate(holder);
            r.dn = holder.getSubject().toString();
            r.status = 2;
            bySn.put(r.sn, r);
            return null;
        } catch (Exception e) {
            return "证书请求格式错误:" + e.getMessage();
        }
    }

    String certBase64(CertReq r) throws Exception {
        return Base64.getEncoder().encodeToString(r.cert.getEncoded());
    }

    /**
     * Verifies a Base64 DER CMS SignedData, detached over the UTF-8 bytes of value, against the
     * certificate issued with serial sn. Returns the failure note, or null when valid.
     */
    String verify(String sn, String value, String sign) {
        CertReq r = bySn(sn);
        if (r == null || r.cert == null) {
            return "未找到序列号为" + sn + "的证书";
        }
        if (sign == null || sign.isEmpty()) {
            return "签名数据为空";
        }
        try {
            CMSSignedData signed = new CMSSignedData(
                    new CMSProcessableByteArray(value.getBytes(StandardCharsets.UTF_8)),
                    Base64.getMimeDecoder().decode(sign));
            X509CertificateHolder issued = new X509CertificateHolder(r.cert.getEncoded());
            int checked = 0;
            for (SignerInformation si : signed.getSignerInfos().getSigners()) {
                if (!si.getSID().match(issued)) {
                    return "签名证书与序列号" + sn + "不符";
                }
                if (!si.verify(new JcaSimpleSignerInfoVerifierBuilder().setProvider(bc).build(r.cert))) {
                    return "签名验证失败";
                }
                checked++;
            }
            return checked == 0 ? "签名数据中没有签名者" : null;
        } catch (CMSSignerDigestMismatchException e) {
            return "签名验证失败:签名与原文不符";
        } catch (Exception e) {
            return "签名验证失败:" + e.getMessage();
        }
    }

    SignRecord record(String owner, String sn, String value) {
        SignRecord s = new SignRecord();
        s.id = "QM" + (++seq);
        s.owner = owner;
        s.sn = sn;
        s.value = value;
        signatures.put(s.id, s);
        return s;
    }
}
