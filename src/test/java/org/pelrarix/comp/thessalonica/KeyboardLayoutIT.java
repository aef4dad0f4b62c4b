package org.pelrarix.comp.thessalonica;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.star.beans.NamedValue;
import com.sun.star.beans.PropertyValue;
import com.sun.star.beans.XPropertySet;
import com.sun.star.frame.ControlCommand;
import com.sun.star.frame.ControlEvent;
import com.sun.star.frame.FeatureStateEvent;
import com.sun.star.frame.XControlNotificationListener;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStatusListener;
import com.sun.star.lib.uno.helper.WeakBase;
import com.sun.star.text.XText;
import com.sun.star.text.XTextDocument;
import com.sun.star.text.XTextRange;
import com.sun.star.text.XTextViewCursorSupplier;
import com.sun.star.uno.AnyConverter;
import com.sun.star.util.URL;
import com.sun.star.util.XURLTransformer;

import org.junit.Test;

/**
 * Keyboard layouts in a Writer document: chosen the way the toolbar's box does it, then typed.
 */
public class KeyboardLayoutIT {

    private static final String PROTOCOL = "org.pelrarix.comp.thessalonica:";

    /** Stands in for the toolbar's layout box and image button. */
    private static class Toolbar extends WeakBase implements XStatusListener {
        XDispatch xDispatch;
        String sText = "";
        String sImage = "";

        public void statusChanged(FeatureStateEvent aEvent) {
            ControlCommand aCommand = (ControlCommand) AnyConverter.toObject(ControlCommand.class, aEvent.State);
            if (aCommand.Command.equals("SetImage")) {
                sImage = (String) aCommand.Arguments[0].Value;
            } else if (aCommand.Command.equals("SetText")) {
                // the box shows the text and tells the dispatch, as the office's combo box does
                sText = (String) aCommand.Arguments[0].Value;
                ControlEvent aChange = new ControlEvent();
                aChange.aURL = aEvent.FeatureURL;
                aChange.Event = "TextChanged";
                aChange.aInformation = new NamedValue[] { new NamedValue("Text", sText) };
                Office.query(XControlNotificationListener.class, xDispatch).controlEvent(aChange);
            }
        }

        public void disposing(com.sun.star.lang.EventObject aEvent) {}
    }

    private static URL url(String sUrl) throws Exception {
        URL[] aUrl = { new URL() };
        aUrl[0].Complete = sUrl;
        Office.create(XURLTransformer.class, "com.sun.star.util.URLTransformer").parseStrict(aUrl);
        return aUrl[0];
    }

    private static String font(XText xText, int iFrom, int iTo) throws Exception {
        return (String) Office.query(XPropertySet.class, Office.range(xText, iFrom, iTo))
            .getPropertyValue("CharFontName");
    }

    @Test
    public void typedKeysFollowTheChosenLayout() throws Exception {
        XModel xDocument = Office.newWriter();
        XText xText = Office.query(XTextDocument.class, xDocument).getText();
        xText.setString("Text ");
        Office.query(XTextViewCursorSupplier.class, xDocument.getCurrentController()).getViewCursor()
            .gotoEnd(false);

        // take the place of the office's toolbar controls: removing one control of a path drops
        // whichever is registered
        Toolbar aToolbar = new Toolbar();
        XDispatchProvider xProvider = Office.query(XDispatchProvider.class, Office.frame(xDocument));
        for (String sPath : new String[] { "SelectLayout", "ToggleLayout" }) {
            URL aUrl = url(PROTOCOL + sPath);
            aToolbar.xDispatch = xProvider.queryDispatch(aUrl, "", 0);
            aToolbar.xDispatch.removeStatusListener(aToolbar, aUrl);
            aToolbar.xDispatch.addStatusListener(aToolbar, aUrl);
        }
        assertEquals("[Disabled]", aToolbar.sText);
        assertTrue(aToolbar.sImage, aToolbar.sImage.endsWith("/images/disabled.png"));

        Object oWindow = Office.frame(xDocument).getComponentWindow();
        // a name chosen from the box's list comes as a dispatch with the name
        PropertyValue aName = new PropertyValue();
        aName.Name = "Text";
        aName.Value = "Greek";
        Office.dispatch(xDocument, PROTOCOL + "SelectLayout", aName);
        assertEquals("Greek", aToolbar.sText);
        assertTrue(aToolbar.sImage, aToolbar.sImage.endsWith("/images/greek.png"));
        // ";" then "e" gives the accented vowel; "x" has no rule and goes in as it is
        Office.type(oWindow, "a;ex");
        // Greek is the last title: the next one is [Disabled], which gives back the format
        Office.dispatch(xDocument, PROTOCOL + "NextLayout");
        assertEquals("[Disabled]", aToolbar.sText);
        assertTrue(aToolbar.sImage, aToolbar.sImage.endsWith("/images/disabled.png"));
        Office.type(oWindow, "b");
        // two keys make one Cyrillic letter; the active layout's URL again switches it off
        Office.dispatch(xDocument, "org.pelrarix.comp.thessalonica.layout:Cyrillic");
        Office.type(oWindow, "sh");
        Office.dispatch(xDocument, "org.pelrarix.comp.thessalonica.layout:Cyrillic");
        assertEquals("[Disabled]", aToolbar.sText);
        Office.type(oWindow, "s");

        assertEquals("Text αέxbшs", xText.getString());
        assertEquals("DejaVu Sans", font(xText, 5, 8));
        assertEquals(font(xText, 0, 5), font(xText, 8, 9));
        Office.close(xDocument);
    }
}
