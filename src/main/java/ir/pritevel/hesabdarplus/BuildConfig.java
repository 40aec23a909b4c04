package ir.pritevel.hesabdarplus;

public final class BuildConfig {
    public final static boolean DEBUG = Boolean.parseBoolean(null);
}
