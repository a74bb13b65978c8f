// Stands in for the shrinker's outlined cast check that the build left in ChatClient.parseInitialData
// (a value of a type that is never created): it rejects the value, so the code after it never runs.
package android.support.v4.media.session;

public final class b_2 {
    public static void a(Object value) {
        throw new ClassCastException(String.valueOf(value));
    }
}
