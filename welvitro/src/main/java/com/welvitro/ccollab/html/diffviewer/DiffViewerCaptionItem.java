/*
 * Caption items of the diff viewer. Each ties a checkbox name and a label to its own power-of-two
 * bit, so every combination of items sums to a distinct value.
 */
package com.welvitro.ccollab.html.diffviewer;

/**
 * What the diff viewer may show in a revision's caption. A user's choice is stored as the sum of
 * the chosen items' bits.
 */
public enum DiffViewerCaptionItem
{
    /**
     * Example: choosing revision and date stores 1 + 4 = 5, and all four items give 15.
     */
    REVISION( "captionRevision", "Revision (version name in the SCM)", 1 ),
    AUTHOR( "captionAuthor", "Author of the revision", 2 ),
    DATE( "captionDate", "Date of the revision", 4 ),
    COMMENT( "captionComment", "Comment of the changelist", 8 );

    private final String htmlName;
    private final String description;
    private final int databaseBitsValue;

    DiffViewerCaptionItem( String htmlName, String description, int databaseBitsValue )
    {
        this.htmlName = htmlName;
        this.description = description;
        this.databaseBitsValue = databaseBitsValue;
    }

    /** The name of the item's checkbox. */
    public String getHtmlName()
    {
        return htmlName;
    }

    public String getDescription()
    {
        return description;
    }

    /** The item's bit in a stored choice. */
    public int getDatabaseBitsValue()
    {
        return databaseBitsValue;
    }

    /** The bit of the item with the checkbox name, 0 for a name of no item. */
    public static int getBitsValueByName( String htmlName )
    {
        for ( DiffViewerCaptionItem item : values() )
            if ( item.htmlName.equals( htmlName ) )
                return item.databaseBitsValue;
        return 0;
    }
}
