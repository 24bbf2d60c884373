package welretro.AutoOOMmanager;

public final class BuildConfig {
    public final static boolean DEBUG = true;
}
