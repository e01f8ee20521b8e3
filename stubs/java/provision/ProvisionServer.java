// Stand-in for the key-provisioning server (default https://provision.example, called by
// fennolix.OnlineHttpUtil from app.writekey.WriteKeyOnlineManager): a small HTTP server on
// loopback. The code is pointed at it by the system property fido2.provision.url.
// POST /crypto/cert/upgrade answers the certificates; POST /queryKey answers a fresh TA key,
// AES-GCM sealed, with keyHash = SHA-256 of the sealed key and the server's signature over it.
// Replies are {"code": "200", "data": "<JSON text>"}, the shape OnlineHttpUtil parses.
package provision;

import android.util.Base64;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.security.Signature;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;

public class ProvisionServer {
    private final HttpServer server;
    private final KeyPair signKey;
    private final KeyPair encryptKey;

    public ProvisionServer() throws Exception {
        KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
        generator.initialize(256);
        signKey = generator.generateKeyPair();
        encryptKey = generator.generateKeyPair();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/crypto/cert/upgrade", exchange -> reply(exchange, false));
        server.createContext("/queryKey", exchange -> reply(exchange, true));
        server.start();
    }

    /** The base URL to put into fido2.provision.url. */
    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    private JSONObject certs() throws Exception {
        return new JSONObject()
                .put("cert4Sign", b64(signKey.getPublic().getEncoded()))
                .put("cert4Encrypt", b64(encryptKey.getPublic().getEncoded()))
                .put("version", System.currentTimeMillis());
    }

    private JSONObject queryKey(HttpExchange exchange) throws Exception {
        JSONObject request = new JSONObject(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        if (request.optString("sign").isEmpty() || request.optString("params").isEmpty()) {
            return null;
        }
        SecureRandom random = new SecureRandom();
        byte[] taKey = new byte[32];
        byte[] sealKey = new byte[16];
        byte[] iv = new byte[16];
        random.nextBytes(taKey);
        random.nextBytes(sealKey);
        random.nextBytes(iv);
        Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(sealKey, "AES"), new GCMParameterSpec(128, iv));
        byte[] sealed = cipher.doFinal(taKey);
        byte[] keyHash = MessageDigest.getInstance("SHA-256").digest(Arrays.copyOf(sealed, sealed.length - 16));
        Signature signer = Signature.getInstance("SHA256withECDSA");
        signer.initSign(signKey.getPrivate());
        signer.update(keyHash);
        return new JSONObject()
                .put("key", new JSONObject().put("cipher", b64(sealed)).put("iv", b64(iv)).toString())
                .put("extKey", JSONObject.NULL)
                .put("keyHash", b64(keyHash))
                .put("timestamp", System.currentTimeMillis())
                .put("sign", b64(signer.sign()));
    }

    private void reply(HttpExchange exchange, boolean query) throws IOException {
        byte[] body;
        try {
            JSONObject data = query ? queryKey(exchange) : certs();
            body = (data == null ? new JSONObject().put("code", "400")
                    : new JSONObject().put("code", "200").put("data", data.toString())).toString()
                    .getBytes(StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw new IOException(e);
        }
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private static String b64(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }
}
