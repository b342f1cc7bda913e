/*
 * Fills one list row either with a supplied view, the dialog's banner, or with one or two app
 * columns, reusing column layouts inflated earlier. createColLayout hides every child, adds only
 * the columns still missing and shows the first cols. refreshWithView puts the supplied view at
 * index 0 and flags it, so the next init removes it before the columns are reused.
 */
package lb.moregame;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import wj.utils.R;
import wj.utils.WJUtils;

public class LBMoreGameListRowView extends LinearLayout {
    
    public LBMoreGameListRowView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    
    /**
     * True while child 0 is the view added by refreshWithView rather than a column.
     */
    private boolean isCustomizeView = false;
    
    private void init() {
        if(isCustomizeView && getChildCount() > 0) {
            removeViewAt(0);
        }
        isCustomizeView = false;
    }

    public void refreshWithView(View topView) {
        init();
        
        // With cols 0 every column is hidden and none is added, leaving only topView visible.
        createColLayout(0, 0);
        addView(topView, 0);
        
        isCustomizeView = true;
    }
    
    public void refresh(LBMoreGameData.AppInfo appInfo1, LBMoreGameData.AppInfo appInfo2, LBMoreGameApkDownloadService.DownloadBinder apkServiceBinder) {
        init();
        
        // Full screen width in portrait, half in landscape, e.g. 1080 per column on a
        // 2160-pixel-wide screen.
        int width = WJUtils.getScreenSize().x;
        boolean isLandscape = WJUtils.isLandscape();
        if(isLandscape) {
            width = width / 2;
        }
        
        int cols = 1;
        if(appInfo2 != null) {
            cols = 2;
        }
        createColLayout(cols, width);
        
        RelativeLayout colLayout1 = (RelativeLayout) getChildAt(0);
        refreshCol(colLayout1, appInfo1, apkServiceBinder);
        if(appInfo2 != null) {
            RelativeLayout colLayout2 = (RelativeLayout) getChildAt(1);
            refreshCol(colLayout2, appInfo2, apkServiceBinder);
        }
    }
    
    private void refreshCol(RelativeLayout colLayout, LBMoreGameData.AppInfo appInfo, LBMoreGameApkDownloadService.DownloadBinder apkServiceBinder) {
        TextView titleControl = (TextView) colLayout.findViewById(R.id.lbmoregame_dialog_app_title);
        TextView descControl = (TextView) colLayout.findViewById(R.id.lbmoregame_dialog_app_desc);
        LBMoreGameDownloadButton downloadButton = (LBMoreGameDownloadButton) colLayout.findViewById(R.id.lbmoregame_dialog_app_download);
        
        titleControl.setText(appInfo.getAppName());
        descControl.setText(appInfo.getAppDescription());
        
        downloadButton.init(appInfo, apkServiceBinder);
    }
    
    private void createColLayout(int cols, int width) {
        final int childCount = getChildCount();
        for(int i = 0; i < childCount; i++) {
            getChildAt(i).setVisibility(View.INVISIBLE);
        }

        LayoutInflater layoutInflater = LayoutInflater.from(getContext());
        // Only columns beyond the existing ones are inflated, so width applies to new columns;
        // columns kept from earlier calls keep the width they were added with.
        for(int i = childCount; i < cols; i++) {
            RelativeLayout colLayout = (RelativeLayout)layoutInflater.inflate(R.layout.lbmoregame_dialog_apps_list_col_layout, null);
            addView(colLayout, width, LinearLayout.LayoutParams.WRAP_CONTENT);
        }
        
        for(int i = 0; i < cols; i++) {
            getChildAt(i).setVisibility(View.VISIBLE);
        }
    }

}
