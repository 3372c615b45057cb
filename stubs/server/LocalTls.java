/*
 * Local TLS for the stand-in servers (WatchServer and other local HTTPS test servers). It replaces
 * the public certificate of https://watch.example: at first use it makes one self-signed
 * certificate (BouncyCastle, RSA 2048, valid for "localhost" and 127.0.0.1) and gives
 *   serverContext()        an SSLContext for an HttpsServer / SSLServerSocket on localhost;
 *   clientContext()        an SSLContext that trusts exactly that certificate;
 *   clientSocketFactory()  its socket factory (for HttpsURLConnection.setDefaultSSLSocketFactory);
 *   certificatePem()       the certificate in PEM form, for a client in another process.
 * JCA picks the providers (the JDK's, or Conscrypt where Robolectric installs it first).
 * The key material is kept in the JVM's system properties, so every class loader (Robolectric
 * sandboxes) sees the same certificate.
 */
package server;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Date;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManagerFactory;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public final class LocalTls {

    private static final String KEY = "local.tls.keystore";
    private static final char[] PASSWORD = "local".toCharArray();

    private LocalTls() {
    }

    /** The key store holding the private key and certificate under the alias "local". */
    public static KeyStore keyStore() {
        synchronized (System.class) {
            Object held = System.getProperties().get(KEY);
            if (held instanceof KeyStore) return (KeyStore) held;
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                X500Name name = new X500Name("CN=localhost");
                long now = System.currentTimeMillis();
                X509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(name,
                        BigInteger.valueOf(now), new Date(now - 86_400_000L),
                        new Date(now + 365L * 86_400_000L), name, pair.getPublic());
                builder.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(
                        new GeneralName[] {new GeneralName(GeneralName.dNSName, "localhost"),
                                new GeneralName(GeneralName.iPAddress, "127.0.0.1")}));
                X509Certificate certificate = new JcaX509CertificateConverter().getCertificate(
                        builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())));
                KeyStore store = KeyStore.getInstance("PKCS12");
                store.load(null, null);
                store.setKeyEntry("local", pair.getPrivate(), PASSWORD,
                        new X509Certificate[] {certificate});
                System.getProperties().put(KEY, store);
                return store;
            } catch (Exception e) {
                throw new IllegalStateException("Cannot make the local certificate", e);
            }
        }
    }

    public static X509Certificate certificate() {
        try {
            return (X509Certificate) keyStore().getCertificate("local");
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SSLContext serverContext() {
        try {
            KeyManagerFactory keys = KeyManagerFactory.getInstance("PKIX");
            keys.init(keyStore(), PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SSLContext clientContext() {
        try {
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            trusted.load(null, null);
            trusted.setCertificateEntry("local", certificate());
            TrustManagerFactory trust = TrustManagerFactory.getInstance("PKIX");
            trust.init(trusted);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, trust.getTrustManagers(), null);
            return context;
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public static SSLSocketFactory clientSocketFactory() {
        return clientContext().getSocketFactory();
    }

    public static String certificatePem() {
        try {
            return "-----BEGIN CERTIFICATE-----\n"
                    + Base64.getMimeEncoder(64, "\n".getBytes()).encodeToString(certificate().getEncoded())
                    + "\n-----END CERTIFICATE-----\n";
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
