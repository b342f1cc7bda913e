/*
 * Downloads app APK files through a NoHttp download queue and hands each finished file to
 * LBMoreGameApkInstaller, with clients driving it through the binder. Per-app state sits in a map
 * keyed by app id, while queue callbacks find entries by the numeric index passed as the queue's
 * "what". Clients must start the service so onStartCommand creates the queue and APK directory,
 * bind, call init with a Context, call getApkStatus to register an app, and only then call
 * startDownloadApk. One ongoing notification lists the apps whose downloads have connected.
 */
package lb.moregame;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.IBinder;

import com.yolanda.nohttp.Headers;
import com.yolanda.nohttp.NoHttp;
import com.yolanda.nohttp.download.DownloadListener;
import com.yolanda.nohttp.download.DownloadQueue;
import com.yolanda.nohttp.download.DownloadRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import wj.utils.R;
import wj.utils.WJLog;
import wj.utils.WJUtils;

public class LBMoreGameApkDownloadService extends Service {

    /**
     * Init means the file on disk has not been checked yet; None means nothing usable exists;
     * DownloadContinue means a partial file can be resumed; DownloadCompleted means a full file
     * exists; Downloading means the request is queued or running.
     */
    public static enum ApkStatus {Init, None, DownloadCompleted, DownloadContinue, Downloading}

    public static class DownloadInfo {
        /**
         * Doubles as the "what" id given to the download queue, so listener callbacks can map back
         * to this entry.
         */
        public int index;
        public int percent;

        public String appName;
        public String packageName;

        public DownloadRequest downloadRequest;
        public ApkStatus apkStatus = ApkStatus.Init;

        /**
         * Set once the queue reports the connection started; until then getDownloadPercent reports
         * 0 rather than any stale percent.
         */
        public boolean isConnectOpened;
    }

    /**
     * All methods read and change the outer service's map, queue and notification list, and assume
     * init(Context) has run before any callback fires.
     */
    public class DownloadBinder extends Binder {
        private DownloadRequest createDownloadRequest(String appId, String url) {
            // The saved file is named after the app id, so two ids never share a file, and the
            // same id always reuses the same partial file.
            String fileName = appId + ".apk";
            return NoHttp.createDownloadRequest(url, apkPath, fileName, true, false);
        }

        /**
         * The url and package name are used only when the app id is first seen; later calls with
         * other values keep the original request.
         */
        private DownloadInfo initDownloadInfo(String appId, String url, String packageName) {
            DownloadInfo downloadInfo = downloadInfoMap.get(appId);
            if (downloadInfo == null) {
                downloadInfo = new DownloadInfo();
                // Taken before the put, so the first entry gets -1, the second 0, the third 1; the
                // map only grows, so each index stays unique.
                downloadInfo.index = downloadInfoMap.size() - 1;
                downloadInfo.packageName = packageName;
                downloadInfoMap.put(appId, downloadInfo);

                downloadInfo.downloadRequest = createDownloadRequest(appId, url);
            }

            // The disk is rechecked only in these states, so a running download (Downloading) or a
            // None status is left as is.
            if (downloadInfo.apkStatus == ApkStatus.Init || downloadInfo.apkStatus == ApkStatus.DownloadCompleted
                    || downloadInfo.apkStatus == ApkStatus.DownloadContinue) {
                // 1: partially downloaded file exists, 2: file fully downloaded
                int beforeStatus = downloadInfo.downloadRequest.checkBeforeStatus();
                switch (beforeStatus) {
                    case 1:
                        downloadInfo.apkStatus = ApkStatus.DownloadContinue;
                        break;
                    case 2:
                        downloadInfo.apkStatus = ApkStatus.DownloadCompleted;
                        break;
                    default:
                        downloadInfo.apkStatus = ApkStatus.None;
                        break;
                }
            }

            return downloadInfo;
        }

        private DownloadInfo findDownloadInfo(String appId) {
            return downloadInfoMap.get(appId);
        }

        /**
         * Linear scan over every entry, because the map is keyed by app id and callbacks only know
         * the index.
         */
        private DownloadInfo findDownloadInfo(int index) {
            Collection<DownloadInfo> values = downloadInfoMap.values();

            Iterator<DownloadInfo> iterator = values.iterator();
            DownloadInfo downloadInfo = null;
            while (iterator.hasNext()) {
                downloadInfo = iterator.next();
                if (downloadInfo.index == index) {
                    return downloadInfo;
                }
            }

            return null;
        }

        private DownloadListener downloadListener = new DownloadListener() {
            @Override
            public void onStart(int what, boolean isResume, long restartPosition, Headers headers, long bytePosition) {
                DownloadInfo item = findDownloadInfo(what);
                if (item != null) {
                    item.isConnectOpened = true;
                    // Adding the name here is what makes haveDownloadingTask report true for this
                    // app.
                    showDownloadNotification(item.appName);
                }
            }

            @Override
            public void onProgress(int what, int progress, long fileCount) {
                DownloadInfo item = findDownloadInfo(what);
                if (item != null) {
                    item.percent = progress;
                }
            }

            @Override
            public void onFinish(int what, String filePath) {
                DownloadInfo item = findDownloadInfo(what);
                if (item != null) {
                    item.percent = 100;
                    item.apkStatus = ApkStatus.DownloadCompleted;
                    hideDownloadNotification(item.appName);

                    // Installs straight away with the path NoHttp reports, without waiting for the
                    // client to call installApk.
                    LBMoreGameApkInstaller.installApk(context, filePath, item.packageName);
                }
            }

            @Override
            public void onDownloadError(int what, Exception exception) {
                DownloadInfo item = findDownloadInfo(what);
                if (item != null) {
                    hideDownloadNotification(item.appName);
                    // Any progress above zero counts as a partial file worth resuming; with no
                    // progress the app goes back to None.
                    item.apkStatus = item.percent > 0 ? ApkStatus.DownloadContinue : ApkStatus.None;
                }
            }

            @Override
            public void onCancel(int what) {
                DownloadInfo item = findDownloadInfo(what);
                if (item != null) {
                    hideDownloadNotification(item.appName);

                    // Removes the partial file NoHttp keeps beside the target name, so a cancelled
                    // download restarts from zero instead of resuming.
                    File tmpFile = new File(item.downloadRequest.getFileDir(), item.downloadRequest.getFileName() + ".nohttp");
                    if (tmpFile.exists()) {
                        tmpFile.delete();
                    }

                    item.percent = 0;
                    item.apkStatus = ApkStatus.None;
                }
            }
        };

        /**
         * Must be called before any download starts: the callbacks, notifications and installer
         * all use this context.
         */
        public void init(Context context) {
            LBMoreGameApkDownloadService.this.context = context;
        }

        public ApkStatus getApkStatus(String appId, String url, String packageName) {
            // Doubles as registration: startDownloadApk does nothing for an app id not passed here
            // first.
            return initDownloadInfo(appId, url, packageName).apkStatus;
        }

        public void startDownloadApk(String appId, String appName) {
            DownloadInfo downloadInfo = findDownloadInfo(appId);

            if (downloadInfo != null) {
                // Ignores calls while Downloading or DownloadCompleted, so a second start never
                // queues the same request twice.
                if (downloadInfo.apkStatus == ApkStatus.DownloadContinue || downloadInfo.apkStatus == ApkStatus.None) {
                    downloadInfo.appName = appName;
                    downloadInfo.isConnectOpened = false;
                    downloadInfo.apkStatus = ApkStatus.Downloading;

                    // Needs the queue created by the service's init(), so the service must have
                    // been started, not only bound.
                    downloadQueue.add(downloadInfo.index, downloadInfo.downloadRequest, downloadListener);
                }
            }
        }

        public boolean haveDownloadingTask() {
            // Counts connected downloads only; a queued request that has not reached onStart is
            // not counted.
            return notificationAppNameList.size() > 0;
        }

        public void cancelDownloadApk(String appId) {
            DownloadInfo downloadInfo = findDownloadInfo(appId);

            if (downloadInfo != null) {
                downloadInfo.percent = 0;
                downloadInfo.apkStatus = ApkStatus.None;
                // State is reset before cancelling; the onCancel callback then deletes the partial
                // file and repeats the reset.
                downloadInfo.downloadRequest.cancel(true);
            }
        }

        public int getDownloadPercent(String appId) {
            int percent = 0;

            DownloadInfo downloadInfo = findDownloadInfo(appId);
            if (downloadInfo != null) {
                if (downloadInfo.isConnectOpened) {
                    percent = downloadInfo.percent;
                }
            }

            return percent;
        }

        public void installApk(String appId) {
            DownloadInfo downloadInfo = findDownloadInfo(appId);
            if (downloadInfo != null) {
                // Rebuilds the same path the request was created with, so it works for a file
                // found complete by getApkStatus without a download in this session.
                String filePath = downloadInfo.downloadRequest.getFileDir() + "/" + downloadInfo.downloadRequest.getFileName();
                LBMoreGameApkInstaller.installApk(context, filePath, downloadInfo.packageName);
            }
        }
    }

    private static final int DOWNLOAD_QUEUE_SIZE = 5;
    /**
     * Every notification uses this one id, so each refresh replaces the previous notification
     * instead of adding another.
     */
    private static final int NOTIFI_ID = 3105; 
	
	private DownloadBinder binder = new DownloadBinder();
	private Context context;

    private String apkPath;
    private DownloadQueue downloadQueue;
    private Map<String, DownloadInfo> downloadInfoMap = new HashMap<String, DownloadInfo>();
    private Notification notification;
    private List<String> notificationAppNameList = new ArrayList<String>();
    /**
     * Guards init() so repeated onStartCommand calls do not replace a queue that may hold running
     * downloads.
     */
    private boolean bInited = false;

    @Override
    public void onCreate() {
        WJLog.LOGD("lbmoregame service oncreate.");
        super.onCreate();

        NotificationManager notificationManager = (NotificationManager)this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        // The notification field starts null here, so removeNotification would skip; this directly
        // clears anything still posted under NOTIFI_ID.
        notificationManager.cancel(NOTIFI_ID);
    }

    private void init() {
        if (!bInited) {
            WJLog.LOGD("lbmoregame service init.");
            bInited = true;

            this.downloadQueue = NoHttp.newDownloadQueue(DOWNLOAD_QUEUE_SIZE);
            // APK directory used by every download request, so it must be set before getApkStatus
            // creates requests.
            this.apkPath = WJUtils.getSDCardPath("apk");
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        super.onStartCommand(intent, flags, startId);

        WJLog.LOGD("lbmoregame service onstartcommand.");
        init();
        
        // The system will not recreate the service after killing it, so in-memory download state
        // is simply lost.
        return START_NOT_STICKY;
    }

    @Override
    public void onDestroy() {
        WJLog.LOGD("lbmoregame service ondestroy.");
        // Relies on onStartCommand having run init(); a service that was only bound has no queue
        // here.
        downloadQueue.cancelAll();
        downloadQueue = null;
        removeNotification();
        super.onDestroy();
    }
    
	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

    private void showDownloadNotification(String appName) {
        this.notificationAppNameList.add(appName);
        refreshDownloadNotification();
    }

    private void hideDownloadNotification(String appName) {
        // Removes only the first matching name, so if one name was added twice, one copy stays
        // listed.
        int index = this.notificationAppNameList.indexOf(appName);
        if (index != -1) {
            this.notificationAppNameList.remove(index);
            refreshDownloadNotification();
        }
    }

    private void refreshDownloadNotification() {
        // For example, with names "A" and "B" the title becomes the base title, then " 2 ", then
        // the suffix string, and the content becomes "A, B"; with one name the title has no count.
        if (notificationAppNameList.size() != 0) {
            String title = context.getResources().getString(R.string.moregame_notifi_title);
            if (notificationAppNameList.size() > 1) {
                title += " " + notificationAppNameList.size() + " " + context.getResources().getString(R.string.moregame_notifi_title_suffix);
            }

            String content = "";
            for (int i=0; i<notificationAppNameList.size(); ++i) {
                if (i == 0) {
                    content = notificationAppNameList.get(i);
                } else {
                    content += ", " + notificationAppNameList.get(i);
                }
            }

            showNotification(title, content);
        } else {
            // Reached when the last download finishes, fails or is cancelled, which takes the
            // notification down.
            removeNotification();
        }
    }

    private void showNotification(String title, String content) {
        int smallIcon = context.getApplicationInfo().icon;
        String packageName = context.getPackageName();

        PackageManager packageManager = context.getPackageManager();
        Intent intentNoti = packageManager.getLaunchIntentForPackage(packageName);
        // Rebuilds the app's launch intent with an explicit class; CLEAR_TOP with SINGLE_TOP
        // brings an existing instance of that activity forward instead of stacking a new one.
        String activityName = intentNoti.getComponent().getClassName();
        Class<?> cls = null;
        try {
            cls = Class.forName(activityName);
        } catch (ClassNotFoundException e) {
        }
        intentNoti = new Intent(this, cls);
        intentNoti.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP|Intent.FLAG_ACTIVITY_SINGLE_TOP);

        PendingIntent pendingIntentNoti = PendingIntent.getActivity(context, 0, intentNoti, 0);

        // The Notification is built once and kept; later calls update its text and intent in place
        // before reposting under the same id.
        if (notification == null) {
            notification = new Notification.Builder(context)
                    .setSmallIcon(smallIcon)
                    .setContentTitle(title)
                    .setContentText(content)
                    .setContentIntent(pendingIntentNoti)
                    .getNotification();

            // Keeps the user from clearing the notification while downloads are still listed.
            notification.flags |= Notification.FLAG_NO_CLEAR;
        } else {
            notification.setLatestEventInfo(context, title, content, pendingIntentNoti);
        }

        NotificationManager notificationManager = (NotificationManager) getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
        notificationManager.notify(NOTIFI_ID, notification);
    }

    private void removeNotification() {
        // The field is never reset to null, so after the first notification this always cancels,
        // and a later show updates the kept object.
        if (notification != null) {
            stopForeground(true);
            NotificationManager notificationManager = (NotificationManager)this.getApplicationContext().getSystemService(NOTIFICATION_SERVICE);
            notificationManager.cancel(NOTIFI_ID);
        }
    }
}
