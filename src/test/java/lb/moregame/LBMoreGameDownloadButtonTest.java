/*
 * Checks the status a download button shows for one app entry and what a tap then does: open an
 * installed game, open a browser for a web entry, install a whole file, resume a partial one, or
 * start and cancel a download. Each button is attached to the example game's window and given the
 * service's binder; entries point at the local ApkServer, and files written into the app's apk
 * folder beforehand pick the state.
 */
package lb.moregame;

import static lb.moregame.ApkServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import example.ExampleGameActivity;
import example.ExampleRunner;
import lb.moregame.LBMoreGameApkDownloadService.DownloadBinder;
import lb.moregame.LBMoreGameDownloadButton.ButtonStatus;
import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class LBMoreGameDownloadButtonTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private ApkServer server;
    private ExampleGameActivity game;
    private DownloadBinder binder;
    private File apkDir;

    @Before
    public void setUp() throws Exception {
        server = new ApkServer();
        game = ExampleRunner.openGame();
        binder = (DownloadBinder) ExampleRunner.service.onBind(new Intent());
        apkDir = new File(WJUtils.getSDCardPath("apk"));
        // Made here because tests write files into it before any download runs.
        apkDir.mkdirs();
    }

    @After
    public void tearDown() {
        server.stop();
    }

    /** An APK entry of LBMoreGameData, under an id of its own and pointed at the local server. */
    private LBMoreGameData.AppInfo apkEntry(String appId) {
        // Entry 0 serves as the APK template; its launch package is the one the installed-app test
        // registers.
        LBMoreGameData.AppInfo appInfo = new LBMoreGameData().getAppInfoList().get(0);
        // A new id keeps file names like b1.apk apart; only the id and URL are changed.
        appInfo.setAppID(appId);
        appInfo.setAppUrl(server.url("/app.apk"));
        return appInfo;
    }

    private LBMoreGameDownloadButton button(LBMoreGameData.AppInfo appInfo) {
        LBMoreGameDownloadButton button = new LBMoreGameDownloadButton(game);
        game.addContentView(button, new ViewGroup.LayoutParams(80, 28)); // its refresh timer runs once attached
        button.init(appInfo, binder);
        return button;
    }

    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // A down and an up at one point inside the 80 by 28 view are delivered through touch
        // dispatch as a tap.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 1, 1, 0));
    }

    @Test
    public void installedAppOpensItsLaunchActivity() {
        PackageInfo installed = new PackageInfo();
        installed.packageName = "com.libii.royalpony";
        shadowOf(app.getPackageManager()).installPackage(installed);
        // The installer only reads its cached set, so the shadow install counts only after this
        // refresh.
        LBMoreGameApkInstaller.refreshPackageList(app);

        LBMoreGameDownloadButton button = button(apkEntry("b1"));
        assertEquals(ButtonStatus.Open, button.getStatus());
        tap(button);
        Intent launch = shadowOf(app).getNextStartedActivity();
        assertEquals("com.libii.royalpony", launch.getComponent().getPackageName());
        assertEquals("com.libii.royalpony.UnityPlayerNativeActivity", launch.getComponent().getClassName());
    }

    @Test
    public void webEntryOpensTheBrowser() {
        // Entry 6 is taken as a web entry: it shows Get and a tap opens the browser instead of
        // downloading.
        LBMoreGameDownloadButton button = button(new LBMoreGameData().getAppInfoList().get(6));
        assertEquals(ButtonStatus.Get, button.getStatus());
        tap(button);
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("http://cn.bing.com", browser.getDataString());
    }

    @Test
    public void wholeFileInstalls() throws Exception {
        // A complete b1.apk makes the status Install without any download.
        Files.write(new File(apkDir, "b1.apk").toPath(), server.apk);
        LBMoreGameDownloadButton button = button(apkEntry("b1"));
        assertEquals(ButtonStatus.Install, button.getStatus());
        tap(button);
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(new File(apkDir, "b1.apk").getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void partialFileContinuesUntilInstall() throws Exception {
        // A 5000-byte .nohttp partial makes the status Continue; the tap resumes it until the
        // button shows Install.
        Files.write(new File(apkDir, "b1.apk.nohttp").toPath(), Arrays.copyOf(server.apk, 5000));
        LBMoreGameDownloadButton button = button(apkEntry("b1"));
        assertEquals(ButtonStatus.Continue, button.getStatus());
        tap(button);
        // The status turns to Downloading on the tap itself, before any bytes arrive.
        assertEquals(ButtonStatus.Downloading, button.getStatus());
        waitUntil(() -> button.getStatus() == ButtonStatus.Install);
    }

    @Test
    public void downloadTapsStartAndCancel() throws Exception {
        server.hold();
        LBMoreGameDownloadButton button = button(apkEntry("b1"));
        assertEquals(ButtonStatus.Download, button.getStatus());
        tap(button);
        assertEquals(ButtonStatus.Downloading, button.getStatus());
        waitUntil(() -> binder.haveDownloadingTask());

        // A second tap while downloading cancels, showing Download at once; only then is the held
        // response released, and the partial file must be gone.
        tap(button);
        assertEquals(ButtonStatus.Download, button.getStatus());
        server.release();
        waitUntil(() -> !binder.haveDownloadingTask());
        assertFalse(new File(apkDir, "b1.apk.nohttp").exists());
        assertEquals(ButtonStatus.Download, button.getStatus());
    }
}
