package smart.trainer;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
