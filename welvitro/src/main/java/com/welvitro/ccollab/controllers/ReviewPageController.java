/*
 * Writes a theme-driven CSS block for pages built on this controller and builds links back to the
 * current page that carry a form's data. printThemeStyles first lets the base controller print its
 * styles. It then reads colors, sizes and gaps from the current user's theme parts (window,
 * section, grid, button, control, link and system). It writes them into one style element covering
 * title boxes, data tables, buttons, text inputs, combo lists, dialogs, prompt tables, links and
 * row striping. When the user has no theme, only the base styles are written.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.themes.IWebUIButtonParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIControlParts;
import com.welvitro.ccollab.datamodel.themes.IWebUIGridParts;
import com.welvitro.ccollab.datamodel.themes.IWebUILinkParts;
import com.welvitro.ccollab.datamodel.themes.IWebUISectionParts;
import com.welvitro.ccollab.datamodel.themes.IWebUISystemParts;
import com.welvitro.ccollab.datamodel.themes.IWebUITheme;
import com.welvitro.ccollab.datamodel.themes.IWebUIWindowParts;
import com.welvitro.ccollab.datamodel.themes.WebUIActiveTheme;
import com.welvitro.ccollab.webframework.HtmlPageController;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;

import java.io.IOException;
import java.util.HashMap;

public abstract class ReviewPageController extends HtmlPageController
{
    /**
     * Query parameter name under which getUrlToSelfWithQuery stores the format token; code that
     * reads the format back from the request must use this same key.
     */
    public static final String DATA_FORMAT_PARAMETER = "data-format";

    @Override
    public void printThemeStyles(HtmlWriter out) throws IOException
    {
        // Base styles are printed first, so the rules below come later in the page and win over
        // base rules of equal specificity.
        super.printThemeStyles(out);

        IWebUITheme webUITheme = getCurrentUserTheme();
        // Without a theme nothing themed is printed at all, not even an empty style element.
        if (webUITheme == null)
        {
            return;
        }

        IWebUIWindowParts windowParts = webUITheme.getWindowParts();
		String windowBackground = windowParts.getBackgroundColor();

        String textDescriptionColor = windowParts.getDescriptionTextColor();
        String textDescriptionFontSize = windowParts.getDescriptionTextFontSize();

		IWebUISectionParts sectionParts = webUITheme.getSectionParts();

		String sectionHeaderBackgroundColor = sectionParts.getHeaderBackgroundColor();
		// The section header border and the box border below both come from the one getBorderColor
		// value.
		String sectionHeaderBorderColor = sectionParts.getBorderColor();
		String sectionHeaderTextColor = sectionParts.getHeaderTextColor();

		String sectionBackgroundColor = sectionParts.getBackgroundColor();
		String sectionTextColor = sectionParts.getTextColor();
		String sectionBorderColor = sectionParts.getBorderColor();

		IWebUIGridParts gridParts = webUITheme.getGridParts();

        String tableHeaderBackgroundColor = gridParts.getHeaderBackgroundColor();
        String tableHeaderTextColor = gridParts.getHeaderTextColor();
		String tableBackgroundColor = gridParts.getBackgroundColor();
		String tableOddColor = gridParts.getOddRowColor();
		String tableEvenColor = gridParts.getEvenRowColor();
		String tableTextColor = gridParts.getTextColor();
		String tableBorderColor = gridParts.getLineColor();

		IWebUIButtonParts buttonParts = webUITheme.getButtonParts();
		String buttonTextColor = buttonParts.getTextColor();
		String buttonBackgroundColor = buttonParts.getBackgroundColor();
		String buttonBorderColor = buttonParts.getBorderColor();
		String buttonHoverBorderColor = buttonParts.getMouseOverBorderColor();

        IWebUIControlParts controlParts = webUITheme.getControlParts();
        // The minimum height is read from the static WebUIActiveTheme.Control, not from
        // controlParts of the user's theme.
        String inputSingleLineEditorMinHeight = WebUIActiveTheme.Control.getSingleLineEditorMinHeight();

        String inputBackgroundColor = controlParts.getBackgroundColor();
        String inputTextColor = controlParts.getTextColor();
        String inputBorderColor = controlParts.getBorderColor();

        String inputHoverBackgroundColor = controlParts.getMouseOverBackgroundColor();
        String inputHoverTextColor = controlParts.getMouseOverTextColor();
        String inputHoverBorderColor = controlParts.getMouseOverBorderColor();

        // The :focus rules for text inputs use the control's pressed colors.
        String inputFocusBackgroundColor = controlParts.getPressedBackgroundColor();
        String inputFocusTextColor = controlParts.getPressedTextColor();
        String inputFocusBorderColor = controlParts.getPressedBorderColor();

        // Selected combo items and the Ext JS form fields share the grid's odd row color, so
        // changing that theme value also changes TR.OddRow striping.
        String inputSelectedItemBackgroundColor = gridParts.getOddRowColor();

        String disabledInputBackgroundColor = controlParts.getDisabledBackgroundColor();
        String disabledInputTextColor = controlParts.getDisabledTextColor();
        String disabledInputBorderColor = controlParts.getDisabledBorderColor();

        // Prompt table section dividers take the section header colors, not the grid header
        // colors.
        String tableHeaderSectionBackgroundColor = sectionParts.getHeaderBackgroundColor();
        String tableHeaderSectionTextColor = sectionParts.getHeaderTextColor();

        IWebUILinkParts linkParts = webUITheme.getLinkParts();
        // Plain links anywhere on the page get the grid link colors; the section link colors are
        // used only inside .RightToolBar.
        String linkTextColor = linkParts.getGridColor();
        String linkTextHoverColor = linkParts.getGridHoverColor();
		String sectionHyperlinkColor = linkParts.getSectionColor();
		String sectionHyperlinkHoverColor = linkParts.getSectionHoverColor();

        IWebUISystemParts systemParts = webUITheme.getSystemParts();
        String errorBlockBackgroundColor = systemParts.getErrorBackgroundColor();
        String errorBlockBorderColor = systemParts.getErrorBorderColor();
        String errorBlockTextColor = systemParts.getErrorTextColor();

		String borderRadiusValue = sectionParts.getBorderRadius();
        String sectionGapValue = systemParts.getWorkspaceSectionGap();

        // Each rule is built by string concatenation with the theme values inserted as they are; a
        // null value is printed as the text "null", which gives the browser an invalid
        // declaration.
        out.println("<style type=\"text/css\">");
        out.println(
                "DIV .TitleBox { background-color : " + sectionBackgroundColor + "; border-color : " +
                        sectionBorderColor + "; color : " + sectionTextColor + ";}"
        );

		out.println(
			"DIV.TitleBox .Title { background-color : "+ sectionHeaderBackgroundColor+ "; border-bottom : 1px solid "
			+ sectionHeaderBorderColor+"; color : "+ sectionHeaderTextColor+"; }"
		);

        out.println(
                "TABLE.DataTable {  background : " + tableBackgroundColor + "; color : " +
                        tableTextColor + "; border : 1px solid " + tableBorderColor + "; }"
        );

        out.println(
                "TABLE.DataTable TH { background: " + tableHeaderBackgroundColor + "; color : " +
                        tableHeaderTextColor + " ; border-top : 1px solid " + tableBorderColor + "; " +
                        "border-left : 1px solid " + tableBorderColor + "; " + "border-bottom : 1px solid " +
                        tableBorderColor + "; }"
        );

		out.println("TABLE.DataTable TD { border-left : 1px solid "+tableBorderColor + "; }");
		
		out.println("TABLE.FillContainer {table-layout: fixed; width: 100%; }");
		
		out.println(".wrappableText {word-wrap: break-word;}");

		out.println(".tableWrapper {overflow: auto; width: calc(100vw - 50px);}");

		out.println("INPUT[type=\"button\"] { color : " + buttonTextColor + "; border : 1px solid " +
			buttonBorderColor + "; } ");
		// A gradient from one color to the same color paints a flat background, and the background
		// shorthand also replaces any background image set by earlier rules.
		out.println(
			"INPUT[type=\"button\"] { background: linear-gradient( "+buttonBackgroundColor+", " + buttonBackgroundColor + "); }"
		);
		// The hover background equals the normal one, so on hover only the border color changes.
		out.println("INPUT[type=\"button\"]:hover { background: linear-gradient( "+buttonBackgroundColor+", "
			+ buttonBackgroundColor + "); border : 1px solid "+buttonHoverBorderColor+"; }");

		out.println("INPUT[type=\"submit\"] { color : " + buttonTextColor + "; border : 1px solid " + buttonBorderColor
			+ "; } ");
		out.println("INPUT[type=\"submit\"] { background: linear-gradient( " + buttonBackgroundColor + ", " +
			buttonBackgroundColor + "); }"
		);
		out.println("INPUT[type=\"submit\"]:hover { background: linear-gradient( " + buttonBackgroundColor + ", " +
			buttonBackgroundColor + "); border : 1px solid "+buttonHoverBorderColor+"; }");

		// One format is shared by the three text input border states; for example, a border color
		// of "#ccc" gives "1px solid #ccc".
		String textInputBorderFormat = "1px solid %s";

		String textInputBorder = String.format(textInputBorderFormat, inputBorderColor);
		String textInputBorderHover = String.format(textInputBorderFormat, inputHoverBorderColor);
		String textInputBorderFocus = String.format(textInputBorderFormat, inputFocusBorderColor);

        out.println(
                "INPUT[type=\"text\"] { color : " + inputTextColor +
                        "; background: " + inputBackgroundColor +
                        "; border : " + textInputBorder +
                        "; min-height : " + inputSingleLineEditorMinHeight + "; }"
        );
        out.println(
                "INPUT[type=\"text\"]:hover { color : " + inputHoverTextColor +
                        "; background: " + inputHoverBackgroundColor +
                        "; border : " + textInputBorderHover + "; }"
        );
        out.println(
                "INPUT[type=\"text\"]:focus { color : " + inputFocusTextColor +
                        "; background: " + inputFocusBackgroundColor +
                        "; border : " + textInputBorderFocus + "; }"
        );

        // The x- classes are Ext JS combo box drop-down lists, restyled here with the input
        // colors.
        out.println(".x-combo-list { border-color : "+inputBorderColor+"; }");
        out.println(".x-combo-list-inner { color : "+inputTextColor+"; background: "+inputBackgroundColor+"; }");
		out.println(".x-combo-list-item { color : "+inputTextColor+"; background: "+inputBackgroundColor +"; border : none; }");
		// !important lets this selected-item border color win over the widget library's own rule
		// for the same element.
		out.println(".x-combo-list .x-combo-selected { border-color : "+inputBorderColor+" !important; background: "+inputSelectedItemBackgroundColor+"; } ");

		out.println("INPUT.PlainText { color : "+inputTextColor+"; background : "+inputBackgroundColor+"; border-color : "+inputBorderColor+"; }");
		out.println("SELECT.PlainText { color : "+inputTextColor+"; background : "+inputBackgroundColor+"; border-color : "+inputBorderColor+"; }");
        // Disabled selects take the control's disabled colors instead of the normal input colors
        // above.
        out.println(
                "SELECT.PlainText:disabled { color : " + disabledInputTextColor + "; background : " +
                        disabledInputBackgroundColor + "; border-color : " + disabledInputBorderColor + "; }"
        );

//EXT JS Redefinition
		out.println(".x-form-text, .x-form-field { color : "+inputTextColor+"; " +
			"background-color : "+inputSelectedItemBackgroundColor+"; " +
            "background-image : none ; " +
			"border: 1px solid "+inputBorderColor+"; }");

        // The admin message box gets the window background, and the workspace section gap becomes
        // its bottom padding.
        out.println("DIV.adminMessageContainer { background: " + windowBackground +
		"; padding-bottom: "+sectionGapValue+"; } ");

//scrollbar color for MSIE
        out.println(".dialog_container .messageScrollingBlock  { scrollbar-base-color: " + errorBlockBackgroundColor + "; } ");

		// The single theme radius is repeated for all four corners.
		out.println("DIV .dialog { border-radius : "+borderRadiusValue+" "+borderRadiusValue+" "+borderRadiusValue+" "+borderRadiusValue+";}");

		// Red and orange dialogs both use the system error colors. Only the red one also gets a
		// right margin and a spaced-out H2.
		out.println(
			"DIV .dialog_red  .dialog { background-color : " + errorBlockBackgroundColor + "; border: 1px solid " +
				errorBlockBorderColor + "; margin-right: 2px; }"
		);

        out.println(
			".dialog_red .dialog DIV.dialog_content { color : " + errorBlockTextColor + "; }"
		);

		out.println(".dialog_red DIV.dialog_content H2 { color : " + errorBlockTextColor + "; margin: 0 0 "+sectionGapValue+" 0; }");

		out.println(
			"DIV .dialog_orange .dialog { background-color : " + errorBlockBackgroundColor + "; border: 1px solid " +
			errorBlockBorderColor+";}"
		);

		out.println(
			".dialog_orange .dialog DIV.dialog_content { color : " + errorBlockTextColor + "; }"
		);
		out.println(".dialog_orange DIV.dialog_content H2 { color : " + errorBlockTextColor + "; }");

		// The PromptTable and PromptTableSavingReports rules are nearly identical. The
		// saving-reports divider is absolutely positioned, and that table is not forced to full
		// width.
		out.println("TABLE.PromptTable TH.SectionDivider { background: " + tableHeaderSectionBackgroundColor + "; height: 3em; padding: 0; }");
		out.println("TABLE.PromptTable div.SectionDivider { background: "+ tableHeaderSectionBackgroundColor+"; height: 3em; width: 100%; }");
		out.println("TABLE.calculationsTable div.SectionDivider { width: auto; position: inherit; }");
		// TD text color comes from the section header text, while the later TD rule sets only the
		// background, so both rules apply.
		out.println("TABLE.PromptTable TD { color: "+tableHeaderSectionTextColor+";}");
		out.println("TABLE.PromptTable { color : " + tableTextColor + "; width : 100%;}");
		out.println("TABLE.PromptTable TD.tableLeftColumn { background: "+ tableHeaderBackgroundColor+"; color : " +
			tableHeaderTextColor + "; }"
		);
		out.println("TABLE.PromptTable TD.tableColumnHeader { background: "+ tableHeaderBackgroundColor+"; color : " +
			tableHeaderTextColor + "; }"
		);
		// Cells in the left column and header cells keep the grid header background, because their
		// class selectors are more specific than this plain TD rule.
		out.println("TABLE.PromptTable TD { background: "+tableBackgroundColor+";}");
		out.println("TABLE.PromptTable TD .Description { margin-top: 4px; } ");

		//Prompt for saving reports
		out.println("TABLE.PromptTableSavingReports TH.SectionDivider { background: " + tableHeaderSectionBackgroundColor + "; height: 3em; padding: 0; }");
		out.println("TABLE.PromptTableSavingReports div.SectionDivider { background: "+ tableHeaderSectionBackgroundColor+"; height: 3em; width: 100%;  position: absolute;}");
		out.println("TABLE.PromptTableSavingReports TD { color: "+tableHeaderSectionTextColor+";}");
		out.println("TABLE.PromptTableSavingReports { color : " + tableTextColor + ";}");
		out.println("TABLE.PromptTableSavingReports TD.tableLeftColumn { background: "+ tableHeaderBackgroundColor+"; color : " +
			tableHeaderTextColor + "; }"
		);
		out.println("TABLE.PromptTableSavingReports TD.tableColumnHeader { background: "+ tableHeaderBackgroundColor+"; color : " +
			tableHeaderTextColor + "; }"
		);
		out.println("TABLE.PromptTableSavingReports TD { background: "+tableBackgroundColor+";}");
		out.println("TABLE.PromptTableSavingReports TD .Description { margin-top: 4px; } ");

		// These global link colors are repeated below for A.gridHyperlink, whose more specific
		// selector keeps grid links on these colors even if other styles target them.
		out.println("A:visited, A:link, A:active { color : "+ linkTextColor +" ;} ");
		out.println("A:hover { color : "+ linkTextHoverColor +"; }");

		out.println("A.gridHyperlink:visited, A.gridHyperlink:link, A.gridHyperlink:active { color : "+ linkTextColor +" ;} ");
		out.println("A.gridHyperlink:hover { color : "+ linkTextHoverColor +"; }");

		out.println(".dialog_yellowsolid { margin-left:"+sectionGapValue+"; }");
		out.println(".dialog_yellowsolid { margin-right:"+sectionGapValue+"; }");

		// Date picker day links are reset to the initial color so the global link colors above do
		// not tint them; where both declarations are understood, the later "initial" one wins.
		out.println("A.x-date-date:visited, A.x-date-date:link, A.x-date-date:active { color : auto; color: initial; } ");
		out.println("A.x-date-date:hover { color : auto; color: initial; } ");

		out.println(".RightToolBar A:link, .RightToolBar A:active, .RightToolBar A:visited { color : " +
			sectionHyperlinkColor + "; }"
		);

		out.println(".RightToolBar A:hover { color : " + sectionHyperlinkHoverColor + "; }");

		out.println(".description{ color: "+textDescriptionColor+"; font-size : "+textDescriptionFontSize+"; }");
        // Row striping classes use the grid's odd and even colors, with the same text color on
        // both.
        out.println("TR.OddRow { background : "+tableOddColor+"; color : "+tableTextColor+"; }");
		out.println("TR.EvenRow { background : "+tableEvenColor+"; color : "+tableTextColor+";  }");

        out.println("</style>");
    }

	/**
	 * Collects the form's fields into a map through getFormData, adds the format token under
	 * DATA_FORMAT_PARAMETER, and asks getUrlToSelf for a link with those parameters. A null token
	 * adds nothing. A non-null token replaces any form field that already uses that key. For
	 * example, a token "csv" adds data-format=csv to the link.
	 */
	protected String getUrlToSelfWithQuery(Form form, String formatToken) {
		HashMap<String, String> props = new HashMap<String, String>();
		form.getFormData(props, false, true);
		if (formatToken != null) {
			props.put(DATA_FORMAT_PARAMETER, formatToken);
		}
		return getUrlToSelf(props);
	}
}
