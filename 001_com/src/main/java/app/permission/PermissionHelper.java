/*
 * Checks a permission in two stages: the Context's permission check first, then the matching app
 * operation through PermissionRegistry. checkAppPermission returns 0 when allowed, -1 when the
 * permission or a package for the uid is missing, and -2 when the operation check refuses.
 * checkPermissionGranted runs it for the calling process.
 */
package app.permission;

import android.content.Context;
import android.os.Process;

import app.compat.PermissionRegistry;

public abstract class PermissionHelper {
    public static int checkAppPermission(Context context, String permission, int pid, int uid, String str) {
        String packageName;
        if (context.checkPermission(permission, pid, uid) == -1) {
            return -1;
        }
        String AppOpsMgrPermission = PermissionRegistry.permissionToOp(permission);
        // A permission with no mapped operation is decided by the first check alone.
        if (AppOpsMgrPermission == null) {
            return 0;
        }
        // With no package name given, the first package listed for the uid is checked.
        if (str == null) {
            String[] packages = context.getPackageManager().getPackagesForUid(uid);
            if (packages == null || packages.length <= 0) {
                return -1;
            }
            packageName = packages[0];
        } else {
            packageName = str;
        }
        return PermissionRegistry.checkOp(context, AppOpsMgrPermission, packageName) != 0 ? -2 : 0;
    }

    public static int checkPermissionGranted(Context context, String permission) {
        return checkAppPermission(context, permission, Process.myPid(), Process.myUid(), context.getPackageName());
    }
}
