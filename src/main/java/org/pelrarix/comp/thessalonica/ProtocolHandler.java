/*
 * Supplies Writer frames with a dispatch object that handles this component's own URLs: switching
 * the keyboard layout, opening the keyboard, conversion and help jobs, and keeping two toolbar
 * controls up to date. initialize creates one WriterDispatch per text-document frame and stores it
 * in a static map keyed by frame, and queryDispatch hands that object out for the component's two
 * protocols. A layout change goes out as a SetText command to the registered SelectLayout control.
 * Only the box's later TextChanged event, arriving in controlEvent, records the active layout,
 * updates the ToggleLayout image and triggers the keyboard handler. Controls are tracked per frame
 * and per command path in a shared ListenerHelper, and both tables drop a frame's entries when
 * that frame is disposed.
 */
package org.pelrarix.comp.thessalonica;

import com.sun.star.awt.XWindow;
import com.sun.star.beans.NamedValue;
import com.sun.star.beans.PropertyValue;
import com.sun.star.frame.ControlCommand;
import com.sun.star.frame.ControlEvent;
import com.sun.star.frame.DispatchDescriptor;
import com.sun.star.frame.FeatureStateEvent;
import com.sun.star.frame.XControlNotificationListener;
import com.sun.star.frame.XController;
import com.sun.star.frame.XDispatch;
import com.sun.star.frame.XDispatchProvider;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XModel;
import com.sun.star.frame.XStatusListener;
import com.sun.star.lang.EventObject;
import com.sun.star.lang.XEventListener;
import com.sun.star.lang.XInitialization;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.task.XJobExecutor;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;
import com.sun.star.util.URL;

import java.util.HashMap;
import java.util.Set;
import java.util.TreeSet;

import org.pelrarix.comp.thessalonica.helper.LayoutComparator;
import org.pelrarix.comp.thessalonica.helper.PropertyMap;
import org.pelrarix.comp.thessalonica.helper.ServiceBase;

public class ProtocolHandler extends ServiceBase
                             implements XDispatchProvider, XInitialization {

    private XComponentContext xComponentContext = null;
    private XCommonItemsProvider xCommonProv = null;
    /**
     * Taken from the context in the constructor and used to create the common items provider.
     */
    private XMultiComponentFactory xServiceManager = null;
    /**
     * Set by initialize. While it is null, queryDispatch returns null for every URL.
     */
    private XFrame xFrame = null;

    private String aBaseServiceName = "com.sun.star.frame.ProtocolHandler";
    public static String aImplServiceName = "org.pelrarix.comp.thessalonica.ProtocolHandler";
    public static String aImplName = "thessalonica.ProtocolHandler";

    /**
     * Set only by the instance that creates the frame's dispatch. Other instances for the same
     * frame read it from aDispatches instead.
     */
    private XDispatch xDispatch;

    String[] aSupportedServices = { aBaseServiceName, aImplServiceName };

    /**
     * Static, so every handler and dispatch shares one table of frame to command path to listener.
     */
    private static ListenerHelper    aListenerHelper = new ListenerHelper();
    // One dispatch object per frame, shared by all handler instances
    private static HashMap aDispatches = new HashMap();

    /**
     * If the provider cannot be created, the exception is swallowed and xCommonProv stays null.
     */
    public ProtocolHandler( XComponentContext xContext ) {

        xComponentContext = xContext;
        xServiceManager = xComponentContext.getServiceManager();

        try {
            Object oCommonProv = xServiceManager.createInstanceWithContext(
                "org.pelrarix.comp.thessalonica.CommonItemsProvider", xComponentContext );
            xCommonProv = (XCommonItemsProvider)UnoRuntime.queryInterface(
                XCommonItemsProvider.class, oCommonProv );
        } catch ( com.sun.star.uno.Exception oException ) {
        }
    }

    /**
     * Each argument is queried as a frame and overwrites the field, so the last argument decides
     * the frame.
     */
    public void initialize( Object[] aArgs ) {

        for ( int i = 0; i < aArgs.length; i++ ) {
             xFrame = (XFrame)UnoRuntime.queryInterface( XFrame.class,  aArgs[i]);
        }

        XController xCtl = xFrame.getController();
        XModel xDocModel = xCtl.getModel();
        // Only text documents get a dispatch, and a frame that already has one keeps it, so
        // reopening the handler on the same frame creates no second dispatch.
        if ( xCommonProv.getDocumentType( xDocModel ).equals( "Text" )
             && !aDispatches.containsKey( xFrame ) ) {
            xDispatch = new WriterDispatch( xComponentContext, xFrame );
            aDispatches.put( xFrame, xDispatch );
            // A closed frame's dispatch and listener table are dropped with it
            final XFrame xDispFrame = xFrame;
            xFrame.addEventListener( new XEventListener() {
                public void disposing( EventObject aEvent ) {
                    aDispatches.remove( xDispFrame );
                    aListenerHelper.aFrames.remove( xDispFrame );
                }
            } );
        }
    }

    public boolean supportsService(String ServiceName)
        throws com.sun.star.uno.RuntimeException {
        return ServiceName.equals(aImplServiceName) || ServiceName.equals(aBaseServiceName);
    }

    public String[] getSupportedServiceNames()
        throws com.sun.star.uno.RuntimeException {
        return aSupportedServices;
    }

    /**
     * Target frame name and search flags are ignored. The answer depends only on the protocol and
     * on whether this handler's frame has a dispatch.
     */
    public XDispatch queryDispatch( URL aURL, String sTargetFrameName, int nSearchFlags )
        throws com.sun.star.uno.RuntimeException {

        if ( xFrame == null ) return null;

        if ( aURL.Protocol.equals( "org.pelrarix.comp.thessalonica:" )
             || aURL.Protocol.equals( "org.pelrarix.comp.thessalonica.layout:" ) ) {
            // For a frame that is not a text document, no dispatch was stored, so this falls
            // through to null.
            if ( aDispatches.containsKey( xFrame ) ) {
                return (XDispatch)aDispatches.get( xFrame );
            }
        }

        return null;
    }

    /**
     * Resolves each descriptor through queryDispatch in order. The result has one slot per
     * descriptor, and a slot is null where queryDispatch returned null.
     */
    public XDispatch[] queryDispatches( DispatchDescriptor[] seqDescripts )
        throws com.sun.star.uno.RuntimeException {

        int nCount = seqDescripts.length;
        XDispatch[] lDispatcher = new XDispatch[nCount];
        for( int i = 0; i < nCount; i++ )
            lDispatcher[i] = queryDispatch( seqDescripts[i].FeatureURL,
                                            seqDescripts[i].FrameName,
                                            seqDescripts[i].SearchFlags );
        return lDispatcher;
    }

    /**
     * One instance serves one frame. It holds the sorted layout names and the position of the
     * layout last confirmed by the SelectLayout box.
     */
    protected class WriterDispatch
        implements XDispatch, XControlNotificationListener {

        private XComponentContext xLocalContext = null;
        private XMultiComponentFactory xLocalManager = null;
        private XFrame xFrame = null;
        private XRegistryAccess xRegAccess = null;
        private XRegistryAccess xImgAccess = null;
        private XCommonItemsProvider xCommonProv = null;
        private XJobExecutor xKbdHandler = null;

        /**
         * Maps display titles (keys) to layout identifiers (values), plus the added "[Disabled]"
         * to "Disabled" pair.
         */
        private PropertyMap aLayoutMap = null;
        private String[] sLayoutNames;
        /**
         * Index into sLayoutNames. It changes only in controlEvent, so it reflects the box's last
         * reported text, not the last command sent.
         */
        private int iActiveLayoutPos = 0;

        public WriterDispatch( XComponentContext xInitContext, XFrame xInitFrame ) {

            xLocalContext = xInitContext;
            xLocalManager = xLocalContext.getServiceManager();
            xFrame = xInitFrame;

            // Any failure here is swallowed. The services not yet created stay null, and
            // getImageURL checks for that before use.
            try {
                Object oCommonProv = xLocalManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.CommonItemsProvider", xLocalContext );
                xCommonProv = (XCommonItemsProvider)UnoRuntime.queryInterface(
                    XCommonItemsProvider.class, oCommonProv );
                Object oRegAccess = xLocalManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.RegistryAccess", xLocalContext );
                xRegAccess = (XRegistryAccess)UnoRuntime.queryInterface(
                    XRegistryAccess.class, oRegAccess );
                // Layout entries are read relative to the input-method root, while image entries
                // are read from the add-on images root below.
                xRegAccess.setRootInstance( "org.pelrarix.comp.thessalonica.InputMethods/Root/" );
                Object oImgAccess = xLocalManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.RegistryAccess", xLocalContext );
                xImgAccess = (XRegistryAccess)UnoRuntime.queryInterface(
                    XRegistryAccess.class, oImgAccess );
                xImgAccess.setRootInstance( "org.openoffice.Office.Addons/AddonUI/Images/" );

                Object oKbdHandler = xLocalManager.createInstanceWithContext(
                    "org.pelrarix.comp.thessalonica.KeyboardHandler", xLocalContext );
                xKbdHandler = (XJobExecutor)UnoRuntime.queryInterface(
                    XJobExecutor.class, oKbdHandler );

            } catch ( com.sun.star.uno.Exception oException ) {
            }

            // Titles are read from the same root the layout registry access uses, keyed by each
            // entry's Title.
            NamedValue[] aNamedLayouts = xCommonProv.getItemList(
                "org.pelrarix.comp.thessalonica.InputMethods/Root/", "Title" );
            aLayoutMap = new PropertyMap( aNamedLayouts );
            aLayoutMap.put("[Disabled]", "Disabled" );

            Set aLayoutSet = aLayoutMap.keySet();
            // The comparator is given the map, so it can order titles using their layout values.
            // The resulting array fixes the positions used by NextLayout and by getLayoutPos.
            TreeSet aSortedLaySet = new TreeSet( new LayoutComparator( aLayoutMap ) );
            aSortedLaySet.addAll( aLayoutSet );
            sLayoutNames = (String[])aSortedLaySet.toArray( new String[aSortedLaySet.size() - 1] );
        }

        /**
         * Broadcasts through the shared helper, so only the listener registered for this frame and
         * this URL path receives the event.
         */
        private void SendCommand( URL aURL, String sCommand, NamedValue[] aArgs, boolean bEnabled ) {

            FeatureStateEvent aEvent = new FeatureStateEvent();
            aEvent.FeatureURL = aURL;
            aEvent.Source = this;
            aEvent.IsEnabled = bEnabled;
            aEvent.Requery = false;
            ControlCommand aCtrlCmd = new ControlCommand();
            aCtrlCmd.Command = sCommand;
            aCtrlCmd.Arguments = aArgs;
            aEvent.State = aCtrlCmd;

            aListenerHelper.Notify( xFrame, aEvent.FeatureURL.Path, aEvent );
        }

        /**
         * Sends to one given control directly, bypassing the helper. addStatusListener uses it for
         * a control that is not yet registered.
         */
        private void SendCommandTo( XStatusListener xControl, URL aURL, String sCommand, NamedValue[] aArgs, boolean bEnabled ) {

            FeatureStateEvent aEvent = new FeatureStateEvent();
            aEvent.FeatureURL = aURL;
            aEvent.Source = this;
            aEvent.IsEnabled = bEnabled;
            aEvent.Requery = false;

            if ( sCommand != "" ) {
                ControlCommand aCtrlCmd = new ControlCommand();
                aCtrlCmd.Command = sCommand;
                aCtrlCmd.Arguments = aArgs;
                aEvent.State = aCtrlCmd;
            } else {
                aEvent.State = null;
            }

            xControl.statusChanged( aEvent );
        }

        /**
         * Two registry lookups resolve a layout to an image. The layout's own section gives an
         * ImageID (for "Disabled", a fixed image type is used instead), and that type's
         * UserDefinedImages section gives ImageSmallURL, whose macros are then expanded. For
         * layout "L" the keys read are "L/" ImageID, then "<ImageID>/UserDefinedImages/"
         * ImageSmallURL.
         */
        private String getImageURL( String sLayout ) {

            if ( xRegAccess != null && xImgAccess != null && xCommonProv != null ) {

                String sSection = sLayout + '/';
                String sImgType = "comp.thessalonica.DisabledImage";
                if ( !sLayout.equals( "Disabled" ) )
                    sImgType = xRegAccess.getRegistryString( sSection, "ImageID" );
                String sImgSection = sImgType + "/UserDefinedImages/";
                String sImgURL = xImgAccess.getRegistryString( sImgSection, "ImageSmallURL" );
                return xCommonProv.demacrofyString( sImgURL );
            }

            return "";
        }

        /**
         * A name that is not found yields 0, the same as the first entry.
         */
        private int getLayoutPos( String sLayoutName ) {

            for ( int i = 0; i < sLayoutNames.length; i++ ) {
                if ( sLayoutName.equals( sLayoutNames[i] ) )
                    return i;
            }

            return 0;
        }

        /**
         * Reverse lookup from layout value to display title. An unknown value falls back to the
         * first sorted title.
         */
        private String getLayoutName( String sLayout ) {

            for ( int i = 0; i < sLayoutNames.length; i++ ) {
                if ( sLayout.equals( aLayoutMap.get( sLayoutNames[i] ) ) )
                    return sLayoutNames[i];
            }

            return sLayoutNames[0];
        }

        /**
         * Reaches only the control registered under the path ToggleLayout.
         */
        private void _SetLayoutImage( String sLayout ) {

            URL aImgURL = new URL();
            aImgURL.Path = "ToggleLayout";
            aImgURL.Protocol = "org.pelrarix.comp.thessalonica:";
            aImgURL.Complete = aImgURL.Protocol + aImgURL.Path;

            String sImgURL = getImageURL( sLayout );
            NamedValue[] aImgArgs = new NamedValue[1];
            aImgArgs[0] = new NamedValue();
            aImgArgs[0].Name = "URL";
            aImgArgs[0].Value = sImgURL;

            SendCommand( aImgURL, "SetImage", aImgArgs, true );
        }

        /**
         * Sends only the text to the box. The active position, image and keyboard are updated
         * later, when the box answers in controlEvent.
         */
        private void _SelectLayout( String sLayoutName ) {

            URL aListURL = new URL();
            aListURL.Path = "SelectLayout";
            aListURL.Protocol = "org.pelrarix.comp.thessalonica:";
            aListURL.Complete = aListURL.Protocol + aListURL.Path;

            NamedValue[] aListArgs = new NamedValue[1];
            aListArgs[0] = new NamedValue();
            aListArgs[0].Name = "Text";
            aListArgs[0].Value = sLayoutName;

            SendCommand( aListURL, "SetText", aListArgs, true );
        }

        public void dispatch( URL aURL,  PropertyValue[] aArgs )
            throws com.sun.star.uno.RuntimeException {

            if ( aURL.Protocol.equals( "org.pelrarix.comp.thessalonica:" ) ) {

                if ( aURL.Path.equals( "NextLayout" ) ) {

                    // Wraps to the start. With three names and the active position at 2, the new
                    // position 3 is not below 3, so it becomes 0.
                    int iNewLayoutPos = iActiveLayoutPos + 1;
                    if ( iNewLayoutPos >= sLayoutNames.length )
                        iNewLayoutPos = 0;

                    String sNewLayoutName = sLayoutNames[iNewLayoutPos];
                    _SelectLayout( sNewLayoutName );

                } else if ( aURL.Path.equals( "SelectLayout" ) ) {

                    // The office's box reports a name chosen from its list as this dispatch
                    for ( int i = 0; i < aArgs.length; i++ ) {
                        // Each "Text" argument triggers its own SetText, so the last one
                        // determines the box's final text.
                        if ( aArgs[i].Name.equals( "Text" ) )
                            _SelectLayout( (String)aArgs[i].Value );
                    }

                } else if ( aURL.Path.equals( "ConfigureKeyboard" ) ) {

                    try {
                        Object oKbdMng = xLocalManager.createInstanceWithContext(
                            "org.pelrarix.comp.thessalonica.KeyboardManager", xLocalContext );
                        XJobExecutor xKbdMng = (XJobExecutor)UnoRuntime.queryInterface(
                            XJobExecutor.class, oKbdMng );
                        // The keyboard and conversion managers are created fresh on each dispatch
                        // and triggered with an empty argument. Creation failures are swallowed.
                        xKbdMng.trigger( "" );
                    } catch ( com.sun.star.uno.Exception oException ) {
                    }

                } else if ( aURL.Path.equals( "StartConverter" ) ) {

                    try {
                        Object oCnvMng = xLocalManager.createInstanceWithContext(
                            "org.pelrarix.comp.thessalonica.ConversionManager", xLocalContext );
                        XJobExecutor xCnvMng = (XJobExecutor)UnoRuntime.queryInterface(
                            XJobExecutor.class, oCnvMng );
                        xCnvMng.trigger( "" );
                    } catch ( com.sun.star.uno.Exception oException ) {
                    }

                } else if ( aURL.Path.equals( "ShowHelp" ) ) {

                    try {
                        Object oHelpProv = xLocalManager.createInstanceWithContext(
                            "org.pelrarix.comp.thessalonica.HelpProvider", xLocalContext );
                        XJobExecutor xHelpProv = (XJobExecutor)UnoRuntime.queryInterface(
                            XJobExecutor.class, oHelpProv );
                        xHelpProv.trigger( "index" );
                    } catch ( com.sun.star.uno.Exception oException ) {
                    }
                }

            } else if ( aURL.Protocol.equals( "org.pelrarix.comp.thessalonica.layout:" ) ) {

                // On this protocol the path is the layout value itself, and values not in the map
                // are ignored.
                String sNewLayout = aURL.Path;
                if ( aLayoutMap.containsValue( sNewLayout ) ) {

                    String sNewLayoutName = getLayoutName( sNewLayout );
                    int iNewLayoutPos = getLayoutPos( sNewLayoutName );
                    // Selecting the active layout again toggles back to the first entry
                    if ( iNewLayoutPos == iActiveLayoutPos ) {
                        sNewLayoutName = sLayoutNames[0];
                    }
                    _SelectLayout( sNewLayoutName );
                }
            }
        }

        /**
         * A new control first receives its initial state directly, and is then registered for
         * later broadcasts. Only this component's first protocol is handled.
         */
        public void addStatusListener( XStatusListener xControl, URL aURL )
            throws com.sun.star.uno.RuntimeException {

            if ( aURL.Protocol.equals( "org.pelrarix.comp.thessalonica:" ) ) {

                if ( aURL.Path.equals( "ToggleLayout" ) ) {

                    NamedValue[] aImgArgs = new NamedValue[1];
                    // Toggle controls start with the image of the "Disabled" entry, whatever
                    // layout is active.
                    String sImgURL = getImageURL( "Disabled" );
                    aImgArgs[0] = new NamedValue();
                    aImgArgs[0].Name = "URL";
                    aImgArgs[0].Value = sImgURL;
                    SendCommandTo( xControl, aURL, "SetImage", aImgArgs, true );

                } else if ( aURL.Path.equals( "SelectLayout" ) ) {

                    NamedValue[] aArgs = new NamedValue[1];
                    aArgs[0] = new NamedValue();
                    aArgs[0].Name = "List";
                    aArgs[0].Value = sLayoutNames;
                    SendCommandTo( xControl, aURL, "SetList", aArgs, true );

                    // The same argument array is reused for the second command, after the first
                    // event has already been delivered.
                    aArgs[0].Name = "Text";
                    aArgs[0].Value = sLayoutNames[0];
                    SendCommandTo( xControl, aURL, "SetText", aArgs, true );
                }

                // If a listener is already registered for this path in this frame, the helper
                // keeps the existing one and the new control receives no later broadcasts.
                aListenerHelper.AddListener( xFrame, xControl, aURL.Path );
            }
        }

        public void removeStatusListener( XStatusListener xControl, URL aURL )
            throws com.sun.star.uno.RuntimeException {

            // Removal is keyed by frame and path only.
            aListenerHelper.RemoveListener( xFrame, xControl, aURL.Path );
        }

        /**
         * The single place where a layout choice takes effect: it records the position, swaps the
         * toggle image, and passes the layout value to the keyboard handler.
         */
        public void controlEvent( ControlEvent aEvent )
            throws com.sun.star.uno.RuntimeException {

            if ( aEvent.aURL.Protocol.equals( "org.pelrarix.comp.thessalonica:" )
                 && aEvent.aURL.Path.equals( "SelectLayout" )
                 && aEvent.Event.equals( "TextChanged" ) ) {

                // Remains empty if no "Text" entry is present, and the key check below then
                // ignores the event.
                String sNewLayoutName = "";
                for ( int i = 0; i < aEvent.aInformation.length; i++ ) {
                    if ( aEvent.aInformation[i].Name.equals( "Text" ) ) {
                        sNewLayoutName = (String)aEvent.aInformation[i].Value;
                        break;
                    }
                }

                if ( aLayoutMap.containsKey( sNewLayoutName ) ) {

                    iActiveLayoutPos = getLayoutPos( sNewLayoutName );
                    String sNewLayout = (String)aLayoutMap.get( sNewLayoutName );
                    _SetLayoutImage( sNewLayout );

                    // Focus is returned to the frame's container window before the keyboard
                    // handler is triggered with the new layout value.
                    XWindow xWindow = xFrame.getContainerWindow();
                    xWindow.setFocus();
                    xKbdHandler.trigger( sNewLayout );
                }
            }
        }
    }

    /**
     * Keeps, per frame, one listener per command path. Entries are added by addStatusListener,
     * removed by removeStatusListener, and a whole frame is dropped when it is disposed.
     */
    protected static class ListenerHelper {

        private HashMap aFrames = new HashMap();

        public ListenerHelper() {
        }

        void AddListener( Object oFrame, XStatusListener xControl,  String sCommand ) {
            HashMap aListeners = null;
            if ( aFrames.containsKey( oFrame ) )
                aListeners = (HashMap)aFrames.get( oFrame );
            else {
                aListeners = new HashMap();
                aFrames.put( oFrame, aListeners );
            }

            // The first control registered for a path wins, and later registrations for the same
            // path are ignored.
            if ( !aListeners.containsKey( sCommand ) ) {
                aListeners.put( sCommand, xControl );
            }
        }

        void RemoveListener( Object oFrame, XStatusListener xControl, String sCommand ) {
            HashMap aListeners = null;
            if ( aFrames.containsKey( oFrame ) ) {
                aListeners = (HashMap)aFrames.get( oFrame );
                if ( aListeners.containsKey( sCommand ) ) {
                    aListeners.remove( sCommand );
                }
            }
        }

        /**
         * Does nothing when the frame or the path has no listener, so commands sent before any
         * control registers are lost.
         */
        void Notify( Object oFrame, String sCommand, FeatureStateEvent aEvent ) {

            HashMap aListeners = null;
            if ( aFrames.containsKey( oFrame ) ) {
                aListeners = (HashMap)aFrames.get( oFrame );
                if ( aListeners.containsKey( sCommand ) ) {
                    XStatusListener xControl = (XStatusListener)aListeners.get( sCommand );
                    xControl.statusChanged( aEvent );
                }
            }
        }
    }
}
