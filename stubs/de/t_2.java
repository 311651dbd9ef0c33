// Stand-in for a Kotlin standard-library function under its shrunk name (split a string by
// delimiters); hands on to kotlin-stdlib. The last two arguments are Kotlin's default-argument
// mask and marker.
package de;

import java.util.List;

import kotlin.text.StringsKt;

public final class t_2 {

    public static List<String> g0(CharSequence text, String[] delimiters, boolean ignoreCase, int limit, int mask, Object marker) {
        return StringsKt.split(text, delimiters, ignoreCase, limit);
    }
}
