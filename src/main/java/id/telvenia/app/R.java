package id.telvenia.app;

/**
 * Resource ID class.
 * 
 */
public final class R {
	public static final class drawable {
			/**
			 * Launcher icon drawable.
			 */
			public static final int ic_launcher = 0x7f010000;
	}
}
