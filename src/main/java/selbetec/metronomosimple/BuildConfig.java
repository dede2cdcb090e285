package selbetec.metronomosimple;

public final class BuildConfig {
	public static final boolean DEBUG = false;
}
