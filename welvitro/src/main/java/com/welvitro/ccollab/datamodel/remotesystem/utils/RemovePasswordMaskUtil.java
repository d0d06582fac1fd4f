/*
 * Puts secrets back after an edit form sent their masked text, and lists which secrets really
 * changed. Both methods walk the validated properties of the new settings' class, act only on
 * properties flagged as password or auth token, and read the old value only when the previous
 * settings' class has that property. findAuthTokensUpdated is meant to run after
 * restoreMaskedFields, since a value that still holds the mask differs from the stored one and
 * would be listed as changed.
 */
package com.welvitro.ccollab.datamodel.remotesystem.utils;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBeanConversionException;
import com.welvitro.beans.ValidateBeanProperty;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.html.beans.ValidateBeanHtmlUtils;

/**
 * Keeps secrets (passwords and tokens) that an edit form showed masked: a value that still holds
 * the mask was not changed by the user.
 */
public final class RemovePasswordMaskUtil
{
    private RemovePasswordMaskUtil()
    {
    }

    /**
     * A property counts as secret when either of its two flags is set.
     */
    private static boolean isSecret( ValidateBeanProperty<?> property )
    {
        return property.isPassword() || property.isAuthToken();
    }

    /**
     * The new settings, with each secret that still holds the mask set back to its value in the
     * previous settings (when there are none, to nothing).
     */
    public static RemoteSystemConfig restoreMaskedFields( RemoteSystemConfig previous, RemoteSystemConfig config ) throws ValidateBeanConversionException
    {
        // The new settings are changed in place, and the same object is returned.
        for ( ValidateBeanProperty<ValidateBean> property : ValidateBeanUtils.getValidateBeanProperties( config.getClass() ) )
        {
            if ( !isSecret( property ) )
                continue;
            Object value = ValidateBeanUtils.get( property, config );
            // The check is contains, not equals, so a value with the mask anywhere in it is
            // treated as unchanged; a null value is left alone.
            if ( value != null && value.toString().contains( ValidateBeanHtmlUtils.HIDDEN_TOKEN_MASK ) )
            {
                // The old value is read only when the previous settings' class declares the
                // getter, so settings of another kind give null instead of a failed read.
                Object stored = previous == null || !property.beanProp.getReadMethod().getDeclaringClass().isInstance( previous )
                    ? null : ValidateBeanUtils.get( property, previous );
                // With no stored value the secret is set to null, so the mask text is never kept.
                ValidateBeanUtils.set( property, stored == null ? null : stored.toString(), config );
            }
        }
        return config;
    }

    /** The names of the secrets whose values differ between the previous settings (may be null) and the new ones. */
    public static List<String> findAuthTokensUpdated( RemoteSystemConfig previous, RemoteSystemConfig config )
    {
        List<String> updated = new ArrayList<String>();
        for ( ValidateBeanProperty<ValidateBean> property : ValidateBeanUtils.getValidateBeanProperties( config.getClass() ) )
        {
            if ( !isSecret( property ) )
                continue;
            Object stored = previous == null || !property.beanProp.getReadMethod().getDeclaringClass().isInstance( previous )
                ? null : ValidateBeanUtils.get( property, previous );
            // Objects.equals counts two nulls as unchanged. With null previous settings every
            // non-null secret is listed.
            if ( !Objects.equals( stored, ValidateBeanUtils.get( property, config ) ) )
                updated.add( property.beanProp.getName() );
        }
        return updated;
    }
}
