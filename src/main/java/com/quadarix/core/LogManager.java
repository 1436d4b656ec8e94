/*
 * Collects log entries into packages bounded by size and age and posts them to a log endpoint,
 * keeping unsent ones as JSON files in a "logs" folder for each API key. init must run first: it
 * starts a session, opens the current package and sends stored files when any belong to the
 * current key. addEntry rotates a full package into the pending list and posts it, and the
 * response either drops the package or saves it to disk. flush saves the current and pending
 * packages and then resends stored files. A missing or disabled logging config purges stored logs
 * instead of sending them.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonSyntaxException;

import java.io.File;
import java.util.ArrayList;

import encoding.PayloadEncoder;

final class LogManager {

    private static LogManager instance;
    private LogPackage currentPackage;
    private String logUrl = null;
    private SessionInfo sessionData;

    /**
     * Holds packages that rotated or were flushed but are not yet delivered or saved. A package
     * leaves this list on a final response code or a successful write.
     */
    private final ArrayList pendingPackages = new ArrayList();
    /**
     * A fresh config has eventLoggingEnabled false, so nothing is sent or saved until an enabling
     * config is set.
     */
    private LoggingConfig loggingConfig = new LoggingConfig();


    static LogManager getInstance() {
        if (instance == null) {
            instance = new LogManager();
        }
        return instance;
    }

    /**
     * Entries that arrive before init or after flush are dropped, because currentPackage is null
     * then.
     */
    final void addEntry(LogEventBuilder entry) {
        if (currentPackage == null)
            return;

        currentPackage.addEntry(entry);

        // After 2000 entries or one minute, the old package is stamped and kept pending until its
        // send resolves. A new package then opens under the same session.
        if (currentPackage.shouldRotate()) {
            currentPackage.markEnd();
            pendingPackages.add(currentPackage);
            sendPackage(currentPackage);
            currentPackage = new LogPackage(sessionData, QuadaRix.getCurrentApiKeyOrEmpty());
        }
    }

    final void init(Context context) {
        if (context == null) {
            return;
        }
        sessionData = new SessionInfo(context);
        sessionData.startNewSession();

        currentPackage = new LogPackage(sessionData, QuadaRix.getCurrentApiKeyOrEmpty());

        boolean shouldFlushFiles = false;
        // The URL is built from the current key, and a null or empty URL makes every later send
        // return early.
        logUrl = SyncUrls.logPackageUrl(QuadaRix.getCurrentApiKeyOrEmpty());

        File[] logFiles = FileUtils.getFilesDirectory(getLogDirectory()).listFiles();

        if (logFiles != null) {
            //Check if there are stored packages for the current API key, in which case the log files should be flushed
            for (File file : logFiles) {

                LogPackage logPackage;

                try {
                    // A corrupt or unreadable file is removed either way, through this catch or
                    // through the null check below.
                    logPackage = FileUtils.readJsonFile(file.getName(), getLogDirectory(), LogPackage.class);
                } catch (JsonSyntaxException ignored) {
                    //If for some reason the logs from older sessions are corrupted, delete and move along
                    FileUtils.deleteFile(file.getName(), getLogDirectory());
                    continue;
                }

                if (logPackage == null) {
                    //If for some reason reading the package fails here, delete it from file system and move along
                    FileUtils.deleteFile(file.getName(), getLogDirectory());
                    continue;
                }

                // One stored file for the current key is enough to trigger sending. The key is
                // compared with getAPIKey, while the folder path uses getCurrentApiKeyOrEmpty.
                if (logPackage.getApiKey().equals(QuadaRix.getAPIKey())) {
                    shouldFlushFiles = true;
                    break;
                }
            }
        }


        //If the log files should be flushed, send them
        if (shouldFlushFiles) {
            // If no enabling config was set before init, this call purges the stored files instead
            // of sending them.
            sendStoredLogs();
        }
    }

    /**
     * A null config is stored as is, so every later send treats logging as off.
     */
    final void setLoggingConfig(LoggingConfig loggingConfig) {
        this.loggingConfig = loggingConfig;

        if(loggingConfig==null) {
            MPDebugLog.LogW("m1", "New LoggingConfig is null - assuming logging not allowed");
            purgeLogs();
        }else if(!loggingConfig.isEventLoggingEnabled()){
            //If its deemed that client should not log and there are logs stored -> delete them....
            MPDebugLog.LogI("m1", "New LoggingConfig does not allow logging, purging logs");
            purgeLogs();
        }
    }

    //region private
    private void handlePackageResponse(LogPackage logPackage, HttpRequest request, String response, int responseCode, String errMessage) {
        // A 200 means delivered, and 403, 412 and 451 are handled as final, so the package is
        // dropped rather than retried. Any of these codes also purges every stored file for the
        // current key. Other codes save the package under its session id for a later attempt, but
        // only while logging is enabled.
        if (responseCode == 200 || responseCode == 403 || responseCode == 412 || responseCode == 451) {
            pendingPackages.remove(logPackage);
            purgeLogs();
        } else {
            if (loggingConfig != null && loggingConfig.isEventLoggingEnabled()) {
                File logFile = FileUtils.writeJsonFile(logPackage.getSessionId(), getLogDirectory(), logPackage);
                if (logFile != null && logFile.exists()) {
                    pendingPackages.remove(logPackage);
                }
            }
        }
    }

    private void sendPackage(LogPackage logPackage) {
        if (loggingConfig != null && loggingConfig.isEventLoggingEnabled()) {
            if (logUrl == null || logUrl.isEmpty()) {
                return;
            }
            HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(logUrl);
            builder.setMethod(2);
            builder.setJsonBody();

            String jsonData;
            // Locks the same monitor that LogPackage.addEntry uses, so no entry is added while the
            // package is serialized.
            synchronized (logPackage) {
                jsonData = PayloadEncoder.encode(MPJsonParser.toJson(logPackage));
            }

            builder.setBody(jsonData);
            HttpRequest request = builder.build();
            // The response is handled asynchronously against this same package object.
            UrlClient.fetchIfValid(request, (HttpResponseCallback) (req, data, code, errMessage) -> handlePackageResponse(logPackage, req, data, code, errMessage));
        } else {
            purgeLogs();
        }
    }

    /**
     * Only a 200 deletes this one file, and a 403 wipes the whole folder. Any other code keeps the
     * file for the next sendStoredLogs.
     */
    private void handleFileResponse(File file, HttpRequest request, String response, int responseCode, String errMessage) {
        if (responseCode == 200) {
            FileUtils.deleteFile(file.getName(), getLogDirectory());
        } else if (responseCode == 403) {
            purgeLogs();
        }
        //Failed to send, do nothing and keep the file for next batch
    }

    private void purgeLogs() {
        File path = FileUtils.getFilesDirectory(getLogDirectory());
        File[] files = path.listFiles();
        // The listing is null when the log directory could not be made, e.g. before the paths
        // are set.
        if (files == null) {
            return;
        }
        for (File file : files) {
            FileUtils.deleteFile(file.getName(), getLogDirectory());
        }
    }

    private LogManager() {

    }

    /**
     * The folder follows the current key; for example, key "abc" gives "abc/logs" under the files
     * root. Changing the key therefore changes which stored logs are seen.
     */
    private static String getLogDirectory()
    {
        return StringAppender.append(new StringBuilder().append(QuadaRix.getCurrentApiKeyOrEmpty()), File.separator, "logs");
    }

    /**
     * Each stored file gets its own request. Files that read back as null are skipped, and
     * readJsonFile has already deleted those with bad JSON.
     */
    private void sendStoredLogs() {
        if (loggingConfig != null && loggingConfig.isEventLoggingEnabled()) {
            if (logUrl == null || logUrl.isEmpty()) {
                return;
            }
            File[] logFiles = FileUtils.getFilesDirectory(getLogDirectory()).listFiles();
            if (logFiles == null) {
                return;
            }

            for (File logFile : logFiles) {
                LogPackage logPackage = FileUtils.readJsonFile(logFile.getName(), getLogDirectory(), LogPackage.class);
                if (logPackage == null) {
                    continue;
                }

                HttpRequest.HttpRequestBuilder builder = new HttpRequest.HttpRequestBuilder(logUrl);
                builder.setMethod(2);
                builder.setJsonBody();
                String jsonData;
                synchronized (logPackage) {
                    jsonData = PayloadEncoder.encode(MPJsonParser.toJson(logPackage));
                }
                builder.setBody(jsonData);

                HttpRequest request = builder.build();
                UrlClient.fetchIfValid(request, (HttpResponseCallback) (req, data, code, errMessage) -> handleFileResponse(logFile, req, data, code, errMessage));
            }
        } else {
            MPDebugLog.LogI("m1", "Logging is not enabled, purging logs");
            purgeLogs();
        }
    }

    /**
     * True from init until flush.
     */
    final boolean hasActiveSession() {
        return currentPackage != null;
    }

    /**
     * Ends the session on the current package and writes every pending package to disk. It then
     * sends the stored files and drops the current package, so addEntry records nothing until init
     * runs again.
     */
    final void flush() {
        if (currentPackage != null) {
            currentPackage.getSessionData().markSessionEnd();
            pendingPackages.add(currentPackage);
        }

        //Save all pending files to disk
        if (loggingConfig != null && loggingConfig.isEventLoggingEnabled()) {
            int totalFiles = pendingPackages.size();
            int successfulFiles = 0;

            for (LogPackage pkg : (ArrayList<LogPackage>) pendingPackages) {
                if (pkg == null) {
                    continue;
                }
                File logFile = FileUtils.writeJsonFile(pkg.getSessionId(), getLogDirectory(), pkg);
                if (logFile != null && logFile.exists()) {
                    successfulFiles++;
                }
            }

            //If all files have been successfully saved, clear the pending ones
            if (totalFiles == successfulFiles) {
                pendingPackages.clear();
            }
        }

        //Now try to send all stored files
        sendStoredLogs();

        currentPackage = null;
    }
    //endregion
}
