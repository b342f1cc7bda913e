/*
 * Shows the more-games list as a full-screen dialog, keeping at most one open through a static
 * field. onCreate sizes the window to the screen, inflates the top banner, refreshes the
 * installed-package list and builds LBMoreGameData. It then starts and binds
 * LBMoreGameApkDownloadService; the banner and list are built only in onServiceConnected, because
 * every row and banner button needs the service binder. dismiss stops the service when it has no
 * downloading task, unbinds, and clears the static field. The adapter puts the banner in row 0 and
 * app entries below it, one per row in portrait and two in landscape.
 */
package lb.moregame;

import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Point;
import android.os.Bundle;
import android.os.IBinder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;

import wj.utils.R;
import wj.utils.WJUtils;
import wj.utils.WJUtilsInterface;

public class LBMoreGameDialog extends Dialog {

    private LBMoreGameData moregameData;

    private static LBMoreGameDialog dialog = null;

    /**
     * Dismisses any dialog already open before creating the new one; always returns true.
     */
    public static boolean show(WJUtilsInterface utils, String defUrl) {
        close();
        dialog = new LBMoreGameDialog(utils);
        dialog.show();
        return true;
    }

    public static void close() {
        if(dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
    }

    public LBMoreGameDialog(WJUtilsInterface utils) {
        super(utils.getActivity(), R.style.lbmoregame_dialog_style);
    }

    private ListView mainListView;
    
    private RelativeLayout topBannerLayout;
    
    /**
     * Connected follows the service callbacks, while bound records that bindService succeeded and
     * an unbind is still owed; binding can succeed well before the connection arrives.
     */
    private boolean apkDownloadServiceConnected;
    private boolean apkDownloadServiceBound;
    protected LBMoreGameApkDownloadService.DownloadBinder apkServiceBinder;
    private ServiceConnection apkDownloadServiceConnect = new ServiceConnection() {
        
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            apkDownloadServiceConnected = true;
            apkServiceBinder = (LBMoreGameApkDownloadService.DownloadBinder) service;
            // The binder is initialised before initUI because the banner and row buttons query it
            // as soon as they are built.
            apkServiceBinder.init(getContext());
            initUI();
        }
        
        @Override
        public void onServiceDisconnected(ComponentName name) {
            apkDownloadServiceConnected = false;
            
        }
    };
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.lbmoregame_dialog_layout);
        
        Window win = getWindow();
        WindowManager.LayoutParams params = win.getAttributes();
        Point size = WJUtils.getScreenSize();
        params.width = size.x;
        params.height = size.y;
        win.setAttributes(params);
        
        setCanceledOnTouchOutside(false);

        topBannerLayout = (RelativeLayout) LayoutInflater.from(getContext()).inflate(R.layout.lbmoregame_dialog_top_banner_layout, null);
        
        ImageButton closeButton = (ImageButton) topBannerLayout.findViewById(R.id.lbmoregame_dialog_close_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        
        // Refreshed before the data is built so the installed checks made by the buttons reflect
        // current installs.
        LBMoreGameApkInstaller.refreshPackageList(getContext());
        
        moregameData = new LBMoreGameData();

        Intent bindIntent = new Intent(getContext(), LBMoreGameApkDownloadService.class);
        // Starting as well as binding lets the service keep running after dismiss unbinds it, so a
        // running download survives the dialog closing; dismiss stops it otherwise.
        getContext().startService(bindIntent); // 启动服务
        apkDownloadServiceBound = getContext().bindService(bindIntent, apkDownloadServiceConnect, Context.BIND_AUTO_CREATE); // 绑定服务，连接后初始化界面
    }
    
    private void initUI() {
        initBanner();
        initMainListView();
    }
    
    @Override
    public void dismiss() {
        // The binder exists only after connection, so the downloading check is skipped before
        // then.
        if(apkDownloadServiceConnected) {
            if(!apkServiceBinder.haveDownloadingTask()) {
                getContext().stopService(new Intent(getContext(), LBMoreGameApkDownloadService.class));
            }
        }
        // Released whether or not the service has connected yet, so no late connection builds
        // the list on a closed dialog.
        if(apkDownloadServiceBound) {
            apkDownloadServiceBound = false;
            getContext().unbindService(apkDownloadServiceConnect);
        }
        
        super.dismiss();
        // Cleared here as well as in close, because the close button calls dismiss directly.
        dialog = null;
    }
    
    private void initBanner() {
        LBMoreGameBannerView bannerView = (LBMoreGameBannerView) topBannerLayout.findViewById(R.id.lbmoregame_dialog_banner_scrollview);
        bannerView.initBanner(moregameData.getBannerInfoList(), apkServiceBinder);
    }
    
    private void initMainListView() {
        mainListView = (ListView) findViewById(R.id.lbmoregame_dialog_listview);
        mainListView.setAdapter(new MainListViewAdapter(getContext()));
    }
    
    public class MainListViewAdapter extends BaseAdapter {
        private LayoutInflater mInflater;

        MainListViewAdapter(Context context) {
            mInflater = LayoutInflater.from(context);
        }

        @Override
        public boolean isEnabled(int position) {
            // No row is selectable; all interaction goes through the buttons inside rows.
            return false;
        }

        @Override
        public int getCount() {
            // Example: ten entries give 11 rows in portrait and ceil(10/2) + 1 = 6 in landscape;
            // nine entries also give 6 in landscape, the last row holding one app.
            int count = moregameData.getAppInfoList().size();
            if(WJUtils.isLandscape()) {
                // 横向时两个一行
                count = (int) Math.ceil(count / 2.0);
            }
            count++; // 多一个顶部banner
            return count;
        }

        @Override
        public Object getItem(int position) {
            // Landscape row p starts at entry (p-1)*2, so row 3 shows entries 4 and 5; portrait
            // row p shows entry p-1.
            return position == 0 ? null : (WJUtils.isLandscape() ? moregameData.getAppInfoList().get((position-1) * 2) : moregameData.getAppInfoList().get(position-1));
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            if (convertView == null) {
                // Rows are recycled; the row view clears whatever it showed before, including the
                // banner.
                convertView = mInflater.inflate(R.layout.lbmoregame_dialog_apps_list_row_layout, null);
            }

            LBMoreGameListRowView rowView = (LBMoreGameListRowView) convertView;
            if(position == 0) {
                rowView.refreshWithView(topBannerLayout);
            } else {
                LBMoreGameData.AppInfo appInfo1 = (LBMoreGameData.AppInfo) getItem(position);
                LBMoreGameData.AppInfo appInfo2 = null;
                if(WJUtils.isLandscape()) {
                    int index = (position-1) * 2 + 1;
                    // Guards the last landscape row when the count is odd: with nine entries row 5
                    // would need index 9, so appInfo2 stays null and the row shows one column.
                    if(index < moregameData.getAppInfoList().size()) {
                        appInfo2 = moregameData.getAppInfoList().get(index);
                    }
                }
                rowView.refresh(appInfo1, appInfo2, apkServiceBinder);
            }
            
            
            return convertView;
        }
    }
}
