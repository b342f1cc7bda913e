/*
 * Stand-in for NoHttp's DownloadListener (com.yolanda.nohttp.download), which no registry serves.
 * DownloadRequest calls it on the main thread.
 */
package com.yolanda.nohttp.download;

import com.yolanda.nohttp.Headers;

public interface DownloadListener {

    void onStart(int what, boolean isResume, long rangeSize, Headers headers, long allCount);

    void onProgress(int what, int progress, long fileCount);

    void onFinish(int what, String filePath);

    void onDownloadError(int what, Exception exception);

    void onCancel(int what);
}
