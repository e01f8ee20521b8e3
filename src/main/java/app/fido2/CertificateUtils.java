/*
 * Builds TrustManagerFactory objects that trust a caller-given set of root certificates, and
 * supplies two embedded PEM root certificates as byte streams. The streams must first be parsed
 * into X509Certificate objects, for example with CertificateFactory, before they can be handed to
 * createTrustManagerFactory. createDefaultTrustManagerFactory is the shortcut that picks the
 * platform default keystore type and trust algorithm.
 */
package app.fido2;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManagerFactory;

public abstract class CertificateUtils {

    /**
     * Loads rootCerts into a fresh in-memory keystore and initializes the given or default factory
     * with it, so its trust managers use these roots as their trust anchors. A non-null factory is
     * initialized in place and returned as the same instance; an empty array yields a factory that
     * trusts nothing.
     */
    public static TrustManagerFactory createTrustManagerFactory(final X509Certificate[] rootCerts,
                                                                TrustManagerFactory trustManagerFactory,
                                                                String keyStoreType)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        if (keyStoreType == null) {
            keyStoreType = KeyStore.getDefaultType();
        }
        final KeyStore keystore = KeyStore.getInstance(keyStoreType);
        // load(null, null) creates an empty keystore; without it setCertificateEntry throws
        // KeyStoreException because the keystore is uninitialized.
        keystore.load(null, null);

        // Aliases are 1-based positions: three certificates are stored as "1", "2" and "3", so no
        // entry overwrites another.
        int index = 1;
        for (final X509Certificate rootCert : rootCerts) {
            final String certAlias = Integer.toString(index++);
            keystore.setCertificateEntry(certAlias, rootCert);
        }

        if (trustManagerFactory == null) {
            final String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
        }

        // Done after all entries are added so the trust managers are built from the complete set.
        trustManagerFactory.init(keystore);
        return trustManagerFactory;
    }

    public static TrustManagerFactory createDefaultTrustManagerFactory(final X509Certificate[] rootCerts)
            throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        return createTrustManagerFactory(rootCerts, null, null);
    }

    /**
     * Each call wraps a new byte array in a fresh stream, so callers can read and close it
     * independently; the text is a BEGIN/END framed PEM block encoded as UTF-8.
     */
    public static InputStream getRootCertStreamA() {
        String root = "-----BEGIN CERTIFICATE-----\n" +
                "MIIDrzCCApegAwIBAgIQCDvgVpBCRrGhdWrJWZHHSjANBgkqhkiG9w0BAQUFADBh\n" +
                "MQswCQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3\n" +
                "d3cuZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBD\n" +
                "QTAeFw0wNjExMTAwMDAwMDBaFw0zMTExMTAwMDAwMDBaMGExCzAJBgNVBAYTAlVT\n" +
                "MRUwEwYDVQQKEwxEaWdpQ2VydCBJbmMxGTAXBgNVBAsTEHd3dy5kaWdpY2VydC5j\n" +
                "b20xIDAeBgNVBAMTF0RpZ2lDZXJ0IEdsb2JhbCBSb290IENBMIIBIjANBgkqhkiG\n" +
                "9w0BAQEFAAOCAQ8AMIIBCgKCAQEA4jvhEXLeqKTTo1eqUKKPC3eQyaKl7hLOllsB\n" +
                "CSDMAZOnTjC3U/dDxGkAV53ijSLdhwZAAIEJzs4bg7/fzTtxRuLWZscFs3YnFo97\n" +
                "nh6Vfe63SKMI2tavegw5BmV/Sl0fvBf4q77uKNd0f3p4mVmFaG5cIzJLv07A6Fpt\n" +
                "43C/dxC//AH2hdmoRBBYMql1GNXRor5H4idq9Joz+EkIYIvUX7Q6hL+hqkpMfT7P\n" +
                "T19sdl6gSzeRntwi5m3OFBqOasv+zbMUZBfHWymeMr/y7vrTC0LUq7dBMtoM1O/4\n" +
                "gdW7jVg/tRvoSSiicNoxBN33shbyTApOB6jtSj1etX+jkMOvJwIDAQABo2MwYTAO\n" +
                "BgNVHQ8BAf8EBAMCAYYwDwYDVR0TAQH/BAUwAwEB/zAdBgNVHQ4EFgQUA95QNVbR\n" +
                "TLtm8KPiGxvDl7I90VUwHwYDVR0jBBgwFoAUA95QNVbRTLtm8KPiGxvDl7I90VUw\n" +
                "DQYJKoZIhvcNAQEFBQADggEBAMucN6pIExIK+t1EnE9SsPTfrgT1eXkIoyQY/Esr\n" +
                "hMAtudXH/vTBH1jLuG2cenTnmCmrEbXjcKChzUyImZOMkXDiqw8cvpOp/2PV5Adg\n" +
                "06O/nVsJ8dWO41P0jmP6P6fbtGbfYmbW0W5BjfIttep3Sp+dWOIrWcBAI+0tKIJF\n" +
                "PnlUkiaY4IBIqDfv8NZ5YBberOgOzW6sRBc4L0na4UU+Krk2U886UAb3LujEV0ls\n" +
                "YSEY1QSteDwsOoBrp+uvFRTp2InBuThs4pFsiv9kuXclVzDAGySj4dzp30d8tbQk\n" +
                "CAUw7C29C79Fv1C5qfPrmAESrciIxpg0X40KPMbp1ZWVbd4=\n" +
                "-----END CERTIFICATE-----\n\n";
        return new ByteArrayInputStream(root.getBytes(StandardCharsets.UTF_8));
    }

    /**
     * Same contract as getRootCertStreamA with a different embedded certificate; the split string
     * concatenation still produces one continuous Base64 body.
     */
    public static InputStream getRootCertStreamB() {
        String root = "-----BEGIN CERTIFICATE-----\n" +
                "MIICPzCCAcWgAwIBAgIQBVVWvPJepDU1w6QP1atFcjAKBggqhkjOPQQDAzBhMQsw\n" +
                "CQYDVQQGEwJVUzEVMBMGA1UEChMMRGlnaUNlcnQgSW5jMRkwFwYDVQQLExB3d3cu\n" +
                "ZGlnaWNlcnQuY29tMSAwHgYDVQQDExdEaWdpQ2VydCBHbG9iYWwgUm9vdCBHMzAe\n" +
                "Fw0xMzA4MDExMjAwMDBaFw0zODAxMTUxMjAwMDBaMGExCzAJBgNVBAYTAlVTMRUw\n" +
                "EwYDVQQKEwxEaWdpQ2VydCBJbmMxGTAXBgNVBAsTEHd3dy5kaWdpY2VydC5jb20x\n" +
                "IDAeBgNVBAMTF0RpZ2lDZXJ0IEdsb2JhbCBSb290IEczMHYwEAYHKoZIzj0CAQYF\n" +
                "K4EEACIDYgAE3afZu4q4C/sLfyHS8L6+c/MzXRq8NOrexpu80JX28MzQC7phW1FG\n" +
                "fp4tn+6OYwwX7Adw9c+ELkCDnOg/QW07rdOkFFk2eJ0DQ+4QE2xy3q6Ip6FrtUPO\n" +
                "Z9wj/wMco+I+o0IwQDAPBgNVHRMBAf8EBTADAQH/MA4GA1UdDwEB/wQEAwIBhjAd\n" +
                "BgNVHQ4EFgQUs9tIpPmhxdiuNkHMEWNpYim8S8YwCgYIKoZIzj0EAwMDaAAwZQIx\n" +
                "AK288mw/EkrRLTnDCgmXc/SINoyIJ7vmiI1Qhadj+Z4y3maTD/HMsQmP3Wyr+mt/\n" +
                "oAIwOWZbwmSNuJ5Q3KjVSaLtx9zRSX8XAbjIho9OjIgrqJqpisXRAL34VOKa5Vt"
                + "8\n" +
                "sycX\n" +
                "-----END CERTIFICATE-----\n\n";
        return new ByteArrayInputStream(root.getBytes(StandardCharsets.UTF_8));
    }
}
