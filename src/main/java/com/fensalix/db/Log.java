/*
 * Static logging facade that forwards each call to a single provider, which can be swapped at
 * runtime.
 */
package com.fensalix.db;

public class Log {
	
	/**
	 * Shared by all callers; while it is null, every log method drops its message without error.
	 */
	private static IProvider provider;
	
	public static void setProvider (IProvider provider) {
		Log.provider = provider;
	}

	public static void error(String message, Throwable e) {
		if (provider != null) {
			provider.error(message,e);
		}
	}
	public static void warning(String message) {
		if (provider != null) {
			provider.warning(message);
		}
	}
	public static void debug(String message) {
		if (provider != null) {
			provider.debug(message);
		}
	}
	public static void info(String message) {
		if (provider != null) {
			provider.info(message);
		}
	}
	
	public static IProvider getProvider() {
		return provider;
	}
	
	public interface IProvider {
		void error(String message, Throwable e);
		void warning(String message);
		void debug(String message);
		void info(String message);
	}
		
}
