package lanvorix.taxi.app;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric, with Apache HttpClient taken whole from the app's classpath: android-all holds a
 * few older org.apache.http classes that break HttpClient 4.5's TLS connections.
 */
public class AppTestRunner extends RobolectricTestRunner {

	public AppTestRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		// Keeps the default configuration and only leaves org.apache.http out of Robolectric's
		// class loader, so those classes come from the app's HttpClient jar rather than
		// android-all.
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
				.doNotAcquirePackage("org.apache.http").build();
	}
}
