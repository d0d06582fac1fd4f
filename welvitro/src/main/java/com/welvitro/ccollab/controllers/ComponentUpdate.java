/*
 * Answers an Ajax request by re-rendering one component, named by the request's "component"
 * parameter, with no page wrapper and no form of page variables. getComponents loads that
 * component and adds it to a copy of the inherited set. print emits only that component, and only
 * after getComponents has set it; otherwise print writes nothing.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.webframework.CleanHtmlPageController;
import com.welvitro.ccollab.webframework.Component;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.HashSet;
import java.util.Set;

/**
 * Ajax Controller that refreshes a single component.
 *
 * @see com.welvitro.ccollab.webframework.Component
 */
public class ComponentUpdate extends CleanHtmlPageController {
    // The component that we are refreshing results for.
    private Component component = null;

    public boolean isUserActivityUpdatedOnLoad() {
        return false;
    }

    public boolean wantPageWrapper() {
        return false;
    }

    public Set<? extends Component> getComponents() {
        // The load is kept once it succeeds. If Component.load returns null, the lookup repeats on
        // each call, and the returned set then holds only the inherited components.
        if ( component == null ) {
            // Update components set
            String componentName = getRequest().getParameter( "component" );
            component = Component.load( componentName );
        }

        Set<Component> components = new HashSet<Component>( super.getComponents() );
        if ( component != null ) {
            components.add( component );
        }
        return components;
    }

    protected void emitPageVariableForm(HtmlWriter out) throws IOException {
        // Do nothing
    }

    public String getHelpContextToken() {
        return null;
    }

    public void print(HtmlWriter out) throws IOException, CollabException {
        if ( component != null )
            component.emit( out );
    }
}
