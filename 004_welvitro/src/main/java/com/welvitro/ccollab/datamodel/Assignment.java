package com.welvitro.ccollab.datamodel;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * A user's part in a review (table assignment): the user takes part in the role of the id. The
 * four roles of a template have consecutive ids, so that the id modulo 4 tells the kind of role
 * (1 moderator, 2 author, 3 reviewer, 0 observer), as the reports read it.
 */
public class Assignment extends EngineObjectBase
{
    static final String COLUMNS = "a.assignment_id, a.assignment_reviewid, a.assignment_userid, a.assignment_roleid";

    /** The id modulo 4 of the author roles. */
    static final int AUTHOR_ROLE_POSITION = 2;

    private Integer id;
    private final int reviewId;
    private final int userId;
    private final int roleId;

    Assignment( Engine engine, Review review, User user, int roleId )
    {
        super( engine );
        this.reviewId = review.getId();
        this.userId = user.getId();
        this.roleId = roleId;
    }

    /** Reads the row at the cursor (columns as COLUMNS lists them). */
    Assignment( Engine engine, ResultSet rs ) throws SQLException
    {
        super( engine );
        this.id = rs.getInt( 1 );
        this.reviewId = rs.getInt( 2 );
        this.userId = rs.getInt( 3 );
        this.roleId = rs.getInt( 4 );
    }

    @Override
    public Integer getId()
    {
        return id;
    }

    public Review getReview()
    {
        return getEngine().loadEngineObjectById( Review.class, reviewId );
    }

    public User getUser()
    {
        return getEngine().loadEngineObjectById( User.class, userId );
    }

    @Override
    void write( Connection connection ) throws SQLException
    {
        if ( id != null )
            return;
        try ( PreparedStatement insert = connection.prepareStatement(
            "INSERT INTO assignment (assignment_reviewid, assignment_userid, assignment_roleid) VALUES (?, ?, ?)", Statement.RETURN_GENERATED_KEYS ) )
        {
            insert.setInt( 1, reviewId );
            insert.setInt( 2, userId );
            insert.setInt( 3, roleId );
            insert.executeUpdate();
            try ( ResultSet keys = insert.getGeneratedKeys() )
            {
                keys.next();
                id = keys.getInt( 1 );
            }
        }
    }

    @Override
    public String toString()
    {
        return "assignment " + ( id != null ? id : "of user " + userId + " in review " + reviewId );
    }}
