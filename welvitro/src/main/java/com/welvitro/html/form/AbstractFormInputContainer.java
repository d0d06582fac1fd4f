/*
 * Gathers each sub-input's name and value from getSub into a map; the container keeps no value of
 * its own, so getValue yields null and setValue does nothing.
 */
package com.welvitro.html.form;

import java.util.HashMap;
import java.util.Map;

public abstract class AbstractFormInputContainer extends InputBase implements IFormInputContainer
{
    public Map<String,String> getFormData(boolean includeDefaults)
    {
        Map<String,String> out = new HashMap<String,String>();
        for( IFormInput input : getSub() )
        {
            String val = input.getValue();
            if( val == null )
            {
                // Unset inputs are skipped unless defaults are wanted, and the default used in
                // their place may itself be null.
                if( !includeDefaults ) continue;
                val = input.getDefaultValue();
            }

            out.put(input.getName(),val);
        }

        return out;
    }

    public String getValue()
    {
        return null;
    }

    public void setValue( String value )
    {
    }
}
