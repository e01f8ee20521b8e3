/*
 * Combines a runtime permission check with the matching app-op check for a given process, uid and
 * package, and returns at the first outcome. checkSelfPermissionAndOp applies the check to the
 * calling app itself.
 */
package app.permission;

import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Process;

import androidx.core.app.AppOpsManagerCompat;
import androidx.core.util.ObjectsCompat;

public abstract class PermissionChecker {
    /**
     * Returns 0 when granted, -1 when the permission is denied and -2 when the app op is denied.
     */
    public static int checkPermissionAndOp(Context context, String permission, int pid, int uid, String packageName) {
        int opResult;
        int result;
        if (context.checkPermission(permission, pid, uid) == PackageManager.PERMISSION_DENIED) {
            return -1;
        }
        // A permission with no associated app op is decided by the runtime check alone.
        String op = AppOpsManagerCompat.permissionToOp(permission);
        if (op == null) {
            return 0;
        }
        if (packageName == null) {
            // If no package is given, the first package registered for the uid is used. A uid with
            // no packages counts as a denied permission.
            String[] packagesForUid = context.getPackageManager().getPackagesForUid(uid);
            if (packagesForUid == null || packagesForUid.length <= 0) {
                return -1;
            }
            packageName = packagesForUid[0];
        }
        boolean isSelf = true;
        int myUid = Process.myUid();
        String myPackageName = context.getPackageName();
        // checkOrNoteProxyOp is used only when both the uid and the package are the app's own.
        // checkSelfPermissionAndOp always takes that path.
        if (myUid != uid || !ObjectsCompat.equals(myPackageName, packageName)) {
            isSelf = false;
        }
        if (isSelf) {
            opResult = AppOpsManagerCompat.checkOrNoteProxyOp(context, uid, op, packageName);
        } else {
            opResult = AppOpsManagerCompat.noteProxyOp(context, op, packageName);
        }
        // Any mode other than allowed maps to the app-op-denied result.
        if (opResult == AppOpsManagerCompat.MODE_ALLOWED) {
            result = 0;
        } else {
            result = -2;
        }
        return result;
    }

    public static int checkSelfPermissionAndOp(Context context, String permission) {
        return checkPermissionAndOp(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
