/*
 * Connects the phone to a hybrid relay over a WebSocket, and supplies the QR image, TEE queries
 * and attestation token that the connection needs. connectFromQr or connectFromAk creates the
 * socket and stores it in mWebSocket. CableSocketListener then passes connect, error, disconnect
 * and binary events to whatever Listener setOnCableListener last stored. sendBinary and
 * isConnected act on that held socket. disconnect closes it and clears the field, which
 * connectFromQr requires before it will open another. connectFromAk also builds its TLS trust from
 * two bundled root sets and adds credentials and a device attestation token to the URL query.
 */
package com.garletra.fido2.client;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.SystemProperties;
import android.text.TextUtils;

import androidx.annotation.Keep;

import com.garletra.fido2.client.hybrid.AbstractHybridHand;
import com.garletra.fido2.client.logical.transport.TeeVersion;
import com.garletra.fido2.param.authenticator.Fido2KeySignRequest;
import com.garletra.fido2.param.authenticator.Fido2KeySignResponse;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.EncodeHintType;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.WriterException;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel;
import com.neovisionaries.ws.client.WebSocket;
import com.neovisionaries.ws.client.WebSocketError;
import com.neovisionaries.ws.client.WebSocketException;
import com.neovisionaries.ws.client.WebSocketState;
import com.oplus.omes.srp.sysintegrity.AttestParam;
import com.oplus.omes.srp.sysintegrity.SrpClient;
import com.oplus.omes.srp.sysintegrity.core.AttestInfo;
import com.platform.usercenter.account.ams.apis.beans.AcAccountToken;

import com.neovisionaries.ws.client.WebSocketAdapter;
import com.neovisionaries.ws.client.WebSocketFactory;
import com.neovisionaries.ws.client.WebSocketFrame;

import app.account.AccountUtils;

import java.net.URLEncoder;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

import app.fido2.CertificateUtils;

import app.util.Fido2Utils;
import app.util.FidoLogger;
import app.util.ByteUtils;

/**
 * Relay transport for hybrid connections. It holds one WebSocket at a time in mWebSocket and
 * forwards its events to a single Listener.
 */
@Keep
public class HybridHand extends AbstractHybridHand {

    private static final String TAG = "HybridTransport";
    /**
     * Used only by connectFromAk; connectFromQr takes its domain from the caller instead.
     */
    private final static String CABLE_DOMAIN = "relay.example";
    /**
     * Base of both tunnel URLs: "wss://" and the domain, unless the system property
     * fido2.hybrid.relay names another server (e.g. ws://127.0.0.1:port).
     */
    private static String relayBase(String domain) {
        return SystemProperties.get("fido2.hybrid.relay", "wss://" + domain);
    }
    /**
     * Connect timeout passed to createSocket in both connect paths: 90 seconds, i.e. 90000 ms.
     */
    private final int DEFAULT_TIMEOUT = (int) TimeUnit.SECONDS.toMillis(90);
    /**
     * The single held socket; null means none. The connect methods set it, and disconnect and
     * their failure paths clear it.
     */
    private WebSocket mWebSocket = null;
    /**
     * CableSocketListener reads this when each event arrives, so replacing it redirects the events
     * of a socket that is already open.
     */
    private Listener mListener = null;

    public HybridHand(Context context) {
        super(context);
    }

    /**
     * Attached to each socket. It forwards four events to mListener (connected, connect error,
     * disconnected, binary message) and only logs the rest, so text messages, send errors and
     * message errors never reach the Listener.
     */
    public class CableSocketListener extends WebSocketAdapter {

        /**
         * True only when connectFromAk put an account access token into the URL; it enables the
         * token refresh in onConnectError.
         */
        public boolean useToken;

        public CableSocketListener(boolean useToken) {
            this.useToken = useToken;
        }

        @Override
        public void onConnected(WebSocket websocket, Map<String, List<String>> headers) {
            FidoLogger.info(TAG, "onConnected");
            if (mListener != null) {
                mListener.onConnected();
            }
        }

        @Override
        public void onConnectError(WebSocket websocket, WebSocketException cause) {
            FidoLogger.error(TAG, "onConnectError: " + cause.getError());
            // A refresh is requested only for a token-carrying socket whose handshake failed in
            // one of these two ways, and it is requested before the Listener hears of the error;
            // the Listener is told in every case.
            if (useToken && (cause.getError() == WebSocketError.NOT_IN_CREATED_STATE
                    || cause.getError() == WebSocketError.NOT_SWITCHING_PROTOCOLS)) {
                FidoLogger.warn(TAG, "try refresh token");
                AccountUtils.tryRefreshToken(60);
            }
            if (mListener != null) {
                mListener.onConnectError(cause.toString());
            }
        }

        @Override
        public void onDisconnected(WebSocket websocket, WebSocketFrame serverCloseFrame,
                              WebSocketFrame clientCloseFrame, boolean closedByServer) {
            // mWebSocket is not cleared here, so a caller must still call disconnect before
            // connectFromQr will accept a new connection.
            FidoLogger.info(TAG, "onDisconnected: closedByServer="
                    + closedByServer);
            if (mListener != null) {
                mListener.onDisconnected();
            }
        }

        /**
         * The adapter's own handlers do nothing, so this override and the others that call super
         * exist only to log.
         */
        @Override
        public void onCloseFrame(WebSocket websocket, WebSocketFrame frame) throws Exception {
            FidoLogger.error(TAG, "onCloseFrame");
            super.onCloseFrame(websocket, frame);
        }

        @Override
        public void onError(WebSocket websocket, WebSocketException cause) throws Exception {
            FidoLogger.error(TAG, "onError: " + cause.getError()
                    + "message:" + cause.getMessage());
            super.onError(websocket, cause);
        }

        @Override
        public void onStateChanged(WebSocket websocket, WebSocketState newState) throws Exception {
            FidoLogger.error(TAG, "onStateChanged: " + newState.toString());
            super.onStateChanged(websocket, newState);
        }

        @Override
        public void onBinaryMessage(WebSocket websocket, byte[] binary) {
            FidoLogger.info(TAG, "onBinaryMessage");
            if (mListener != null) {
                mListener.onBinaryMessage(binary);
            }
        }
        @Override
        public void onTextMessage(WebSocket websocket, String text) throws Exception {
            FidoLogger.error(TAG, "onTextMessage: " + text);
            super.onTextMessage(websocket, text);
        }

        @Override
        public void onSendError(WebSocket websocket, WebSocketException cause,
                                      WebSocketFrame frame) throws Exception {
            FidoLogger.error(TAG, "onSendError: " + cause.getMessage());
            super.onSendError(websocket, cause, frame);
        }

        @Override
        public void onMessageError(WebSocket websocket, WebSocketException cause,
                                        List<WebSocketFrame> frames) throws Exception {
            FidoLogger.error(TAG, "onMessageError: " + cause.getMessage());
            super.onMessageError(websocket, cause, frames);
        }

    }

    @Override
    public byte[] getCableServerDomain() {
        return new byte[]{1, 2};
    }

    @Override
    public boolean isConnected() {
        FidoLogger.info(TAG, "isConnected");
        if (mWebSocket == null) {
            FidoLogger.error(TAG, "isConnected error by mWebSocket is null");
            return false;
        }
        WebSocketState state = mWebSocket.getState();
        FidoLogger.info(TAG, "isConnected state=" + state);
        if (state != WebSocketState.OPEN
                && state != WebSocketState.CLOSING) {
            FidoLogger.error(TAG, "isConnected error by state");
            return false;
        }
        return true;
    }

    @Override
    public void sendBinary(byte[] data) {
        FidoLogger.info(TAG, "sendBinary");
        // Without a held socket in OPEN or CLOSING state, the data is dropped with only a log
        // line, and the caller gets no error.
        if (mWebSocket == null) {
            FidoLogger.error(TAG, "sendBinary error by mWebSocket is null");
            return;
        }
        WebSocketState state = mWebSocket.getState();
        FidoLogger.info(TAG, "sendBinary state=" + state);
        if (state != WebSocketState.OPEN
                && state != WebSocketState.CLOSING) {
            FidoLogger.error(TAG, "sendBinary error by state");
            return;
        }
        mWebSocket.sendBinary(data);
    }

    @Override
    public void disconnect() {
        FidoLogger.info(TAG, "disconnect");
        if (mWebSocket != null) {
            // The socket's listener stays attached, so its onDisconnected can still reach
            // mListener afterwards. Clearing the field is what lets connectFromQr run again.
            mWebSocket.disconnect();
        }
        mWebSocket = null;
    }

    @Override
    public void setOnCableListener(Listener listener) {
        FidoLogger.info(TAG, "setOnListener");
        mListener = listener;
    }

    @Override
    public Bitmap generateQrBitmap(String url) {
        // Level L is the lowest error correction and leaves the most capacity for the URL. A
        // margin of 0 leaves no quiet zone around the modules.
        Hashtable<EncodeHintType, Object> hints = new Hashtable<>();
        // 需要指定纠错等级
        hints.put(EncodeHintType.ERROR_CORRECTION, ErrorCorrectionLevel.L);
        hints.put(EncodeHintType.CHARACTER_SET, "UTF-8");
        hints.put(EncodeHintType.MARGIN, 0);
        try {
            MultiFormatWriter multiFormatWriter = new MultiFormatWriter();
            BitMatrix bitMatrix = multiFormatWriter.encode(url,
                    BarcodeFormat.QR_CODE, 800, 800, hints);
            // Width and height are read from the matrix rather than assumed to be the 800
            // requested, since the encoder decides the final size.
            int width = bitMatrix.getWidth();
            int height = bitMatrix.getHeight();
            int[] pixels = new int[width * height];
            // 二维矩阵转为一维像素数组,也就是一直横着排了
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Row-major layout: module (x=3, y=2) in an 800-wide matrix lands at 2*800+3 =
                    // 1603. Dark modules become opaque black; light ones become white with zero
                    // alpha, so the background shows through.
                    if (bitMatrix.get(x, y)) {
                        pixels[y * width + x] = 0xff000000;
                    } else {
                        pixels[y * width + x] = 0x00ffffff;
                    }
                }

            }
            Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
            return bitmap;
        } catch (WriterException e) {
            // An encoding failure gives the caller null rather than an exception.
            return null;
        }
    }

    @Override
    public TeeVersion getTeeVersion() {
        return Fido2Utils.getTeeVersion();
    }

    @Override
    public boolean isFido2KeyExist() {
        // Whether the key exists is judged only by whether the TE is available.
        return Fido2Utils.isTeAvailable();
    }

    /**
     * Encodes a sign request, puts two fixed bytes in front of it, runs it through
     * mPasskeyHand.execCA and decodes the reply. Any exception, including a failed decode, is
     * logged and turns into a null return.
     */
    public Fido2KeySignResponse getFido2KeySignedData() {
        try {
            byte[] request = new Fido2KeySignRequest().encode();
            request = ByteUtils.concat(new byte[]{0xf, 0x70}, request);
            FidoLogger.debug(TAG, "getFido2KeySignedData re_quest:" + ByteUtils.toHex(request));
            byte[] response = mPasskeyHand.execCA(request);
            FidoLogger.debug(TAG, "getFido2KeySignedData response:" + ByteUtils.toHex(response));
            return Fido2KeySignResponse.decode(response);
        } catch (Exception e) {
            FidoLogger.error(TAG, "getFido2KeySignedData error: " + e.getMessage());
        }
        return null;
    }

    @Override
    public boolean connectFromAk(String wsPath, String netId, String ccid, boolean disableSSLCheck) {
        FidoLogger.info(TAG, "connectFromAk");
        // Unlike connectFromQr, a held socket does not stop this call; it is closed here before
        // the field is reassigned below.
        if (mWebSocket != null) {
            FidoLogger.warn(TAG, "connectFromAk mWebSocket is not null, may be retry!");
            // The listeners are removed first, so the old socket's disconnect events don't reach
            // mListener during the retry.
            mWebSocket.clearListeners();
            mWebSocket.disconnect();
            mWebSocket = null;
        }
        try {
            final CertificateFactory cf = CertificateFactory.getInstance("X.509");
            final Collection<? extends Certificate> ca_prodcerts = cf.generateCertificates(CertificateUtils.getRootCertStreamA());
            final Collection<? extends Certificate> wdcerts = cf.generateCertificates(CertificateUtils.getRootCertStreamB());
            final X509Certificate[] ca_prodCertArray = ca_prodcerts.toArray(new X509Certificate[0]);
            final X509Certificate[] wdCertArray = wdcerts.toArray(new X509Certificate[0]);
            // The trust anchors are the two bundled root sets joined together. With 2 certificates
            // from A and 1 from B, trustCertArray has length 3 and B's certificate sits at index
            // 2.
            final X509Certificate[] trustCertArray = Arrays.copyOf(ca_prodCertArray, ca_prodCertArray.length + wdCertArray.length);
            System.arraycopy(wdCertArray, 0, trustCertArray, ca_prodCertArray.length, wdCertArray.length);
            // An empty set throws here, and the catch below turns that into a false return with no
            // socket held.
            if (trustCertArray.length == 0) {
                throw new IllegalArgumentException("expected non-empty set of trusted certificates");
            }
            final TrustManager[] trustManagers = CertificateUtils.createDefaultTrustManagerFactory(trustCertArray).getTrustManagers();

            // The factory must yield exactly one X509TrustManager; the SSL context is then
            // initialised with that manager alone.
            if (trustManagers.length != 1 || !(trustManagers[0] instanceof X509TrustManager)) {
                throw new IllegalStateException("Unexpected default trust managers:" + Arrays.toString(trustManagers));
            }
            final X509TrustManager trustManager = (X509TrustManager) trustManagers[0];

            final SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{trustManager}, null);
            final SSLSocketFactory sslSocketFactory = sslContext.getSocketFactory();

            String queryParm = "?type=phone";
            // Example: wsPath "/c", netId "n1" and ccid "x9" give base + "/c/n1/x9?type=phone".
            // The '?' is always present, which the logging substring below relies on.
            String wsUrl = relayBase(CABLE_DOMAIN) + wsPath + "/" + netId + "/" + ccid
                    + queryParm;
            String token = null;
            String deviceId = "";
            TeeVersion teeVersion = Fido2Utils.getTeeVersion();
            // Credentials are chosen in this order: a TEE-signed blob when the key exists and the
            // TEE version code is at least CODE_2; otherwise an account token and device id if
            // mIsKsAccepted; otherwise none.
            if (isFido2KeyExist() && teeVersion != null
                    && teeVersion.getCode() >= TeeVersion.CODE_2.getCode()) {
                FidoLogger.info(TAG, "by te");
                // If getFido2KeySignedData returns null, this line throws, which ends in the catch
                // and a false return.
                wsUrl = wsUrl + "&signed=" + getFido2KeySignedData().getFido2KeySignedData();
            } else if (mIsKsAccepted) {
                FidoLogger.info(TAG, "by account");
                AcAccountToken tokenInfo = AccountUtils.getAccountToken(
                        mContext, 60);
                if (tokenInfo != null) {
                    FidoLogger.debug(TAG, "get account token success");
                    // Both values are URL-encoded. An empty access token leaves token null, which
                    // also keeps useToken false for the listener.
                    token = !TextUtils.isEmpty(tokenInfo.getAccessToken()) ?
                            URLEncoder.encode(tokenInfo.getAccessToken(), "utf-8") : null;
                    deviceId = !TextUtils.isEmpty(tokenInfo.getDeviceId()) ?
                            URLEncoder.encode(tokenInfo.getDeviceId(), "utf-8") : "";
                } else {
                    FidoLogger.debug(TAG, "get account token failed");
                }
                wsUrl = wsUrl + "&actoken=" + token + "&deviceId="
                        + deviceId;
            }
            // The attestation token is added whichever credential branch ran, and left out when it
            // is empty.
            String bizToken = getDevAttestInfo();
            if (!TextUtils.isEmpty(bizToken)) {
                wsUrl = wsUrl + "&bizToken=" + URLEncoder.encode(bizToken, "utf-8");
            }
            // The query carries credentials, so only the part before it is logged
            FidoLogger.debug(TAG, "connectFromAk: " + wsUrl.substring(0, wsUrl.indexOf('?')));
            WebSocketFactory wsFactory = new WebSocketFactory();
            wsFactory.setVerifyHostname(true);
            wsFactory.setSSLSocketFactory(sslSocketFactory);
            // The socket is stored before connecting, so isConnected, sendBinary and disconnect
            // can act on it while the handshake runs.
            mWebSocket = wsFactory.createSocket(wsUrl, DEFAULT_TIMEOUT);
            // With a queue size of 5, sends block once five frames are waiting to go out.
            // Disallowing a missing close frame makes a close without one count as an error.
            mWebSocket.setFrameQueueSize(5);
            mWebSocket.setMissingCloseFrameAllowed(false);
            mWebSocket.addListener(new CableSocketListener(token != null));
            // true connects on this thread, so a failed handshake throws into the catch and
            // returns false. false starts the handshake in the background, so a true return then
            // only means it began, and the outcome arrives through the Listener.
            if (disableSSLCheck) {
                mWebSocket.connect();
            } else {
                mWebSocket.connectAsynchronously();
            }
            return true;
        } catch (Exception e) {
            FidoLogger.error(TAG, "connectFromAk error: " + e);
            // Any failure leaves no socket held, so a later connect call can proceed.
            mWebSocket = null;
            return false;
        }
    }

    @Override
    public boolean connectFromQr(String cableDomain, String wsPath, String netId, String ccid) {
        FidoLogger.info(TAG, "connectFromQr:" + cableDomain);
        // Unlike connectFromAk, a held socket makes this call fail, so disconnect must run first.
        if (mWebSocket != null) {
            FidoLogger.error(TAG, "connectFromQr error by mWebSocket not null");
            return false;
        }
        try {
            // The caller's domain takes the place of CABLE_DOMAIN. The URL carries no query and no
            // credentials.
            String wsUrl = relayBase(cableDomain) +
                    wsPath + "/" + netId + "/" + ccid;
            WebSocketFactory wsFactory = new WebSocketFactory();
            wsFactory.setVerifyHostname(true);
            mWebSocket = wsFactory.createSocket(wsUrl, DEFAULT_TIMEOUT);
            // Asks for the fido.cable subprotocol in the handshake. No custom SSL socket factory
            // is set, so the library's default TLS setup applies.
            mWebSocket.addProtocol("fido.cable");
            mWebSocket.setFrameQueueSize(5);
            mWebSocket.setMissingCloseFrameAllowed(false);
            // false because no token was sent, so connect errors on this socket never trigger a
            // token refresh.
            mWebSocket.addListener(new CableSocketListener(false));
            mWebSocket.connectAsynchronously();
            return true;
        } catch (Exception e) {
            FidoLogger.error(TAG, "connectFromQr error: " + e);
            mWebSocket = null;
            return false;
        }
    }

    public String getDevAttestInfo() {
        // A client that needs an upgrade yields an empty string, which connectFromAk treats as no
        // token.
        if (SrpClient.getInstance(mContext).needUpgrade()) {
            FidoLogger.error(TAG, "getDevAttestInfo failed");
            return "";
        }
        String info = "";
        SecureRandom random = new SecureRandom();
        // Each attestation request carries a fresh 16-byte nonce from SecureRandom.
        byte[] challenge = new byte[16];
        random.nextBytes(challenge);
        try {
            SrpClient.getInstance(mContext).setCompatMode(false);
            AttestParam attestParam = new AttestParam.Builder()
                    .setCompatMode(false)
                    .setNonce(challenge).build();
            AttestInfo attestInfo = SrpClient.getInstance(mContext).devAttestSync(attestParam);
            // The result is JSON and only its bizToken field is used. A missing field, or any
            // exception along the way, leaves the empty string.
            JSONObject object = new JSONObject(attestInfo.getJsonResult());
            info = object.optString("bizToken", "");
        } catch (Exception e) {
            FidoLogger.error(TAG, "getDevAttestInfo error: " + e);
        }
        return info;
    }
}
