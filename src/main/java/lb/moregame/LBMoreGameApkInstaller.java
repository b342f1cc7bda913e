/*
 * Keeps a snapshot of installed package names and hands a downloaded APK to the system installer.
 * isAppInstalled answers from that snapshot only, so it reports false for everything until
 * refreshPackageList has run, and misses installs made since the last refresh.
 */
package lb.moregame;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;

import java.io.File;
import java.util.HashSet;
import java.util.Set;

public class LBMoreGameApkInstaller {
    private static Set<String> installedPackages = new HashSet<String>();

    public static void refreshPackageList(Context context) {
        Set<String> packages = new HashSet<String>();
        for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
            packages.add(info.packageName);
        }
        installedPackages = packages;
    }

    public static boolean isAppInstalled(String packageName) {
        return installedPackages.contains(packageName);
    }

    public static void installApk(Context context, String filePath, String packageName) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), "application/vnd.android.package-archive");
        // Starting an activity from a Context that is not an Activity requires this flag.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
