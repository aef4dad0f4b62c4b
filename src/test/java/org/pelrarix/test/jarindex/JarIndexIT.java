package org.pelrarix.test.jarindex;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.sun.star.awt.Key;
import com.sun.star.frame.XModel;

import java.io.File;
import java.nio.file.Files;
import java.util.concurrent.Future;

import org.junit.Test;
import org.pelrarix.comp.thessalonica.Office;

/**
 * The jar-index test extension: its command shows a box through DialogHelper, which the component
 * jar finds in the utils jar through its jar index.
 */
public class JarIndexIT {

    /** All that the extension's logs in the user's home hold. */
    private static String logs() throws Exception {
        StringBuilder sLogs = new StringBuilder();
        File[] aFiles = new File(System.getProperty("user.home")).listFiles(
            (oDir, sName) -> sName.startsWith("ooo-test-jarindex.") && sName.endsWith(".log"));
        for (File aFile : aFiles) sLogs.append(Files.readString(aFile.toPath()));
        return sLogs.toString();
    }

    @Test
    public void testCommandShowsTheBoxOfTheUtilsJar() throws Exception {
        XModel xDocument = Office.newWriter();
        int iBefore = logs().length();
        Future<Object> aCommand = Office.dispatchInBackground(xDocument, "org.pelrarix.test.jarindex:Test");
        String sBox = Office.texts(Office.topWindow());
        Office.keys(Key.RETURN);
        aCommand.get();
        assertTrue(sBox, sBox.contains("Jar index test succeeded"));
        String sLog = logs().substring(iBefore);
        assertTrue(sLog, sLog.contains("dispatch TestAction"));
        assertFalse(sLog, sLog.contains("failed to show dialog via utils jar"));
        Office.close(xDocument);
    }
}
