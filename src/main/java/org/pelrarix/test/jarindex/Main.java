/*
 * Sets up logging once when the class loads and exposes the two static entry points that the UNO
 * Java loader looks up: __getComponentFactory builds a factory for ProtocolHandler, and
 * __writeRegistryServiceInfo records its implementation and service names in the registry.
 */
package org.pelrarix.test.jarindex;

import com.sun.star.lang.XSingleComponentFactory;
import com.sun.star.lib.uno.helper.Factory;
import com.sun.star.registry.XRegistryKey;

import java.io.IOException;
import java.util.logging.ConsoleHandler;
import java.util.logging.FileHandler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

public class Main {

	static {

		final Logger logger = Logger.getLogger("org.pelrarix.test.jarindex");
		try {
			// %h expands to the user's home directory and %u to a number that keeps concurrent
			// processes apart; true appends to an existing log rather than overwriting it.
			FileHandler fh = new FileHandler("%h/ooo-test-jarindex.%u.log", true);

			fh.setFormatter(new SimpleFormatter());
			fh.setLevel(Level.ALL);
			logger.setLevel(Level.ALL);
			logger.addHandler(fh);
		} catch (IOException e) {
			// If the file cannot be opened, records go to the console so the failure is still
			// visible.
			logger.addHandler(new ConsoleHandler());

			logger.severe("Failed to initialize logger: " + e.getMessage());
		}
	}

	public static XSingleComponentFactory __getComponentFactory(
			String implName) {

		XSingleComponentFactory xFactory = null;

		// Only ProtocolHandler's class name matches; any other name returns null, meaning this
		// library has no such implementation.
		if (implName.equals(ProtocolHandler.class.getName())) {
			xFactory = Factory.createComponentFactory(ProtocolHandler.class,
					ProtocolHandler.getServiceNames());
		}

		return xFactory;
	}

	/**
	 * Uses the same name and service list as the factory, so the registry and the factory agree.
	 */
	public static boolean __writeRegistryServiceInfo(XRegistryKey regKey) {
		return Factory.writeRegistryServiceInfo(ProtocolHandler.class.getName(),
				ProtocolHandler.getServiceNames(), regKey);
	}
}
