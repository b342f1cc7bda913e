/*
 * Static helpers that reach the host game's Activity through the interface registered by
 * setUtilsInterface, used to open links, read screen size and orientation, and name a per-app
 * folder on external storage. Each helper except the two unit conversions goes through
 * getActivity, so calling it before registration throws NullPointerException.
 */
package wj.utils;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Environment;

import java.io.File;

public class WJUtils {
    private static WJUtilsInterface utilsInterface;

    /**
     * The host calls this before it opens the dialog.
     */
    public static void setUtilsInterface(WJUtilsInterface utils) {
        utilsInterface = utils;
    }

    private static Activity getActivity() {
        return utilsInterface.getActivity();
    }

    public static void openURL(String url) {
        getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }

    public static Point getScreenSize() {
        Point size = new Point();
        getActivity().getWindowManager().getDefaultDisplay().getSize(size);
        return size;
    }

    public static boolean isLandscape() {
        return getActivity().getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
    }

    public static int dip2px(Context context, float dpValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        // Adding 0.5 before the int cast rounds positive results to the nearest pixel: 11 dp at
        // density 1.5 is 16.5, plus 0.5 gives 17.
        return (int) (dpValue * scale + 0.5f);
    }

    public static int px2dip(Context context, float pxValue) {
        final float scale = context.getResources().getDisplayMetrics().density;
        return (int) (pxValue / scale + 0.5f);
    }

    /**
     * The folder of that name kept for the host app on external storage.
     */
    public static String getSDCardPath(String name) {
        // The path is only built; the folder is not created here.
        File dir = new File(Environment.getExternalStorageDirectory(), getActivity().getPackageName() + "/" + name);
        return dir.getAbsolutePath();
    }
}
