package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;

import lb.moregame.LBMoreGameApkDownloadService;
import lb.moregame.LBMoreGameDownloadButton;
import wj.utils.R;

/**
 * Runs the example game under Robolectric, which plays the system: it creates, starts and binds
 * the download service when the dialog asks for it, and knows the game as the launcher activity.
 * Prints the list's rows and writes the dialog to target/moregame-dialog.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ExampleRunner {

    /**
     * Static so tests can reach the very service instance whose binder the dialog is handed.
     */
    public static LBMoreGameApkDownloadService service;

    /** Opens the game, which opens the dialog, and serves the download service it asks for. */
    public static ExampleGameActivity openGame() {
        Application app = RuntimeEnvironment.getApplication();
        ComponentName launcher = new ComponentName(app, ExampleGameActivity.class);
        ShadowPackageManager packageManager = shadowOf(app.getPackageManager());
        // Registers the game under MAIN with the LAUNCHER category, so the package manager lists
        // it as the launcher activity.
        packageManager.addActivityIfNotPresent(launcher);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        packageManager.addIntentFilterForActivity(launcher, filter);

        // The service is created and its binder registered before the dialog binds; it is started
        // once the dialog has asked, and the dialog's posted binding then connects to it.
        Intent intent = new Intent(app, LBMoreGameApkDownloadService.class);
        ServiceController<LBMoreGameApkDownloadService> controller = Robolectric.buildService(LBMoreGameApkDownloadService.class, intent).create();
        service = controller.get();
        // Maps this intent to the service's own binder, so a bindService with it connects to this
        // instance instead of finding nothing.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));

        ActivityController<ExampleGameActivity> game = Robolectric.buildActivity(ExampleGameActivity.class).create();
        controller.startCommand(0, 1);
        game.start().resume().visible();
        // Lets the dialog's posted binding and first layout run on the main looper before the game
        // is returned.
        idle(500);
        return game.get();
    }

    public static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void run() throws Exception {
        openGame();
        // Three more seconds of main-looper time, so posted work settles before the rows are read.
        idle(3000);

        ListView list = (ListView) ShadowDialog.getLatestDialog().findViewById(R.id.lbmoregame_dialog_listview);
        // Starts at 1: position 0 is the banner row, which holds no app cells.
        for (int position = 1; position < list.getAdapter().getCount(); position++) {
            ViewGroup row = (ViewGroup) list.getAdapter().getView(position, null, list);
            StringBuilder line = new StringBuilder("row " + position + ":");
            for (int col = 0; col < row.getChildCount(); col++) {
                View colView = row.getChildAt(col);
                TextView title = (TextView) colView.findViewById(R.id.lbmoregame_dialog_app_title);
                LBMoreGameDownloadButton button = (LBMoreGameDownloadButton) colView.findViewById(R.id.lbmoregame_dialog_app_download);
                line.append("  ").append(title.getText()).append(" [").append(button.getStatus()).append("]");
            }
            System.out.println(line);
        }

        View window = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // createBitmap throws on a zero width or height, so the dialog must already be laid out.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(bitmap));
        // Relative to the working directory; the target folder must exist or FileOutputStream
        // throws.
        File png = new File("target/moregame-dialog.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("dialog " + window.getWidth() + "x" + window.getHeight() + " written to " + png.getAbsolutePath());
    }
}
