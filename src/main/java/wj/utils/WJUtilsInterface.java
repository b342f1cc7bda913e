package wj.utils;

import android.app.Activity;

/**
 * What the host game hands to the library: the Activity that the dialog and the helpers run in.
 */
public interface WJUtilsInterface {
    /**
     * Must return a live Activity; every WJUtils helper reaches it through here.
     */
    Activity getActivity();
}
