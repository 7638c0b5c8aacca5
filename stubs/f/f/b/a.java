// Stand-in for Kotlin's runtime null checks, kept under the scrambled name that the app's Java files
// import; every call hands on to kotlin-stdlib's kotlin.jvm.internal.Intrinsics.
package f.f.b;

import kotlin.jvm.internal.Intrinsics;

public final class a {
    private a() {
    }

    /** Throws when the named expression is null. */
    public static void a(Object value, String expression) {
        Intrinsics.checkNotNullExpressionValue(value, expression);
    }

    /** Throws for the parameter of that name, which the caller found null. */
    public static void a(String parameterName) {
        Intrinsics.checkNotNullParameter(null, parameterName);
    }

    /** Null-safe equality. */
    public static boolean a(Object first, Object second) {
        return Intrinsics.areEqual(first, second);
    }
}
