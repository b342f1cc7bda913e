package example;

import android.app.Activity;
import android.os.Bundle;

import lb.moregame.LBMoreGameDialog;
import wj.utils.WJUtils;
import wj.utils.WJUtilsInterface;

/**
 * The game's part: it hands itself to WJUtils, then opens the "more games" dialog.
 */
public class ExampleGameActivity extends Activity implements WJUtilsInterface {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the dialog opens: WJUtils reaches the Activity only through this
        // interface, and it is null until set.
        WJUtils.setUtilsInterface(this);
        LBMoreGameDialog.show(this, "http://moregame.studio.example/");
    }

    @Override
    public Activity getActivity() {
        return this;
    }
}
