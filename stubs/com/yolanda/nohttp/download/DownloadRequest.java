/*
 * Stand-in for NoHttp's DownloadRequest (com.yolanda.nohttp.download), which no registry serves.
 * The bytes go to <fileDir>/<fileName>.nohttp while they come in, and the file is renamed to
 * <fileDir>/<fileName> once whole; with isRange a partial file resumes with a Range request.
 */
package com.yolanda.nohttp.download;

import android.os.Handler;
import android.os.Looper;

import com.yolanda.nohttp.Headers;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public class DownloadRequest {
    private final String url;
    private final String fileDir;
    private final String fileName;
    private final boolean isRange;
    private final boolean isDeleteOld;

    private volatile boolean canceled;

    public DownloadRequest(String url, String fileDir, String fileName, boolean isRange, boolean isDeleteOld) {
        this.url = url;
        this.fileDir = fileDir;
        this.fileName = fileName;
        this.isRange = isRange;
        this.isDeleteOld = isDeleteOld;
    }

    public String getFileDir() {
        return fileDir;
    }

    public String getFileName() {
        return fileName;
    }

    /**
     * 1: a partly downloaded file is on disk, 2: the whole file is on disk, 0: nothing.
     */
    public int checkBeforeStatus() {
        if (!isDeleteOld && new File(fileDir, fileName).exists()) {
            return 2;
        }
        if (isRange && new File(fileDir, fileName + ".nohttp").exists()) {
            return 1;
        }
        return 0;
    }

    /**
     * Stops the download: a queued one before it connects, a running one after its current read.
     */
    public void cancel(boolean rightNow) {
        canceled = true;
    }

    void reset() {
        canceled = false;
    }

    void download(final int what, final DownloadListener listener) {
        Handler main = new Handler(Looper.getMainLooper());
        try {
            if (canceled) {
                throw new IOException("canceled");
            }
            File file = new File(fileDir, fileName);
            File tmpFile = new File(fileDir, fileName + ".nohttp");
            file.getParentFile().mkdirs();
            long start = isRange && tmpFile.exists() ? tmpFile.length() : 0;

            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (start > 0) {
                connection.setRequestProperty("Range", "bytes=" + start + "-");
            }
            int code = connection.getResponseCode();
            if (code >= 400) {
                throw new IOException("HTTP status " + code);
            }
            final boolean isResume = code == HttpURLConnection.HTTP_PARTIAL && start > 0;
            final long rangeSize = isResume ? start : 0;
            int length = connection.getContentLength();
            final long allCount = length < 0 ? -1 : rangeSize + length;
            final Headers headers = new Headers(connection.getHeaderFields());
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onStart(what, isResume, rangeSize, headers, allCount);
                }
            });

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(tmpFile, isResume);
            try {
                byte[] buffer = new byte[8192];
                long count = rangeSize;
                int lastPercent = -1;
                int read;
                while ((read = in.read(buffer)) != -1 && !canceled) {
                    out.write(buffer, 0, read);
                    count += read;
                    final int percent = allCount > 0 ? (int) (count * 100 / allCount) : 0;
                    if (percent != lastPercent) {
                        lastPercent = percent;
                        main.post(new Runnable() {
                            @Override
                            public void run() {
                                listener.onProgress(what, percent, allCount);
                            }
                        });
                    }
                }
            } finally {
                out.close();
                in.close();
            }
            if (canceled) {
                throw new IOException("canceled");
            }
            file.delete();
            if (!tmpFile.renameTo(file)) {
                throw new IOException("cannot rename " + tmpFile);
            }
            final String filePath = file.getAbsolutePath();
            main.post(new Runnable() {
                @Override
                public void run() {
                    listener.onFinish(what, filePath);
                }
            });
        } catch (final Exception e) {
            final boolean wasCanceled = canceled;
            main.post(new Runnable() {
                @Override
                public void run() {
                    if (wasCanceled) {
                        listener.onCancel(what);
                    } else {
                        listener.onDownloadError(what, e);
                    }
                }
            });
        }
    }
}
