/*
 * Checks that AppInfo splits a launch URL at its bar into package and activity names, and that a
 * URL with no bar leaves both null instead of using the whole string as the package.
 */
package lb.moregame;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class LBMoreGameDataTest {

    @Test
    public void launchUrlSplitsPackageAndActivity() {
        LBMoreGameData.AppInfo appInfo = new LBMoreGameData.AppInfo();
        appInfo.setLaunchUrl("com.example.game|com.example.game.MainActivity");
        assertEquals("com.example.game", appInfo.getPackageName());
        assertEquals("com.example.game.MainActivity", appInfo.getActivityName());

        LBMoreGameData.AppInfo noActivity = new LBMoreGameData.AppInfo();
        noActivity.setLaunchUrl("com.example.game");
        assertNull(noActivity.getPackageName());
        assertNull(noActivity.getActivityName());
    }
}
