/*
 * Runs the app's tests through @RunWith; createClassLoaderConfig is called for each test method
 * and adds only two package exclusions to the default configuration.
 */
package jp.calbelix.Hanako;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * RobolectricTestRunner that takes org.apache.http from httpclient rather than android-all's
 * old copies, and shares the CMS stand-in's class between sandboxes.
 */
public class HanakoTestRunner extends RobolectricTestRunner {

	public HanakoTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Packages left unacquired load through the ordinary class loader, uninstrumented and
		// shared by every sandbox, so cms classes keep one set of static state across tests.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http.")
				.doNotAcquirePackage("cms.")
				.build();
	}
}
