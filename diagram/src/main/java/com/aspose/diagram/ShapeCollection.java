/*
 * Typed view over a Collection of layout ShapeNode items, offering index lookup, cast access and a
 * combined bounding rectangle. The rectangle's width is the widest shape, and its height is the
 * sum of all heights plus 0.01 per shape.
 */
package com.aspose.diagram;

import java.util.ArrayList;

import com.aspose.diagram.internal.layout.ShapeNode;
import com.aspose.diagram.support.ListUtil;
import com.aspose.diagram.support.RectangleF;

class ShapeCollection extends Collection
{
	int indexOf(ShapeNode shape)
	{
		return ListUtil.indexOf(getList(), shape);
	}

	ShapeNode getItemAt(int index)
	{
		return (ShapeNode)getList().get(index);
	}

	RectangleF getBounds()
	{
		// An empty collection yields a default RectangleF instead of reading item 0.
		if (getCount() == 0)
		{
			return new RectangleF();
		}

		float x = getItemAt(0).getBounds().getX();
		float y = getItemAt(0).getBounds().getY();
		float width = getItemAt(0).getBounds().getWidth();
		// Seeds the height with 0.01 per shape before the loop adds each height: three shapes of
		// height 1 give 0.03 + 3 = 3.03.
		float height = getList().size() * 0.01f;
		for (ShapeNode shape : (ArrayList<ShapeNode>)getList())
		{
			if (shape.getBounds().getX() < x)
				x = shape.getLeft();
			if (shape.getBounds().getY() < y)
				y = shape.getTop();
			if (shape.getBounds().getWidth() > width)
				width = shape.getBounds().getWidth();
			height += shape.getBounds().getHeight();
		}
		return new RectangleF(x, y, width, height);
	}

}
