package com.welvitro.ccollab.datamodel.themes;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import com.welvitro.ccollab.datamodel.SystemGlobals;

/**
 * The themes of the web interface: the built-in ones (resource webui-themes.properties) and the
 * default one, whose key the settings keep. Each manager holds its own copies of the themes.
 */
public class WebUIThemesManager implements IWebUIThemesManager
{
    private static final Properties BUILT_IN = load();

    private final SystemGlobals systemGlobals;
    private final List<IWebUITheme> themes = new ArrayList<IWebUITheme>();

    public WebUIThemesManager( SystemGlobals systemGlobals )
    {
        this.systemGlobals = systemGlobals;
        for ( String key : BUILT_IN.getProperty( "themes" ).split( "," ) )
            themes.add( builtIn( key ) );
    }

    private static Properties load()
    {
        final Properties properties = new Properties();
        try ( InputStream in = WebUIThemesManager.class.getResourceAsStream( "webui-themes.properties" ) )
        {
            properties.load( in );
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( "Could not read the built-in themes", e );
        }
        return properties;
    }

    /** The values of one group of a built-in theme, by name; each titled after its name ("textColor": "Text color"). */
    private static ArrayList<WebUIThemePart> parts( String key, String group )
    {
        final String prefix = key + "." + group + ".";
        final ArrayList<WebUIThemePart> parts = new ArrayList<WebUIThemePart>();
        for ( String property : new TreeSet<String>( BUILT_IN.stringPropertyNames() ) )
        {
            if ( !property.startsWith( prefix ) )
                continue;
            final String name = property.substring( prefix.length() );
            final String words = name.replaceAll( "([A-Z])", " $1" ).toLowerCase();
            parts.add( new WebUIThemePart( name, BUILT_IN.getProperty( property ), Character.toUpperCase( words.charAt( 0 ) ) + words.substring( 1 ), "" ) );
        }
        return parts;
    }

    private static WebUITheme builtIn( String key )
    {
        return new WebUITheme( key, BUILT_IN.getProperty( key + ".title" ), BUILT_IN.getProperty( key + ".description" ), true,
                               new WebUISystemParts( parts( key, "system" ) ), new WebUIWindowParts( parts( key, "window" ) ),
                               new WebUIControlParts( parts( key, "control" ) ), new WebUISectionParts( parts( key, "section" ) ),
                               new WebUIThemeParts( parts( key, "chat" ) ), new WebUILinkParts( parts( key, "link" ) ),
                               new WebUIGridParts( parts( key, "grid" ) ), new WebUIThemeParts( parts( key, "phaseDiagram" ) ),
                               new WebUIThemeParts( parts( key, "toolbar" ) ), new WebUIButtonParts( parts( key, "button" ) ),
                               new WebUIThemeParts( parts( key, "highlighting" ) ) );
    }

    private IWebUITheme getTheme( String key )
    {
        for ( IWebUITheme theme : themes )
            if ( theme.getKey().equals( key ) )
                return theme;
        return null;
    }

    public void checkIntegrity()
    {
        final String key = systemGlobals.getWebUIThemeDefaultKey();
        if ( key != null && getTheme( key ) == null )
            systemGlobals.setWebUIThemeDefaultKey( themes.get( 0 ).getKey() );
    }

    /** A new list (callers may sort it) of all themes, the built-in ones first. */
    public List<IWebUITheme> enumThemes()
    {
        return new ArrayList<IWebUITheme>( themes );
    }

    /** The theme the settings name, else the first built-in one. */
    public IWebUITheme getDefaultTheme()
    {
        final IWebUITheme theme = getTheme( systemGlobals.getWebUIThemeDefaultKey() );
        return theme != null ? theme : themes.get( 0 );
    }

    /**
     * @throws IllegalArgumentException when no theme has the key
     */
    public void setDefaultThemeKey( String key )
    {
        if ( getTheme( key ) == null )
            throw new IllegalArgumentException( "no theme " + key );
        systemGlobals.setWebUIThemeDefaultKey( key );
    }
}
