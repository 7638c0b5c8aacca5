package androidx.recyclerview.widget;

/**
 * Lives in RecyclerView's package to reach its package-private exceptionLabel().
 */
public final class RecyclerViewLabels {
    private RecyclerViewLabels() {
    }

    public static String exceptionLabel(RecyclerView view) {
        return view.exceptionLabel();
    }
}
