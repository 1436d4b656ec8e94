package com.quadarix.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Downloads one URL through UrlClient, reporting EXECUTING to state listeners first and FINISHED
 * once the response callback arrives.
 */
final class DownloadTask extends DownloadTaskBase
{
    @NonNull
    private final String url;
    @NonNull
    private final String method;
    @Nullable
    private final String body;

    DownloadTask(@NonNull String url, @NonNull String method, @Nullable String body)
    {
        this.url = url;
        this.method = method;
        this.body = body;
    }

    final void execute(@Nullable ExecutionCallback executionCallback, @Nullable FinishedCallback finishedCallback)
    {
        notifyState(TaskState.EXECUTING);

        UrlClient.fetchIfValid(
                new HttpRequest.HttpRequestBuilder(url).setCacheFile(method, body).build(),
                (req, res, status, error) -> onDownloaded(finishedCallback, req, res, status, error));
    }

    private void onDownloaded(FinishedCallback finishedCallback, HttpRequest httpRequest, String text, int status, String errorMsg)
    {
        MPDebugLog.LogI("n2", "Finished Downloading: " + url);

        // FINISHED is reported whatever the status or error, and before finishedCallback runs.
        notifyState(TaskState.FINISHED);

        if (finishedCallback != null)
        {
            finishedCallback.onComplete();
        }
    }
}
