/*
 * A single step of a Wizard: the public print forwards to the abstract two-argument print along
 * with the owning wizard, and the overridable hooks control the em dash, indentation and
 * cannot-advance message that Wizard reads.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.CollabException;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;

public abstract class WizardPage extends HtmlPageController
{
    /**
     * Internal function to print the page contents.
     */
    protected abstract void print( Wizard parent, HtmlWriter out ) throws IOException, CollabException;

    protected boolean hasEmDash()
    {
        return false;
    }

    protected String getEncodedCannotAdvanceMessage()
    {
        return null;
    }

    protected boolean isIndent()
    {
        return false;
    }

    @Override
    public final void print( HtmlWriter out ) throws IOException, CollabException
    {
        print( wizard, out );
    }

    protected final void setWizard( Wizard wizard )
    {
        this.wizard = wizard;
        // This page starts with a copy of the wizard's state variables, then "step" is forced to
        // this page's own name so its state always names this step.
        getPageState().getStateVariables().putAll( wizard.getPageState().getStateVariables() );
        getPageState().overridePageState( "step", getName() );
    }

    public final Wizard getWizard()
    {
        return wizard;
    }

    public final boolean isCurrentPage()
    {
        return getWizard().isCurrentPage( this );
    }

    private Wizard wizard = null;
}
