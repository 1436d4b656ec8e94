package com.quadarix.core;

import com.quadarix.core.errors.MIError;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Handles download of the tiles
 */
final class DownloadTileTask extends DownloadTaskBase
{
    private final MPDataSetCache dataSetCache;

    @Override
    final void execute(ExecutionCallback executionCallback, FinishedCallback finishedCallback)
    {
        // The work runs on the executor thread, so execute returns before any tile is unpacked.
        BackgroundExecutor.execute(() -> downloadTiles(executionCallback, finishedCallback));
    }

    /**
     * Unpacks every tile archive into the tiles folder, waits for each one to report back, and
     * then notifies FINISHED only if no archive returned an error. An empty URL list is reported
     * as FAILED and the finished callback is not called.
     */
    private void downloadTiles(ExecutionCallback onExecuteCallback, FinishedCallback onFinishedCallback)
    {
        notifyState(TaskState.EXECUTING);
        if (onExecuteCallback != null)
            onExecuteCallback.onExecute();

        DataSetFileCache dataSetFileCache = dataSetCache.getFileCache();
        String basePath = dataSetFileCache.getDirectoryPath() + File.separator + "tiles";

        // This cast requires getTileArchivePaths to return an ArrayList; any other List type throws
        // ClassCastException here.
        ArrayList<String> tilePaths = (ArrayList<String>) dataSetCache.getTileArchivePaths();
        if (!tilePaths.isEmpty())
        {
            int numberOfTiles = tilePaths.size();
            // One count per archive. Each unpack callback counts down exactly once, error or not,
            // so await returns only after every archive has reported.
            CountDownLatch countDownLatch = new CountDownLatch(numberOfTiles);
            ArrayList<MIError> errors = new ArrayList<>();
            for (String tilePath : tilePaths)
            {
                FileUtils.unpackZip(tilePath, basePath,
                        (error) -> onTileDownloaded(tilePath, errors, countDownLatch, error));
            }
            try
            {
                countDownLatch.await();
            }
            catch (InterruptedException e)
            {
                e.printStackTrace();
            }
            if (errors.isEmpty()) {
                notifyState(TaskState.FINISHED);
            } else {
                notifyState(TaskState.FAILED);
            }
            if (onFinishedCallback != null)
            {
                onFinishedCallback.onComplete();
            }
        }
        else
        {
            notifyState(TaskState.FAILED);
        }
    }

    /**
     * Runs once per archive. The count-down comes last so the waiting thread cannot report a final
     * state before this archive's renaming and file removal are done.
     */
    private void onTileDownloaded(final String tilePath, final List<MIError> errors, final CountDownLatch countDownLatch, final MIError error)
    {
        renameTiles(dataSetCache);
        FileUtils.deleteFileFromFilesDir(tilePath);

        if (error != null) {
            errors.add(error);
        }
        countDownLatch.countDown();
    }

    /**
     * Prefixes every .png in the solution's tiles folder that does not have it yet with
     * "v<level>_". For example, a tiles URL containing "/3/" renames a.png to v3_a.png, and
     * v3_a.png stays. When no level is found, or the level is 0, file names stay as they are.
     */
    private void renameTiles(MPDataSetCache cache)
    {
        String tilesBasePath = null;
        for (MPUrlResourceGroup group : cache.getUrlResources().getResources())
        {
            // A later matching group overwrites an earlier one, so the first URL of the last
            // non-empty tiles group is used.
            if (group.getType().equals(MPUrlResourceGroupType.TYPE_TILES) && group.getUrls().size() > 0)
            {
                tilesBasePath = group.getUrls().get(0);
            }
        }
        if (tilesBasePath != null)
        {
            int level = -1;
            Pattern levelPattern = Pattern.compile("/([0-9])+/");
            Matcher matcher = levelPattern.matcher(tilesBasePath);
            if (matcher.find())
            {
                // group() includes both slashes, so "/12/" becomes 12; only the first all-digit
                // path segment counts.
                level = Integer.parseInt(matcher.group().replace("/", ""));
            }
            if (level > 0)
            {
                File path = FileUtils.getFilesDirectory(cache.getFileCache().getDirectoryPath() + File.separator + "tiles");
                if (path.isDirectory())
                {
                    File[] files = path.listFiles(DownloadTileTask::isPngFile);
                    // listFiles returns null when the directory cannot be read.
                    if (files == null) return;
                    String prefix = "v" + level + "_";
                    for (File file : files)
                    {
                        // Renamed after an earlier archive, or in an earlier sync.
                        if (file.getName().startsWith(prefix)) continue;
                        String nameWithLevel = prefix + file.getName();
                        File newFileName = new File(file.getParent(), nameWithLevel);
                        file.renameTo(newFileName);
                    }
                }
            }
        }
    }

    private static boolean isPngFile(File path)
    {
        return path.getName().endsWith(".png");
    }

    DownloadTileTask(MPDataSetCache dataSetCache)
    {
        this.dataSetCache = dataSetCache;
    }
}
