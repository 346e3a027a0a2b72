package com.sylera.music;

import java.io.File;

import javax.net.ssl.SSLContext;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

import stubserver.StubServer;

/**
 * The project's Robolectric runner: the httpclient jar's org.apache.http (not android-all's stale
 * copy) and one stand-in server for the whole JVM; the JDK's own TLS is set up before Robolectric
 * installs Conscrypt. It makes /mnt/sdcard when it is missing and removes what the run made there.
 */
public class AppTestRunner extends RobolectricTestRunner {
	static {
		try {
			SSLContext.getDefault();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		final File card = new File("/mnt/sdcard");
		final File made = card.exists() ? new File(card, "56Music") : card;
		if (!made.exists()) {
			card.mkdirs();
			Runtime.getRuntime().addShutdownHook(new Thread() {
				@Override
				public void run() {
					delete(made);
				}
			});
		}
		StubServer.start();
	}

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.").doNotAcquirePackage("stubserver.").build();
	}

	static void delete(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				delete(child);
			}
		}
		file.delete();
	}
}
