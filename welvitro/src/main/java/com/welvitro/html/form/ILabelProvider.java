package com.welvitro.html.form;

/**
 * Creates labels for abstract items.
 */
public interface ILabelProvider<I>
{
    /**
     * Produces an item's caption; AbstractInputItems uses it in place of the item's own display
     * name, including when matching by display name.
     */
    public String getText( I item );
}
