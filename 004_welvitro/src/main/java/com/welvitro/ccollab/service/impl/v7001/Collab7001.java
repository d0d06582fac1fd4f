package com.welvitro.ccollab.service.impl.v7001;

import com.google.common.base.Predicate;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.DefectState;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.impl.DMGroup;
import com.welvitro.ccollab.datamodel.client.impl.ServerDMFactory;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.service.api.v7001.ServiceException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * The operations of the version 7001 service API on one engine. Failures reach the caller as
 * ServiceException, with a message meant for the user.
 */
public abstract class Collab7001
{
    /**
     * The engine that the operations work on.
     */
    protected abstract Engine getEngine();

    /**
     * The login of the user on whose behalf the operations run.
     */
    protected abstract String getUserLogin();

    /**
     * The version of this server, with its build, e.g. 14.0.14000.
     */
    public String getProductVersion()
    {
        return Product.current.getProductVersionNumber();
    }

    /**
     * The review with the given id, if the user may see it.
     */
    public Review getReview( int reviewId, User user )
    {
        final Review review = getEngine().loadEngineObjectById( Review.class, reviewId );
        if ( review == null )
            throw new ServiceException( "The review with id " + reviewId + " could not be found." );
        if ( !review.canAccessContent( user ) )
            throw new ServiceException( "You are not allowed to access review " + reviewId + "." );
        return review;
    }

    /**
     * The tree of the groups (with withAncestors also of their ancestors, see
     * Engine.groupsRelateParents) that the predicate includes, in depth-first order by title. A
     * group that is not included stays where an included group lies below it, so that each group
     * keeps its place in the tree; a group below several parents is listed under the first.
     */
    public GroupsList buildGroupsList( Set<GroupDescription> groups, Predicate<GroupDescription> include, boolean withAncestors )
    {
        final Map<GroupDescription, Set<GroupDescription>> parents = getEngine().groupsRelateParents( groups, withAncestors );
        // the groups below each group; the top-level groups under null
        final Map<GroupDescription, List<GroupDescription>> children = new HashMap<GroupDescription, List<GroupDescription>>();
        for ( Map.Entry<GroupDescription, Set<GroupDescription>> entry : parents.entrySet() )
        {
            boolean hasParent = false;
            for ( GroupDescription parent : entry.getValue() )
                if ( parents.containsKey( parent ) && !parent.equals( entry.getKey() ) )
                {
                    hasParent = true;
                    children.computeIfAbsent( parent, key -> new ArrayList<GroupDescription>() ).add( entry.getKey() );
                }
            if ( !hasParent )
                children.computeIfAbsent( null, key -> new ArrayList<GroupDescription>() ).add( entry.getKey() );
        }
        final ArrayList<IGroup> nodes = new ArrayList<IGroup>();
        final HashMap<IGroup, Integer> levels = new HashMap<IGroup, Integer>();
        addGroups( children.get( null ), 0, children, include, nodes, levels, new HashSet<GroupDescription>() );
        return new GroupsList( nodes, levels );
    }

    /** Adds the groups at the level, each followed by the groups below it; drops a group that adds nothing and is not included. */
    private static void addGroups( Collection<GroupDescription> groups, int level, Map<GroupDescription, List<GroupDescription>> children,
                                   Predicate<GroupDescription> include, ArrayList<IGroup> nodes, HashMap<IGroup, Integer> levels,
                                   Set<GroupDescription> path )
    {
        if ( groups == null )
            return;
        final List<GroupDescription> byTitle = new ArrayList<GroupDescription>( groups );
        Collections.sort( byTitle, GroupDescription.ALPHA_BY_TITLE );
        for ( GroupDescription group : byTitle )
        {
            final DMGroup node = ServerDMFactory.newGroup( group );
            if ( levels.containsKey( node ) || !path.add( group ) )
                continue;
            final int index = nodes.size();
            nodes.add( node );
            levels.put( node, level );
            addGroups( children.get( group ), level + 1, children, include, nodes, levels, path );
            path.remove( group );
            if ( nodes.size() == index + 1 && !include.apply( group ) )
            {
                nodes.remove( index );
                levels.remove( node );
            }
        }
    }

    /**
     * Marks the defect fixed on the user's behalf.
     */
    public void markDefectFixed( int defectId )
    {
        changeDefectState( defectId, DefectState.FIXED );
    }

    /**
     * Opens the defect again on the user's behalf.
     */
    public void markDefectOpen( int defectId )
    {
        changeDefectState( defectId, DefectState.OPEN );
    }

    /** The defect of a review the user may see goes to the state (see Workflow.changeDefectState). */
    private void changeDefectState( int defectId, DefectState state )
    {
        final Defect defect = getEngine().loadEngineObjectById( Defect.class, defectId );
        if ( defect == null )
            throw new ServiceException( "The defect with id " + defectId + " could not be found." );
        final User user = getEngine().userByLogin( getUserLogin() );
        getReview( defect.getReviewId(), user );
        Workflow.changeDefectState( user, defect, state );
    }}
