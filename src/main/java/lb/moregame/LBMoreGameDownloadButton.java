/*
 * Shows one app's download, install or launch state as a tappable button and acts on taps. init
 * attaches the entry and the service binder, and its first call sets up touch handling and a
 * once-per-second timer that calls refreshStatus; the timer is removed on detach and reposted on
 * reattach. refreshStatus derives a ButtonStatus from installed state, the APK flag and the
 * binder's ApkStatus. setStatus then switches between a lazily created ImageView with a drawable
 * per status and a lazily created ProgressWheel for Downloading. A touch release calls onClick,
 * which dispatches by status to the binder or to AppInfo and refreshes at once.
 */
package lb.moregame;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.todddavies.components.progressbar.ProgressWheel;

import wj.utils.R;
import wj.utils.WJUtils;

public class LBMoreGameDownloadButton extends FrameLayout implements View.OnClickListener, View.OnTouchListener {

    static public enum ButtonStatus {
        Unknown,
        Download,
        Downloading,
        Continue,
        Install,
        Open,
        Get,
    }
    
    /**
     * Milliseconds between status refreshes, as postDelayed expects.
     */
    private static final int REFRESH_INTERVAL_TIME = 1000;
    
    protected ImageView imageView;
    protected ProgressWheel progressWheel;
    
    protected LBMoreGameData.AppInfo appInfo;
    protected LBMoreGameApkDownloadService.DownloadBinder apkServiceBinder;
    
    /**
     * Starts as Download before any view exists; init calls setStatus explicitly because
     * refreshStatus only calls it on a change, which it would not see for Download.
     */
    protected ButtonStatus status = ButtonStatus.Download;

    public LBMoreGameDownloadButton(Context context) {
        super(context);
    }

    public LBMoreGameDownloadButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
    }
    
    private boolean isInited = false;
    /**
     * Runs once per button: creates the ImageView through setStatus, installs the touch listener
     * and starts the refresh timer.
     */
    private void init() {
        if(!isInited) {
            isInited = true;
            setStatus(ButtonStatus.Download);
            this.setOnTouchListener(this);
            
            postDelayed(onRefreshTimer, REFRESH_INTERVAL_TIME);
        }
    }
    
    /**
     * Reposts itself after each run, so it ticks every second until removeCallbacks stops it.
     */
    private Runnable onRefreshTimer = new Runnable() {
        @Override
        public void run() {
            refreshStatus();
            postDelayed(onRefreshTimer, REFRESH_INTERVAL_TIME);
        }
    };

    /** The refresh timer runs only while the button is attached, so a detached one is let go. */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if(isInited) {
            // Removing first keeps a pending post from becoming a second, parallel loop; nothing
            // is posted before init because there is no entry to refresh yet.
            removeCallbacks(onRefreshTimer);
            postDelayed(onRefreshTimer, REFRESH_INTERVAL_TIME);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        removeCallbacks(onRefreshTimer);
        super.onDetachedFromWindow();
    }

    /**
     * Can be called again when a recycled row shows another entry; the setup runs once, but the
     * new entry is refreshed at once.
     */
    public void init(LBMoreGameData.AppInfo appInfo, LBMoreGameApkDownloadService.DownloadBinder apkServiceBinder) {
        init();
        
        this.appInfo = appInfo;
        this.apkServiceBinder = apkServiceBinder;

        refreshStatus();
    }

    protected void refreshStatus() {
        if(this.appInfo == null) {
            return;
        }
        
        ButtonStatus status = ButtonStatus.Unknown;
        // Installed wins over download state: an APK that is downloaded and also installed shows
        // Open, not Install. Non-APK entries that are not installed show Get.
        if(appInfo.isAppInstalled(getContext())) {
            status = ButtonStatus.Open;
        } else if(appInfo.isUrlIsApk()) {
            LBMoreGameApkDownloadService.ApkStatus apkStatus = apkServiceBinder.getApkStatus(appInfo.getAppID(), appInfo.getAppUrl(), appInfo.getPackageName());
            if(apkStatus == LBMoreGameApkDownloadService.ApkStatus.DownloadCompleted) {
                status = ButtonStatus.Install;
            } else if(apkStatus == LBMoreGameApkDownloadService.ApkStatus.DownloadContinue) {
                status = ButtonStatus.Continue;
            } else if(apkStatus == LBMoreGameApkDownloadService.ApkStatus.Downloading) {
                status = ButtonStatus.Downloading;
            } else {
                status = ButtonStatus.Download;
            }
        } else {
            status = ButtonStatus.Get;
        }

        // setStatus runs only on a change, so the drawable is not reloaded every tick.
        if(status != this.status) {
            setStatus(status);
        }
        
        if(this.status == ButtonStatus.Downloading) {
            refreshDownloadProgress();
        }
    }
    
    private void refreshDownloadProgress() {
        // A percent of 0 or less means no progress yet, so the wheel spins; a positive percent
        // stops spinning and maps to degrees, 45% giving 360*45/100 = 162. Multiplying before
        // dividing keeps 1% at 3 instead of 0.
        int percent = apkServiceBinder.getDownloadPercent(appInfo.getAppID());
        boolean isConnectOpen = percent > 0;
        
        // Starting only when not already spinning keeps each tick from restarting the animation.
        if(!isConnectOpen && !progressWheel.isSpinning()) {
            progressWheel.setProgress(0);
            progressWheel.startSpinning();
        } else if(isConnectOpen) {
            if(progressWheel.isSpinning()) {
                progressWheel.stopSpinning();
            }
            progressWheel.setProgress(360 * percent / 100);
        }
    }

    /**
     * Unknown has no branch and leaves the views as they are; showImageButton runs before
     * setImageResource so the ImageView exists when its image is set.
     */
    protected void setStatus(ButtonStatus status) {
        this.status = status;
        if(status == ButtonStatus.Download) {
            showImageButton();
            imageView.setImageResource(R.drawable.moregame_dialog_download);
        } else if(status == ButtonStatus.Continue) {
            showImageButton();
            imageView.setImageResource(R.drawable.moregame_dialog_continue);
        } else if(status == ButtonStatus.Downloading) {
            showProgressWheel();
        } else if(status == ButtonStatus.Install) {
            showImageButton();
            imageView.setImageResource(R.drawable.moregame_dialog_install);
        } else if(status == ButtonStatus.Open) {
            showImageButton();
            imageView.setImageResource(R.drawable.moregame_dialog_open);
        } else if(status == ButtonStatus.Get) {
            showImageButton();
            imageView.setImageResource(R.drawable.moregame_dialog_get);
        }
    }
    
    public ButtonStatus getStatus() {
        return status;
    }
    
    /**
     * Creates the ImageView on first use, filling the frame; later calls only toggle visibility.
     */
    private void showImageButton() {
        if(progressWheel != null) {
            progressWheel.setVisibility(View.INVISIBLE);
        }
        
        if(imageView != null) {
            imageView.setVisibility(View.VISIBLE);
        } else {
            imageView = new ImageView(getContext());
            imageView.setBackgroundColor(Color.TRANSPARENT);
            this.addView(imageView, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        }
    }
    
    private void showProgressWheel() {
        if(imageView != null) {
            imageView.setVisibility(View.INVISIBLE);
        }
        
        if(progressWheel != null) {
            progressWheel.setVisibility(View.VISIBLE);
        } else {
            // Created once, on the first Downloading status, and reused afterwards.
            progressWheel = new ProgressWheel(getContext());
            
            int colorAlpha = 255;
            int colorRed = 0x00;
            int colorGreen = 0x99;
            int colorBlue = 0x00;
            int barWidth = WJUtils.dip2px(getContext(), 2);
            final int color = Color.argb(colorAlpha, colorRed, colorGreen, colorBlue);

            progressWheel.setBarWidth(barWidth);
            progressWheel.setBarColor(color);
            progressWheel.setContourColor(progressWheel.getRimColor());
            progressWheel.setRimWidth(barWidth);
            progressWheel.setTextColor(color);
            progressWheel.setTextSize(WJUtils.dip2px(getContext(), 8));
            progressWheel.setText("■");
            progressWheel.setSpinSpeed(10.0f);
            
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
                    LayoutParams.MATCH_PARENT, 
                    LayoutParams.MATCH_PARENT,
                    Gravity.CENTER);

            this.addView(progressWheel, params);
        }
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
        if(event.getAction() == MotionEvent.ACTION_DOWN) {
            if(imageView != null) {
                // setAlpha(int) takes 0 to 255, so 150 dims the image while pressed and 255
                // restores it.
                imageView.setAlpha(150);
            }
        } else if(event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            if(imageView != null) {
                imageView.setAlpha(255);
            }
            
            // Only a release triggers the action; a cancelled gesture just restores the alpha.
            if(event.getAction() == MotionEvent.ACTION_UP) {
                onClick(v);
            }
        }
        // Consumes every event so the whole gesture stays here; actions come from this path, not
        // from a click listener.
        return true;
    }

    @Override
    public void onClick(View v) {
        // Download and Continue both start the download through the same call; tapping while
        // Downloading cancels it.
        if(status == ButtonStatus.Download || status == ButtonStatus.Continue) {
            apkServiceBinder.startDownloadApk(appInfo.getAppID(), appInfo.getAppName());
        } else if(status == ButtonStatus.Downloading) {
            apkServiceBinder.cancelDownloadApk(appInfo.getAppID());
        } else if(status == ButtonStatus.Open) {
            appInfo.runApp(getContext());
        } else if(status == ButtonStatus.Get) {
            appInfo.openAppUrl();
        } else if(status == ButtonStatus.Install) {
            apkServiceBinder.installApk(appInfo.getAppID());
        }
        
        // Refreshes now rather than waiting up to a second for the timer.
        refreshStatus();
    }
}
