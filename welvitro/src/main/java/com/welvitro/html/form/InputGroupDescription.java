/*
 * Renders a group picker as one HTML select whose options form an indented tree. The keys of the
 * supplied map become the items, and the map's entries are copied into this input. At render time
 * GroupDescription.toTree turns the map into a forest sorted by title, where the null key holds
 * the roots and each group maps to its children. printGroup walks that forest depth first and
 * indents each level. Reporting-only or inactive groups are shown but cannot be chosen unless the
 * two flags allow it, and browsers that cannot disable an option get grey styling or an optgroup
 * instead.
 */
package com.welvitro.html.form;

import com.google.common.collect.Sets;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.owasp.esapi.ESAPI;

public class InputGroupDescription extends InputSelect<GroupDescription>
{
    /**
     * When true, reporting-only groups print as enabled options, and getNumSelectableItems counts
     * every key.
     */
    final boolean allowSelectReportingOnly;
    /**
     * When true, inactive groups print as enabled options.
     */
    final boolean allowSelectDisabled;
    /**
     * Filled once in the constructor by putAll, so later puts on the caller's map do not reach it,
     * though the value sets themselves are shared.
     */
    private final Map<GroupDescription,Set<GroupDescription>> groups =
        new HashMap<GroupDescription,Set<GroupDescription>>();

    /**
     * Does not register any items; forGroups adds the map's keys after construction.
     */
    protected InputGroupDescription(
        Map<GroupDescription,Set<GroupDescription>> groups,
        boolean allowSelectReportingOnly, boolean allowSelectDisabled)
    {
        this.allowSelectReportingOnly = allowSelectReportingOnly;
        this.allowSelectDisabled = allowSelectDisabled;
        this.groups.putAll(groups);
    }

    public static InputGroupDescription forGroups(
        Map<GroupDescription,Set<GroupDescription>> groups,
        boolean allowSelectReportingOnly, boolean allowSelectDisabled)
    {
        InputGroupDescription igd = new InputGroupDescription(groups,
            allowSelectReportingOnly, allowSelectDisabled);
        // Only the keys are offered as items; the values are used only to build the tree when
        // printing.
        igd.addItems(groups.keySet());
        return igd;
    }

    /**
     * Offers every group the engine finds, with both flags true, so no group is printed disabled.
     */
    public static InputGroupDescription forAllGroups(Engine engine)
    {
        HashSet<GroupDescription> allGroups = Sets.newHashSet(engine.groupsFind());
        return forGroups(engine.groupsRelateParents(
            allGroups, true), true, true);
    }

    /**
     * When reporting-only groups are allowed, every key counts. Otherwise a group counts only if
     * it is neither reporting-only nor inactive, and allowSelectDisabled is not consulted here.
     */
    public int getNumSelectableItems()
    {
        int selectable;
        if (this.allowSelectReportingOnly)
            selectable = this.groups.keySet().size();
        else
        {
            selectable = 0;
            for (GroupDescription group : this.groups.keySet())
            {
                if (!group.isReportingOnly() && group.isActive())
                    ++selectable;
            }
        }
        return selectable;
    }

    @Override
    protected String getSelectStyle( HtmlWriter out )
    {
        // A null style adds nothing. The bold style is only used for browsers where unselectable
        // entries fall back to grey options or optgroups.
        if (out.getBrowser().supportsSelectOptionDisabled())
            return null;
        else
            return "font-weight: bold;";
    }

    @Override
    protected void printItems(HtmlWriter out, GroupDescription selected) throws IOException
    {
        // The selected group and both flags are passed in so that toTree can decide which groups
        // stay in the forest. Children are sorted alphabetically by title.
        Map<GroupDescription,Set<GroupDescription>> groupSortedForest =
            GroupDescription.toTree(groups, this.allowSelectReportingOnly,
                this.allowSelectDisabled, selected, GroupDescription.ALPHA_BY_TITLE);
        
        // Print all of the top-level groups (those with no parent)
        for (GroupDescription group : groupSortedForest.get(null))
            printGroup(out, selected, group, 0, groupSortedForest);
    }

    private void printGroup(HtmlWriter out, GroupDescription selected,
                            GroupDescription group, int indent,
                            Map<GroupDescription,Set<GroupDescription>> groupForest)
        throws IOException
    {
        // A group is enabled only if it passes both tests. For example, a reporting-only group is
        // disabled when allowSelectReportingOnly is false, even if it is active.
        boolean printEnabled =
                ( allowSelectReportingOnly || !group.isReportingOnly() ) &&
                ( allowSelectDisabled || group.isActive() );

        boolean browserSupportsDisabled = out.getBrowser().supportsSelectOptionDisabled();

        // If the group is not selectable, not selected and the browser does not support the
        // "disabled" attribute, then print it as an optgroup tag instead of an option.
        boolean printOptionTag = printEnabled || browserSupportsDisabled;
        // The selected group is always printed as an option, so the browser can still show and
        // submit it even when it is not selectable.
        printOptionTag = printOptionTag || group.equals( selected );

        if ( printOptionTag )
        {
            out.print( "<option value=\"" + ESAPI.encoder().encodeForHTML( group.getValue() ) + "\"" );

            // A disabled option uses the real attribute where the browser supports it. Otherwise
            // it is only greyed, which still leaves it choosable; this case only arises for the
            // selected group.
            if ( !printEnabled )
            {
                if ( browserSupportsDisabled )
                    out.print( " disabled='disabled'" );
                else
                    out.print(" style='color: gray;'");
            }

            if ( group.equals( selected ) )
                out.print( " selected" );

            out.print( ">" );
        }
        else
        {
            // An unselectable, unselected group on a browser without disabled support becomes a
            // grey optgroup label that cannot be chosen. The name and padding go inside the label
            // attribute, which is closed further down.
            out.print( "<optgroup style='color: gray;'" );
            out.print( " label=\"" );
        }

        // Indent according to depth, then print the name
        for (int i = 0; i < indent * 4; i++)
            out.print( "&nbsp;" );
        // The name follows four non-breaking spaces per depth level, so a group at depth 2 is
        // indented by eight.
        out.print( ESAPI.encoder().encodeForHTML( getDisplayName( group ) ) );

        if ( haveHorizontalPadding() )
            out.print( "&nbsp;&nbsp;&nbsp;&nbsp;&nbsp;" );

        if ( printOptionTag )
            out.println("</option>");
        else
            out.println( "\"></optgroup>" );

        // Now, print the children
        if ( groupForest.containsKey( group ) )
        {
            // Recurses one level deeper for each child, so every descendant prints directly after
            // its parent in sorted order.
            for ( GroupDescription child : groupForest.get( group ) )
                printGroup( out, selected, child, indent + 1, groupForest );
        }
    }
}
