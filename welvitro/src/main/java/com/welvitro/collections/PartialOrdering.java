/*
 * Orders nodes by depth-first search: each node is placed only after all the nodes its
 * getDependants returns, found recursively. The done and inProgress sets are shared through the
 * whole search. A node reached twice is therefore placed once, and a node reached again while its
 * own dependants are still being visited reveals a cycle.
 */
package com.welvitro.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Orders nodes so that every node comes after the nodes it depends on.
 */
public final class PartialOrdering
{
    /**
     * A node that needs other nodes before it.
     */
    public interface IPartiallyOrdered<T extends IPartiallyOrdered<T>>
    {
        /** The nodes that must come before this one (and be present whenever it is). */
        Collection<T> getDependants();
    }

    private PartialOrdering()
    {
    }

    /**
     * The nodes and, transitively, the nodes they depend on, each once, every node after its
     * dependants; otherwise in the order the collection gives.
     *
     * @throws IllegalArgumentException when the dependencies form a cycle
     */
    public static <T extends IPartiallyOrdered<T>> List<T> getNodeOrdering( Collection<T> nodes )
    {
        final List<T> ordering = new ArrayList<T>( nodes.size() );
        final Set<T> done = new HashSet<T>();
        final Set<T> inProgress = new HashSet<T>();
        for ( T node : nodes )
            visit( node, ordering, done, inProgress );
        return ordering;
    }

    private static <T extends IPartiallyOrdered<T>> void visit( T node, List<T> ordering, Set<T> done, Set<T> inProgress )
    {
        // done and inProgress use equals and hashCode, so equal nodes count as one node.
        if ( done.contains( node ) )
            return;
        // For A depending on B and B on A, visiting A adds A, visiting B adds B, and reaching A
        // again fails the add and throws.
        if ( !inProgress.add( node ) )
            throw new IllegalArgumentException( "cyclic dependency at " + node );
        final Collection<T> dependants = node.getDependants();
        // A null collection counts as no dependants.
        if ( dependants != null )
            for ( T dependant : dependants )
                visit( dependant, ordering, done, inProgress );
        inProgress.remove( node );
        done.add( node );
        // A node is added only after its dependants return, so for input [A] with A depending on B
        // the ordering is [B, A].
        ordering.add( node );
    }
}
