/*
 * Renders a feed as XML into a writer; each implementation decides how the item limit is applied.
 */
package com.welvitro.feeds;

import java.io.IOException;
import java.io.Writer;

public interface IXmlOutput
{
	void write(Writer output, IFeed feed, int limit) throws IOException;
}
