/*
 * Inspects the more-games dialog that the example game opens: how its list lays out apps in
 * portrait and landscape, how the banner pages itself on a timer and under drags, what tapping a
 * banner image starts, and when closing stops the download service. Several views are reached by
 * child index rather than id, so these tests depend on the dialog's view order. Robolectric draws
 * no frames of its own, so banner tests pump them with runFrames.
 */
package lb.moregame;

import static lb.moregame.ApkServer.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import example.ExampleRunner;
import lb.moregame.LBMoreGameApkDownloadService.DownloadBinder;
import wj.utils.R;
import wj.utils.WJUtils;

@RunWith(RobolectricTestRunner.class)
public class LBMoreGameDialogTest {
    private final Application app = RuntimeEnvironment.getApplication();
    private Dialog dialog;

    @Before
    public void setUp() {
        ExampleRunner.openGame();
        dialog = ShadowDialog.getLatestDialog();
    }

    /** The app names of each list row after the banner row, a list a row. */
    private List<List<String>> rowNames() {
        ListView list = (ListView) dialog.findViewById(R.id.lbmoregame_dialog_listview);
        ListAdapter adapter = list.getAdapter();
        List<List<String>> rows = new ArrayList<List<String>>();
        for (int position = 1; position < adapter.getCount(); position++) {
            ViewGroup row = (ViewGroup) adapter.getView(position, null, list);
            List<String> names = new ArrayList<String>();
            for (int col = 0; col < row.getChildCount(); col++) {
                // Columns that are not VISIBLE are left out, so only shown apps are compared.
                if (row.getChildAt(col).getVisibility() == View.VISIBLE) {
                    names.add(((TextView) row.getChildAt(col).findViewById(R.id.lbmoregame_dialog_app_title)).getText().toString());
                }
            }
            rows.add(names);
        }
        return rows;
    }

    private static List<String> appNames() {
        List<String> names = new ArrayList<String>();
        // A fresh LBMoreGameData is taken to hold the entries in the order the dialog lists them.
        for (LBMoreGameData.AppInfo appInfo : new LBMoreGameData().getAppInfoList()) {
            names.add(appInfo.getAppName());
        }
        return names;
    }

    @Test
    public void portraitListsOneAppARow() {
        List<List<String>> rows = rowNames();
        List<String> names = appNames();
        // Ten single-app rows mean the data holds ten entries; landscape packs the same ten into
        // five rows.
        assertEquals(10, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            assertEquals(names.subList(i, i + 1), rows.get(i));
        }
    }

    @Test
    @Config(qualifiers = "land")
    public void landscapeListsTwoAppsARow() {
        List<List<String>> rows = rowNames();
        List<String> names = appNames();
        assertEquals(5, rows.size());
        for (int i = 0; i < rows.size(); i++) {
            // Row i must hold entries 2i and 2i+1, so row 2 shows the fifth and sixth apps.
            assertEquals(names.subList(2 * i, 2 * i + 2), rows.get(i));
        }
    }

    /**
     * Runs the main looper and draws the dialog every 16 ms, as a screen would: Robolectric draws
     * no frames, and a smooth scroll moves only when drawn.
     */
    private void runFrames(long millis) {
        View window = dialog.getWindow().getDecorView();
        // One canvas is reused for every frame; its pixels are never read.
        Canvas canvas = new Canvas(Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888));
        // 3000 ms gives 188 steps of 16 ms, running 3008 ms, slightly past the time asked.
        for (long time = 0; time < millis; time += 16) {
            ExampleRunner.idle(16);
            window.draw(canvas);
        }
    }

    @Test
    public void bannerAdvancesEveryThreeSecondsAndWraps() {
        LBMoreGameBannerView banner = (LBMoreGameBannerView) dialog.findViewById(R.id.lbmoregame_dialog_banner_scrollview);
        // The banner parent's third child is taken as the bar of page dots.
        LinearLayout pageBar = (LinearLayout) ((ViewGroup) banner.getParent()).getChildAt(2);
        assertEquals(3, pageBar.getChildCount());
        int firstPageX = banner.getScrollX();
        // Each page is the screen width plus 2 pixels wide, so page n sits n times that past the
        // first page.
        int pageWidth = WJUtils.getScreenSize().x + 2;
        // Three 3-second waits reach pages 1 and 2 and then wrap to page 0, with only the current
        // page's dot white.
        for (int page : new int[] {1, 2, 0}) {
            runFrames(3000);
            for (int dot = 0; dot < 3; dot++) {
                int image = shadowOf(((ImageView) pageBar.getChildAt(dot)).getDrawable()).getCreatedFromResId();
                assertEquals(dot == page ? R.drawable.moregame_dot_white : R.drawable.moregame_dot_gray, image);
            }
            assertEquals(firstPageX + page * pageWidth, banner.getScrollX());
        }
    }

    @Test
    public void bannerDragOverThirtyDpMovesOnePageAndAShorterOneSnapsBack() {
        LBMoreGameBannerView banner = (LBMoreGameBannerView) dialog.findViewById(R.id.lbmoregame_dialog_banner_scrollview);
        int firstPageX = banner.getScrollX();
        // 25 pixels falls short of the threshold and snaps back; 60 pixels passes it and moves one
        // page.
        drag(banner, 25);
        assertEquals(firstPageX, banner.getScrollX());
        drag(banner, 60);
        assertEquals(firstPageX + WJUtils.getScreenSize().x + 2, banner.getScrollX());
        drag(banner, -60);
        assertEquals(firstPageX, banner.getScrollX());
    }

    /** Drags the banner leftwards by dx pixels (rightwards when negative), then lets it settle. */
    private void drag(View banner, int dx) {
        long now = SystemClock.uptimeMillis();
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 200, 50, 0));
        // The finger moves in five even steps 20 ms apart: for dx 60 it passes x 188, 176, 164,
        // 152 and 140.
        for (int step = 1; step <= 5; step++) {
            banner.dispatchTouchEvent(MotionEvent.obtain(now, now + step * 20, MotionEvent.ACTION_MOVE, 200 - dx * step / 5, 50, 0));
        }
        banner.dispatchTouchEvent(MotionEvent.obtain(now, now + 120, MotionEvent.ACTION_UP, 200 - dx, 50, 0));
        // A second of frames lets the snap scroll finish before the position is read.
        runFrames(1000);
    }

    @Test
    public void bannerImageTapDoesWhatItsButtonDoes() {
        LBMoreGameBannerView banner = (LBMoreGameBannerView) dialog.findViewById(R.id.lbmoregame_dialog_banner_scrollview);
        // The banner's first child's second child is taken as the strip of pages; the click goes
        // to the first child of its second page.
        ViewGroup strip = (ViewGroup) ((ViewGroup) banner.getChildAt(0)).getChildAt(1);
        ((ViewGroup) strip.getChildAt(1)).getChildAt(0).performClick();
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        // This is the browser intent the web entry's button sends in LBMoreGameDownloadButtonTest.
        assertEquals("http://cn.bing.com", browser.getDataString());
    }

    @Test
    public void closeButtonDismissesAndStopsTheService() {
        dialog.findViewById(R.id.lbmoregame_dialog_close_button).performClick();
        assertFalse(dialog.isShowing());
        // With no download running, closing records a stop of the service's component.
        assertEquals(LBMoreGameApkDownloadService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    @Test
    public void closeKeepsTheServiceWhileADownloadRuns() throws Exception {
        ApkServer server = new ApkServer();
        server.hold();
        DownloadBinder binder = (DownloadBinder) ExampleRunner.service.onBind(new Intent());
        binder.getApkStatus("d1", server.url("/app.apk"), "com.example.d1");
        binder.startDownloadApk("d1", "Game One");
        waitUntil(() -> binder.haveDownloadingTask());

        LBMoreGameDialog.close();
        assertFalse(dialog.isShowing());
        // No stop is recorded while the download task still runs.
        assertNull(shadowOf(app).getNextStoppedService());
        server.release();
        waitUntil(() -> !binder.haveDownloadingTask());
        // The download still finishes after the dialog is gone.
        assertTrue(new File(WJUtils.getSDCardPath("apk"), "d1.apk").exists());
        server.stop();
    }
}
