package com.quadarix.core;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Downloads one URL through UrlClient into a cache file, reporting EXECUTING to state listeners
 * first and, once the response callback arrives, FINISHED when the file is there (200, or 304 for
 * the file already stored) and FAILED otherwise.
 */
final class DownloadTask extends DownloadTaskBase
{
    @NonNull
    private final String url;
    @NonNull
    private final String fileName;
    @Nullable
    private final String folder;

    DownloadTask(@NonNull String url, @NonNull String fileName, @Nullable String folder)
    {
        this.url = url;
        this.fileName = fileName;
        this.folder = folder;
    }

    final void execute(@Nullable ExecutionCallback executionCallback, @Nullable FinishedCallback finishedCallback)
    {
        notifyState(TaskState.EXECUTING);
        if (executionCallback != null)
        {
            executionCallback.onExecute();
        }

        UrlClient.fetchIfValid(
                new HttpRequest.HttpRequestBuilder(url).setCacheFile(fileName, folder).build(),
                (HttpResponseCallback) (req, res, status, error) -> onDownloaded(finishedCallback, req, res, status, error));
    }

    private void onDownloaded(FinishedCallback finishedCallback, HttpRequest httpRequest, String text, int status, String errorMsg)
    {
        MPDebugLog.LogI("n2", "Finished Downloading: " + url);

        // The state is reported before finishedCallback runs, which runs either way.
        notifyState(status == 200 || status == 304 ? TaskState.FINISHED : TaskState.FAILED);

        if (finishedCallback != null)
        {
            finishedCallback.onComplete();
        }
    }
}
