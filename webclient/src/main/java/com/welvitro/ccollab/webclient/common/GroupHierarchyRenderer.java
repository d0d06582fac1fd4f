/*
 * Builds the SafeHtml for one row of a group tree: a span padded left by 16 pixels per level. It
 * holds the group's title and, in the second form, an icon, a style class and an optional hover
 * reason. The templates are created once, on first use, and both methods share them.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safecss.shared.SafeStyles;
import com.google.gwt.safecss.shared.SafeStylesUtils;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.AbstractImagePrototype;
import com.welvitro.ccollab.datamodel.client.IGroup;

/**
 * Renders a group of a group hierarchy as its title, indented by its level in the hierarchy.
 */
public class GroupHierarchyRenderer
{
	/**
	 * Indent per level, in pixels.
	 */
	private static final int LEVEL_INDENT = 16;

	interface Templates extends SafeHtmlTemplates
	{
		@Template("<span style=\"{0}\">{1}</span>")
		SafeHtml group(SafeStyles indent, String title);

		@Template("<span class=\"{1}\" style=\"{0}\">{2} {3}</span>")
		SafeHtml pool(SafeStyles indent, String styleName, SafeHtml image, String title);

		/**
		 * The same as the form above, plus a title attribute holding the escaped reason.
		 */
		@Template("<span class=\"{1}\" style=\"{0}\" title=\"{4}\">{2} {3}</span>")
		SafeHtml pool(SafeStyles indent, String styleName, SafeHtml image, String title, String whyNotAllowed);
	}

	private static Templates templates;

	private static Templates getTemplates()
	{
		// Created lazily and kept in a static field, so GWT.create runs only on the first render.
		if (templates == null)
		{
			templates = GWT.create(Templates.class);
		}
		return templates;
	}

	private static SafeStyles indent(int level)
	{
		// Level 2 gives padding-left: 32px and level 0 gives 0px. The level is an int, so the
		// value holds only digits and px.
		return SafeStylesUtils.fromTrustedNameAndValue("padding-left", (level * LEVEL_INDENT) + "px");
	}

	public static SafeHtml renderGroup(IGroup group, int level)
	{
		return getTemplates().group(indent(level), group.getTitle());
	}

	/**
	 * Renders a group with an icon and a style; a reason not to take the group, where given,
	 * becomes its hover title.
	 */
	public static SafeHtml renderGroup(IGroup group, int level, ImageResource image, String styleName, String whyNotAllowed)
	{
		SafeHtml imageHtml = AbstractImagePrototype.create(image).getSafeHtml();
		// Null and empty reasons both pick the template without a title attribute, so no empty
		// title attribute is written.
		if (Strings.isNullOrEmpty(whyNotAllowed))
		{
			return getTemplates().pool(indent(level), styleName, imageHtml, group.getTitle());
		}
		return getTemplates().pool(indent(level), styleName, imageHtml, group.getTitle(), whyNotAllowed);
	}
}
