// Stand-in for the vendor framework's client of the secure-chip FIDO daemon (android.vendor.fido).
// There is no chip here: each command goes to the project's own software authenticator
// (app.fido.daemon.FidoCaProxy -> AkProcessor), which drops the first (target) byte as the daemon
// does. The TA key is the one cryptoeng writes (cryptoeng.CryptoengClient, type 9025).
package android.vendor.fido;

import android.util.Log;

import co.nstant.in.cbor.CborDecoder;
import co.nstant.in.cbor.model.DataItem;
import co.nstant.in.cbor.model.Map;
import co.nstant.in.cbor.model.UnicodeString;
import co.nstant.in.cbor.model.UnsignedInteger;

import java.util.Arrays;

import app.fido.daemon.FidoCaProxy;
import app.util.ByteUtils;
import app.fido2.AbstractFido2Application;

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
        // The device-key TAs (target 1 GMKeyID, 9 GMKeyIDCert) make and use their key without a
        // user check: their commands 1 and 2 first run the authenticator's own pre step (0x78/0x79).
        // So does an account binding (AccountAuthenticator): a registration whose rp has gmuvm NONE (512).
        if (command.length > 2 && (command[1] == 1 || command[1] == 2)
                && (command[0] == 1 || command[0] == 9 || command[0] == 0x0F || command[1] == 1 && noUserCheck(command))) {
            byte[] pre = command.clone();
            pre[1] = (byte) (command[1] == 1 ? 0x78 : 0x79);
            byte[] preReply = FidoCaProxy.getInstance(AbstractFido2Application.getAppContext()).sendCommand(pre);
            if (preReply == null || preReply.length == 0 || preReply[0] != 0) return preReply;
        }
        return FidoCaProxy.getInstance(AbstractFido2Application.getAppContext()).sendCommand(command);
    }

    private static boolean noUserCheck(byte[] command) {
        try {
            Map body = (Map) CborDecoder.decode(Arrays.copyOfRange(command, 2, command.length)).get(0);
            DataItem vum = ((Map) body.get(new UnsignedInteger(2))).get(new UnicodeString("gmuvm"));
            return vum instanceof UnsignedInteger && ((UnsignedInteger) vum).getValue().intValue() == 512;
        } catch (Exception e) {
            return false;
        }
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
