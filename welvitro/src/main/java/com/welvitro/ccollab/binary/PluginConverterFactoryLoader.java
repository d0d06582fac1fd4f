/*
 * Collects converter factories from Groovy scripts in the "converters" folder under the plugins
 * root. Each script is evaluated with a shared variable named converters, and the factories the
 * scripts add to it are returned.
 */
package com.welvitro.ccollab.binary;

import com.google.common.collect.Lists;

import groovy.lang.Binding;
import groovy.lang.GroovyShell;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

public class PluginConverterFactoryLoader
{
	File converterPluginsDir;

	public PluginConverterFactoryLoader( File pluginsRoot )
	{
		converterPluginsDir = new File( pluginsRoot, "converters" );
	}

	public List<IBinaryFileConverterFactory> fetchConverterPlugins() throws IOException
	{
		List<IBinaryFileConverterFactory> result = Lists.newArrayList();

		Binding binding = new Binding();
		// The checked view makes a script's add of a non-factory object fail with
		// ClassCastException instead of putting a wrong type into the result.
		binding.setVariable( "converters", Collections.checkedList( result, IBinaryFileConverterFactory.class ) );
		// One shell serves all scripts, so variables a script sets in the binding are visible to
		// later scripts.
		GroovyShell shell = new GroovyShell( binding );

		File[] files = converterPluginsDir.listFiles();
		// listFiles returns null when the folder is missing or unreadable; the result is then an
		// empty list.
		if( files != null )
		{
			for( File f : files )
			{
				if( f.getName().endsWith( ".groovy" ) )
				{
					shell.evaluate( f );
				}
			}
		}

		return result;
	}
}
