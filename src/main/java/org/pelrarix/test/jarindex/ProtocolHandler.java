/*
 * Handles one custom dispatch protocol for the office. The factory from Main constructs it with
 * the component context. initialize then stores the frame passed as the first argument.
 * queryDispatch returns a new TestAction bound to that context and frame for the single URL it
 * recognises, and null otherwise. queryDispatches applies queryDispatch to each descriptor, and
 * the XServiceInfo methods report the service name that Main registers.
 */
package org.pelrarix.test.jarindex;

import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;

import java.util.logging.Logger;

/**
 * Handles dispatch URLs with protocol "org.pelrarix.test.jarindex:" and path "Test"; every other
 * URL is left to other handlers.
 */
public class ProtocolHandler extends WeakBase implements XDispatchProvider,
		XInitialization, XServiceInfo {

	private final static Logger logger = Logger.getLogger(ProtocolHandler.class.getName());
	
	/**
	 * This one name serves both registration in Main and supportsService.
	 */
	private final static String[] SERVICE_NAMES = new String[] { "com.sun.star.frame.ProtocolHandler" };
	/**
	 * Compared by exact equality, so the URL's Protocol field must carry the trailing colon too.
	 */
	private final static String PROTOCOL = "org.pelrarix.test.jarindex:";
	private final static String COMMAND_TEST = "Test";

	private XComponentContext context;
	private XFrame frame;

	public ProtocolHandler(XComponentContext context) {
		this.context = context;
	}

	// -------------------------- XInitialization ------------------------------
	public void initialize(Object[] args) throws com.sun.star.uno.Exception {
		logger.info("initialize ProtocolHandler");
		// The frame stays null when there are no arguments or the first one is not an XFrame;
		// TestAction's own fallback box then shows nothing.
		if (args.length > 0)
			frame = (XFrame) UnoRuntime.queryInterface(XFrame.class, args[0]);
	}

	// ------------------------- XServiceInfo ----------------------------------
	public String[] getSupportedServiceNames() {
		return getServiceNames();
	}

	public static String[] getServiceNames() {
		return SERVICE_NAMES;
	}

	/**
	 * Matching is exact and case-sensitive; a null serviceName throws NullPointerException.
	 */
	public boolean supportsService(String serviceName) {
		for (int i = 0, len = SERVICE_NAMES.length; i < len; ++i) {
			if (serviceName.equals(SERVICE_NAMES[i]))
				return true;
		}

		return false;
	}

	public String getImplementationName() {
		return ProtocolHandler.class.getName();
	}

	// ----------------------- XDispatchProvider -------------------------------
	public XDispatch queryDispatch(URL url, String s1, int i1) {
		logger.info("query dispatch [url: " + url.Complete + "]");
		TestAction instance = null;
		// Both parts must match exactly, so "org.pelrarix.test.jarindex:Test" yields a TestAction
		// while path "test" yields null and leaves the URL to other handlers. The target frame
		// name and search flags are ignored, and every call creates a new TestAction.
		if (PROTOCOL.equals(url.Protocol) && COMMAND_TEST.equals(url.Path))
			instance = new TestAction(context, frame);

		return instance;
	}

	public XDispatch[] queryDispatches(DispatchDescriptor[] reqs) {
		int len = reqs.length;
		XDispatch[] xResults = new XDispatch[len];

		// Results keep the request order, with null in every slot whose URL did not match.
		for (int i = 0; i < len; ++i)
			xResults[i] = queryDispatch(reqs[i].FeatureURL, reqs[i].FrameName, reqs[i].SearchFlags);

		return xResults;
	}
}
