/*
 * Integration tests for the help and About commands. Help is checked through the log file
 * Office.BROWSER_LOG, which holds one requested URL per line; the test notes the line count before
 * a request and polls until a new line appears. The About test runs the dialog in the background,
 * reads its texts and height, and toggles the licence with the space key.
 */
package org.pelrarix.comp.thessalonica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.star.awt.Key;
import com.sun.star.awt.XWindow;
import com.sun.star.frame.XModel;
import com.sun.star.task.XJobExecutor;

import java.io.File;
import java.net.URI;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Future;

import org.junit.Test;

/**
 * The help pages, opened in the user's browser (the stand-in of stubs/), and the About box.
 */
public class HelpAboutIT {

    /** The URL the browser was asked for last, once it was asked. */
    private static String lastBrowsed(int iBefore) throws Exception {
        // Polls up to 50 times, 200 ms apart, so about ten seconds, for a line beyond iBefore. If
        // none comes it gives an empty string, which then fails the assertions.
        for (int i = 0; i < 50; i++) {
            if (Office.BROWSER_LOG.exists()) {
                List<String> aLines = Files.readAllLines(Office.BROWSER_LOG.toPath());
                if (aLines.size() > iBefore) return aLines.get(aLines.size() - 1);
            }
            Thread.sleep(200);
        }
        return "";
    }

    private static int browsed() throws Exception {
        return Office.BROWSER_LOG.exists() ? Files.readAllLines(Office.BROWSER_LOG.toPath()).size() : 0;
    }

    @Test
    public void helpOpensTheMostExactPageOfTheInstalledExtension() throws Exception {
        XModel xDocument = Office.newWriter();
        // Counted before the request, so a URL logged by an earlier request is not taken for this
        // one.
        int iBefore = browsed();
        Office.dispatch(xDocument, "org.pelrarix.comp.thessalonica:ShowHelp");
        String sIndex = lastBrowsed(iBefore);
        assertTrue(sIndex, sIndex.startsWith("file:///") && sIndex.endsWith("/thessalonica.oxt/doc/html/en/index.html"));
        assertTrue(new File(new URI(sIndex)).isFile());

        // no German pages: the English one opens
        Office.registry("Preferences/").setRegistryString("Installation", "HelpLocale", "de-DE");
        iBefore = browsed();
        // Triggers the help service directly with the page name keyboard, under the German help
        // locale set above.
        Office.create(XJobExecutor.class, "org.pelrarix.comp.thessalonica.HelpProvider").trigger("keyboard");
        // The locale is reset before the assertion, so a failure does not leave the German locale
        // for the tests that follow.
        Office.registry("Preferences/").setRegistryString("Installation", "HelpLocale", "");
        assertEquals(sIndex.replace("index.html", "keyboard.html"), lastBrowsed(iBefore));
        Office.close(xDocument);
    }

    @Test
    public void aboutBoxShowsTheProductAndTogglesTheLicence() throws Exception {
        XModel xDocument = Office.newWriter();
        XJobExecutor xAbout = Office.create(XJobExecutor.class,
            "org.pelrarix.comp.thessalonica.InformationProvider");
        // The About box blocks until it is closed, so it runs in the background while the test
        // reads it and presses keys.
        Future<Object> aDialog = Office.inBackground(() -> {
            xAbout.trigger("");
            return null;
        });
        XWindow xBox = Office.query(XWindow.class, Office.topWindow());
        String sShown = Office.texts(xBox);
        // The height before toggling: showing the licence must grow the box, and hiding it must
        // give this height back.
        int iHeight = xBox.getPosSize().Height;
        assertTrue(sShown, sShown.startsWith("About Thessalonica") && sShown.contains("= Thessalonica\n")
            && sShown.contains("= Version 1.0\n") && sShown.contains("= Show COPYING\n"));

        // Space presses the focused button, which switches between Show COPYING and Hide COPYING.
        Office.keys(' ');
        String sLicence = Office.texts(xBox);
        assertTrue(sLicence, sLicence.contains("= Hide COPYING\n")
            && sLicence.contains("No licence has been stated for this program"));
        assertTrue(xBox.getPosSize().Height > iHeight);
        Office.keys(' ');
        assertTrue(Office.texts(xBox).contains("= Show COPYING\n"));
        assertEquals(iHeight, xBox.getPosSize().Height);
        // ESCAPE closes the box, which lets trigger return so that get can finish.
        Office.keys(Key.ESCAPE);
        aDialog.get();
        Office.close(xDocument);
    }
}
