package com.welvitro.html.form;

import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * FormInput for entering a regular expression. Takes care of validating the input to ensure 
 * that it is a valid regular expression.
 * <p>
 * You can invoke {@code InputRegex.setMinGroups( x )} and/or {@code setMaxGroups( y )} 
 * to ensure that the input field contains at least {@code x} groups (parenthesized
 * subexpressions) and/or at most {@code y} groups, respectively. The {@code setNumGroups( z )}
 * method will restrict the number of groups exactly. If you do not call any of these methods,
 * groups will not be allowed.
 * <p>
 * Internal parentheses like {@code (?:<i>expr</i>)} always match, so will not be counted by this routine.
 */
public class InputRegex extends InputText
{
   public InputRegex()
   {
      // 60 wide, at most 255 characters.
      setWidth( 60 );
      setMaxLength( 255 );
   }

   @Override
   public String validateImpl( )
   {
      String problem = super.validateImpl();
      if ( problem != null )
         return problem;
      
      // An empty value passes once the base checks pass.
      if ( getValue().length() == 0 )
         return null;
      
      try
      {
         Pattern pattern = Pattern.compile( getValue() );
         // groupCount comes from the compiled pattern, so the empty input is irrelevant.
         // Non-capturing groups and lookarounds are not counted. For example, "(a)(?:b)(c)" gives
         // 2.
         Matcher matcher = pattern.matcher( "" );
         int groupCount = matcher.groupCount();
         // With the defaults of 0 and 0, any capturing group fails.
         if ( groupCount >= minGroups && groupCount <= maxGroups )
            return null;
         else if ( maxGroups == 0 )
            return "The regular expression should not contain groups (parentheses).  Perhaps you meant (?:non-matching) groups?";
         else if ( minGroups == maxGroups )
            return "This regular expression expects exactly " + minGroups + " group"
                  + (minGroups > 1 ? "s" : "")
                  + " (enclosed in parentheses); you supplied " + groupCount + ".";
         else
            return "This regular expression expects between " + minGroups + " and "
                  + maxGroups + " groups (enclosed in parentheses); you supplied " + groupCount + ".";
      }
      catch ( PatternSyntaxException e )
      {
         // The syntax error message is shown to the user as the validation message.
         return e.getMessage();
      }
   }

  /**
   * See {@link FormInput} for a detailed description.
   */
   @Override
   public void printValidationJavascript( HtmlWriter out ) throws IOException
   {
      String quotedName = "\"" + HtmlWriter.quotedEncode( getName() ) + "\"";
      String quotedTitle = "\"" + HtmlWriter.quotedEncode( getTitle() ) + "\"";

      // The client check runs before the inherited ones. A truthy result means the regex does not
      // compile, and the form is not submitted.
      out.println( "if ( validateRegexFieldCompiles( form, " + quotedName + ", "
            + quotedTitle + " ) ) return false;" );
      super.printValidationJavascript( out );
   }

   /**
    * The setters keep minGroups no greater than maxGroups. For example, with max 1,
    * setMinGroups(3) raises max to 3.
    */
   private int minGroups = 0;
   private int maxGroups = 0;

   /**
    * Gets the minimum number of groups allowed in regular expressions entered in this field.
    */
   public final int getMinGroups()
   {
      return minGroups;
   }
   /**
    * Gets the maximum number of groups allowed in regular expressions entered in this field.
    */
   public final int getMaxGroups()
   {
      return maxGroups;
   }
   /**
    * Sets the minimum number of groups allowed in regular expressions entered in this field.
    * If this is set to value greater than the current value of {@link #getMaxGroups() maxGroups}, 
    * {@code maxGroups} will be adjusted up to the same value.
    */
   public final void setMinGroups( int minGroups )
   {
      this.minGroups = minGroups;
      if ( maxGroups < minGroups )
         maxGroups = minGroups;
   }
   /**
    * Sets  the maximum number of groups allowed in regular expressions entered in this field.
    * If this is set to value less than the current value of {@link #getMinGroups() minGroups}, 
    * {@code minGroups} will be adjusted down to the same value.
    */
   public final void setMaxGroups( int maxGroups )
   {
      this.maxGroups = maxGroups;
      if ( minGroups > maxGroups )
         minGroups = maxGroups;
   }
   /**
    * Sets both the {@link #getMinGroups() minGroups} and {@link #getMaxGroups() maxGroups} to the same value.
    * @param numGroups  the exact number of groups expected in regular expressions entered in this field
    */
   public final void setNumGroups( int numGroups )
   {
      // Either order leaves both values equal to numGroups.
      setMinGroups( numGroups );
      setMaxGroups( numGroups );
   }
   /**
    * For convenience.
    */
   public final void setDefaultValue( Pattern pattern )
   {
      // Pattern.toString() returns the source expression only, so compile flags are lost.
      setDefaultValue( pattern.toString() );
   }

}
