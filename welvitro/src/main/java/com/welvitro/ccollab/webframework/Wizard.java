/*
 * A multi-step wizard page controller that keeps an ordered list of sub-pages and delegates icon,
 * scripts, forms, style, help token and body printing to the current one. doInit builds the pages
 * once through createPages, picks the current page from the registered "step" page state or falls
 * back to the first page, then builds a prev/next form from the neighbouring pages. doPageLoad
 * pushes fill results into every page and marks forms that have a revert, so that the
 * onbeforeunload script written by emitPageSpecificHeaders warns before the user leaves. print
 * draws a sidebar of step links next to the current page's content.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.controllers.ReviewPageController;
import com.welvitro.ccollab.html.DocumentType;
import com.welvitro.ccollab.html.Icon;
import com.welvitro.ccollab.html.IconBG;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputButton;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.owasp.esapi.ESAPI;

public abstract class Wizard extends ReviewPageController
{
    /**
     * Allocates sub-pages.
     */
    protected abstract void createPages();

    /**
     * Hook for subclasses to add HTML below the step list in the sidebar; print calls it after the
     * step table, and the default writes nothing.
     */
    protected void printSidebarUnderMenu( HtmlWriter out ) throws IOException
    {
    }

    @Override
    public IconImage getIcon()
    {
        // Like the other delegating getters, this dereferences currentPage, which is set only by
        // doInit or setPageByName, so it relies on one of them having run.
        return currentPage.getIcon();
    }

    @Override
    public List<String> getScriptIncludes()
    {
        return currentPage.getScriptIncludes();
    }

    @Override
    public DocumentType getDocumentType()
    {
        return currentPage.getDocumentType();
    }

    @Override
    public List<Form> getForms()
    {
        return currentPage.getForms();
    }

    @Override
    public void printThemeStyles( HtmlWriter out ) throws IOException
    {
        super.printThemeStyles( out );
    }

    @Override
    public void doInit()
    {
        super.doInit();

        // Initialize CurrentPage
        if( pages.size() == 0 ) {
            // The list is built only while it is empty, so later calls here or in setPageByName
            // reuse the same pages instead of adding them again through addPage.
            createPages();
        }
        // A page already chosen, for example through setPageByName, is kept; the step state is
        // consulted only when none is set.
        if( currentPage == null ) {
            // Initialize based on request parameter
            String requestedPage = registerPageState( "step", "" );
            // A blank step skips the lookup, and a name that matches no page leaves currentPage
            // null, so both cases reach the fallback below.
            if( StringUtils.isNotBlank( requestedPage ) ) {
                setPageByName( requestedPage );
            }

            if( currentPage == null ) {
                // Falls back to the first page, which requires createPages to have added at least
                // one page through addPage.
                currentPage = pages.get( 0 );
            }
        }

        //initialize the nextPrev form        
        WizardPage prevPage = getPreviousPage();
        // Neighbours are found by the current page's position in the list: with pages [A, B, C]
        // and B current, prev is A and next is C.
        WizardPage nextPage = getNextPage();

        nextPrevForm = new Form();
        nextPrevForm.setName( "nextprev" );
        prevButton = new InputButton();
        prevButton.setName( "prev" );
        prevButton.setTitle( "<< Prev <<" );
        // On the first page the prev button is read-only; otherwise its click writes the previous
        // page's name into the form's pv_step field, so the submitted request selects that step.
        if( prevPage == null ) {
            prevButton.setReadOnly( true );
        } else {
            prevButton.setOnClick( "this.form.pv_step.value='" + prevPage.getName() + "'; return 1;" );
        }
        nextPrevForm.addInput( prevButton );
        nextButton = new InputButton();
        nextButton.setName( "next" );
        nextButton.setTitle( ">> Next >>" );
        // The next button works the same way: it is read-only on the last page, and elsewhere it
        // writes the following page's name into pv_step.
        if( nextPage == null ) {
            nextButton.setReadOnly( true );
        } else {
            nextButton.setOnClick( "this.form.pv_step.value='" + nextPage.getName() + "'; return 1;" );
        }
        nextPrevForm.addInput( nextButton );
    }

    /**
     * Set the current page of the wizard to the page matching the given name.
     */
    protected void setPageByName( String requestedPage )
    {
        if( pages.size() == 0 ) {
            createPages();
        }

        // The first page whose name equals the request exactly wins; if none matches, currentPage
        // is left unchanged.
        for( WizardPage page : pages ) {
            if( page.getName().equals( requestedPage ) ) {
                currentPage = page;
                break;
            }
        }
    }

    @Override
    public Controller doPageLoad( boolean fillFormSuccessful )
    {
        // A redirect from the base class takes precedence over any work on the sub-pages.
        Controller redirect = super.doPageLoad( fillFormSuccessful );
        if( redirect != null ) {
            return redirect;
        }

        // HACK: Push fill results down into the page.
        for( WizardPage page : pages ) {
            redirect = forwardPageContext( page );
            // A controller that is itself a WizardPage is ignored and the loop goes on; any other
            // controller is returned at once, so the remaining pages are not processed.
            if( redirect != null && !(redirect instanceof WizardPage) )
                return redirect;

            // Hack. Inject an onchange handler onto every form in this page that has a revert,
            // so that the user is warned before leaving the wizard with unsaved modifications.
            for( Form form : page.getForms() ) {
                // Any change to the form sets the leave warning flag, while submitting clears it
                // before the existing onSubmit runs, so saving does not trigger the warning.
                if( form.hasRevert() ) {
                    form.appendOnChange( "wizardConfirmNavigate = true;" );
                    form.setOnSubmit( "wizardConfirmNavigate = false;" + form.getOnSubmit() );
                }
            }
        }

        return null;
    }

    @Override
    public void print( HtmlWriter out ) throws IOException
    {
        // Asynchronous calls get only the current page's body, without the sidebar table.
        if( isAsyncCall() ) {
            currentPage.printPage( out );
            return;
        }

        out.println( "<table class=WizardPanel cellspacing=0 cellpadding=10>" );
        out.println( "<tr><td valign=top>" );

        // Only the first row actually printed gets the " First" class, even when earlier pages
        // were skipped as hidden or disabled.
        boolean isFirstRow = true;

        out.println( "<table class=WizardStepTable cellspacing=0 cellpadding=0>" );

        for( WizardPage page : pages ) {
            // If the page is hidden,we're done... go onto the next page
            if( page.isHidden() )
                continue;

            // If the page title is "preferences" and it's disabled, then don't show it.
            if( " Preferences".equalsIgnoreCase(page.getPageTitle()) &&
                    !page.isEnabled() )
                continue;

            if (page.getPageTitle().contains("Edit Group") &&
                !page.isEnabled())
            continue;

            boolean isCurrent = currentPage == page;

            Icon icon = null;
            String rowCssClass = "WizardStep";
            // The selected style is used only when the wizard has more than one page.
            if( isCurrent && pages.size() > 1 ) {
                rowCssClass = "WizardStepSelected";
            }

            if( isFirstRow ) {
                rowCssClass += " First";
                isFirstRow = false;
            }

            if( page.getIcon() != null ) {
                icon = new Icon( page.getIcon(), CollabReusable.getContextPath() ).setBackground( IconBG.YELLOW );
            }
            out.print( "<tr><td nowrap class=\"" + rowCssClass + "\"" );
            if( page.isIndent() ) {
                out.print( "style=\"text-indent: 30px;\"" );
            }
            // Rows get a click handler unless they are the current step; when there is at most one
            // page, the single row always gets one and reloads itself.
            if( isCurrent == false || pages.size() <= 1 ) {
                out.print( " onClick=\"" + HtmlWriter.quotedEncode( "document.location='" + page.getUrlToSelf() + "';return false;" ) + "\"" );
            }
            out.print( ">" );
            if( isCurrent == false ) {
                out.print( "<a href=\"" + page.getUrlToSelf() + "\" name=\"stepLink\">" );
            }

            if( icon != null ) {
                out.print( icon );
            }

            // Titles are HTML-encoded with ESAPI, and pages that ask for it get an em dash prefix.
            if( page.hasEmDash() ) {
                out.print( "&mdash; " + ESAPI.encoder().encodeForHTML( page.getPageTitle() ) );
            } else {
                out.print( ESAPI.encoder().encodeForHTML( page.getPageTitle() ) );
            }

            if( isCurrent == false ) {
                out.print( "</a>" );
            }
            out.println( "</td></tr>" );
        }

        out.println( "</table>" );

        out.println( "<br>" );

        printSidebarUnderMenu( out );

        out.println( "</td><td class=WizardContent width=\"100%\">" );
        currentPage.printPage( out );
        out.println( "</td></tr></table>" );
    }

    /**
     * Emits the script that warns about unsaved changes when leaving the wizard,
     * followed by the page headers of the current sub-page.
     */
    @Override
    public void emitPageSpecificHeaders( HtmlWriter out ) throws IOException
    {
        // The global wizardConfirmNavigate flag is shared with the onchange and onsubmit handlers
        // added in doPageLoad, and onbeforeunload prompts only while it is true.
        out.printJavaScriptStart();

        out.println( "var wizardConfirmNavigate = false;" );

        out.println( "window.onbeforeunload = function() {" );
        out.println( "    if(wizardConfirmNavigate) {" );
        out.println( "        return \"All changes will be lost.\";" );
        out.println( "    }" );
        out.println( "};" );

        out.printJavaScriptEnd();

        // generate the headers from the current sub-page
        for( WizardPage page : pages ) {
            // Only the current sub-page adds its headers after the script.
            boolean isCurrent = currentPage == page;
            if( isCurrent ) {
                page.emitPageSpecificHeaders( out );
            }
        }
    }


    /**
     * Writes the key into every sub-page's own state, overriding values those pages registered.
     */
    public void setAllPageState( String key, String value )
    {
        for( WizardPage page : pages ) {
            page.overridePageState( key, value );
        }
    }

    public boolean isCurrentPage( WizardPage page )
    {
        return page == currentPage;
    }

    @Override
    public String getStyle()
    {
        // The current page's style is appended to the wizard's own style string.
        return super.getStyle() + currentPage.getStyle();
    }

    @Override
    public String getHelpContextToken()
    {
        return currentPage.getHelpContextToken();
    }

    /**
     * Collects each page's cannot-advance message with a Fix link to that page; the list is empty
     * when no page reports one.
     */
    protected List<String> getPageProblems()
    {
        ArrayList<String> list = new ArrayList<String>();
        for( WizardPage page : pages ) {
            String problem = page.getEncodedCannotAdvanceMessage();
            if( problem != null ) {
                list.add( problem + " <b><a href=\"" + page.getUrlToSelf() + "\">[Fix]</a></b>" );
            }
        }
        return list;
    }

    protected void addPage( WizardPage page )
    {
        // setWizard copies the wizard's state variables as they are at this moment, so state
        // registered on the wizard afterwards does not reach this page.
        pages.add( page );
        page.setWizard( this );
    }

    /**
     * Left empty because emitPageSpecificHeaders writes the wizard's headers instead.
     */
    @Override
    protected void emitPageVariableForm( HtmlWriter out ) throws IOException
    {
        //Do nothing... we will call emitPageSpecificHeaders instead
    }

    private int getCurrentPageIndex()
    {
        return pages.indexOf( currentPage );
    }

    private WizardPage getPreviousPage()
    {
        if( getCurrentPageIndex() == 0 ) {
            return null;
        }

        return pages.get( getCurrentPageIndex() - 1 );
    }

    private WizardPage getNextPage()
    {
        // With three pages and index 2 current, 2 + 1 >= 3, so there is no next page.
        if( getCurrentPageIndex() + 1 >= pages.size() ) {
            return null;
        }

        return pages.get( getCurrentPageIndex() + 1 );
    }

    // Fields

    private ArrayList<WizardPage> pages = new ArrayList<WizardPage>();
    /**
     * The active step; it stays null until doInit or setPageByName assigns it.
     */
    private WizardPage currentPage = null;
    private Form nextPrevForm;
    private InputButton nextButton;
    private InputButton prevButton;
}
