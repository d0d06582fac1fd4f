/*
 * Pins how limitPathToLength shortens paths and how getFileName splits on either separator.
 */
package com.welvitro.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class GWTPathUtilsTest
{
	@Test
	void longPathsKeepTheirEndAndWholeFolders()
	{
		assertEquals("src/main/java/Foo.java", GWTPathUtils.limitPathToLength("src/main/java/Foo.java", 22));
		// The 22-character path is cut to whole trailing folders behind "...". At 17 "java/" still
		// fits; at 16 it does not. A file name too long on its own keeps only its tail.
		assertEquals(".../java/Foo.java", GWTPathUtils.limitPathToLength("src/main/java/Foo.java", 17));
		assertEquals(".../Foo.java", GWTPathUtils.limitPathToLength("src/main/java/Foo.java", 16));
		assertEquals("...ongFileName.txt", GWTPathUtils.limitPathToLength("dir\\AVeryLongFileName.txt", 18));
		assertEquals("Foo.java", GWTPathUtils.getFileName("src\\main/Foo.java"));
		// A path ending in a separator is returned whole.
		assertEquals("dir/", GWTPathUtils.getFileName("dir/"));
	}
}
