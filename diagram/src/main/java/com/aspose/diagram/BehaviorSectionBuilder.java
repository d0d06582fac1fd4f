/*
 * Decodes a behavior section's bytes into a Group's select mode, display mode and four on/off
 * flags, then links each of those six values to the value it inherits. readValues copies bytes 0
 * and 1 as unsigned numbers and turns bits 0 to 3 of byte 2 into 1 when clear or 2 when set.
 * applyValues reads a 32-bit mask of set fields at offset 21 and finds a parent Group through
 * findGroup. It then passes each field's cell, the parent's cell, a field index and that field's
 * mask bit to inheritValue.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.ByteUtil;

class BehaviorSectionBuilder extends SectionBuilder
{
    private Group group;
    private SectionData sect;
    private byte[] data;

    public BehaviorSectionBuilder(SectionOwner owner, Group group, SectionData sect)
    {
        super(owner, sect.getData(), group.getContainer(), 25);
        this.group = group;
        this.sect = sect;
        this.data = sect.getData();
    }

    @Override
    protected void applyValues() throws Exception
    {
        // Bit flags of the fields that are set
        int setFields = ByteUtil.toInt32(data, 21);

        // findGroup can return null, and then every inheritValue call below gets null as the
        // parent cell.
        Group parentElement = findGroup();
        // Field index and mask bit move together, the bit being 1 shifted left by the index:
        // display mode is index 1 with bit 2, don't move children index 5 with bit 32.
        inheritValue(group.getSelectMode().getUfe(), parentElement == null ? null : parentElement.getSelectMode().getUfe(), 0, setFields, 1);
        inheritValue(group.getDisplayMode().getUfe(), parentElement == null ? null : parentElement.getDisplayMode().getUfe(), 1, setFields, 2);
        inheritValue(group.isDropTarget().getUfe(), parentElement == null ? null : parentElement.isDropTarget().getUfe(), 2, setFields, 4);
        inheritValue(group.isSnapTarget().getUfe(), parentElement == null ? null : parentElement.isSnapTarget().getUfe(), 3, setFields, 8);
        inheritValue(group.isTextEditTarget().getUfe(), parentElement == null ? null : parentElement.isTextEditTarget().getUfe(), 4, setFields, 16);
        inheritValue(group.getDontMoveChildren().getUfe(), parentElement == null ? null : parentElement.getDontMoveChildren().getUfe(), 5, setFields, 32);
    }

    @Override
    protected void readValues()
    {
        setSelectMode();
        setDisplayMode();
        setDropTarget();
        setSnapTarget();
        setTextEditTarget();
        setDontMoveChildren();
    }

    /**
     * Prefers the inherited element: its own group when that group is not marked inherited,
     * otherwise the first non-inherited group up its fill style chain. Without one it starts from
     * the shape's fill style, then the master's, and returns null when none exists.
     */
    private Group findGroup()
    {
        Group si = null;
        if (getInheritedElement() != null)
        {
            if (((getInheritedElement().getGroup()).isInherited()))
            {
                si = resolveGroup((getInheritedElement()).getFillStyle());
            }
            else
            {
                si = ((getInheritedElement()).getGroup());
            }
        }
        else
        {
            if (getContext().getShape() != null)
            {
                si = resolveGroup(getContext().getShape().getFillStyle());
            }
            else if (getContext().getMaster() != null)
            {
                //We need to read parent master shapes
                si = resolveGroup(getContext().getMaster().getFillStyle());
            }
        }

        return si;
    }

    /**
     * Walks the fill style chain until a group not marked inherited; if the chain ends first it
     * returns the last group seen, and null when sts starts as null.
     */
    private Group resolveGroup(StyleSheet sts)
    {
        Group parent = null;
        while (sts != null)
        {
            parent = sts.getGroup();
            if (!(parent.isInherited()))
            {
                break;
            }

            sts = sts.getFillStyle();
        }

        return parent;
    }

    private void setSelectMode()
    {
        group.getSelectMode().setValue(data[0] & 0xff);
    }

    private void setDisplayMode()
    {
        group.getDisplayMode().setValue(data[1] & 0xff);
    }

    private void setDropTarget()
    {
        // Bits 0-3 of byte 2 hold the drop, snap, text edit and move children flags
        int type = data[2] & 0xff;

        // Example: byte 2 equal to 0x05 gives drop target 2, snap target 1, text edit target 2 and
        // don't move children 1.
        group.isDropTarget().setValue(((type & (1 << 0)) == 0) ? 1 : 2);
    }

    private void setSnapTarget()
    {
        int type = data[2] & 0xff;

        group.isSnapTarget().setValue(((type & (1 << 1)) == 0) ? 1 : 2);
    }

    private void setTextEditTarget()
    {
        int type = data[2] & 0xff;

        group.isTextEditTarget().setValue(((type & (1 << 2)) == 0) ? 1 : 2);
    }

    private void setDontMoveChildren()
    {
        int type = data[2] & 0xff;

        group.getDontMoveChildren().setValue(((type & (1 << 3)) == 0) ? 1 : 2);
    }
}
