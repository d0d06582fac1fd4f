/*
 * Keeps one link between a review template and a checklist as a row of reviewtemplatechecklists.
 * The link is either read from a result set in COLUMNS order or built new with a null id. write
 * inserts the row while id is null and stores the generated key in id. After that it updates only
 * the two flags, since template and checklist are final. delete removes the row right away through
 * the engine's connection and then has the engine forget the object; a link that was never written
 * has nothing to delete.
 */
package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A checklist that a review template uses (table reviewtemplatechecklists): whether reviews of the
 * template must complete it, and whether it is the one they get by default.
 */
public class ReviewTemplateChecklists extends EngineObjectBase
{
    /**
     * The c alias means a query selecting these must name the table c; the order fixes the indexes
     * 1 to 5 that the ResultSet constructor reads.
     */
    static final String COLUMNS = "c.reviewtemplatechecklists_id, c.reviewtemplatechecklists_templateid, c.reviewtemplatechecklists_checklistid, "
                                  + "c.reviewtemplatechecklists_mandatory, c.reviewtemplatechecklists_default";

    /**
     * Null until the row is first written; write then fills it from the generated key, which
     * switches later writes from INSERT to UPDATE.
     */
    private Integer id;
    private final int templateId;
    private final int checklistId;
    private boolean checklistMandatory;
    private boolean checklistDefault;

    ReviewTemplateChecklists( Engine engine, int templateId, int checklistId, boolean checklistMandatory, boolean checklistDefault )
    {
        super( engine );
        this.templateId = templateId;
        this.checklistId = checklistId;
        this.checklistMandatory = checklistMandatory;
        this.checklistDefault = checklistDefault;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    ReviewTemplateChecklists( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.templateId = rs.getInt( 2 );
        this.checklistId = rs.getInt( 3 );
        // Role.flag reads only the exact Y text as true, so N, any other text and SQL NULL all
        // give false.
        this.checklistMandatory = Role.flag( rs, 4 );
        this.checklistDefault = Role.flag( rs, 5 );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public Integer getChecklistId()
    {
        return checklistId;
    }

    public Checklist getChecklist()
    {
        // Looked up through the engine by id on each call; only the id is held here.
        return getEngine().checklistById( checklistId );
    }

    public boolean isChecklistMandatory()
    {
        return checklistMandatory;
    }

    public boolean isChecklistDefault()
    {
        return checklistDefault;
    }

    /** Deletes the relation at once: the template no longer uses the checklist. */
    public void delete()
    {
        // An unsaved link has no row, so nothing is removed and the engine is not told either.
        if ( id == null )
            return;
        try ( PreparedStatement delete = getEngine().getImpl().getConnection().prepareStatement(
            "DELETE FROM reviewtemplatechecklists WHERE reviewtemplatechecklists_id = ?" ) )
        {
            delete.setInt( 1, id );
            delete.executeUpdate();
        }
        catch ( SQLException e )
        {
            throw new DataModelException( "Could not delete " + this + ": " + e.getMessage(), e );
        }
        // A failed DELETE throws before this line, so the engine is told only of rows actually
        // removed.
        getEngine().forgetDeleted( this );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        // Both forms bind the two flags at 1 and 2; INSERT then takes template and checklist at 3
        // and 4, while UPDATE takes the id at 3.
        final String sql = id == null
            ? "INSERT INTO reviewtemplatechecklists (reviewtemplatechecklists_mandatory, reviewtemplatechecklists_default, "
              + "reviewtemplatechecklists_templateid, reviewtemplatechecklists_checklistid) VALUES (?, ?, ?, ?)"
            : "UPDATE reviewtemplatechecklists SET reviewtemplatechecklists_mandatory = ?, reviewtemplatechecklists_default = ? "
              + "WHERE reviewtemplatechecklists_id = ?";
        // Generated keys are requested for both forms, though only the insert reads them.
        try ( PreparedStatement statement = connection.prepareStatement( sql, Statement.RETURN_GENERATED_KEYS ) )
        {
            statement.setString( 1, Role.flag( checklistMandatory ) );
            statement.setString( 2, Role.flag( checklistDefault ) );
            if ( id == null )
            {
                statement.setInt( 3, templateId );
                statement.setInt( 4, checklistId );
            }
            else
            {
                statement.setInt( 3, id );
            }
            statement.executeUpdate();
            if ( id == null )
                try ( ResultSet keys = statement.getGeneratedKeys() )
                {
                    // The insert yields one key, the new row id, in the first column.
                    keys.next();
                    id = keys.getInt( 1 );
                }
        }
    }

    @Override
    public String toString()
    {
        return "checklist " + checklistId + " of review template " + templateId;
    }
}
