/*
 * Base for the highlighting admin pages. It gives their forms and tabs the engine's schema
 * manager, a way to clear the shared syntax-coloring HTML cache after edits, and the schema and
 * pattern ids kept in page state under "schemaId" and "patternId".
 */
package com.welvitro.ccollab.controllers.highlighting;

import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.controllers.AbstractAdminWizardPage;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LexemePattern;
import com.welvitro.ccollab.webframework.PageState;
import com.welvitro.filetypes.coloring.SyntaxColoringHtmlCache;
import com.welvitro.highlighting.IHighlightingSchemasManager;

public abstract class HighlightingController extends AbstractAdminWizardPage
{
    public IHighlightingSchemasManager getHighlightingManager()
    {
        Engine engine = getEngine();
        return engine.getHighlightingSchemasManager();
    }

    public void resetHighlightingCache()
    {
        CodeCollaborator codeCollaborator = CodeCollaborator.getInstance();
        SyntaxColoringHtmlCache syntaxHighlightCache = codeCollaborator.getSyntaxHighlightCache();
        // A missing cache is skipped, so callers may reset after any change without checking
        // first.
        if ( syntaxHighlightCache != null )
            syntaxHighlightCache.clear();
    }

    public Integer getSchemaId()
    {
        PageState pageState = getPageState();
        // -1 is the default id when no schema has been chosen.
        return pageState.registerPageStateInteger("schemaId", -1 );
    }

    public LexemePattern getLexemePattern()
    {
        PageState pageState = getPageState();
        Engine engine = getEngine();

        LexemePattern lexemePattern = null;
        // -1 means no pattern id reached this page; the method then returns null without touching
        // the engine.
        Integer lexemePatternId = pageState.registerPageStateInteger("patternId", -1);
        if( lexemePatternId != -1 )
        {
            lexemePattern = engine.loadEngineObjectById( LexemePattern.class, lexemePatternId );
        }

        return lexemePattern;
    }

}
