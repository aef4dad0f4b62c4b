package org.pelrarix.test.jarindex;

import com.sun.star.awt.MessageBoxButtons;
import com.sun.star.awt.MessageBoxType;
import com.sun.star.awt.XMessageBox;
import com.sun.star.awt.XMessageBoxFactory;
import com.sun.star.awt.XWindowPeer;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

/**
 * Dialog utilities. Built into the utils jar, beside the component jar, which finds this class
 * through its jar index.
 */
public class DialogHelper {

	private final XComponentContext context;

	public DialogHelper(XComponentContext context) {
		this.context = context;
	}

	/**
	 * Shows an information box with an OK button on the frame's window, until it is closed.
	 */
	public void showMessageBox(com.sun.star.frame.XFrame frame, String title, String message)
			throws com.sun.star.uno.Exception {
		XMessageBoxFactory factory = (XMessageBoxFactory) UnoRuntime.queryInterface(
				XMessageBoxFactory.class, context.getServiceManager()
						.createInstanceWithContext("com.sun.star.awt.Toolkit", context));
		XWindowPeer parent = (XWindowPeer) UnoRuntime.queryInterface(
				XWindowPeer.class, frame.getContainerWindow());
		XMessageBox box = factory.createMessageBox(parent, MessageBoxType.INFOBOX,
				MessageBoxButtons.BUTTONS_OK, title, message);
		box.execute();
		((com.sun.star.lang.XComponent) UnoRuntime.queryInterface(
				com.sun.star.lang.XComponent.class, box)).dispose();
	}
}
