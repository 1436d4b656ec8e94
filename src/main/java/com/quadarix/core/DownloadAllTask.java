/*
 * Starts every request a cache item builds through UrlClient, then blocks the calling thread until
 * each response callback has run. A CountDownLatch sized to the request count is counted down once
 * per callback. State listeners hear EXECUTING before the requests start and FINISHED after the
 * wait.
 */
package com.quadarix.core;

import androidx.annotation.Nullable;

import java.util.List;
import java.util.concurrent.CountDownLatch;

final class DownloadAllTask extends DownloadTaskBase
{
    private final MPDataSetCacheItem cacheItem;

    DownloadAllTask(MPDataSetCacheItem cacheItem)
    {
        this.cacheItem = cacheItem;
    }

    final void execute(@Nullable ExecutionCallback executionCallback, @Nullable FinishedCallback finishedCallback)
    {
        notifyState(TaskState.EXECUTING);

        if (executionCallback != null)
        {
            executionCallback.onExecute();
        }

        List<HttpRequest> downloadRequests = cacheItem.createDownloadRequests();

        // With zero requests the latch starts at zero, so await returns at once.
        final CountDownLatch done = new CountDownLatch(downloadRequests.size());

        for (final HttpRequest httpRequest : downloadRequests)
        {
            UrlClient.fetchIfValid(
                    httpRequest,
                    (HttpResponseCallback) (req, res, status, error) -> onItemDownloaded(done, httpRequest, req, res, status, error));
        }

        try
        {
            // If the thread is interrupted, the wait ends early and the task still reports
            // FINISHED.
            done.await();
        }
        catch (InterruptedException e)
        {
            e.printStackTrace();
        }

        notifyState(TaskState.FINISHED);

        if (finishedCallback != null)
        {
            finishedCallback.onComplete();
        }
    }

    /**
     * Counts down whatever the status, so failed downloads still release the wait.
     */
    private static void onItemDownloaded(CountDownLatch done, HttpRequest httpRequest, HttpRequest req, String text, int status, String errorMsg)
    {
        done.countDown();
        MPDebugLog.LogI("o2", "Finished Downloading: " + httpRequest.getUrl());
    }
}
