// Starts the stand-ins for the app's servers (event server, HTTPS hosts, WebSocket, NTP).
package stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.time.LocalTime;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import okhttp3.mockwebserver.MockWebServer;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

/**
 * Starts every stand-in server in this JVM: java stubs.Main DATA_DIR TARGET_DIR HOSTS_FILE.
 * At first start it writes TARGET_DIR/stubs-cert.pem (certificate and key for every name of
 * HOSTS_FILE) and TARGET_DIR/truststore.p12 (password "changeit") for the app's JVM.
 */
public final class Main {

    static final String TRUST_PASSWORD = "changeit";
    private static final Logger MWS_LOG = Logger.getLogger(MockWebServer.class.getName());

    public static void main(String[] args) throws Exception {
        File data = new File(args[0]);
        File target = new File(args[1]);
        HeldCertificate cert = certificate(target, new File(args[2]));
        MWS_LOG.setLevel(Level.WARNING);

        try {
            new EventServer(data).start(27701);
            new WebStubs(data).start(new HandshakeCertificates.Builder().heldCertificate(cert).build().sslSocketFactory(),
                    443, 3000, 3001);
            new NtpStub().start(123);
        } catch (Exception e) {
            e.printStackTrace();
            System.exit(1); // e.g. a port already taken
        }
        log("main", "stand-ins ready: tcp 27701, https 443, wss 3000 3001, ntp udp 123");
        Thread.currentThread().join();
    }

    private static HeldCertificate certificate(File target, File hosts) throws Exception {
        File pem = new File(target, "stubs-cert.pem");
        // The certificate is self-signed, unlike those of the public hosts it stands for, so the
        // app's JVM accepts it only through the truststore written below. Reusing the stored PEM
        // keeps that truststore valid across restarts.
        if (pem.isFile()) return HeldCertificate.decode(Files.readString(pem.toPath()));
        HeldCertificate.Builder b = new HeldCertificate.Builder()
                .commonName("stand-in servers").duration(3650, TimeUnit.DAYS).rsa2048();
        for (String line : Files.readAllLines(hosts.toPath())) {
            String[] words = line.replaceAll("#.*", "").trim().split("\\s+");
            for (int i = 1; i < words.length; i++) b.addSubjectAlternativeName(words[i]);
        }
        HeldCertificate cert = b.addSubjectAlternativeName("127.0.0.1").build();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        trust.load(null, null);
        trust.setCertificateEntry("stubs", cert.certificate());
        try (OutputStream out = new FileOutputStream(new File(target, "truststore.p12"))) {
            trust.store(out, TRUST_PASSWORD.toCharArray());
        }
        Files.writeString(pem.toPath(), cert.certificatePem() + cert.privateKeyPkcs8Pem());
        log("main", "wrote " + pem + " and truststore.p12");
        return cert;
    }

    static synchronized void log(String who, String what) {
        System.out.println(LocalTime.now() + " [" + who + "] " + what);
    }
}
