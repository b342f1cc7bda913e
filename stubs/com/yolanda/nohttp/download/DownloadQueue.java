/*
 * Stand-in for NoHttp's DownloadQueue (com.yolanda.nohttp.download), which no registry serves:
 * runs each added request on one of a fixed number of worker threads.
 */
package com.yolanda.nohttp.download;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class DownloadQueue {
    private final ExecutorService executor;
    private final List<DownloadRequest> requests = new ArrayList<DownloadRequest>();

    public DownloadQueue(int threadPoolSize) {
        executor = Executors.newFixedThreadPool(threadPoolSize);
    }

    public void add(final int what, final DownloadRequest request, final DownloadListener listener) {
        request.reset();
        synchronized (requests) {
            requests.add(request);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    request.download(what, listener);
                } finally {
                    synchronized (requests) {
                        requests.remove(request);
                    }
                }
            }
        });
    }

    public void cancelAll() {
        synchronized (requests) {
            for (DownloadRequest request : requests) {
                request.cancel(true);
            }
        }
    }
}
