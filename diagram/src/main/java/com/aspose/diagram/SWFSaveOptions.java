/*
 * Holds the page range and flags used when saving in format 13. The constructor goes through the
 * overridden setSaveFormat, and getSaveFormat always reports 13.
 */
package com.aspose.diagram;

public class SWFSaveOptions extends SaveOptions
{
    /**
     * The default is the largest int, so every page from pageIndex on is covered.
     */
    private int pageCount = Integer.MAX_VALUE;
    private int pageIndex = 0;
    private boolean saveForegroundPagesOnly = false;
    private boolean viewerIncluded = true;

    public SWFSaveOptions() throws Exception
    {
        setSaveFormat(13);
    }

    public int getPageCount()
    {
        return pageCount;
    }

    public void setPageCount(int value) throws Exception
    {
        // Zero or a negative count is passed to hq.a under "imagepagecounterr" and not stored.
        if (value > 0)
        {
            pageCount = value;
        }
        else
        {
            hq.a(ym.a("imagepagecounterr", com.aspose.diagram.b.a.o.a(value)));
        }
    }

    public int getPageIndex()
    {
        return pageIndex;
    }

    public void setPageIndex(int value) throws Exception
    {
        // Zero is a valid index. Only negative values are passed to hq.a.
        if (value >= 0)
        {
            pageIndex = value;
        }
        else
        {
            hq.a(ym.a("imagepageindexerr", com.aspose.diagram.b.a.o.a(value)));
        }
    }

    @Override
    public int getSaveFormat()
    {
        return 13;
    }

    @Override
    public void setSaveFormat(int value) throws Exception
    {
        // Any value other than 13 is reported through hq.a before it reaches the base class.
        if (value != 13)
        {
            hq.a(ym.a("saveswfformaterr"));
        }

        super.setSaveFormat(value);
    }

    public boolean getSaveForegroundPagesOnly()
    {
        // A count of exactly 1 makes this false even when the flag is true. Setting the count to 2
        // exposes the stored flag again.
        return (pageCount == 1) ? false : saveForegroundPagesOnly;
    }

    public void setSaveForegroundPagesOnly(boolean value)
    {
        saveForegroundPagesOnly = value;
    }

    public boolean getViewerIncluded()
    {
        return viewerIncluded;
    }

    public void setViewerIncluded(boolean value)
    {
        viewerIncluded = value;
    }
}
