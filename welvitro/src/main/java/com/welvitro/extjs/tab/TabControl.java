package com.welvitro.extjs.tab;

import com.welvitro.extjs.AbstractExtJsControl;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Renders an Ext.TabPanel plus the hidden content divs it takes its panels from.
 */
public class TabControl extends AbstractExtJsControl
{
	private static final String USERS_CONTAINER_ID = "Users";
	private static final String GROUP_TAB_CONTAINER_ID = "tabControlGroupName";
	
	public TabControl(String containerId)
	{
		super(containerId);
	}
	
	public boolean isExtended() {
		return isExtended;
	}

	public void setExtended(boolean isExtended) {
		this.isExtended = isExtended;
	}

	public void addTab(AbstractTab tab)
	{
		tabs.add(tab);
	}
	
	public List<AbstractTab> getTabs()
	{
		return Collections.unmodifiableList(tabs);
	}
	
	public void setActiveTab(AbstractTab tab)
	{
		activeTab = tab;
	}
	
	/**
	 * Falls back to index 0 when out of range, so at least one tab must exist.
	 */
	public void setActiveTabIndex(int index)
	{
		// fall back to the first tab when the index is out of range
		if ( index < 0 || index >= tabs.size() )
			index = 0;
		
		setActiveTab( tabs.get(index) );
	}

    @Override
    public void emit(HtmlWriter out) throws IOException
    {
        // The container id becomes part of a JavaScript variable name, so it must be a valid
        // identifier fragment. It also keeps several controls on one page apart.
        String jsInitObject = "TabsInit" + getContainerId();
        
        out.printJavaScriptStart();
        out.println("var "+jsInitObject+" = { init: function() {");
            // Seven or more tabs get 1000px, fewer get 800px. The Users and group containers, or
            // an extended control, always take 100%.
            String widthLen = (tabs.size() >= 7) ? "'1000px'" : "'800px'";
            String containerId = getContainerId();
            if(containerId.equals(USERS_CONTAINER_ID) || containerId.equals(GROUP_TAB_CONTAINER_ID) || isExtended()) {
            	widthLen = "'100%'";
            }
            String tabsDescription = "var tabs = new Ext.TabPanel("+
                " { renderTo: '"+getContainerId()+"'"+
                ", deferredRender: false"+
                ", layoutOnTabChange: true"+
                ", autoHeight: true"+
                ", width: "+widthLen+
                ", hideMode: 'visibility' } );";
            out.println( tabsDescription );
            
            // add tabs
            for (AbstractTab tab : tabs)
            {
                // All tabs register before any activate call, since activate looks tabs up by id.
                tab.printJavascriptRegistration(out, getScopedTabToken(tab), getScopedTabContentToken(tab));
			}
            
            // set the default - must do init with tab content embedded, as it'll need a reference...
            // blindly expect the register of tab to happen first
            if (tabs.size() > 0)
            {
                // The first-tab default is written back to the field, so later emits keep it.
                if (activeTab == null)
                    activeTab = tabs.get(0);
        		
        		// Under IE7 every tab is activated once before the real active tab is chosen last.
        		preactivateTabsHackForIE7(out);
                out.println("tabs.activate('" + getScopedTabToken(activeTab) + "');");
            }
        out.println("} }");
        
        // Runs init on DOM ready with the init object as scope. By then the content divs printed
        // below exist.
        out.println("Ext.onReady("+jsInitObject+".init, "+jsInitObject+", true);");
        
        out.printJavaScriptEnd();
        
        out.println("<div id=\""+getContainerId()+"\" class=\"FullWidth\">");
        for (AbstractTab tab : tabs)
			tab.printExtraHtmlRendering(out, getScopedTabContentToken(tab));
        out.println("</div>");
    }
    
	private void preactivateTabsHackForIE7(HtmlWriter out) throws IOException {
		out.println("if(Ext.isIE7){");
		for (AbstractTab tab : tabs)
			out.println("    tabs.activate('" + getScopedTabToken(tab) + "');");
		out.println("}");
	}	
    
    /**
     * Both the panel id and the content id must be built the same way here and in FixedContentTab,
     * or contentEl breaks.
     */
    private String getScopedTabToken(AbstractTab tab)
    {
    	// the TabPanel doesn't like to take non-unique ids for panels - so if two tab controls with tabs
    	// with the same tokens ('info') exists on the same page, this must be very well scoped.
    	return getContainerId()+"-"+tab.getToken();
    }
    
    private String getScopedTabContentToken(AbstractTab tab)
    {
    	return getScopedTabToken(tab) + "-content";
    }
    
    private AbstractTab activeTab = null;
    
    private final ArrayList<AbstractTab> tabs = new ArrayList<AbstractTab>(10);
    
    private boolean isExtended = false;
}
