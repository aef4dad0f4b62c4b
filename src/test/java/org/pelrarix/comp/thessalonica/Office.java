/*
 * Starts one office process on first use and shares its remote component context with every test.
 * Start wipes the old profile, picks a free port and lets a first headless run set up the profile.
 * It then launches the office with the svp plugin and the stubs directory first on PATH, connects
 * with retries and installs both extension packages. The other helpers build on context(): they
 * create services, load and close documents, dispatch commands on a document's frame, run modal
 * dialogs on a daemon thread and send key events through the toolkit robot. Keys and texts act on
 * whichever top window is active, so calls must follow the order in which windows appear.
 */
package org.pelrarix.comp.thessalonica;

import com.sun.star.awt.KeyEvent;
import com.sun.star.awt.XToolkitRobot;
import com.sun.star.beans.PropertyValue;
import com.sun.star.bridge.XUnoUrlResolver;
import com.sun.star.bridge.UnoUrlResolver;
import com.sun.star.comp.helper.Bootstrap;
import com.sun.star.deployment.XExtensionManager;
import com.sun.star.frame.DispatchHelper;
import com.sun.star.frame.XComponentLoader;
import com.sun.star.frame.XDesktop;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.lang.XComponent;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.task.XInteractionApprove;
import com.sun.star.task.XInteractionHandler;
import com.sun.star.task.XInteractionRequest;
import com.sun.star.ucb.XCommandEnvironment;
import com.sun.star.ucb.XProgressHandler;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.XCloseable;

import java.io.File;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.stream.Stream;

/**
 * Test helper: one office for all tests (svp, no X server), with its own profile under target/,
 * reached through a socket on 127.0.0.1, with the built extensions installed; the stand-in
 * browser of stubs/ comes first on its PATH.
 */
public final class Office {

    /**
     * Base directory for the profile, the logs and the .oxt packages; the oxt.dir system property
     * replaces the default target directory.
     */
    public static final File TARGET = new File(System.getProperty("oxt.dir", "target")).getAbsoluteFile();
    /**
     * Passed into the office's environment as XDG_OPEN_LOG.
     */
    public static final File BROWSER_LOG = new File(TARGET, "xdg-open.log");

    /**
     * Set once by start and reused by every later call; null means no office is connected yet.
     */
    private static XComponentContext xContext;
    /**
     * The launched office, kept so stop can kill it and its children; stop sets it back to null.
     */
    private static Process oProcess;
    /**
     * One daemon thread, so dialog calls run one at a time in submit order, and a dialog left open
     * does not keep the JVM from exiting.
     */
    private static final ExecutorService aDialogThread = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r);
        t.setDaemon(true);
        return t;
    });

    private Office() {}

    /**
     * Synchronized so that concurrent first calls start only one office.
     */
    public static synchronized XComponentContext context() throws Exception {
        if (xContext == null) start();
        return xContext;
    }

    public static <T> T query(Class<T> aClass, Object oObject) {
        return UnoRuntime.queryInterface(aClass, oObject);
    }

    public static Object create(String sService) throws Exception {
        // Creates the service through the remote service manager with the remote context, so its
        // implementation runs inside the office.
        return context().getServiceManager().createInstanceWithContext(sService, context());
    }

    public static <T> T create(Class<T> aClass, String sService) throws Exception {
        return query(aClass, create(sService));
    }

    private static void start() throws Exception {
        File aProfile = new File(TARGET, "office-profile");
        if (aProfile.exists()) {
            try (Stream<Path> aFiles = Files.walk(aProfile.toPath())) {
                // Deletes bottom-up: reverse path order visits files before their directory, so
                // each directory is already empty when its turn comes.
                aFiles.sorted(Comparator.reverseOrder()).forEach(p -> p.toFile().delete());
            }
        }
        int iPort;
        // Port 0 lets the system pick a free port; the socket is closed again so the office can
        // bind to that port.
        try (ServerSocket aSocket = new ServerSocket(0)) {
            iPort = aSocket.getLocalPort();
        }
        String sLo = System.getProperty("lo.home", "/usr/lib/libreoffice");
        String sProfile = "-env:UserInstallation=" + aProfile.toURI().toString().replace("file:/", "file:///");
        // a fresh profile makes the office restart once: let that happen before connecting
        new ProcessBuilder(sLo + "/program/soffice", sProfile, "--headless", "--terminate_after_init")
            .redirectErrorStream(true).redirectOutput(new File(TARGET, "office-init.log")).start().waitFor();
        // setsid runs the office in a new session; --nodefault opens no start window, and the
        // accept string opens the urp socket the resolver below connects to.
        ProcessBuilder aBuilder = new ProcessBuilder("setsid", sLo + "/program/soffice", sProfile,
            "--norestore", "--nologo", "--invisible", "--nodefault",
            "--accept=socket,host=127.0.0.1,port=" + iPort + ";urp;");
        // svp renders in memory, so no X server is needed.
        aBuilder.environment().put("SAL_USE_VCLPLUGIN", "svp");
        aBuilder.environment().put("PATH", System.getProperty("stubs.dir", "stubs") + ":"
            + System.getenv("PATH"));
        aBuilder.environment().put("XDG_OPEN_LOG", BROWSER_LOG.getPath());
        aBuilder.redirectErrorStream(true).redirectOutput(new File(TARGET, "office.log"));
        oProcess = aBuilder.start();
        // Kills the office when the JVM exits, also after failed tests.
        Runtime.getRuntime().addShutdownHook(new Thread(Office::stop));

        XComponentContext xLocal = Bootstrap.createInitialComponentContext(null);
        XUnoUrlResolver xResolver = UnoUrlResolver.create(xLocal);
        String sUrl = "uno:socket,host=127.0.0.1,port=" + iPort + ";urp;StarOffice.ComponentContext";
        // Retries every 500 ms while the office has no listener yet; the 242nd failed try, after
        // about two minutes, rethrows the NoConnectException.
        for (int i = 0; xContext == null; i++) {
            try {
                xContext = query(XComponentContext.class, xResolver.resolve(sUrl));
            } catch (com.sun.star.connection.NoConnectException oException) {
                if (i > 240) throw oException;
                Thread.sleep(500);
            }
        }
        XExtensionManager xExtensions = query(XExtensionManager.class,
            xContext.getValueByName("/singletons/com.sun.star.deployment.ExtensionManager"));
        // Installs each package into the user layer; the Approver answers its questions with
        // approve so the install does not wait for input.
        for (String sOxt : new String[] { "thessalonica.oxt", "jarindex.oxt" }) {
            xExtensions.addExtension(new File(TARGET, sOxt).toURI().toString(), new com.sun.star.beans.NamedValue[0],
                "user", xExtensions.createAbortChannel(), new Approver());
        }
    }

    public static void stop() {
        if (oProcess != null) {
            // Kills the descendants first so that child processes of the office end with it.
            oProcess.descendants().forEach(ProcessHandle::destroyForcibly);
            oProcess.destroyForcibly();
            oProcess = null;
        }
    }

    /** A new Writer document, shown in its own frame. */
    public static XModel newWriter() throws Exception {
        return load("private:factory/swriter");
    }

    public static XModel load(String sUrl) throws Exception {
        XComponentLoader xLoader = create(XComponentLoader.class, "com.sun.star.frame.Desktop");
        XModel xDocument = query(XModel.class,
            xLoader.loadComponentFromURL(sUrl, "_blank", 0, new PropertyValue[0]));
        // the active window, as the one a user works in
        frame(xDocument).activate();
        return xDocument;
    }

    public static void close(Object oDocument) {
        try {
            // close(true) is tried first; if it throws, dispose tears the document down anyway.
            query(XCloseable.class, oDocument).close(true);
        } catch (Exception oException) {
            query(XComponent.class, oDocument).dispose();
        }
    }

    public static XFrame frame(XModel xDocument) {
        // The frame of the current controller, which carries the dispatch provider and the
        // component window the other helpers use.
        return xDocument.getCurrentController().getFrame();
    }

    /** Dispatches a command URL on the document's frame, as a toolbar button or menu does. */
    public static void dispatch(XModel xDocument, String sUrl, PropertyValue... aArgs) throws Exception {
        // DispatchHelper finds the dispatch for the URL at the frame and runs it with the
        // arguments; the call returns when that dispatch returns, which for a modal dialog is when
        // it closes.
        DispatchHelper.create(context()).executeDispatch(
            query(com.sun.star.frame.XDispatchProvider.class, frame(xDocument)), sUrl, "", 0, aArgs);
    }

    /** Runs a call that opens a modal dialog on a second thread; the returned future ends with it. */
    public static <T> Future<T> inBackground(Callable<T> aCall) throws Exception {
        // The window that was active before the call; a different active top window afterwards
        // means the dialog has opened.
        Object oBefore = topWindow();
        Future<T> aFuture = aDialogThread.submit(aCall);
        // Polls up to 150 times every 200 ms, about 30 seconds, and stops early when a new top
        // window appears or the call has already ended.
        for (int i = 0; i < 150 && !aFuture.isDone(); i++) {
            Object oNow = topWindow();
            if (oNow != null && !UnoRuntime.areSame(oNow, oBefore)) break;
            Thread.sleep(200);
        }
        // Waits a further second before returning, so callers send keys to a dialog that has had
        // time to settle.
        Thread.sleep(1000);
        return aFuture;
    }

    /** Dispatches a command that opens a modal dialog, as inBackground does. */
    public static Future<Object> dispatchInBackground(XModel xDocument, String sUrl) throws Exception {
        return inBackground(() -> {
            dispatch(xDocument, sUrl);
            return null;
        });
    }

    /** Presses and releases a key on the window as a user's keyboard does. */
    public static void key(Object oWindow, short iKeyCode, char cKeyChar, short iModifiers)
        throws Exception {
        // The toolkit robot sends the events as a real keyboard would, with the given window as
        // their source.
        XToolkitRobot xRobot = create(XToolkitRobot.class, "com.sun.star.awt.Toolkit");
        KeyEvent aEvent = new KeyEvent();
        aEvent.Source = oWindow;
        aEvent.KeyCode = iKeyCode;
        aEvent.KeyChar = cKeyChar;
        aEvent.Modifiers = iModifiers;
        xRobot.keyPress(aEvent);
        xRobot.keyRelease(aEvent);
        // Pauses after each key so the office handles it before the next one arrives.
        Thread.sleep(150);
    }

    /** Types the text, letter by letter, on the window. */
    public static void type(Object oWindow, String sText) throws Exception {
        for (char c : sText.toCharArray()) {
            // Characters not mapped below go out with key code zero and only their character.
            short iCode = 0;
            if (Character.isLetter(c)) {
                // Letter codes run on from Key.A, e.g. 'c' gives Key.A + 2; both cases give the
                // same code, and Shift is added for upper case.
                iCode = (short) (com.sun.star.awt.Key.A + Character.toUpperCase(c) - 'A');
            } else if (Character.isDigit(c)) {
                // Digits run on from NUM0 the same way: '4' gives NUM0 + 4.
                iCode = (short) (com.sun.star.awt.Key.NUM0 + c - '0');
            } else if (c == ' ') {
                iCode = com.sun.star.awt.Key.SPACE;
            } else if (c == ';') {
                iCode = com.sun.star.awt.Key.SEMICOLON;
            }
            key(oWindow, iCode, c, Character.isUpperCase(c) ? com.sun.star.awt.KeyModifier.SHIFT : 0);
        }
    }

    /** The dialog (or other top window) that has the focus. */
    public static Object topWindow() throws Exception {
        return create(com.sun.star.awt.XExtendedToolkit.class, "com.sun.star.awt.Toolkit")
            .getActiveTopWindow();
    }

    /** Presses keys on the focused dialog: a letter, or a key code with no character. */
    public static void keys(Object... aKeys) throws Exception {
        // Fetched once, so every key of the call carries the window that was active at its start.
        Object oWindow = topWindow();
        for (Object oKey : aKeys) {
            // Characters go through type so that letters and digits get their key codes; any other
            // value must be a Number and is sent as a key code with no character.
            if (oKey instanceof Character) {
                type(oWindow, oKey.toString());
            } else {
                key(oWindow, ((Number) oKey).shortValue(), (char) 0, (short) 0);
            }
        }
        Thread.sleep(300);
    }

    /** A cursor over the characters iFrom to iTo of the text. */
    public static com.sun.star.text.XTextCursor range(com.sun.star.text.XText xText, int iFrom, int iTo) {
        com.sun.star.text.XTextCursor xCursor = xText.createTextCursor();
        // goRight counts characters from the start of the text, so 5 to 8 selects the sixth to
        // eighth characters; both counts must fit in a short.
        xCursor.goRight((short) iFrom, false);
        xCursor.goRight((short) (iTo - iFrom), true);
        return xCursor;
    }

    /** Reads and writes the extension's configuration below the root. */
    public static XRegistryUpdateAccess registry(String sRoot) throws Exception {
        // Creates a new service on each call and sets its root below the extension's node, e.g.
        // "Preferences/" gives "org.pelrarix.comp.thessalonica.Preferences/".
        XRegistryUpdateAccess xRegAccess = create(XRegistryUpdateAccess.class,
            "org.pelrarix.comp.thessalonica.RegistryUpdateAccess");
        xRegAccess.setRootInstance("org.pelrarix.comp.thessalonica." + sRoot);
        return xRegAccess;
    }

    /** The names and texts of the window's accessible parts, one line each. */
    public static String texts(Object oWindow) throws Exception {
        StringBuilder sTexts = new StringBuilder();
        collect(query(com.sun.star.accessibility.XAccessible.class, oWindow).getAccessibleContext(), sTexts);
        return sTexts.toString();
    }

    private static void collect(com.sun.star.accessibility.XAccessibleContext xContext, StringBuilder sTexts) {
        com.sun.star.accessibility.XAccessibleText xText = query(
            com.sun.star.accessibility.XAccessibleText.class, xContext);
        // Writes one line per node, the name, " = ", the accessible text or nothing, then a
        // newline, e.g. "Size = 14.0".
        sTexts.append(xContext.getAccessibleName()).append(" = ")
            .append(xText == null ? "" : xText.getText()).append('\n');
        // Does not descend into lists: only the list's own line is written, and its entries add
        // none.
        if (xContext.getAccessibleRole() == com.sun.star.accessibility.AccessibleRole.LIST) return;
        for (int i = 0; i < xContext.getAccessibleChildCount(); i++) {
            try {
                // A child that is gone between the count and the fetch is skipped.
                collect(xContext.getAccessibleChild(i).getAccessibleContext(), sTexts);
            } catch (com.sun.star.lang.IndexOutOfBoundsException oException) {}
        }
    }

    /** Approves every question of the extension manager. */
    private static class Approver extends WeakBase implements XCommandEnvironment, XInteractionHandler {
        public XInteractionHandler getInteractionHandler() {
            return this;
        }

        public XProgressHandler getProgressHandler() {
            // No progress handler is given for the installs.
            return null;
        }

        public void handle(XInteractionRequest xRequest) {
            // Selects every approve continuation that the request offers; a request without one
            // gets no answer.
            for (Object oContinuation : xRequest.getContinuations()) {
                XInteractionApprove xApprove = query(XInteractionApprove.class, oContinuation);
                if (xApprove != null) xApprove.select();
            }
        }
    }
}
