/*
 * Wraps one custom field description and exposes its phase and role settings in two ways. Getters
 * build fresh manager objects from the field's current values, and setters write single values
 * straight to the field. Nothing is cached here, so a manager reflects the field only as it was
 * when its getter was called.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.customfields.MandatoryPhasesManager;
import com.welvitro.ccollab.datamodel.customfields.ModifyRoleManager;
import com.welvitro.ccollab.datamodel.customfields.VisiblePhasesManager;

/**
 * The phase and permission settings of a custom field: in which phases it is shown, when it needs
 * a value and who may change a participant's value. Changes are saved with the field, following
 * the engine's save mode.
 */
public class ReviewCustomFieldProperties
{
    private final MetaDataDescription field;

    public ReviewCustomFieldProperties( MetaDataDescription field )
    {
        this.field = field;
    }

    public VisiblePhasesManager getVisiblePhasesManager()
    {
        // A new manager is built on every call from the field's current visible bits and sub-phase
        // flag.
        return new VisiblePhasesManager( field.getVisiblePhases(), field.isVisibleSubPhases() );
    }

    public MandatoryPhasesManager getMandatoryPhasesManager()
    {
        return new MandatoryPhasesManager( field.getMandatoryPhases(), field.isAllowToRework() );
    }

    public ModifyRoleManager getModifyRoleManager()
    {
        return new ModifyRoleManager( field.getModifyRole() );
    }

    /** The phases in which the field is shown, as bits (see VisiblePhaseItem). */
    public void setVisiblePhaseBits( int bits )
    {
        // The bits are passed to the field unchanged; they are not checked here.
        field.setVisiblePhases( bits );
    }

    /** Whether the field is also shown in the phases after the chosen ones. */
    public void setVisibleApplyToSubItems( boolean applyToSubItems )
    {
        field.setVisibleSubPhases( applyToSubItems );
    }

    /** When the field needs a value, as bits (see MandatoryPhaseItem). */
    public void setMandatoryPhaseBits( int bits )
    {
        // As with the visible bits, the value goes to the field without checking.
        field.setMandatoryPhases( bits );
    }

    /** Whether the review may go to rework while the field has no value. */
    public void setMandatoryAllowToReworkProperty( boolean allowToRework )
    {
        field.setAllowToRework( allowToRework );
    }

    /** Who may change a participant's value: the number of a CustomFieldModifyRole. */
    public void setModifyRoleProperty( int modifyRole )
    {
        field.setModifyRole( modifyRole );
    }

    /** Whether the review may go to rework while the field has no value. */
    public boolean isMandatoryAllowToRework()
    {
        return field.isAllowToRework();
    }
}
