// Stand-in for an unidentified outside helper that the SDK applies to the log-package JSON before
// it is posted. This plain form returns the text unchanged; null stays null. Only the member the
// SDK calls is present.
package encoding;

public final class PayloadEncoder {

    private PayloadEncoder() {
    }

    public static String encode(String json) {
        return json;
    }
}
