/*
 * Frames hybrid-tunnel messages as a leading type byte followed by content. The constructor parses
 * an incoming message in one of two ways. As a request, it decodes the CTAP body into a
 * make-credential or get-assertion Request. As a response, it keeps the raw bytes that follow the
 * type byte. encodeCommand and wrapCtap build outgoing frames with the CTAP type byte in front.
 */
package com.garletra.fido2.client.hybrid;

import com.garletra.fido2.param.authenticator.AuthenticatorGetAssertionRequest;
import com.garletra.fido2.param.authenticator.AuthenticatorMakeCredentialRequest;
import com.garletra.fido2.param.authenticator.Command;
import com.garletra.fido2.param.authenticator.Request;

import app.util.ByteUtils;

public class MessageProtocol {
    public enum MsgType {
        SHUTDOWN((byte) 0x00),
        CTAP((byte) 0x01),
        UPDATE((byte) 0x02);

        private final byte value;

        MsgType(byte value) {
            this.value = value;
        }

        public static MsgType[] all() {
            return new MsgType[]{SHUTDOWN, CTAP, UPDATE};
        }

        public static byte toByte(MsgType msgType) {
            return msgType.value;
        }

        /**
         * Scans the constants in order; an unrecognised byte yields null, so msgType can be null
         * after parsing.
         */
        public static MsgType fromByte(byte msgType) {
            for (MsgType msg : MsgType.values()) {
                if (msg.value == msgType) {
                    return msg;
                }
            }
            return null;
        }

        public byte getValue() {
            return value;
        }
    }

    public MsgType msgType;
    public Request request;
    /**
     * Command byte of the decoded request; it stays 0 when nothing was decoded or when decoding
     * threw, because it is set only after decode succeeds.
     */
    public byte requestKind;
    public byte[] payload;
    /**
     * On the response path this is message[1], which is also payload[0].
     */
    public byte command;

    // isRequest: true decodes an incoming CTAP request; false keeps the bytes after the type byte as payload
    public MessageProtocol(boolean isRequest, byte[] message) {
        // 数据合法性判断
        if (message == null || message.length == 0) {
            // Null or empty input leaves every field at its default, including a null msgType.
            return;
        }
        // get message type
        msgType = MsgType.fromByte(message[0]);
        //如果是的req需要进行解码
        if (isRequest) {
            // Request layout is [type, command, body...]; a two-byte frame has no body and is not
            // decoded, and an unknown command leaves request null.
            if (msgType == MsgType.CTAP && message.length > 2) {
                try {
                    byte[] ctap = new byte[message.length - 2];
                    System.arraycopy(message, 2, ctap, 0, ctap.length);
                    switch (message[1]) {
                        case Command.COMMAND_MAKE_CREDENTIAL:
                            this.request = new AuthenticatorMakeCredentialRequest();
                            ((AuthenticatorMakeCredentialRequest) request).decode(ctap);
                            this.requestKind = Command.COMMAND_MAKE_CREDENTIAL;
                            break;
                        case Command.COMMAND_GET_ASSERTION:
                            this.request = new AuthenticatorGetAssertionRequest();
                            ((AuthenticatorGetAssertionRequest) request).decode(ctap);
                            this.requestKind = Command.COMMAND_GET_ASSERTION;
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    this.request = null;
                }
            }
        } else {
            //如果是resp
            if (msgType == MsgType.CTAP && message.length > 1) {
                // The payload is everything after the type byte: {0x01, c, d} gives payload {c, d}
                // and command c.
                this.payload = new byte[message.length - 1];
                System.arraycopy(message, 1, payload, 0, payload.length);
                this.command = message[1];
            }
        }
    }

    public static byte[] encodeCommand(byte command, byte[] args) {
        byte[] msg;
        byte[] header = {MsgType.toByte(MsgType.CTAP), command};
        if (args == null) {
            // With null args the frame is only the two-byte header [CTAP type, command].
            msg = header;
        } else {
            msg = ByteUtils.concat(header, args);
        }
        return msg;
    }

    public static byte[] wrapCtap(byte[] ctapResponse) {
        // Adds only the type byte; the argument must be non-null, since its length is read.
        byte[] msg = new byte[1 + ctapResponse.length];
        msg[0] = MsgType.toByte(MsgType.CTAP);
        System.arraycopy(ctapResponse, 0, msg, 1, ctapResponse.length);
        return msg;
    }

    public MsgType getMsgType() {
        return msgType;
    }

    public Request getRequest() {
        return request;
    }

    public byte[] getPayload() {
        return payload;
    }


}
