/*
 * Report column for a review's signature status: it selects the signatureStatus field of the
 * review signatures view for the given dialect and turns its one-character code into a display
 * name.
 */
package com.welvitro.ccollab.dynreport.impl.review;

import com.welvitro.ccollab.datamodel.client.SignatureStatus;
import com.welvitro.ccollab.dynreport.impl.AbstractDbColumn;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.IDataColumn;

public class DbColumnSignatureStatus extends AbstractDbColumn
{
    public DbColumnSignatureStatus()
    {
        super("signatureStatus", "Review", DbViewReviewSignatures.SINGLETON);
    }

    @Override
    public IDataColumn getDataColumn()
    {
        return new DataColumn("Signature Status");
    }

    @Override
    public String getFieldSql( IDatabaseDialect dialect )
    {
        return DbViewReviewSignatures.SINGLETON.getDialectTable(dialect).getFieldWithAlias("signatureStatus");
    }

    @Override
    public Object postProcess( Object data )
    {
        // Only the first character is decoded; DbFilterSignatureStatus filters on these same
        // character codes.
        return SignatureStatus.fromCharCode(data.toString().charAt(0)).getDisplayName();
    }
}
