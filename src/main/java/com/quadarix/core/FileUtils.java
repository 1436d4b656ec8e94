/*
 * Wraps file access under two ".quadarix" roots: one inside the app files directory and one inside
 * the cache directory. initPaths must set both roots before any other method builds a path. JSON
 * and raw bytes are read and written through getFile and openInputStream, which resolve a name
 * plus an optional subfolder against the files root. Most methods return null rather than throw on
 * a missing file or an IO failure. unpackZip reads a zip stored in that root, writes each entry
 * through writeFileBytes and reports the outcome to a listener, while deletion works on single
 * files or recursively on whole folders.
 */
package com.quadarix.core;

import android.content.Context;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonIOException;
import com.google.gson.JsonParser;
import com.google.gson.JsonSyntaxException;
import com.quadarix.core.errors.MIError;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Writer;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

final class FileUtils {
    /**
     * Until initPaths runs both roots are null, and new File(null, name) then resolves name as a
     * plain relative path.
     */
    private static String filesDirPath;
    private static String cacheDirPath;

    /**
     * Removes a file or a whole folder directly under the files root, deleting the contents first.
     */
    static void deleteByName(String name) {
        File currentFile = new File(filesDirPath, name);
        deleteRecursively(currentFile);
    }

    /**
     * Returns cacheDirPath/name and runs mkdirs when the check says it is missing. A failed mkdirs
     * is not reported.
     */
    static File getCacheDirectory(String name) {
        File cacheDir = new File(cacheDirPath, name);
        if (!fileExists(name, null)) {
            cacheDir.mkdirs();
        }
        return cacheDir;
    }

    /**
     * Returns filesRoot/filename and creates it and any missing parents as directories when
     * nothing exists there. An existing plain file of that name is returned as is.
     */
    static File getFilesDirectory(String filename) {
        File filesDir = new File(filesDirPath, filename);
        if (!fileExists(filename, null)) {
            filesDir.mkdirs();
        }
        return filesDir;
    }

    /**
     * Reads the "datasets" file at the files root as a JSON array and parses each element into an
     * MPDataSetCache. A missing file gives null. An IOException is printed and the list built so
     * far is still returned.
     */
    static List readDataSets() {
        ArrayList returnList = new ArrayList();

        try (InputStream is = openInputStream("datasets", null)) {
            if (is == null) {
                MPDebugLog.LogW("l0", "getListFromFile() InputStream is null for file: datasets");
                return null;
            }

            JsonElement parsedElement = JsonParser.parseReader(new InputStreamReader(is));
            JsonArray jsonArrayData = parsedElement.getAsJsonArray();

            // Sizing the list up front avoids regrowth while one cache is added per array element.
            returnList.ensureCapacity(jsonArrayData.size());


            for (JsonElement entry : jsonArrayData) {
                MPDataSetCache dataSetCache = MPJsonParser.parse(entry, MPDataSetCache.class);
                returnList.add(dataSetCache);
            }

        } catch (IOException ex) {
            ex.printStackTrace();
        }

        return returnList;
    }

    /**
     * A missing file gives null. A JSON syntax or JSON IO error also deletes the file, so the next
     * read does not hit the same bad data. A plain IOException leaves the file in place, and every
     * caught error prints its trace and returns null.
     */
    static <T> T readJsonFile(String fileName, String subFolder, Class<T> clazz) {
        Object model = null;
        try (InputStream is = openInputStream(fileName, subFolder)) {
            if (is == null) {
                MPDebugLog.LogW("l0", "fileToObject() InputStream is null for file: " + fileName);
                return null;
            }

            model = MPJsonParser.parse(is, clazz);

            return (T) model;
        } catch (IOException | JsonSyntaxException | JsonIOException ex) {
            if(!(ex instanceof IOException)){
                deleteFile(fileName, subFolder);
            }
            ex.printStackTrace();
        }

        return (T) model;
    }

    /**
     * Serializes dataHolder by its runtime class and overwrites the target file, creating the
     * subfolder first through getFile. dataHolder must not be null, since its class is read.
     * Returns null when opening or writing fails.
     */
    static  File writeJsonFile(String fileName, String subFolder, Object dataHolder) {
        File writeFile = getFile(fileName, subFolder);

        try (Writer writer = new FileWriter(writeFile)) {
            String json = MPJsonParser.toJson(dataHolder, (Type) dataHolder.getClass());
            writer.write(json);
        } catch ( IOException e) {
            MPDebugLog.LogE("l0", StringBuilders.of("IO Exception: ").append(e.getMessage()).toString());
            writeFile = null;
        }

        return writeFile;
    }

    /**
     * Builds filesDirPath[/subPath]/fileName. For example, subPath "k/logs" and fileName "17" give
     * <files>/.quadarix/k/logs/17. It creates the subfolder as a side effect but never the
     * file.
     */
    static File getFile(String fileName, String subPath) {
        String folderPath = filesDirPath;

        if (subPath != null) {
            folderPath = StringAppender.append(new StringBuilder().append(filesDirPath), File.separator, subPath);
        }
        // Creates the subfolder so that a FileWriter or FileOutputStream opened later on the
        // returned handle has a parent directory.
        if (subPath != null) {
            getFilesDirectory(subPath);
        }

        File fileHandle = new File(folderPath, fileName);
        return fileHandle;
    }

    /**
     * The buffer is sized from available() and filled by a single read. The result is the buffer
     * only when that read got at least one byte; an empty file, a missing file or an IO error give
     * null.
     */
    static byte[] readFileBytes(String filename, String subFolder) {
        try (InputStream is = openInputStream(filename, subFolder)) {
            if (is == null) {
                return null;
            }

            byte[] bytes = new byte[is.available()];

            // Read the file data
            int bytesRead = is.read(bytes);
            if (bytesRead > 0) {
                return bytes;
            }

        } catch (IOException ex) {
            MPDebugLog.LogE("l0", StringBuilders.of("getFileAsByteArray() file not loaded: ").append(ex.getMessage()).toString());
        }

        return null;
    }

    /**
     * Returns "" for a missing file, for a zero or negative timestamp, or when formatting throws
     * ArrayIndexOutOfBoundsException. Otherwise it returns DateUtils' RFC form of the modification
     * time.
     */
    static String formatLastModified(File file) {
        if (!file.exists()) {
            return "";
        }

        long lastModified = file.lastModified();
        if (lastModified > 0) {
            try {
                return DateUtils.formatRfc(lastModified);
            } catch (ArrayIndexOutOfBoundsException e) {
                MPDebugLog.LogW("l0", StringBuilders.of("getLastModified( ").append(file.getName()).append(" ) WARNING: ").append(lastModified).toString());
            }
        }

        return "";
    }

    /**
     * Opening the output stream creates or truncates the file. The handle comes back after all
     * bytes are written, or null on an IO error.
     */
    static File writeFileBytes(String filename, String subFolder, byte[] bytes) {
        File file = getFile(filename, subFolder);

        try (FileOutputStream fos = new FileOutputStream(file)) {
            if (!file.exists() && file.length() != 0) {
                return null;
            }
            fos.write(bytes);
            return file;
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Only the first call sets the roots, and later contexts are ignored. Both roots end in a
     * ".quadarix" folder.
     */
    static void initPaths(Context context) {
        if (filesDirPath == null) {
            filesDirPath = StringAppender.append(new StringBuilder().append(context.getFilesDir().getAbsolutePath()), File.separator, ".quadarix");
            cacheDirPath = context.getCacheDir().getAbsolutePath() + File.separator + ".quadarix";
        }
    }

    /**
     * Deletes only an existing file, and a failed delete is not reported.
     */
    static void deleteFile(String fileName, String subFolder) {
        if (fileExists(fileName, subFolder)) {
            File file = getFile(fileName, subFolder);
            file.delete();
        }
    }

    /**
     * Unlike deleteByName, this removes a single entry: File.delete only removes empty
     * directories, so a non-empty folder stays.
     */
    static void deleteFileFromFilesDir(String fileName) {
        String filePath = StringAppender.append(new StringBuilder().append(filesDirPath), File.separator, fileName);
        File f = new File(filePath);
        if (f.exists()) {
            f.delete();
        }
    }

    /**
     * Uses the same path rule as getFile but creates no subfolder, so callers can test for a file
     * before any folder is made.
     */
    static boolean fileExists(String fileName, String subFolder) {
        String folderPath = filesDirPath;

        if (subFolder != null) {
            folderPath = StringAppender.append(new StringBuilder().append(filesDirPath), File.separator, subFolder);
        }

        File file = new File(folderPath, fileName);
        return file.exists();
    }

    /**
     * The caller owns the returned stream and must close it. Null comes back when the file is
     * absent or cannot be opened.
     */
    static InputStream openInputStream(String filename, String subPath) {
        if (!fileExists(filename, subPath)) {
            return null;
        }

        try {
            File file = getFile(filename, subPath);
            return new FileInputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }

        return null;
    }

    /**
     * Copies in 8 KB chunks until end of stream, overwriting the file. Closing the buffered
     * wrapper also closes the given input stream. Returns the file, or null on an IO error.
     */
    static File copyStreamToFile(File file, InputStream inputStream) {
        try (FileOutputStream outputStream = new FileOutputStream(file);
             BufferedInputStream bis = new BufferedInputStream(inputStream, 8 * 1024)) {

            byte[] buffer = new byte[8 * 1024];
            int count;
            while ((count = bis.read(buffer)) != -1) {
                outputStream.write(buffer, 0, count);
            }

            outputStream.flush();

            return file;
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Unpacks the given input file onto the given output directory.
     **/
    static void unpackZip(String zipfileName, String outputZippedFileDir, OnResultReadyListener resultCallback) {
        InputStream is = openInputStream(zipfileName, null);


        if (is == null) {
            MPDebugLog.LogW("l0", "FileUtils.unpackZip() Zip input is null: " + zipfileName);
        }

        byte[] buffer;
        File currentFile;

        try (ZipInputStream zis = new ZipInputStream(is)) {
            ZipEntry ze;
            while ((ze = zis.getNextEntry()) != null) {
                // Entries whose size is zero or unknown (-1) are skipped, so directories and empty
                // files are not written.
                if (ze.getSize() > 0) {
                    buffer = new byte[(int) ze.getSize()];
                    int offset = 0;//The offset in the buffer array to start storing bytes
                    int num;//the number of bytes to read
                    // Loops because a read may return fewer bytes than asked. For example, a
                    // 10000-byte entry read as 8192 and then 1808 bytes ends with offset 10000.
                    do {
                        num = zis.read(buffer, offset, buffer.length - offset);
                        offset += num;
                    } while (offset < buffer.length);

                    String filename = ze.getName();

                    // Prevent "Zip Slip"
                    File outputDir = outputZippedFileDir != null ? new File(filesDirPath, outputZippedFileDir) : new File(filesDirPath);
                    // The trailing separator makes the prefix test reject a sibling folder such as
                    // "out2" when the target folder is "out".
                    String outputDirPath = outputDir.getCanonicalPath() + File.separator;
                    String targetPath = new File(outputDir, filename).getCanonicalPath();
                    if (!targetPath.startsWith(outputDirPath)) {
                        throw new IllegalStateException("Error when validating zipped file: File outside directory");
                    }
                    // Stripping the canonical root gives the relative name again. For example,
                    // root /f/.quadarix/tiles/ and target /f/.quadarix/tiles/a/b.png give a/b.png,
                    // which writeFileBytes joins with the same subfolder.
                    filename = targetPath.substring(outputDirPath.length());
                    // Creates any nested folders, since getFile only makes the top subfolder.
                    new File(targetPath).getParentFile().mkdirs();

                    currentFile = FileUtils.writeFileBytes(filename, outputZippedFileDir, buffer);

                    if (currentFile != null) {
                        // Carries the time stored in the zip entry over to the written file.
                        currentFile.setLastModified(ze.getTime());
                    }
                }
            }

            MPDebugLog.LogI("l0", "Finished unpacking zip file: " + zipfileName);
            //we are done here
            resultCallback.onResultReady(null);
        } catch (Exception ex) {
            // Any exception, including a rejected path, reports a MIError to the callback instead
            // of null.
            MPDebugLog.LogE("l0", StringBuilders.of("Exception while unpacking zip: ").append(ex.getMessage()).toString());
            resultCallback.onResultReady(new MIError(MIError.FLOORTILES_ERROR_1));
        }
    }

    /**
     * Works depth-first because File.delete fails on a non-empty directory. A null listing, as for
     * a plain file, goes straight to deleting the entry itself.
     */
    private static void deleteRecursively(File currentDirectory) {
        //loop over all dirs and delete deepest resources first
        File[] files = currentDirectory.listFiles();

        if (files != null) {
            for (File file : files) {
                deleteRecursively(file);
                file.delete();
            }
        }

        currentDirectory.delete();
    }
}
