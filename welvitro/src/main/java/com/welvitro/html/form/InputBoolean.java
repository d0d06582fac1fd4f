package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.List;

/**
 * Drop down element that selects between boolean values.
 * By default the elements represent boolean values as "y" and "n".
 */
public class InputBoolean extends InputSelect<InputBoolean.BooleanDropDownItem>
{

    public static class BooleanDropDownItem extends DropDownItem implements IDropDownItem
    {
        private boolean bool;

        public BooleanDropDownItem( boolean bool, String value, String displayName )
        {
            super( value, displayName );
            this.bool = bool;
        }

        public boolean getBoolean()
        {
            return bool;
        }
    }

    private List<IFormInput> dependentInputs = new ArrayList<IFormInput>();

    /**
     * Create a new toggle element with the given literals for false and true.
     */
    public InputBoolean( String falseKey, String falseValue, String trueKey, String trueValue )
    {
        // the "false" item is at index 0 and the "true" item at index 1
        addItem( new BooleanDropDownItem( false, falseKey, falseValue ) );
        // Index 0 is false and index 1 is true; getItem(boolean) relies on this order, so no items
        // may be inserted before these two.
        addItem( new BooleanDropDownItem( true, trueKey, trueValue ) );
    }

    /** Creates a toggle with the given "boolean" values. */
    public InputBoolean( String falseValue, String trueValue )
    {
        // Submitted values are "n" and "y"; only the captions are supplied.
        this( "n", falseValue, "y", trueValue );
    }

    public void setDefaultValue( BooleanDropDownItem item )
    {
        super.setDefaultValue( item );
        // Dependent inputs follow the newly set default.
        enableDependentInputs( Boolean.TRUE.equals( getDefaultValueBoolean() ) );
    }

    public void setValue( BooleanDropDownItem item )
    {
        super.setValue( item );
        enableDependentInputs( Boolean.TRUE.equals( getValueBoolean() ) );
    }

    private void enableDependentInputs( boolean enabled )
    {
        for( IFormInput dependentInput : dependentInputs )
        {
            // Selects are disabled rather than made read-only; every other input is made
            // read-only.
            if( dependentInput instanceof InputSelect )
                ((InputSelect) dependentInput).setDisabled( !enabled );
            else
                dependentInput.setReadOnly( !enabled );
        }
    }

    public void setDefaultValue( boolean bool )
    {
        // true maps to item 1 and false to item 0.
        setDefaultValue( getItem( bool ) );
    }

    public void setValue( boolean bool )
    {
        setValue( getItem( bool ) );
    }

    /**
     * Returns the boolean value represented by the current value of this toggle.
     * @return current value, or null if none was set
     */
    public Boolean getValueBoolean()
    {
        BooleanDropDownItem item = getValueItem();
        return item == null ? null : item.getBoolean();
    }

    /**
     * Returns the boolean value represented by the current value of this toggle.
     * @return current value, or the supplied default value if none available
     */
    public Boolean getValueBoolean( Boolean defaultValue )
    {
        BooleanDropDownItem item = getValueItem();
        // A value that matches neither item also yields the supplied default.
        return item == null ? defaultValue : item.getBoolean();
    }

    public Boolean getDefaultValueBoolean()
    {
        BooleanDropDownItem item = getDefaultValueItem();
        return item == null ? null : item.getBoolean();
    }

    /**
     * Enables dependent inputs while the "true" item is selected
     */
    public void addDependentInput( IFormInput dependentInput )
    {
        // Appends a script to any existing onChange handler, separated by a space. For dependent
        // input "notes" and false key "n" it adds notes.disabled=(this.value=='n'); so the browser
        // follows the same rule as enableDependentInputs.
        String onChange = Strings.nullToEmpty( getOnChange() );
        if( onChange.length() > 0 )
            onChange += " ";
        onChange += dependentInput.getName() + ".disabled=";
        onChange += "(this.value=='" + getItem( false ).getValue() + "');";
        setOnChange( onChange );
        // The dependent input's state is not changed here, only on the next setValue or
        // setDefaultValue call.
        dependentInputs.add( dependentInput );
    }

    private BooleanDropDownItem getItem( boolean bool )
    {
        return getItem( bool ? 1 : 0 );
    }
}
