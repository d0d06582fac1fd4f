/*
 * Builds the button's inner HTML from one of three sources: up to three font-awesome classes, an
 * image, or text optionally preceded by the first icon class or the image. Each setter stores its
 * value and calls setCurrentMode, which at once calls updateHtml to rebuild the markup from the
 * shared templates, so the last setter called decides which mode is shown. When the chosen mode
 * has nothing to show (no classes, no image, empty text), the builder returns null and the button
 * keeps its previous HTML.
 */
package com.welvitro.ccollab.webclient.common;

import com.google.common.base.Strings;
import com.google.gwt.core.client.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.uibinder.client.UiConstructor;
import com.google.gwt.user.client.ui.Button;

import java.util.ArrayList;
import java.util.List;

/**
 *  A button that can display font-awesome icons.
 *  A button can either display  font-awesome class or any combination of two or three icons and text
 *
 */
public class AwesomeButton extends com.google.gwt.user.client.ui.Button
{
	/**
	 * Created once by deferred binding and shared by all buttons; every builder below joins a
	 * begin fragment, one to three element fragments and an end fragment from it.
	 */
	private final static IToolButtonHtmlTemplates HTML_TEMPLATE = GWT.create(IToolButtonHtmlTemplates.class);

	private String textStyle = "awesomeButtonText";
	private String faClass;
	private String faClass2;
	private String faClass3;
	private ImageResource image = null;
	/**
	 * Stays Undefined until a setter runs; in that state updateHtml returns at once, so a new
	 * button keeps whatever the base Button renders.
	 */
	private CurrentMode currentMode = CurrentMode.Undefined;			// just to avoid NULL

	public enum CurrentMode
	{Undefined, FontAwesome, Image, Text}

	@UiConstructor
	public AwesomeButton()
	{
	}

	static SafeHtml getFa1Html(String fa1)
	{

		return HTML_TEMPLATE.getOneElementHtml(
				HTML_TEMPLATE.getBeginHtml(),
				HTML_TEMPLATE.getFaNoMargin(fa1),
				HTML_TEMPLATE.getEndHtml());
	}

	SafeHtml getFaAndTextHtml(String faClass, String text)
	{
		return HTML_TEMPLATE.getTwoElementsHtml(
				HTML_TEMPLATE.getBeginHtml(),
				HTML_TEMPLATE.getFaNoMargin(faClass),
				getText(text),
				HTML_TEMPLATE.getEndHtml());
	}


	static SafeHtml getImageHtml(ImageResource image)
	{
		if (image == null)
		{
			return null;
		}
		return HTML_TEMPLATE.getOneElementHtml(
				HTML_TEMPLATE.getBeginHtml(),
				HTML_TEMPLATE.getImageNoMargin(image.getSafeUri()),
				HTML_TEMPLATE.getEndHtml());
	}

	SafeHtml getImageAndTextHtml(ImageResource image, String text)
	{
		if (image == null)
		{
			return null;
		}
		// Unlike the image-only layout, the image here uses the with-margin fragment, which spaces
		// it from the following text.
		return HTML_TEMPLATE.getTwoElementsHtml(
				HTML_TEMPLATE.getBeginHtml(),
				HTML_TEMPLATE.getImageWithMargin(image.getSafeUri()),
				getText(text),
				HTML_TEMPLATE.getEndHtml());
	}

	SafeHtml getTextHtml(String text)
	{
		return HTML_TEMPLATE.getOneElementHtml(
				HTML_TEMPLATE.getBeginHtml(),
				getText(text),
				HTML_TEMPLATE.getEndHtml());
	}

	private static SafeHtml getFa2Html(String fa1, String fa2)
	{
		return HTML_TEMPLATE.getTwoElementsHtml(
				HTML_TEMPLATE.getBeginHtml(),
				HTML_TEMPLATE.getFaNoMargin(fa1), HTML_TEMPLATE.getFaNoMargin(fa2),
				HTML_TEMPLATE.getEndHtml());
	}

	private static SafeHtml getFa3Html(String fa1, String fa2, String fa3)
	{
		// Only the middle icon uses the with-margin fragment; the outer two use the no-margin one.
		return HTML_TEMPLATE.getThreeElementsHtml(
				HTML_TEMPLATE.getBeginHtml(),
				HTML_TEMPLATE.getFaNoMargin(fa1), HTML_TEMPLATE.getFaWithMargin(fa2), HTML_TEMPLATE.getFaNoMargin(fa3),
				HTML_TEMPLATE.getEndHtml());
	}

	private SafeHtml getText(String text)
	{
		// A null or empty style selects the unstyled text fragment; the default style is
		// "awesomeButtonText".
		if (Strings.isNullOrEmpty(textStyle))
		{
			return HTML_TEMPLATE.getText(text);
		}
		return HTML_TEMPLATE.getText(text, textStyle);
	}

	public void setFaClass2(String faClass2)
	{
		this.faClass2 = faClass2;
		setCurrentMode(CurrentMode.FontAwesome);
	}

	public void setFaClass3(String faClass3)
	{
		this.faClass3 = faClass3;
		setCurrentMode(CurrentMode.FontAwesome);
	}

	public void setImage(ImageResource image)
	{
		this.image = image;
		setCurrentMode(CurrentMode.Image);
		Style style = this.getStyleElement().getStyle();
		style.setVerticalAlign(Style.VerticalAlign.BOTTOM);
	}

	@Override
	public void setText(String text)
	{
		// The base text must be stored first, because the Text-mode builder reads it back through
		// getText().
		super.setText(text);
		setCurrentMode(CurrentMode.Text);
	}

	public void setTextStyle(String textStyle)
	{
		this.textStyle = textStyle;
		// Rebuilds for whichever mode is current, so a style change also applies to an already
		// rendered button.
		updateHtml(); 	// may be already rendered, but the user changes her mind
	}

	void updateHtml()
	{
		if (currentMode == CurrentMode.Undefined)
		{
			return;
		}
		SafeHtml htmlToSet;	// the final HTML to set (contains all the text and icons)
		switch (currentMode)
		{
			case FontAwesome:
			{
				htmlToSet = getFaHtml();
				break;
			}
			case Image:
			{
				htmlToSet = getImageHtml();
				break;
			}
			case Text:
			{
				htmlToSet = getTextHtml();
				break;
			}
			default:
				return;
		}

		// Null means the current mode had nothing to render, so the existing HTML is left
		// untouched.
		if (htmlToSet != null)		// may have been undefined
		{
			setHTML(htmlToSet);
		}
	}

	protected CurrentMode getCurrentMode()
	{
		return currentMode;
	}

	void setCurrentMode(CurrentMode currentMode)
	{
		this.currentMode = currentMode;
		updateHtml();	// in case the original font-awesome class or image was changed
	}

	protected SafeHtml getFaHtml()
	{
		List<String> faList = getFaList();
		SafeHtml html;
		// The count of non-empty classes picks the template; for example faClass null and faClass2
		// "x" gives a one-item list and the one-icon layout. An empty list returns null.
		switch (faList.size())
		{
			case 1:
				html = getFa1Html(faList.get(0));
				break;
			case 2:
				html = getFa2Html(faList.get(0), faList.get(1));
				break;
			case 3:
				html = getFa3Html(faList.get(0), faList.get(1), faList.get(2));
				break;
			default:
				return null;
		}

		return html;
	}

	protected SafeHtml getImageHtml()
	{
		ImageResource currentImage = this.image;
		if (currentImage == null)
		{
			return null;
		}
		return AwesomeButton.getImageHtml(currentImage);
	}

	protected SafeHtml getTextHtml()
	{
		String currentText = this.getText();
		if (Strings.isNullOrEmpty(currentText))
		{
			return null;
		}
		// An icon class takes priority over the image: with both set, only the first non-empty
		// icon class precedes the text.
		if (hasFaClass())
		{
			String anyFaClass = getFaClass();
			return getFaAndTextHtml(anyFaClass, currentText);
		}
		if (image != null)
		{
			return getImageAndTextHtml(image, currentText);
		}
		return getTextHtml(currentText);
	}

	protected void onEnsureDebugId(String baseID)
	{
		ensureDebugId(getElement(), baseID + ".awesomeButton");
	}

	private List<String> getFaList()
	{
		// Collects the non-empty classes in the order faClass, faClass2, faClass3, skipping gaps,
		// so a list position does not match a field number.
		final List<String> result = new ArrayList<>();
		if (!Strings.isNullOrEmpty(faClass))
		{
			result.add(faClass);
		}
		if (!Strings.isNullOrEmpty(faClass2))
		{
			result.add(faClass2);
		}
		if (!Strings.isNullOrEmpty(faClass3))
		{
			result.add(faClass3);
		}
		return result;
	}

	private boolean hasFaClass()
	{
		final List<String> faList = getFaList();
		return faList.size() > 0;
	}

	private String getFaClass()
	{
		final List<String> faList = getFaList();
		if (faList.size() > 0)
		{
			return faList.get(0);
		}
		return null;
	}

	public void setFaClass(String faClass)
	{
		this.faClass = faClass;
		setCurrentMode(CurrentMode.FontAwesome);
	}
}
