/*
 * Turns the FONT-type entries of the shared warning map into one font-substitution paragraph,
 * followed by a blank line and the server-font footer. It returns an empty string when there is no
 * FONT entry, which makes buildCommentFromWarnings skip the comment.
 */
package com.welvitro.ccollab.warning;

import com.welvitro.ccollab.datamodel.Version;

import java.io.Serializable;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class FontWarningFormatter implements BinaryConversionWarnings.WarningFormatter, Serializable{
  @Override
  public String format(Map<String, BinaryConversionWarnings.Type> warningMessages, Version version) {

    boolean containsFontWarnings = false;
    StringBuilder fontOriginalNames = new StringBuilder();
    StringBuilder fontReplacementNames = new StringBuilder();

    if(warningMessages != null && warningMessages.size() > 0){
      for (Map.Entry<String, BinaryConversionWarnings.Type> warningProperties : warningMessages.entrySet())
      {
        if(warningProperties.getValue() == getType()){
          containsFontWarnings = true;

          // Splitting on apostrophes gives five parts only for text with exactly two quoted names
          // and something after the last quote, e.g. "Font 'Arial' replaced with 'Liberation'
          // here" gives parts 1 and 3 as original and replacement; other FONT messages still count
          // but add no names.
          List<String> fontWarningParts = Arrays.asList(warningProperties.getKey().split("'"));
          if (fontWarningParts.size() == 5)
          {
            // Both builders grow together, so checking one is enough to place the ", " separator;
            // names follow the map's iteration order.
            if (fontOriginalNames.length() != 0)
            {
              fontOriginalNames.append(", ");
              fontReplacementNames.append(", ");
            }
            fontOriginalNames.append(fontWarningParts.get(1));
            fontReplacementNames.append(fontWarningParts.get(3));
          }
        }
      }
    }

    if( containsFontWarnings ){
      String commentBody = "Some fonts has not been found.";
      // Falls back to a generic sentence when FONT warnings exist but none had the five-part
      // shape.
      if (fontOriginalNames.length() > 0 && fontReplacementNames.length() > 0)
      {
        commentBody = "fonts \"" + fontOriginalNames.toString()
                + "\" were not available. Unavailable fonts were substituted with \"" + fontReplacementNames.toString()
                + "\" fonts instead.";
      }

      String fontSubstitutionWarningMessage = String.format(
              BinaryConversionWarnings.FONT_SUBSTITUTION_WARNING_MESSAGE, commentBody);

      return fontSubstitutionWarningMessage
              + "\n" + "\n"
              + BinaryConversionWarnings.FONT_FOOTER_WARNING_MESSAGE;
    }

    return "";
  }

  @Override
  public BinaryConversionWarnings.Type getType() {
    return BinaryConversionWarnings.Type.FONT;
  }
}
