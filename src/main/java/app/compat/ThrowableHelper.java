package app.compat;

/** Exception helpers. */
public final class ThrowableHelper {
    private ThrowableHelper() {}

    public static void addSuppressed(Throwable target, Throwable suppressed) {
        target.addSuppressed(suppressed);
    }
}
