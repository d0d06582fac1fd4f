package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputFile;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.lang.StringUtils;

/**
 * Represents a logo image selector
 * Similar to the {@link InputFile} has hidden input field, but visually presented as a logo images
 *
 */
public class LogoImageSelector extends InputBoolean
{
    /**
     * The boolean values "N" and "Y" passed to super are the ones the client script compares
     * against 'Y'.
     */
    public LogoImageSelector(String name, Boolean checked, String mimeTypeFileFilter, String relativeImageUrl, String imageHint)
    {
        // set checkbox parameters with default values
        super( "N", "No", "Y", "Yes" );
        this.imageHint = imageHint;
        this.imageSrc = CollabReusable.getUrl( relativeImageUrl );
        setName( name );
        setDefaultValue( checked );
        // The element ids are built from getName(), so setName must run before this handler and
        // the hidden input name are formatted.
        setOnChange( String.format( "updateImageVisibilityAndDescriptionText(this, %s, %s); ", getImageId(), getDescriptionId() ) );

        // init hidden input field for file selections
        hiddenInput = new InputFile( mimeTypeFileFilter );
        // The image onclick in printFormElement looks up this same "_input" id to open the file
        // dialog.
        hiddenInput.setName( getFileInputId() );
        hiddenInput.setVisible( false );
        hiddenInput.setCssStyle( "display: none;" );
        hiddenInput.setOnChange( String.format( "previewLogoImage(this, %s); wizardConfirmNavigate = true;", getImageId() ) );
    }

    /**
     * Prints all necessary JS script used by LogoImageSelectors
     *
     * @param out the output HTML writer
     * @throws IOException on write error
     */
    public static void printLogoImageScripts( HtmlWriter out ) throws IOException
    {
        // These functions are called by the onchange and onclick handlers of every selector, so a
        // page showing a selector must include this script.
        out.printJavaScriptStart();

        // validate file extension (show alert message on invalid extension and reset input field)
        out.println( "function validateExtension(fileInput) {" );
        out.println( "	var validFileExtension = '.png';" );
        out.println( "	if (fileInput.type == 'file') {" );
        out.println( "		var selectedFileName = fileInput.value;" );
        out.println( "		if (selectedFileName.length > 0) {" );
        out.println( "			var isValid = false;" );
        // Only the last four characters are compared, ignoring case. "LOGO.PNG" passes, while
        // "logo.jpg" triggers the alert and the input is cleared.
        out.println( "			if (selectedFileName.substr(selectedFileName.length - validFileExtension.length, validFileExtension.length).toLowerCase() == validFileExtension.toLowerCase()) {" );
        out.println( "				isValid = true;" );
        out.println( "			}" );
        out.println( "			if (!isValid) {" );
        out.println( "				alert('Only .png files are allowed.');" );
        out.println( "				fileInput.value = '';" );
        out.println( "				return false;" );
        out.println( "			}" );
        out.println( "		}" );
        out.println( "	}" );
        out.println( "	return true;" );
        out.println( "}" );

        // validate the file extension, then preview selected image file at provided image element
        out.println( "function previewLogoImage(fileInput, image) {" );
        out.println( "    if (!validateExtension(fileInput)) {" );
        out.println( "        return;" );
        out.println( "    }" );
        out.println( "    if (fileInput && fileInput.files && fileInput.files[0]) {" );
        out.println( "        var reader = new FileReader();" );
        out.println( "        reader.onload = function (e) {" );
        out.println( "           if (image) {" );
        out.println( "               image.src = e.target.result;" );
        out.println( "           }" );
        out.println( "        }" );
        out.println( "        reader.readAsDataURL(fileInput.files[0]);" );
        out.println( "    }" );
        out.println( "}" );

        // update image visibility and description text depending on state of input boolean control
        out.println( "function updateImageVisibilityAndDescriptionText(booleanInput, image, description) {" );
        out.println( "    if (booleanInput && booleanInput.selectedIndex >= 0) {" );
        out.println( "        var selectedValue = booleanInput.options[booleanInput.selectedIndex].value" );
        out.println( "        if (image) {" );
        out.println( "            image.style.display = selectedValue == 'Y' ? 'block' : 'none';" );
        out.println( "        }" );
        out.println( "        if (description) {" );
        out.println( "            description.innerHTML = selectedValue == 'Y' ? description.getAttribute('checked-text') : description.getAttribute('unchecked-text');" );
        out.println( "        }" );
        out.println( "    }" );
        out.println( "}" );

        // revert to default values
        // invoke on client side by: revertLogoImage("<LOGO_IMAGE_CHECKBOX_INPUT_ELEMENT_ID>");
        out.println( "function revertLogoImage(selectorId) {" );
        // The ids follow the "_image" and "_description" suffixes from getImageId and
        // getDescriptionId.
        out.println( "    var image = document.getElementById(selectorId + '_image');" );
        out.println( "    if (!image) {" );
        out.println( "        return;" );
        out.println( "    }" );
        // default-src and default-display are written by printFormElement with the values used at
        // render time.
        out.println( "    image.src = image.getAttribute('default-src');" );
        out.println( "    image.style.display = image.getAttribute('default-display');" );
        out.println( "    var description = document.getElementById(selectorId + '_description');" );
        out.println( "    if (!description) {" );
        out.println( "        return;" );
        out.println( "    }" );
        // default-checked holds the Java boolean rendered as the text "true" or "false".
        out.println( "    var isDefaultChecked = description.getAttribute('default-checked');" );
        out.println( "    description.innerHTML = isDefaultChecked == 'true' ? description.getAttribute('checked-text') : description.getAttribute('unchecked-text');" );
        out.println( "}" );

        // end printing java-scripts
        out.printJavaScriptEnd();
    }

    /**
     * The Id of hidden InputFile
     * @return hidden InputFile element id
     */
    private String getFileInputId()
    {
        return getName() + "_input";
    }

    /**
     * The Id of related image element
     * @return related image element id
     */
    private String getImageId()
    {
        return getName() + "_image";
    }

    /**
     * The Id of related text description element
     * @return related text description element id
     */
    private String getDescriptionId()
    {
        return getName() + "_description";
    }

    private String getImageDisplayValue(boolean isChecked)
    {
        return isChecked ? "block" : "none";
    }

    /**
     * The style of related Image to override default parameters
     * @return  styles set for image
     */
    private String getImageStyle(boolean isChecked)
    {
        String result = "cursor: pointer; margin: 3px 0px;";

        // A zero or negative limit adds no constraint. Both limits default to 0. A height of 40
        // adds " max-height: 40px;".
        if (imageMaxHeight > 0)
        {
            result += String.format(" max-height: %spx;", imageMaxHeight);
        }

        if (imageMaxWidth > 0)
        {
            result += String.format(" max-width: %spx;", imageMaxWidth);
        }

        String displayValue = getImageDisplayValue(isChecked);
        result += String.format(" display: %s;", displayValue);

        return result;
    }

    /**
     * Adds this control to the form
     *
     * @param displayForm the form to add the control
     */
    public void addToForm( Form displayForm )
    {
        // A null form is ignored. The hidden file input is added next to this control so the
        // selected file is posted with the form.
        if( displayForm != null )
        {
            displayForm.addInput( this );
            displayForm.addInput( hiddenInput );
        }
    }

    /**
     * Gets the maximum width of displayed image
     *
     * @return the maximum width of displayed image
     */
    public int getImageMaxWidth()
    {
        return imageMaxWidth;
    }

    /**
     * Sets the maximum width for displayed image
     *
     * @param valueInPx the maximum width in pixels for displayed image
     */
    public void setImageMaxWidth(int valueInPx)
    {
        imageMaxWidth = valueInPx;
    }

    /**
     * Gets the maximum height of displayed image
     *
     * @return the maximum height of displayed image
     */
    public int getImageMaxHeight()
    {
        return imageMaxHeight;
    }

    /**
     * Sets the maximum height for displayed image
     *
     * @param valueInPx the maximum height in pixels for displayed image
     */
    public void setImageMaxHeight(int valueInPx )
    {
        imageMaxHeight = valueInPx;
    }

    /**
     * Saves selected image to a specified storage location
     *
     * @param saveToFileName the storage location
     */
    public void saveSelectedImage( String saveToFileName )
    {
        // A blank value means no file was chosen, and any existing file at the target is left in
        // place.
        String selectedLoginLogoFileName = hiddenInput.getValue();
        if( StringUtils.isNotBlank( selectedLoginLogoFileName ) )
        {
            // Any IOException while creating the directories, deleting or copying is rethrown
            // unchecked, so the caller can tell that the image was not saved.
            try
            {
                Path saveTo = Paths.get( saveToFileName );
                Path parentPath = saveTo.getParent();
                // A target with no parent directory, such as a bare file name, is skipped and
                // nothing is written.
                if( parentPath != null )
                {
                    File parentDir = parentPath.toFile();
                    Files.createDirectories( parentDir.toPath() );

                    // Files.copy without REPLACE_EXISTING fails if the target exists, so the old
                    // file is removed first.
                    Files.deleteIfExists( saveTo );
                    Files.copy( hiddenInput.getInputStream(), saveTo );
                }
            }
            catch( IOException e )
            {
                throw new RuntimeException( "Could not save logo image to " + saveToFileName, e );
            }
        }
    }

    /**
     * Gets the logo selection flag
     * Value 'true' means that logo image will be visible
     *
     * @return 'true' if logo will be displayed, false otherwise
     */
    public boolean isDisplayLogoSelected()
    {
        Boolean val = getValueBoolean();
        // When no value was submitted, the default decides whether the logo is shown.
        if( val == null )
        {
            return getDefaultValueBoolean();
        }
        return val;
    }

    @Override
    protected String getSelectStyle(HtmlWriter out)
    {
        String blockStyle = "display: block;";
        String superStyle = super.getSelectStyle(out);
        if (StringUtils.isNotBlank(superStyle))
        {
            return superStyle + blockStyle;
        }
        else
        {
            return blockStyle;
        }
    }

    @Override
    public void printFormElement( FormContainer container, HtmlWriter out ) throws IOException
    {
        super.printFormElement( container, out );

        // Initial visibility and description follow the current value, while the default-*
        // attributes record the defaults used by revertLogoImage.
        boolean isImageVisible = isDisplayLogoSelected();

        // image element
        String imageStyle = getImageStyle(isImageVisible);
        String displayValue = getImageDisplayValue(isImageVisible);
        String onClick = String.format( "document.getElementById('%s').click();", getFileInputId() );
        String imageHtmlFormatString = "<img id=\"%s\" src=\"%s\" default-src=\"%s\" default-display=\"%s\" title=\"%s\" alt=\"Logo image is not specified yet\" style=\"%s\" onclick=\"%s\">";
        // imageSrc fills both src and default-src, so a preview replaces only src, and reverting
        // restores the configured image.
        out.println( String.format( imageHtmlFormatString, getImageId(), imageSrc, imageSrc, displayValue, imageHint, imageStyle, onClick ) );

        // description of image element
        String descriptionText = isImageVisible ? checkedDescription : uncheckedDescription;
        // default-checked comes from the default value rather than the current one, so
        // revertLogoImage restores the default description text.
        out.println( String.format( "<div id=\"%s\" class=\"Description\" default-checked=\"%s\" unchecked-text=\"%s\" checked-text=\"%s\">%s</div>", getDescriptionId(), getDefaultValueBoolean(), uncheckedDescription, checkedDescription, descriptionText ) );
    }

    public void setUncheckedDescription(String uncheckedDescription)
    {
        this.uncheckedDescription = uncheckedDescription;
    }

    public void setCheckedDescription(String checkedDescription)
    {
        this.checkedDescription = checkedDescription;
    }

    /** hidden input field for files selection */
    private final InputFile hiddenInput;

    /** a hint displayed in image tooltip */
    private String imageHint = "";

    private String imageSrc = "";

    private int imageMaxWidth = 0;
    private int imageMaxHeight = 0;

    private String uncheckedDescription;
    private String checkedDescription;
}
