// Stand-in for the vendor framework's client of the secure-chip FIDO daemon (android.vendor.fido).
// There is no chip here: each command goes to the project's own software authenticator
// (app.fido.daemon.FidoCaProxy -> AkProcessor), which drops the first (target) byte as the daemon
// does. The TA key is the one cryptoeng writes (cryptoeng.CryptoengClient, type 9025). The chip
// keeps discoverable passkeys on the passkey target (0x0F), so its getInfo there says rk; the
// software authenticator, built with DefaultAuthenticatorInfo, keeps its own answer elsewhere.
package android.vendor.fido;

import android.util.Log;

import app.fido.daemon.FidoCaProxy;
import app.util.ByteUtils;
import app.fido2.AbstractFido2Application;

import co.nstant.in.cbor.CborException;

import com.garletra.fido2.param.authenticator.AuthenticatorGetInfoResponse;

public class FidoDaemonManager {
    private static final FidoDaemonManager INSTANCE = new FidoDaemonManager();

    /** Set by the cryptoeng stand-in once it has written the TA key. */
    public static volatile boolean taKeyWritten = false;

    public static FidoDaemonManager c() {
        return INSTANCE;
    }

    /** Executes one command: target byte, command byte, CBOR body. */
    public byte[] b(byte[] command) {
        Log.i("FidoDaemonManager", "execute " + ByteUtils.toHex(command));
        byte[] passkeyReply = PasskeyCommands.execute(command); // 0F 50/51/61: passkey export, import, delete
        if (passkeyReply != null) return passkeyReply;
        // A TA makes or finds its credential key within commands 1 and 2 of any target (the user
        // check came before, as the uvt in the request). The software authenticator splits this
        // in two, so its own pre step (0x78/0x79) runs here first, as KeystoreAuthenticator sends it.
        if (command.length > 2 && (command[1] == 1 || command[1] == 2)) {
            byte[] pre = command.clone();
            pre[1] = (byte) (command[1] == 1 ? 0x78 : 0x79);
            byte[] preReply = FidoCaProxy.getInstance(AbstractFido2Application.getAppContext()).sendCommand(pre);
            if (preReply == null || preReply.length == 0 || preReply[0] != 0) return preReply;
        }
        byte[] reply = FidoCaProxy.getInstance(AbstractFido2Application.getAppContext()).sendCommand(command);
        if (command.length >= 2 && command[0] == 0x0F && command[1] == 4 && reply != null && reply.length > 1 && reply[0] == 0) {
            AuthenticatorGetInfoResponse info = new AuthenticatorGetInfoResponse();
            info.decode(reply);
            info.object.option.rk = true;
            try {
                return info.encode();
            } catch (CborException e) {
                throw new IllegalStateException(e);
            }
        }
        return reply;
    }

    /** Write-key check sum: ff 03 ff means the TA takes its key from the provisioning server. */
    public byte[] a() {
        return new byte[]{-1, 3, -1};
    }

    /** Key status: 0 when the TA key exists. */
    public int d() {
        return taKeyWritten ? 0 : 1;
    }
}
