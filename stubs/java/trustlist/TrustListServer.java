// Stand-in for the relying parties' web servers that publish the trust lists the facet check reads
// (https://<rp>/.well-known/fido2-trusted-facets.json and assetlinks.json, fetched by
// app.net.https.HttpsRequester for AppClient and BrowserClient): a small HTTPS server on loopback,
// reached as an HTTP proxy (CONNECT), so the code's own https URLs stay. The host is pointed at it
// by the JVM settings https.proxyHost / https.proxyPort (use()), and trusts the self-signed
// certificate made here for the published host names, as a device trusts the web's authorities.
// publish(url, json) serves that text at that URL as application/json, with an Expires header a
// day ahead; any other URL answers 404.
package trustlist;

import org.bouncycastle.asn1.ASN1EncodableVector;
import org.bouncycastle.asn1.ASN1Integer;
import org.bouncycastle.asn1.DERBitString;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.ExtensionsGenerator;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.asn1.x509.TBSCertificate;
import org.bouncycastle.asn1.x509.Time;
import org.bouncycastle.asn1.x509.V3TBSCertificateGenerator;
import org.bouncycastle.asn1.x9.X9ObjectIdentifiers;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManagerFactory;

/**
 * Unlike a real web server, each accepted connection gets its own thread and carries exactly one
 * GET. The thread reads the CONNECT line to learn the host and switches the same socket to TLS
 * with the latest certificate from publish. It then answers from the URL map, ignoring the request
 * headers, and closes the connection.
 */
public class TrustListServer {
    private final ServerSocket socket;
    private final Map<String, String> documents = new ConcurrentHashMap<>();
    private volatile SSLContext serverContext;

    public TrustListServer() throws IOException {
        socket = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        Thread thread = new Thread(this::serve, "trust-list-server");
        thread.setDaemon(true);
        thread.start();
    }

    /** Points this JVM's https connections at this server. */
    public void use() {
        System.setProperty("https.proxyHost", socket.getInetAddress().getHostAddress());
        System.setProperty("https.proxyPort", String.valueOf(socket.getLocalPort()));
    }

    /** Serves json at url, and renews the certificate so that it names every published host. */
    public synchronized void publish(String url, String json) throws Exception {
        documents.put(url, json);
        ExtensionsGenerator extensions = new ExtensionsGenerator();
        extensions.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(documents.keySet().stream()
                .map(this::host).distinct().map(host -> new GeneralName(GeneralName.dNSName, host))
                .toArray(GeneralName[]::new)));
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        KeyPair key = generator.generateKeyPair();
        AlgorithmIdentifier algorithm = new AlgorithmIdentifier(X9ObjectIdentifiers.ecdsa_with_SHA256);
        V3TBSCertificateGenerator tbs = new V3TBSCertificateGenerator();
        tbs.setSerialNumber(new ASN1Integer(System.nanoTime()));
        tbs.setIssuer(new X500Name("CN=trust list server"));
        tbs.setSubject(new X500Name("CN=trust list server"));
        tbs.setStartDate(new Time(new Date(System.currentTimeMillis() - 86_400_000L)));
        tbs.setEndDate(new Time(new Date(System.currentTimeMillis() + 86_400_000L)));
        tbs.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(key.getPublic().getEncoded()));
        tbs.setSignature(algorithm);
        tbs.setExtensions(extensions.generate());
        TBSCertificate body = tbs.generateTBSCertificate();
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(key.getPrivate());
        signer.update(body.getEncoded());
        ASN1EncodableVector certificate = new ASN1EncodableVector();
        certificate.add(body);
        certificate.add(algorithm);
        certificate.add(new DERBitString(signer.sign()));
        Certificate cert = CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(new DERSequence(certificate).getEncoded()));

        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        store.setKeyEntry("server", key.getPrivate(), new char[0], new Certificate[]{cert});
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, new char[0]);
        SSLContext server = SSLContext.getInstance("TLS");
        server.init(keys.getKeyManagers(), null, null);
        serverContext = server;

        KeyStore trusted = KeyStore.getInstance("PKCS12");
        trusted.load(null, null);
        trusted.setCertificateEntry("server", cert);
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext client = SSLContext.getInstance("TLS");
        client.init(null, trust.getTrustManagers(), null);
        // From here on, every HttpsURLConnection in this JVM that uses the default factory trusts
        // only this one self-signed certificate, not the usual authorities, so a handshake with
        // any other certificate fails.
        HttpsURLConnection.setDefaultSSLSocketFactory(client.getSocketFactory());
    }

    private String host(String url) {
        try {
            return new URL(url).getHost();
        } catch (IOException e) {
            throw new IllegalArgumentException(url, e);
        }
    }

    private void serve() {
        while (!socket.isClosed()) {
            try {
                Socket client = socket.accept();
                new Thread(() -> answer(client)).start();
            } catch (IOException e) {
                return;
            }
        }
    }

    /** CONNECT host:port, then TLS as that host, then one GET. */
    private void answer(Socket plain) {
        try (Socket closing = plain) {
            String host = firstLine(plain.getInputStream()).split(" ")[1].split(":")[0];
            plain.getOutputStream().write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
            plain.getOutputStream().flush();
            // One certificate is offered whatever host was named in CONNECT, so publish must
            // rebuild it to list every published host.
            SSLSocket tls = (SSLSocket) serverContext.getSocketFactory().createSocket(plain, null, plain.getPort(), false);
            tls.setUseClientMode(false);
            String path = firstLine(tls.getInputStream()).split(" ")[1];
            String json = documents.get("https://" + host + path);
            byte[] body = json == null ? new byte[0] : json.getBytes(StandardCharsets.UTF_8);
            SimpleDateFormat http = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
            http.setTimeZone(TimeZone.getTimeZone("GMT"));
            // An unpublished URL gets 404 with an empty body, and each published one gets the same
            // Expires a day ahead, whatever its content.
            String head = json == null ? "HTTP/1.1 404 Not Found\r\n" : "HTTP/1.1 200 OK\r\nContent-Type: application/json\r\n"
                    + "Expires: " + http.format(new Date(System.currentTimeMillis() + 86_400_000L)) + "\r\n";
            OutputStream out = tls.getOutputStream();
            out.write((head + "Content-Length: " + body.length + "\r\nConnection: close\r\n\r\n")
                    .getBytes(StandardCharsets.US_ASCII));
            out.write(body);
            out.flush();
            tls.close();
        } catch (Exception e) {
            System.err.println("trust list server: " + e);
        }
    }

    /** Reads a request head up to its empty line and returns its first line. */
    private static String firstLine(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int b;
        while ((b = in.read()) != -1) {
            head.write(b);
            String text = head.toString(StandardCharsets.US_ASCII.name());
            if (text.endsWith("\r\n\r\n")) {
                return text.substring(0, text.indexOf("\r\n"));
            }
        }
        throw new IOException("request ended early");
    }
}
