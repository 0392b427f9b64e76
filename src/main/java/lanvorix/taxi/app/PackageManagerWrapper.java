/*
 * Wraps the Context's PackageManager so that a permission check for this app, a lookup of this
 * app's own package info, and the installed-package list yield false or null instead of throwing
 * when the manager is missing or the call fails. Callers must test the results for null.
 */
package lanvorix.taxi.app;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.util.List;

public final class PackageManagerWrapper {
    private final Context context;

    public PackageManagerWrapper(Context context) {
        this.context = context;
    }

    /**
     * Returns false rather than throwing when there is no PackageManager or the lookup fails.
     */
    public boolean hasPermission(String permission) {
        PackageManager pm = this.context.getPackageManager();
        if (pm == null) {
            return false;
        }
        try {
            // The permission is checked against this app's own package name, not a package chosen
            // by the caller.
            return pm.checkPermission(permission, this.context.getPackageName()) == PackageManager.PERMISSION_GRANTED;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public PackageInfo getPackageInfo() {
        PackageManager pm = this.context.getPackageManager();
        if (pm == null) {
            return null;
        }
        try {
            return pm.getPackageInfo(context.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            return null;
        }
    }

    public List<PackageInfo> getInstalledPackages(final int flags) {
        final PackageManager pm = this.context.getPackageManager();
        if (pm == null) {
            return null;
        }
        try {
            return pm.getInstalledPackages(flags);
        } catch (final RuntimeException e) {
            return null;
        }
    }
}
