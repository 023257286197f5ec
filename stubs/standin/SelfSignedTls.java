/*
 * Builds a TLS identity by running the JDK's keytool in a child process to write a PKCS12 file,
 * loads it into a server SSLContext, then deletes the file. trustAsDevice adds that certificate to
 * the JDK's CA set for HttpsURLConnection.
 */
package standin;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Base64;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Stand-in for a server's TLS identity issued by a public CA, and for the device's trust in that CA:
 * a self-signed RSA certificate made with the JDK's keytool for the given names plus 127.0.0.1,
 * which trustAsDevice() adds to the certificates HttpsURLConnection trusts.
 */
public final class SelfSignedTls {
    private static final char[] PASSWORD = "standin".toCharArray();

    public final SSLContext serverContext;
    public final String certificatePem;
    private final X509Certificate certificate;

    private SelfSignedTls(SSLContext serverContext, X509Certificate certificate) throws Exception {
        this.serverContext = serverContext;
        this.certificate = certificate;
        this.certificatePem = "-----BEGIN CERTIFICATE-----\n"
                + Base64.getMimeEncoder(64, new byte[]{'\n'}).encodeToString(certificate.getEncoded())
                + "\n-----END CERTIFICATE-----\n";
    }

    public static SelfSignedTls create(String... dnsNames) throws Exception {
        StringBuilder san = new StringBuilder();
        for (String name : dnsNames) {
            san.append("dns:").append(name).append(',');
        }
        san.append("ip:127.0.0.1");
        File file = File.createTempFile("standin-tls", ".p12");
        file.delete();
        try {
            String keytool = System.getProperty("java.home") + File.separator + "bin" + File.separator + "keytool";
            Process process = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA",
                    "-keysize", "2048", "-validity", "3650", "-dname",
                    "CN=" + (dnsNames.length > 0 ? dnsNames[0] : "127.0.0.1"), "-ext", "SAN=" + san,
                    "-storetype", "PKCS12", "-keystore", file.getPath(), "-storepass", new String(PASSWORD),
                    "-keypass", new String(PASSWORD)).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes());
            if (process.waitFor() != 0) {
                throw new IllegalStateException("keytool failed: " + output);
            }
            KeyStore store = KeyStore.getInstance("PKCS12");
            try (InputStream input = new FileInputStream(file)) {
                store.load(input, PASSWORD);
            }
            KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            keys.init(store, PASSWORD);
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(keys.getKeyManagers(), null, null);
            return new SelfSignedTls(context, (X509Certificate) store.getCertificate("server"));
        } finally {
            file.delete();
        }
    }

    /** Makes HttpsURLConnection trust this certificate besides the JDK's CAs. */
    public void trustAsDevice() throws Exception {
        TrustManagerFactory jdk = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        jdk.init((KeyStore) null);
        KeyStore trusted = KeyStore.getInstance(KeyStore.getDefaultType());
        trusted.load(null, null);
        trusted.setCertificateEntry("device", certificate);
        int n = 0;
        for (javax.net.ssl.TrustManager manager : jdk.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                for (X509Certificate ca : ((X509TrustManager) manager).getAcceptedIssuers()) {
                    trusted.setCertificateEntry("ca" + n++, ca);
                }
            }
        }
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(trusted);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, factory.getTrustManagers(), null);
        // This replaces the default for the whole process, so the added trust holds only for HTTPS
        // connections opened after this call.
        HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
    }
}
