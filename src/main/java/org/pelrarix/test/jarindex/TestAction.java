/*
 * Carries out the dispatched test command by showing a message box over the frame. dispatch first
 * tries DialogHelper, built from the stored context. If that throws anything, it logs the failure
 * and falls back to this class's own showMessageBox, which builds the box directly through the
 * toolkit service. Status listener calls are accepted and ignored, so no state is reported back.
 */
package org.pelrarix.test.jarindex;

import com.sun.star.awt.Rectangle;
import com.sun.star.awt.WindowAttribute;
import com.sun.star.awt.WindowClass;
import com.sun.star.awt.WindowDescriptor;
import com.sun.star.awt.XMessageBox;
import com.sun.star.awt.XToolkit;
import com.sun.star.awt.XWindowPeer;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XStatusListener;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;

import java.util.logging.Level;
import java.util.logging.Logger;

public class TestAction extends WeakBase implements XDispatch {

	private static final Logger logger = Logger.getLogger(TestAction.class.getName());
	private final XFrame frame;
	private final XComponentContext context;

	public TestAction(XComponentContext context, XFrame frame) {
		this.context = context;
		this.frame = frame;
	}

	// ------------------------ XDispatch --------------------------------------
	/**
	 * Dispatches a URL.
	 */
	public void dispatch(URL url, PropertyValue[] seq) {
		logger.info("dispatch TestAction");
		// Throwable is caught rather than Exception so that Errors, such as NoClassDefFoundError,
		// also lead to the failure message.
		try {
			new DialogHelper(context).showMessageBox(frame, "TEST",
					"Jar index test succeeded");
		} catch (Throwable t) {
			logger.log(Level.SEVERE, "failed to show dialog via utils jar", t);
			showMessageBox(frame, "TEST", "Jar index test FAILED!");
		}
	}

	/**
	 * No-op: no status is ever sent, so registered listeners receive nothing.
	 */
	public void addStatusListener(XStatusListener xControl, URL aURL) {
	}

	public void removeStatusListener(XStatusListener xControl, URL aURL) {
	}

	public void showMessageBox(XFrame frame, String title, String message) {
		// Without a frame there is no parent window, so the call returns silently and the user
		// sees nothing.
		if (frame == null)
			return;
		try {
			XToolkit xToolkit = (XToolkit) UnoRuntime.queryInterface(
					XToolkit.class, context.getServiceManager()
							.createInstanceWithContext(
									"com.sun.star.awt.Toolkit", context));
			// Create VCL-based dialog
			WindowDescriptor aDescriptor = new WindowDescriptor();
			// A modal top window with service name "infobox" asks the toolkit for an information
			// message box over its parent.
			aDescriptor.Type = WindowClass.MODALTOP;
			aDescriptor.WindowServiceName = "infobox";
			// -1 tells the toolkit to use the Parent peer below instead of an index into a
			// descriptor sequence.
			aDescriptor.ParentIndex = -1;
			aDescriptor.Parent = (XWindowPeer) UnoRuntime.queryInterface(
					XWindowPeer.class, frame.getContainerWindow());
			aDescriptor.Bounds = new Rectangle(0, 0, 300, 200);
			aDescriptor.WindowAttributes = WindowAttribute.BORDER
					| WindowAttribute.MOVEABLE | WindowAttribute.CLOSEABLE;

			// createWindow can return null, in which case nothing is shown and nothing needs
			// disposing.
			XWindowPeer xPeer = xToolkit.createWindow(aDescriptor);

			if (null != xPeer) {
				XMessageBox xMsgBox = (XMessageBox) UnoRuntime.queryInterface(
						XMessageBox.class, xPeer);
				// A peer without XMessageBox is still disposed below.
				if (null != xMsgBox) {
					xMsgBox.setCaptionText(title);
					xMsgBox.setMessageText(message);
					// execute blocks until the user closes the box, and only then is the peer
					// disposed.
					xMsgBox.execute();
				}
				xPeer.dispose();
			}
		} catch (com.sun.star.uno.Exception e) {
			logger.log(Level.SEVERE, "failed to show dialog", e);
		}
	}
}
