/*
 * Drives the download service through its binder against a local ApkServer, checking status
 * changes, the files written to the app's apk folder, the progress notification and the installer
 * intent. Each test first opens the example game, so the service exists and WJUtils has an
 * activity, and stops the server afterwards. Tests that call hold() catch a download halfway, so
 * its Downloading state and partial file can be seen before release().
 */
package lb.moregame;

import static lb.moregame.ApkServer.waitUntil;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import example.ExampleRunner;
import lb.moregame.LBMoreGameApkDownloadService.ApkStatus;
import lb.moregame.LBMoreGameApkDownloadService.DownloadBinder;
import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class LBMoreGameApkDownloadServiceTest {
    private ApkServer server;
    private DownloadBinder binder;
    private File apkDir;

    @Before
    public void setUp() throws Exception {
        server = new ApkServer();
        ExampleRunner.openGame();
        // onBind is called directly; the binder is used without any ServiceConnection.
        binder = (DownloadBinder) ExampleRunner.service.onBind(new Intent());
        apkDir = new File(WJUtils.getSDCardPath("apk"));
    }

    @After
    public void tearDown() {
        // Stopping also releases any held response, so no server thread waits out its latch.
        server.stop();
    }

    private List<Notification> notifications() {
        Context app = RuntimeEnvironment.getApplication();
        // The shadow lists notifications still posted, so an empty list means the service removed
        // its progress notification.
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private static String title(Notification notification) {
        return notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString();
    }

    @Test
    public void downloadsNotifiesAndInstalls() throws Exception {
        server.hold();
        // The first status call records URL and package for id a1; later calls pass null and rely
        // on that record.
        assertEquals(ApkStatus.None, binder.getApkStatus("a1", server.url("/app.apk"), "com.example.a1"));
        binder.startDownloadApk("a1", "Game One");
        waitUntil(() -> binder.haveDownloadingTask());
        assertEquals(ApkStatus.Downloading, binder.getApkStatus("a1", null, null));
        assertEquals("Downloading", title(notifications().get(0)));
        assertEquals("Game One", notifications().get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        server.release();
        waitUntil(() -> binder.getApkStatus("a1", null, null) == ApkStatus.DownloadCompleted);
        assertEquals(100, binder.getDownloadPercent("a1"));
        File apk = new File(apkDir, "a1.apk");
        assertArrayEquals(server.apk, Files.readAllBytes(apk.toPath()));
        assertFalse(binder.haveDownloadingTask());
        assertTrue(notifications().isEmpty());

        // The installer intent is started by the service itself once the file is complete.
        Intent install = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals("application/vnd.android.package-archive", install.getType());
        assertEquals(apk.getAbsolutePath(), install.getData().getPath());
    }

    @Test
    public void cancelRemovesThePartialFile() throws Exception {
        server.hold();
        binder.getApkStatus("a1", server.url("/app.apk"), "com.example.a1");
        binder.startDownloadApk("a1", "Game One");
        // A percent above zero means the first half has arrived and the .nohttp partial is on
        // disk.
        waitUntil(() -> binder.getDownloadPercent("a1") > 0);
        assertTrue(new File(apkDir, "a1.apk.nohttp").exists());

        // Cancel arrives while the body is held; after release the rest must not complete the
        // file, and the partial is deleted.
        binder.cancelDownloadApk("a1");
        server.release();
        waitUntil(() -> !binder.haveDownloadingTask());
        assertFalse(new File(apkDir, "a1.apk.nohttp").exists());
        assertEquals(ApkStatus.None, binder.getApkStatus("a1", null, null));
        assertTrue(notifications().isEmpty());
    }

    @Test
    public void resumesAPartialFile() throws Exception {
        apkDir.mkdirs();
        // A 1000-byte prefix of the real file makes the status DownloadContinue; the resumed
        // a1.apk must equal the server's file byte for byte.
        Files.write(new File(apkDir, "a1.apk.nohttp").toPath(), Arrays.copyOf(server.apk, 1000));
        assertEquals(ApkStatus.DownloadContinue, binder.getApkStatus("a1", server.url("/app.apk"), "com.example.a1"));

        binder.startDownloadApk("a1", "Game One");
        waitUntil(() -> binder.getApkStatus("a1", null, null) == ApkStatus.DownloadCompleted);
        assertArrayEquals(server.apk, Files.readAllBytes(new File(apkDir, "a1.apk").toPath()));
    }

    @Test
    public void errorStatusEndsInNone() throws Exception {
        // ApkServer answers 404 for any path but /app.apk, so this download fails and must leave
        // status None, no file and no task.
        binder.getApkStatus("a1", server.url("/missing.apk"), "com.example.a1");
        binder.startDownloadApk("a1", "Game One");
        waitUntil(() -> binder.getApkStatus("a1", null, null) != ApkStatus.Downloading);
        assertEquals(ApkStatus.None, binder.getApkStatus("a1", null, null));
        assertFalse(new File(apkDir, "a1.apk").exists());
        assertFalse(binder.haveDownloadingTask());
    }

    @Test
    public void twoDownloadsShareOneNotificationUntilDestroyed() throws Exception {
        server.hold();
        binder.getApkStatus("a1", server.url("/app.apk"), "com.example.a1");
        binder.getApkStatus("a2", server.url("/app.apk"), "com.example.a2");
        binder.startDownloadApk("a1", "Game One");
        binder.startDownloadApk("a2", "Game Two");
        waitUntil(() -> binder.getDownloadPercent("a1") > 0 && binder.getDownloadPercent("a2") > 0);
        assertEquals(1, notifications().size());
        // Two running tasks share one notification whose title counts them.
        assertEquals("Downloading 2 games", title(notifications().get(0)));

        // onDestroy runs while both responses are held, so neither download may complete after
        // release.
        ExampleRunner.service.onDestroy();
        server.release();
        waitUntil(() -> !binder.haveDownloadingTask());
        assertEquals(ApkStatus.None, binder.getApkStatus("a1", null, null));
        assertEquals(ApkStatus.None, binder.getApkStatus("a2", null, null));
        assertTrue(notifications().isEmpty());
    }
}
