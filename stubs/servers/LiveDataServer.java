// Stand-in for the live data web API (MPSharedConfig.liveDataApi, https://livedata.example), which
// can't be had here; SdkServer hands it the requests for that host. It answers from a solution's
// data folder:
//   GET /api/active?apiKey=<key>  -> <data>/<key>/livedata-active.json (the domain types with live
//                                    data); 403 for a key it has no data for
//   GET /api/state?topic=<filter>[&onlyModifiedSince=<timestamp>]
//                                 -> the stored updates of every <data>/*/livedata-state.json whose
//                                    topic the filter matches (MQTT "+" and "#"), only those newer
//                                    than the timestamp when one is given (304 when none is)
package servers;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;

final class LiveDataServer {

    static final String HOST = "livedata.example";

    private final File data;

    LiveDataServer(File data) {
        this.data = data;
    }

    MockResponse dispatch(HttpUrl url) {
        String path = url.encodedPath();
        try {
            if (path.equals("/api/active")) {
                return active(url.queryParameter("apiKey"));
            }
            if (path.equals("/api/state")) {
                return state(url.queryParameter("topic"), url.queryParameter("onlyModifiedSince"));
            }
        } catch (IOException e) {
            return new MockResponse().setResponseCode(500);
        }
        return new MockResponse().setResponseCode(404);
    }

    private MockResponse active(String key) throws IOException {
        File folder = key == null ? null : new File(data, key);
        if (folder == null || !folder.isDirectory()) {
            return new MockResponse().setResponseCode(403);
        }
        File file = new File(folder, "livedata-active.json");
        if (!file.isFile()) {
            return new MockResponse().setResponseCode(404);
        }
        return json(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8));
    }

    private MockResponse state(String filter, String modifiedSince) throws IOException {
        if (filter == null || filter.isEmpty()) {
            return new MockResponse().setResponseCode(400);
        }
        JsonArray result = new JsonArray();
        File[] folders = data.listFiles(File::isDirectory);
        for (File folder : folders != null ? folders : new File[0]) {
            File file = new File(folder, "livedata-state.json");
            if (!file.isFile()) {
                continue;
            }
            String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
            for (JsonElement element : JsonParser.parseString(text).getAsJsonArray()) {
                JsonObject update = element.getAsJsonObject();
                if (!update.has("topic") || !matches(filter, update.get("topic").getAsString())) {
                    continue;
                }
                if (modifiedSince != null && (!update.has("timestamp")
                        || update.get("timestamp").getAsString().compareTo(modifiedSince) <= 0)) {
                    continue;
                }
                result.add(update);
            }
        }
        if (modifiedSince != null && result.size() == 0) {
            return new MockResponse().setResponseCode(304);
        }
        return json(result.toString());
    }

    /**
     * MQTT topic filter matching: "+" stands for one level, a last "#" for any further levels
     * (none included).
     */
    static boolean matches(String filter, String topic) {
        String[] filterLevels = filter.split("/", -1);
        String[] topicLevels = topic.split("/", -1);
        for (int i = 0; i < filterLevels.length; i++) {
            if (filterLevels[i].equals("#")) {
                return true;
            }
            if (i >= topicLevels.length
                    || !(filterLevels[i].equals("+") || filterLevels[i].equals(topicLevels[i]))) {
                return false;
            }
        }
        return filterLevels.length == topicLevels.length;
    }

    private static MockResponse json(String body) {
        return new MockResponse().setHeader("Content-Type", "application/json").setBody(body);
    }
}
