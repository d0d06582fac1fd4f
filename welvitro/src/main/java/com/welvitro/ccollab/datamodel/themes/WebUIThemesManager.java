/*
 * Builds web interface themes from two property sets, the resource read once at class load and the
 * text the settings keep, and writes every change back as that text. Each theme's values live
 * under keys of the form key.group.name, beside key.title, key.description and a comma-separated
 * themes list of keys. Every public call reads the stored text anew through themes(), edits the
 * resulting list and hands it to store(), which rewrites the whole text, so no state is held
 * between calls besides the resource. The default key is kept separately, and checkIntegrity moves
 * it back to an existing theme.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Properties;
import java.util.TreeSet;

import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.utils.Hashing;

/**
 * The themes of the web interface: the built-in ones (resource webui-themes.properties), as an
 * administrator may have changed them, the themes administrators made, and the default one, whose
 * key the settings keep. The changed and made themes are kept in the settings in the form of the
 * resource; each call gives new copies of the themes.
 */
public class WebUIThemesManager implements IWebUIThemesManager
{
    /**
     * Read during class initialization; an IOException there becomes an IllegalStateException, so
     * the class fails to initialize rather than run without built-in themes.
     */
    private static final Properties BUILT_IN = load();

    /** The groups of a theme's values, in the order of the theme's getters. */
    private static final String[] GROUPS = { "system", "window", "control", "section", "chat", "link", "grid", "phaseDiagram", "toolbar", "button",
                                             "highlighting" };

    private final SystemGlobals systemGlobals;

    public WebUIThemesManager( SystemGlobals systemGlobals )
    {
        this.systemGlobals = systemGlobals;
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

    /** The values of one group of a theme, by name; each titled after its name ("textColor": "Text color"). */
    private static ArrayList<WebUIThemePart> parts( Properties themes, String key, String group )
    {
        // The dots around the key keep "theme1" from matching "theme10.system.x" and keep a group
        // from matching a longer group name that starts with it.
        final String prefix = key + "." + group + ".";
        final ArrayList<WebUIThemePart> parts = new ArrayList<WebUIThemePart>();
        // Sorting the property names gives each group its parts in name order, whatever order the
        // properties were read in.
        for ( String property : new TreeSet<String>( themes.stringPropertyNames() ) )
        {
            if ( !property.startsWith( prefix ) )
                continue;
            final String name = property.substring( prefix.length() );
            // Worked example: "textColor" becomes "text Color", then "text color", and raising the
            // first letter gives the title "Text color"; the last constructor argument is left
            // empty.
            final String words = name.replaceAll( "([A-Z])", " $1" ).toLowerCase();
            parts.add( new WebUIThemePart( name, themes.getProperty( property ), Character.toUpperCase( words.charAt( 0 ) ) + words.substring( 1 ), "" ) );
        }
        return parts;
    }

    private static WebUITheme theme( Properties themes, String key, boolean builtIn )
    {
        // A missing title or description comes back null; the order of the groups here must match
        // GROUPS and the getters that store() reads.
        return new WebUITheme( key, themes.getProperty( key + ".title" ), themes.getProperty( key + ".description" ), builtIn,
                               new WebUISystemParts( parts( themes, key, "system" ) ), new WebUIWindowParts( parts( themes, key, "window" ) ),
                               new WebUIControlParts( parts( themes, key, "control" ) ), new WebUISectionParts( parts( themes, key, "section" ) ),
                               new WebUIThemeParts( parts( themes, key, "chat" ) ), new WebUILinkParts( parts( themes, key, "link" ) ),
                               new WebUIGridParts( parts( themes, key, "grid" ) ), new WebUIThemeParts( parts( themes, key, "phaseDiagram" ) ),
                               new WebUIThemeParts( parts( themes, key, "toolbar" ) ), new WebUIButtonParts( parts( themes, key, "button" ) ),
                               new WebUIThemeParts( parts( themes, key, "highlighting" ) ) );
    }

    private static List<String> keys( Properties themes )
    {
        final String keys = themes.getProperty( "themes" );
        // A missing or empty themes property yields an empty list; the list is always new, so
        // callers can change it.
        return keys == null || keys.isEmpty() ? new ArrayList<String>() : new ArrayList<String>( Arrays.asList( keys.split( "," ) ) );
    }

    /** The themes the settings keep. */
    private Properties stored()
    {
        final Properties themes = new Properties();
        final String text = systemGlobals.getWebUIThemes();
        try
        {
            // With no stored text the set stays empty, so every built-in theme comes from the
            // resource and there are no made themes.
            if ( text != null )
                themes.load( new StringReader( text ) );
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( "Could not read the stored themes", e );
        }
        return themes;
    }

    private List<IWebUITheme> themes()
    {
        final Properties stored = stored();
        final List<String> builtIn = keys( BUILT_IN );
        final List<IWebUITheme> themes = new ArrayList<IWebUITheme>();
        // Built-in themes come first, in resource order; a built-in theme takes its values from
        // the stored text only when the stored key list names it, which is how changed values win
        // over the resource.
        for ( String key : builtIn )
            themes.add( theme( keys( stored ).contains( key ) ? stored : BUILT_IN, key, true ) );
        // Stored keys that are not built-in are the themes administrators made, kept in stored
        // order.
        for ( String key : keys( stored ) )
            if ( !builtIn.contains( key ) )
                themes.add( theme( stored, key, false ) );
        return themes;
    }

    /** Keeps the themes in the settings (the built-in ones as they are now). */
    private void store( List<IWebUITheme> themes )
    {
        // Starting from an empty set means any theme left out of the list disappears from the
        // settings, which is how delete and restore work.
        final Properties stored = new Properties();
        final List<String> keys = new ArrayList<String>();
        for ( IWebUITheme theme : themes )
        {
            keys.add( theme.getKey() );
            // Null title, description or value are written as empty strings, since Properties does
            // not take null values.
            stored.setProperty( theme.getKey() + ".title", theme.getTitle() == null ? "" : theme.getTitle() );
            stored.setProperty( theme.getKey() + ".description", theme.getDescription() == null ? "" : theme.getDescription() );
            final IWebUIBaseParts[] groups = { theme.getSystemParts(), theme.getWindowParts(), theme.getControlParts(), theme.getSectionParts(),
                                               theme.getChatParts(), theme.getLinkParts(), theme.getGridParts(), theme.getPhaseDiagramParts(),
                                               theme.getToolbarParts(), theme.getButtonParts(), theme.getHighlightingParts() };
            // GROUPS and the array above must stay in the same order, or values land under the
            // wrong group; every part must be a WebUIThemePart, as the cast needs its name.
            for ( int i = 0; i < GROUPS.length; i++ )
                for ( IWebUIThemePart part : groups[ i ].enumParts() )
                    stored.setProperty( theme.getKey() + "." + GROUPS[ i ] + "." + ( (WebUIThemePart) part ).getName(),
                                        part.getValue() == null ? "" : part.getValue() );
        }
        // The keys are joined with commas, which keys() splits on when reading them back.
        stored.setProperty( "themes", String.join( ",", keys ) );
        final StringWriter text = new StringWriter();
        try
        {
            stored.store( text, null );
        }
        catch ( IOException e )
        {
            throw new IllegalStateException( "Could not write the themes", e );
        }
        systemGlobals.setWebUIThemes( text.toString() );
    }

    /** A new theme with the title, description and the values of the other theme. */
    public IWebUITheme createTheme( String title, String description, IWebUITheme copyFrom )
    {
        final List<IWebUITheme> themes = themes();
        // A fresh GUID gives the made theme a key of its own.
        final String key = "theme" + Hashing.getGuid();
        // copyFrom must be a WebUITheme; its part groups are handed to the new theme as they are.
        final WebUITheme copy = (WebUITheme) copyFrom;
        final WebUITheme theme = new WebUITheme( key, title, description, false, copy.getSystemParts(), copy.getWindowParts(), copy.getControlParts(),
                                                 copy.getSectionParts(), copy.getChatParts(), copy.getLinkParts(), copy.getGridParts(),
                                                 copy.getPhaseDiagramParts(), copy.getToolbarParts(), copy.getButtonParts(), copy.getHighlightingParts() );
        themes.add( theme );
        store( themes );
        // Reading back returns the theme as parsed from the stored text, a new copy like every
        // other call's.
        return getTheme( key );
    }

    /** Keeps the themes in place of those with the same keys. */
    public void saveThemes( Collection<IWebUITheme> changed )
    {
        final List<IWebUITheme> themes = themes();
        // A changed theme whose key matches no theme is ignored, so this never adds themes; the
        // built-in flag is set again on reading, from the resource's key list.
        for ( IWebUITheme theme : changed )
            for ( int i = 0; i < themes.size(); i++ )
                if ( themes.get( i ).getKey().equals( theme.getKey() ) )
                    themes.set( i, theme );
        store( themes );
    }

    /** Deletes the theme that an administrator made; false when there is none with the key. */
    public boolean deleteTheme( String key )
    {
        final List<IWebUITheme> themes = themes();
        final IWebUITheme theme = getTheme( key );
        // Unknown keys and built-in themes are refused; built-in ones can only be reset through
        // restoreBuiltInThemes.
        if ( theme == null || theme.isBuiltIn() )
            return false;
        themes.removeIf( t -> t.getKey().equals( key ) );
        store( themes );
        // Runs after storing, so a default key that named the deleted theme is moved to the first
        // theme.
        checkIntegrity();
        return true;
    }

    /** The built-in themes get their values of the resource again. */
    public void restoreBuiltInThemes()
    {
        final List<IWebUITheme> themes = themes();
        // Leaving the built-in themes out of the stored key list makes themes() read them from the
        // resource again; made themes are kept.
        themes.removeIf( IWebUITheme::isBuiltIn );
        store( themes );
    }

    private IWebUITheme getTheme( String key )
    {
        // Reads all themes anew on each call; a null or unknown key gives null.
        for ( IWebUITheme theme : themes() )
            if ( theme.getKey().equals( key ) )
                return theme;
        return null;
    }

    public void checkIntegrity()
    {
        final String key = systemGlobals.getWebUIThemeDefaultKey();
        // A null key is left alone, as getDefaultTheme falls back anyway; an unknown key is
        // replaced by the first theme, a built-in one whenever the resource lists any.
        if ( key != null && getTheme( key ) == null )
            systemGlobals.setWebUIThemeDefaultKey( themes().get( 0 ).getKey() );
    }

    /** A new list (callers may sort it) of all themes, the built-in ones first. */
    public List<IWebUITheme> enumThemes()
    {
        return themes();
    }

    /** The theme the settings name, else the first built-in one. */
    public IWebUITheme getDefaultTheme()
    {
        // A null default key matches no theme, so the first theme is returned.
        final IWebUITheme theme = getTheme( systemGlobals.getWebUIThemeDefaultKey() );
        return theme != null ? theme : themes().get( 0 );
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
