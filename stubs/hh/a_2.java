// Stand-in for an unidentified outside helper (package and class name as the code calls it) that
// the SDK applies to JSON request and response bodies. This plain form returns the text unchanged;
// null stays null. Only the member the SDK calls is present.
package hh;

public final class a_2 {

    private a_2() {
    }

    public static String v(String text) {
        return text;
    }
}
