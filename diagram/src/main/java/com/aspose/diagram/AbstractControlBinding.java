/*
 * Holds a control path and a group iterator for subclasses, with enabled starting false.
 */
package com.aspose.diagram;

abstract class AbstractControlBinding{
    protected boolean enabled = false;
    protected ControlPath controlPath;
    protected GroupIterator groupIterator;

    /**
     * Both values go through the setters, so a null for either argument makes the constructor
     * throw IllegalArgumentException.
     */
    public AbstractControlBinding(ControlPath cp, GroupIterator gi){
        setControlPath(cp);
        setGroupIterator(gi);
    }

    public void setControlPath(ControlPath cp){
        if (cp == null)
            throw new IllegalArgumentException("ControlPath cannot be null.");
        controlPath = cp;
    }

    public void setGroupIterator(GroupIterator gi){
        if (gi == null)
            throw new IllegalArgumentException("GroupIterator cannot be null.");
        groupIterator = gi;
    }

}
