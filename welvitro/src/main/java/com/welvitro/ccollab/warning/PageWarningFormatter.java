/*
 * Produces the page-conversion sentence for PAGE-type warnings, such as "File <path> page(s)
 * [<message>] can't be converted.", and returns an empty string when there are none.
 */
package com.welvitro.ccollab.warning;

import com.welvitro.ccollab.datamodel.Version;

import java.io.Serializable;
import java.util.Map;

public class PageWarningFormatter implements BinaryConversionWarnings.WarningFormatter, Serializable {
  @Override
  public String format(Map<String, BinaryConversionWarnings.Type> warningMessages, Version version) {
    boolean containsWarnings = false;
    StringBuilder pages = new StringBuilder();

    if( warningMessages != null && warningMessages.size() > 0 ){
      // The prefix is built whenever the map is non-empty but returned only if a PAGE entry is
      // found, so version must be non-null in that case.
      pages.append("File ").append(version.getFilePath()).append(" ").append("page(s) [");


      for( Map.Entry<String, BinaryConversionWarnings.Type> entry : warningMessages.entrySet() ){
        if(entry.getValue() == getType()){
          containsWarnings = true;
          pages.append(entry.getKey());
          // Only the first PAGE entry reached in iteration is included; the break leaves out any
          // others.
          break;
        }
      }
    }

    if(containsWarnings){
      pages.append("] can't be converted.");
      return pages.toString();
    }

    return "";
  }

  @Override
  public BinaryConversionWarnings.Type getType() {
    return BinaryConversionWarnings.Type.PAGE;
  }
}
