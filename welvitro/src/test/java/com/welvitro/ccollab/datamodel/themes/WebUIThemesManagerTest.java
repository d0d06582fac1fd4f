/*
 * Walks the theme manager through copy, edit, save, default selection, restore and delete on an
 * embedded engine, and checks each step through the value of the first window part. A second
 * manager built from the same system globals shows what was stored, and its restore is then seen
 * by the first manager too, so both read the same stored themes.
 */
package com.welvitro.ccollab.datamodel.themes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;

/**
 * An administrator copies the standard theme, changes the copy and the standard theme, makes the
 * copy the default, restores the built-in themes and deletes the copy.
 */
class WebUIThemesManagerTest
{
    @Test
    void themesAreMadeChangedRestoredAndDeleted() throws Exception
    {
        final Engine engine = EngineTestAccess.initializedEmbedded().acquire();
        final WebUIThemesManager themes = engine.getWebUIThemesManager();
        final IWebUITheme standard = themes.getDefaultTheme();
        final String original = value( standard );
        // The copy starts from the standard theme's values and is not built in.
        final IWebUITheme copy = themes.createTheme( "Mine", "A copy", standard );
        assertFalse( copy.isBuiltIn() );
        assertEquals( original, value( copy ) );
        copy.getWindowParts().enumParts().get( 0 ).setValue( "#123456" );
        standard.getWindowParts().enumParts().get( 0 ).setValue( "#654321" );
        themes.saveThemes( List.of( copy, standard ) );
        themes.setDefaultThemeKey( copy.getKey() );

        // Built only from the system globals, so it sees just what saveThemes and
        // setDefaultThemeKey stored.
        final WebUIThemesManager read = new WebUIThemesManager( engine.getSystemGlobals() );
        assertEquals( List.of( "#654321", "#123456" ), List.of( value( read.enumThemes().get( 0 ) ), value( read.getDefaultTheme() ) ) );
        read.restoreBuiltInThemes();
        assertEquals( original, value( themes.enumThemes().get( 0 ) ), "the built-in value is back" );
        assertEquals( "#123456", value( themes.getDefaultTheme() ), "the copy is kept" );

        assertFalse( themes.deleteTheme( standard.getKey() ), "a built-in theme stays" );
        assertTrue( themes.deleteTheme( copy.getKey() ) );
        // Deleting the default theme makes the standard theme the default again, both in the
        // manager and in the stored key.
        assertEquals( standard.getKey(), themes.getDefaultTheme().getKey() );
        assertEquals( standard.getKey(), engine.getSystemGlobals().getWebUIThemeDefaultKey(), "the default no longer names the deleted theme" );
    }

    private static String value( IWebUITheme theme )
    {
        return theme.getWindowParts().enumParts().get( 0 ).getValue();
    }
}
