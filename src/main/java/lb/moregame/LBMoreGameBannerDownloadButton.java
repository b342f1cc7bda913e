package lb.moregame;

import android.content.Context;

/**
 * The download button that each banner page carries in its corner.
 */
public class LBMoreGameBannerDownloadButton extends LBMoreGameDownloadButton {

    public LBMoreGameBannerDownloadButton(Context context) {
        // Builds the same button as its parent; only the type differs.
        super(context);
    }
}
