/*
 * Gives named access to the controls of one attached UNO dialog: reading and writing their text,
 * numbers, states, list items, ranges, enablement and visibility, and centering the dialog.
 * attachDialog must run first, because it stores the dialog and its control container. Until then,
 * every control method does nothing or returns a default. Each control method looks up its control
 * by name and gets the control's implementation name from getCtlImplName. It compares that name
 * with the constants below to choose the awt interface it queries, and it ignores control kinds it
 * does not handle.
 */
package org.pelrarix.comp.thessalonica;

import com.sun.star.awt.Rectangle;
import com.sun.star.awt.XButton;
import com.sun.star.awt.XCheckBox;
import com.sun.star.awt.XControl;
import com.sun.star.awt.XControlContainer;
import com.sun.star.awt.XFixedText;
import com.sun.star.awt.XListBox;
import com.sun.star.awt.XNumericField;
import com.sun.star.awt.XProgressBar;
import com.sun.star.awt.XRadioButton;
import com.sun.star.awt.XTextComponent;
import com.sun.star.awt.XWindow;
import com.sun.star.beans.PropertyVetoException;
import com.sun.star.beans.UnknownPropertyException;
import com.sun.star.beans.XPropertySet;
import com.sun.star.frame.XFrame;
import com.sun.star.frame.XFramesSupplier;
import com.sun.star.lang.WrappedTargetException;
import com.sun.star.lang.XMultiComponentFactory;
import com.sun.star.lang.XServiceInfo;
import com.sun.star.uno.UnoRuntime;
import com.sun.star.uno.XComponentContext;

import org.pelrarix.comp.thessalonica.helper.ServiceBase;

/**
 * UNO service implementing XDialogAccess on top of ServiceBase; one instance serves one dialog at
 * a time, and a later attachDialog replaces the stored dialog and container.
 */
public class DialogAccess extends ServiceBase implements XDialogAccess {

	 //	 The required static fields for the service description
	// String for the service name of the component
	public static String aImplServiceName = "org.pelrarix.comp.thessalonica.DialogAccess";

	// String for the implementation name of the the component ( this additional attributes
	// could be used to make other implementations for the same service )
	public static String aImplName = "thessalonica.DialogAccess";
	
	/**
	 * Kept from construction so center can create the Desktop service through xServiceManager.
	 */
	private XComponentContext xComponentContext = null;
	private XMultiComponentFactory xServiceManager = null;
	/**
	 * Stays null until attachDialog accepts an object; getDialog and center read it.
	 */
	private Object oDialog = null;
	/**
	 * Gate for every control method: while null, lookups are skipped and defaults returned.
	 */
	private XControlContainer xCtlContainer = null;

	/**
	 * Matched by exact string equality against getCtlImplName, so a control whose implementation
	 * name differs from all of these is treated as unsupported by every method.
	 */
	private static final String sListBox = "stardiv.Toolkit.UnoListBoxControl";
	private static final String sComboBox = "stardiv.Toolkit.UnoComboBoxControl";
	private static final String sTextField = "stardiv.Toolkit.UnoEditControl";
	private static final String sFileControl = "stardiv.Toolkit.UnoFileControl";
	private static final String sCheckBox = "stardiv.Toolkit.UnoCheckBoxControl";
	private static final String sRadioButton = "stardiv.Toolkit.UnoRadioButtonControl";
	private static final String sButton = "stardiv.Toolkit.UnoButtonControl";
	private static final String sGroupBox = "stardiv.Toolkit.UnoGroupBoxControl";
	private static final String sLabel = "stardiv.Toolkit.UnoFixedTextControl";
	private static final String sNumericField = "stardiv.Toolkit.UnoNumericFieldControl";
	private static final String sProgressBar = "stardiv.Toolkit.UnoProgressBarControl";
	private static final String sImageControl = "stardiv.Toolkit.UnoImageControlControl";
	private static final String sFormattedField = "stardiv.Toolkit.UnoFormattedFieldControl";
	private static final String sPatternField = "stardiv.Toolkit.UnoPatternFieldControl";
	private static final String sTimeField = "stardiv.Toolkit.UnoTimeFieldControl";
	private static final String sDateField = "stardiv.Toolkit.UnoDateFieldControl";
	private static final String sCurrencyField = "stardiv.Toolkit.UnoCurrencyFieldControl";
	
	/**
	 * Reads the service manager right away, so the context passed in must not be null.
	 */
	public DialogAccess( XComponentContext xContext ) {
		xComponentContext = xContext;
		xServiceManager = xComponentContext.getServiceManager();
	}

	/*
	 * Methods required from XDialogAccess
	 */
	public void attachDialog( Object aDialog ) throws com.sun.star.lang.IllegalArgumentException {
		// queryInterface yields null for objects without XServiceInfo, which then take the
		// exception branch below.
		XServiceInfo xDlgServiceInfo =
			(XServiceInfo) UnoRuntime.queryInterface( XServiceInfo.class,
		aDialog );
		// Only objects reporting the UnoControlDialog service are accepted; anything else leaves
		// the previous dialog attached and throws.
		if ( xDlgServiceInfo != null && xDlgServiceInfo.supportsService(
			"com.sun.star.awt.UnoControlDialog" ) ) {
			oDialog = aDialog;
			// The container is what resolves control names in every later method.
			xCtlContainer = (XControlContainer) UnoRuntime.queryInterface(
				XControlContainer.class, oDialog );
		} else {
			throw new com.sun.star.lang.IllegalArgumentException(
				"Wrong object for attachDialog" );
		}
	}

	/**
	 * Returns null until a dialog has been attached.
	 */
	public Object getDialog() { return oDialog; }

	/**
	 * Places the dialog in the middle of the parent window, or of the active frame's window when
	 * no parent window is given; it needs an attached dialog.
	 */
	public void center( Object oParentPeer ) {
		Object oDesktop = null;
		// The Desktop is only needed when no parent window is given; a creation failure is
		// swallowed and leaves oDesktop null.
		try {
			oDesktop = xServiceManager.createInstanceWithContext(
				"com.sun.star.frame.Desktop", xComponentContext);
		} catch ( com.sun.star.uno.Exception oException ) {

		}
		XWindow xDlgWindow = (XWindow) UnoRuntime.queryInterface( XWindow.class, oDialog );
		Rectangle aDlgPosSize = xDlgWindow.getPosSize();
		Rectangle aParentPosSize = new Rectangle();
		// A parent object that does not offer XWindow, including null, gives null here and selects
		// the active-frame path.
		XWindow xParentWindow = (XWindow) UnoRuntime.queryInterface( XWindow.class, oParentPeer );
		// Without a parent window, center on the active frame's container window
		if ( xParentWindow == null ) {
			XFramesSupplier xFramesSupplier = (XFramesSupplier) UnoRuntime.queryInterface( XFramesSupplier.class, oDesktop );
			XFrame xFrame = xFramesSupplier.getActiveFrame();
			XWindow xContWindow = xFrame.getContainerWindow();
			aParentPosSize = xContWindow.getPosSize();
		} else
			aParentPosSize = xParentWindow.getPosSize();
		int iWindowHeight = aParentPosSize.Height;
		int iWindowWidth = aParentPosSize.Width;
		int iDialogWidth = aDlgPosSize.Width;
		int iDialogHeight = aDlgPosSize.Height;
		// Integer halves of the parent and dialog sizes: a parent 800 wide and a dialog 301 wide
		// give 400 - 150 = 250. The parent's own X and Y are not added in.
		int iXPos = ( iWindowWidth / 2 ) - ( iDialogWidth / 2 );
		int iYPos = ( iWindowHeight / 2 ) - ( iDialogHeight / 2 );
		// The POS flag applies only X and Y, so the dialog keeps its size.
		xDlgWindow.setPosSize( iXPos, iYPos, iDialogWidth, iDialogHeight, com.sun.star.awt.PosSize.POS );
	}
	
	/**
	 * Replaces the whole StringItemList on the model of a combo box or list box; other control
	 * kinds and property errors are silently ignored.
	 */
	public void setListItems( String sListName, String[] sItemList ) {
		if ( xCtlContainer != null ) {
			// An unknown name gives an object without service info, which getCtlImplName reports
			// as "Unknown", so no branch below matches.
			Object oCtl = xCtlContainer.getControl( sListName );
			String sCtlImplName = getCtlImplName( oCtl );
			if ( sCtlImplName.equals( sComboBox ) || sCtlImplName.equals( sListBox ) ) {
				Object oModel = getControlModel( oCtl );
				XPropertySet xModelProps = (XPropertySet) UnoRuntime.queryInterface( XPropertySet.class, oModel );
				try {
					xModelProps.setPropertyValue( "StringItemList", sItemList );
				} catch( UnknownPropertyException oException ) {
				} catch( PropertyVetoException oException ) {
				} catch( com.sun.star.lang.IllegalArgumentException oException ) {
				} catch( WrappedTargetException oException ) {
				}
			}
		}
	}
	
	public short getSelectedPos( String sCtlName ) {
		// -1 is the result when no dialog is attached or the control is not a list box; combo
		// boxes are not handled here.
		short iSelectedPos = (short) -1;
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			String sCtlImplName = getCtlImplName( oCtl );
			if ( sCtlImplName.equals( sListBox ) ) {
				XListBox xList = (XListBox) UnoRuntime.queryInterface( XListBox.class, oCtl );
				iSelectedPos = xList.getSelectedItemPos();
			}
		}
		return iSelectedPos;
	}
	
	public void setSelectedPos( String sCtlName, short iSelPos ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			String sCtlImplName = getCtlImplName( oCtl );
			if ( sCtlImplName.equals( sListBox ) ) {
				XListBox xList = (XListBox) UnoRuntime.queryInterface( XListBox.class, oCtl );
				// Passing true selects the item at that position instead of deselecting it.
				xList.selectItemPos( iSelPos, true );
			}
		}
	} 
	
	/**
	 * Text fields, combo boxes and file controls return their edit text, and list boxes return
	 * their selected item; every other case returns an empty string.
	 */
	public String getControlText( String sCtlName ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			String sCtlImplName = getCtlImplName( oCtl );
			// Combo boxes are read through XTextComponent here, while getSelectedPos does not
			// handle them.
			if ( sCtlImplName.equals( sTextField ) || sCtlImplName.equals( sComboBox ) || sCtlImplName.equals( sFileControl ) ) {
				XTextComponent xTxt = (XTextComponent) UnoRuntime.queryInterface( XTextComponent.class, oCtl );
				return xTxt.getText();
			} else if ( sCtlImplName.equals( sListBox ) ) {
				XListBox xList = (XListBox) UnoRuntime.queryInterface( XListBox.class, oCtl );
				return xList.getSelectedItem();
			}
		}
		return "";
	}
	
	public void setControlText( String sCtlName, String sCtlText ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			String sCtlImplName = getCtlImplName( oCtl );
			if ( sCtlImplName.equals( sTextField ) || sCtlImplName.equals( sComboBox ) || sCtlImplName.equals( sFileControl ) ) {
				XTextComponent xTxt = (XTextComponent) UnoRuntime.queryInterface( XTextComponent.class, oCtl );
				xTxt.setText( sCtlText );
			} else if ( sCtlImplName.equals( sLabel ) ) {
				XFixedText xTxt = (XFixedText) UnoRuntime.queryInterface( XFixedText.class, oCtl );
				xTxt.setText( sCtlText );
			} else if ( sCtlImplName.equals( sListBox ) ) {
				// Only select the text if it is one of the list's items
				XListBox xList = (XListBox) UnoRuntime.queryInterface( XListBox.class, oCtl );
				// The text is selected only on an exact match with one of the list's items; with
				// no match the current selection stays as it is.
				String[] sItems = xList.getItems();
				for ( int i=0; i < sItems.length; i++ ) {
					if ( sCtlText.equals( sItems[i] ) ) {
						xList.selectItem( sCtlText, true );
						return;
					}
				}

			} else if ( sCtlImplName.equals( sButton ) ) {
				XButton xButton = (XButton) UnoRuntime.queryInterface( XButton.class, oCtl );
				xButton.setLabel( sCtlText );
			} else if ( sCtlImplName.equals( sRadioButton ) ) {
				XRadioButton xButton = (XRadioButton) UnoRuntime.queryInterface( XRadioButton.class, oCtl );
				xButton.setLabel( sCtlText );
			} else if ( sCtlImplName.equals( sCheckBox ) ) {
				XCheckBox xBox = (XCheckBox) UnoRuntime.queryInterface( XCheckBox.class, oCtl );
				xBox.setLabel( sCtlText );
			} else if ( sCtlImplName.equals( sGroupBox ) ) {
				// Group boxes are labelled through the model's "Label" property, and property
				// errors are swallowed.
				Object oCtlModel = getControlModel( oCtl );
				XPropertySet xModelProps = (XPropertySet) UnoRuntime.queryInterface( XPropertySet.class, oCtlModel );
				try {
					xModelProps.setPropertyValue( "Label", sCtlText );
				} catch( UnknownPropertyException oException ) {
				} catch( PropertyVetoException oException ) {
				} catch( com.sun.star.lang.IllegalArgumentException oException ) {
				} catch( WrappedTargetException oException ) {
				}
			}
		}
	}

	/**
	 * Folds several control kinds into one number: numeric fields give their value, radio buttons
	 * give 1.0 or 0.0, and check boxes give their state. Anything else gives 0.0.
	 */
	public double getControlVal( String sCtlName ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			String sCtlImplName = getCtlImplName( oCtl );
			if ( sCtlImplName.equals( sNumericField ) ) {
				XNumericField xNumField = (XNumericField) UnoRuntime.queryInterface( XNumericField.class, oCtl );
				return xNumField.getValue();
			} else if ( sCtlImplName.equals( sRadioButton ) ) {
				// The helper looks the control up again by name rather than reusing oCtl.
				boolean bCtlVal = getRadioButtonVal( sCtlName );
				if ( bCtlVal ) return 1.0;
				else return 0.0;
			} else if ( sCtlImplName.equals( sCheckBox ) ) {
				// The short state is widened unchanged, so state 2 becomes 2.0.
				return (double) getCheckBoxState( sCtlName );
			}
		}
		return 0.0;
	}

	public void setControlVal( String sCtlName, double iCtlVal ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			String sCtlImplName = getCtlImplName( oCtl );
			if ( sCtlImplName.equals( sNumericField ) ) {
				XNumericField xNumField = (XNumericField) UnoRuntime.queryInterface( XNumericField.class, oCtl );
				double iMax = xNumField.getMax();
				double iMin = xNumField.getMin();
				// Bounds are inclusive, and out-of-range values are dropped without notice: with
				// min 0 and max 10, a value of 12 leaves the field unchanged.
				if ( iCtlVal >= iMin && iCtlVal <= iMax )
					xNumField.setValue( iCtlVal );
			} else if ( sCtlImplName.equals( sRadioButton ) ) {
				// Only an exact 0 clears the radio button; any other value, such as 0.5 or -1,
				// sets it.
				if ( iCtlVal == 0 )
					setRadioButtonVal( sCtlName, false );
				else
					setRadioButtonVal( sCtlName, true );
			} else if ( sCtlImplName.equals( sCheckBox ) ) {
				// The cast truncates, so 1.9 becomes state 1.
				setCheckBoxState( sCtlName, (short) iCtlVal );
			} else if ( sCtlImplName.equals( sProgressBar ) ) {
				XProgressBar xBar = (XProgressBar) UnoRuntime.queryInterface( XProgressBar.class, oCtl );
				// Truncated to int before setting, so 42.7 becomes 42.
				xBar.setValue( (int) iCtlVal );
			}
		}
	}
	
	/**
	 * Returns false both for an unselected radio button and for a missing or non-radio control.
	 */
	public boolean getRadioButtonVal( String sCtlName ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			String sCtlImplName = getCtlImplName( oCtl );
			if ( sCtlImplName.equals( sRadioButton ) ) {
				XRadioButton xButton = (XRadioButton) UnoRuntime.queryInterface( XRadioButton.class, oCtl );
				return xButton.getState();
			}
		}
		return false;
	}

	public void setRadioButtonVal( String sCtlName, boolean bCtlVal ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			String sCtlImplName = getCtlImplName( oCtl );
			if ( sCtlImplName.equals( sRadioButton ) ) {
				XRadioButton xButton = (XRadioButton) UnoRuntime.queryInterface( XRadioButton.class, oCtl );
				xButton.setState( bCtlVal );
			}
		}
	}

	/**
	 * Returns 0 both for that state and for a missing or non-checkbox control, so the two cannot
	 * be told apart.
	 */
	public short getCheckBoxState( String sCtlName ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			String sCtlImplName = getCtlImplName( oCtl );
			if ( sCtlImplName.equals( sCheckBox ) ) {
				XCheckBox xBox = (XCheckBox) UnoRuntime.queryInterface( XCheckBox.class, oCtl );
				return xBox.getState();
			}
		}
		return (short) 0;
	}

	public void setCheckBoxState( String sCtlName, short iCtlVal ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			String sCtlImplName = getCtlImplName( oCtl );
			if ( sCtlImplName.equals( sCheckBox ) ) {
				XCheckBox xBox = (XCheckBox) UnoRuntime.queryInterface( XCheckBox.class, oCtl );
				// The short is passed through without a range check.
				xBox.setState( iCtlVal );
			}
		}
	}
	
	/**
	 * Progress bars get both bounds truncated to int, for example 0.9 to 100.5 becomes 0 to 100;
	 * numeric fields keep the exact doubles, with the minimum set before the maximum.
	 */
	public void setControlRange( String sCtlName, double iCtlMin, double iCtlMax ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			String sCtlImplName = getCtlImplName( oCtl );
			if ( sCtlImplName.equals( sProgressBar ) ) {
				XProgressBar xBar = (XProgressBar) UnoRuntime.queryInterface( XProgressBar.class, oCtl );
				xBar.setRange( (int) iCtlMin, (int) iCtlMax );
			} else if ( sCtlImplName.equals( sNumericField ) ) {
				XNumericField xNumField = (XNumericField) UnoRuntime.queryInterface( XNumericField.class, oCtl );
				xNumField.setMin( iCtlMin );
				xNumField.setMax( iCtlMax );
			}
		}
	}

	/**
	 * Unlike the text and value methods, this checks no implementation name: any control offering
	 * XWindow is handled, and others are skipped.
	 */
	public void setControlEnable( String sCtlName, boolean bEnable ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			XWindow xCtlWin = (XWindow) UnoRuntime.queryInterface( XWindow.class, oCtl );
			if ( xCtlWin != null )
				xCtlWin.setEnable( bEnable );
		}
	}

	public void setControlVisible( String sCtlName, boolean bVisible ) {
		if ( xCtlContainer != null ) {
			Object oCtl = xCtlContainer.getControl( sCtlName );
			XWindow xCtlWin = (XWindow) UnoRuntime.queryInterface( XWindow.class, oCtl );
			if ( xCtlWin != null )
				xCtlWin.setVisible( bVisible );
		}
	}

	/**
	 * Returns the control's model, used where a property has no direct control interface (list
	 * items, group box label).
	 */
	private Object getControlModel( Object oCtl ) {
		XControl xCtl = (XControl) UnoRuntime.queryInterface( XControl.class, oCtl );
		Object oModel = xCtl.getModel();
		return oModel;
	}
	
	/**
	 * Supplies the string every dispatching method compares; objects without XServiceInfo get
	 * "Unknown", which matches no constant.
	 */
	private String getCtlImplName( Object oCtl ) {
		XServiceInfo xCtlServiceInfo =
			(XServiceInfo) UnoRuntime.queryInterface( XServiceInfo.class,
		oCtl );
		if ( xCtlServiceInfo != null )
			return xCtlServiceInfo.getImplementationName();
		else
			return "Unknown";
	}
}
