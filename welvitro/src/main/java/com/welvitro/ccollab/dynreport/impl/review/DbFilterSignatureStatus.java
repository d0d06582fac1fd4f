/*
 * Drop-down filter for the signature status column, offering one choice per SignatureStatus value.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.dynreport.impl.AbstractDbFilterChoices;

import java.util.List;

public class DbFilterSignatureStatus extends AbstractDbFilterChoices
{
    public DbFilterSignatureStatus(DbColumnSignatureStatus column )
    {
        super(column);
    }

    @Override
    protected List<? extends AbstractFilterChoice> getDropDownItems( Engine engine )
    {
        // Capacity matches the enum size, since exactly one choice is added per value.
        List<AbstractFilterChoice> choices = Lists.newArrayListWithCapacity(SignatureStatus.values().length);
        for (SignatureStatus status : SignatureStatus.values())
        {
            // Each choice shows the display name but filters on the one-character code, the same
            // code DbColumnSignatureStatus decodes.
            choices.add(new ConstantStringFilterChoice(
                    getColumn(),
                    status.getDisplayName(),
                    Character.toString(status.getCharCode())));
        }
        return choices;
    }

}
