package com.welvitro.html.form;

import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.lang.StringUtils;

/**
 * A form input for file upload.
 * 
 */
public class InputFile extends InputBase {

	/**
	 * If non-null this should represent a comma separated list of mime-type file filtering in the file browse dialog.
	 * e.g. "image/png,image/gif". For multiple images you can specify "image/*". Note this is not enforced by the
	 * browser on form submission.
	 */
	private String mimeTypeFileFilter = null;
	/**
	 * This class only holds the uploaded stream. Nothing here reads or closes it.
	 */
	private InputStream inputStream;

	private String cssStyle;
	private boolean isVisible = true;

	public InputFile() {
	}

	public InputFile(String mimeTypeFileFilter) {
		this.mimeTypeFileFilter = mimeTypeFileFilter;
	}

	public String getCssStyle() {
		return cssStyle;
	}

	public void setCssStyle(String cssStyle) {
		this.cssStyle = cssStyle;
	}

	public void setVisible(boolean isVisible) {
		this.isVisible = isVisible;
	}

	@Override
	public boolean isVisible() {
		return isVisible;
	}

	@Override
	public boolean isMultipart() {
		// Always true, because a file upload needs a multipart form encoding.
		return true;
	}

	@Override
	public InputStream getInputStream() {
		return inputStream;
	}

	@Override
	public void setInputStream(InputStream inputStream) {
		this.inputStream = inputStream;
	}

	@Override
	public void printFormElement(FormContainer container, HtmlWriter out) throws IOException {
		out.print("<input class=\"PlainText\" type=\"file\" name=\"" + getName() + "\" id=\"" + getName() + "\"");
		if (StringUtils.isNotBlank(mimeTypeFileFilter))
			out.print(" accept=\"" + mimeTypeFileFilter + "\"");
		if (StringUtils.isNotBlank(getCssStyle()))
			out.print(" style=\"" + getCssStyle() + "\"");
		if (isReadOnly())
			out.print(" disabled=true readonly=true");
		if (getOnClick().length() > 0)
			out.print(" onClick=\"" + HtmlWriter.quotedEncode(getOnClick()) + "\"");
		if (getOnChange().length() > 0)
			out.print(" onChange=\"" + HtmlWriter.quotedEncode(getOnChange()) + "\"");
		if (getOnFocus().length() > 0)
			out.print(" onFocus=\"" + HtmlWriter.quotedEncode(getOnFocus()) + "\"");

		out.print(">");
	}
}
