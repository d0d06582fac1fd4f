/*
 * Packs several sub-inputs into one text value such as a=1|||b=2 and unpacks it again.
 * getSubInputs builds the sub-input list and getSub caches it. setName prefixes every sub-input
 * name with the compound name and an underscore; splitValues adds that prefix and combineValues
 * strips it. Value, default, title, CSS class, handler, read-only and form setters apply to the
 * compound and are forwarded to each sub-input. Validation stops at the first sub-input error.
 */
package com.welvitro.html.form;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Creates a compound form input that consists of a list of named inputs, separated by
 * vertical lines and equal signs. This component is intended primarily to persist small
 * sets of connected and closely-related form values in a single text field.
 */
public abstract class AbstractInputMulti extends InputBase implements IFormInputContainer
{
    /** A separator between value pairs in the input. */
    public static final String PAIR_SEPARATOR = "|||";
    /**
     * split takes a regular expression, and a bare pipe there means alternation, so the separator
     * is escaped to match exactly three literal pipe characters.
     */
    private static final String PAIR_REGEXP = "\\|{3}";
    /** A character inserted between a form field's suffix and value. */
    public static final char NAME_VALUE_SEPARATOR = '=';

    /** A reference to the sub-inputs. */
    private List<IFormInput> subInputs;


    /** Create an array of sub-input elements of this compound. */
    protected abstract List<IFormInput> getSubInputs();


    /**
     * getSubInputs is called again only while it has returned null; otherwise later calls reuse
     * the same list, so forwarded settings reach the same objects.
     */
    public List<IFormInput> getSub()
    {
        if( subInputs == null )
        {
            subInputs = getSubInputs();
        }
        return subInputs;
    }

    /**
     * Returns a combined value of all sub-inputs.
     * @return A value in the format name=value|||name=value.
     */
    public String getValue()
    {
        HashMap<String,String> values =
            new HashMap<String, String>( getSub().size()*2 );
        for( IFormInput input : getSub() )
        {
            String val = input.getValue();
            // Sub-inputs without a value are left out of the packed string rather than written as
            // empty pairs.
            if( val != null )
            {
                values.put( input.getName(), val );
            }
        }
        return combineValues( values );
    }

    public Map<String,String> getFormData( boolean includeDefaults )
    {
        Map<String,String> out = new HashMap<String,String>(1);
        String val = getValue();
        // When defaults are excluded and the packed value equals the packed default, nothing is
        // reported; a null default never matches, because getValue always returns a string.
        if( !includeDefaults )
        {
            String defaultValue = getDefaultValue();
            if( StringUtils.equals(val,defaultValue) ) return out;
        }

        if( val != null )
        {
            out.put(getName(),val);
        }
        return out;
    }

    public String getDefaultValue()
    {
        HashMap<String,String> values =
            new HashMap<String, String>( getSub().size()*2 );
        for( IFormInput input : getSub() )
        {
            // A single sub-input without a default makes the whole compound default null.
            if( input.getDefaultValue()==null ) return null;
            values.put( input.getName(), input.getDefaultValue() );
        }
        return combineValues( values );
    }

    public void setCssClass( String cssClass )
    {
        super.setCssClass( cssClass );
        for( IFormInput input : getSub() )
        {
            input.setCssClass( cssClass );
        }
    }

    public void setTitle( String title )
    {
        super.setTitle( title );
        for( IFormInput input : getSub() )
        {
            input.setTitle( title );
        }
    }

    public void setDefaultValue( String defaultValue )
    {
        super.setDefaultValue( defaultValue );
        // Names absent from the map get null, which clears that sub-input's default.
        Map<String,String> values = splitValues( defaultValue );
        for( IFormInput input : getSub() )
        {
            input.setDefaultValue( values.get(input.getName()) );
        }
    }

    public void setForm( Form form )
    {
        super.setForm( form );
        for( IFormInput input : getSub() )
        {
            input.setForm( form );
        }
    }

    public void setName( String name )
    {
        super.setName( name );
        for( IFormInput input : getSub() )
        {
            // The prefix is prepended to the sub-input's current name, giving compound_sub;
            // combineValues strips exactly one such prefix.
            input.setName( name+"_"+input.getName() );
        }
    }

    public void setOnChange( String onChange )
    {
        super.setOnChange( onChange );
        for( IFormInput input : getSub() )
        {
            input.setOnChange( onChange );
        }
    }

    public void setOnClick( String onClick )
    {
        super.setOnClick( onClick );
        for( IFormInput input : getSub() )
        {
            input.setOnClick( onClick );
        }
    }

    public void setReadOnly( boolean readOnly )
    {
        super.setReadOnly( readOnly );
        for( IFormInput input : getSub() )
        {
            input.setReadOnly( readOnly );
        }
    }

    public void setValue( String value )
    {
        super.setValue( value );
        Map<String,String> values = splitValues( value );
        for( IFormInput input : getSub() )
        {
            input.setValue( values.get(input.getName()) );
        }
    }


    /**
     * Returns the first sub-input error in list order, or null when every sub-input passes.
     */
    public String validateImpl()
    {
        for( IFormInput input : getSub() )
        {
            String failure = input.validate();
            if( failure!= null ) return failure;
        }
        return null;
    }

    private Map<String,String> splitValues( String values )
    {
        HashMap<String,String> result =
            new HashMap<String,String>( getSub().size()*2 );
        if( values == null ) return result;
        // Example with compound name f: a=1|||b==2|||=x|||c yields f_a mapped to 1 and f_b mapped
        // to =2. The pair with nothing before its first equals sign is dropped, and so is the pair
        // that has no equals sign.
        for( String pair : values.split(PAIR_REGEXP) )
        {
            int eqPos = pair.indexOf('=');
            if( eqPos > 0 )
            {
                result.put(
                    getName()+"_"+pair.substring(0,eqPos),
                    pair.substring(eqPos+1)
                );
            }
        }
        return result;
    }

    private String combineValues( Map<String,String> values )
    {
        StringBuilder result = new StringBuilder( values.size()*100 );
        // Every key is assumed to begin with the compound name and one separator character; with
        // name f, the key f_a becomes a.
        int prefixLength = getName().length()+1;
        for( Map.Entry<String,String> pair : values.entrySet() )
        {
            // Pairs come out in HashMap iteration order, so the order of pairs in the packed
            // string is not fixed.
            if( result.length()>0 ) result.append( PAIR_SEPARATOR );
            result.append( pair.getKey().substring(prefixLength) )
                .append( NAME_VALUE_SEPARATOR )
                .append( pair.getValue() );
        }
        return result.toString();
    }

}
