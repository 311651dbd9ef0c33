// Stand-in for a Kotlin standard-library function under its shrunk name (take the last n entries of
// a list); hands on to kotlin-stdlib.
package kd;

import java.util.List;

import kotlin.collections.CollectionsKt;

public final class t_2 {

    public static <T> List<T> Z(List<? extends T> list, int n) {
        return CollectionsKt.takeLast(list, n);
    }
}
