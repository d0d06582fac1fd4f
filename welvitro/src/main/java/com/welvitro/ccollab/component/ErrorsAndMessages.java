/*
 * Renders page errors, warnings and messages as note bars: one bar per string, with the text as an
 * h2 heading, errors first, then warnings, then messages. setErrorsAndMessages must be called
 * before emit, which iterates all three sets. The strings are written as they are, so they must
 * already be HTML-encoded. getFingerPrint hashes the three sets together, so the fingerprint
 * follows their contents.
 */
package com.welvitro.ccollab.component;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.webframework.Component;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Set;

import org.apache.commons.lang.builder.HashCodeBuilder;

public class ErrorsAndMessages extends Component
{
    private Set<String> encodedErrors;
    private Set<String> encodedWarnings;
    private Set<String> encodedMessages;

    public void setErrorsAndMessages(Set<String> encodedErrors, Set<String> encodedWarnings, Set<String> encodedMessages)
    {
        this.encodedErrors = encodedErrors;
        this.encodedWarnings = encodedWarnings;
        this.encodedMessages = encodedMessages;
    }

    @Override
    public String getFingerPrint()
    {
        // A set's hash code comes from its elements, so two components holding equal sets get the
        // same fingerprint whatever the set instances or their order.
        return Integer.toString(new HashCodeBuilder()
                .append(encodedErrors)
                .append(encodedWarnings)
                .append(encodedMessages)
                .toHashCode());
    }

    @Override
    public void emit(HtmlWriter out) throws IOException, CollabException
    {
        // Within each kind, bars appear in the set's iteration order.
        for (String error : encodedErrors)
        {
            CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
            out.print("<h2>" + error + "</h2>");
            CommonHtml.printNoteBarEnd(out);
        }
        for (String warning : encodedWarnings)
        {
            CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.WARNING);
            out.print("<h2>" + warning + "</h2>");
            CommonHtml.printNoteBarEnd(out);
        }
        for (String message : encodedMessages)
        {
            CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.MESSAGE);
            out.print("<h2>" + message + "</h2>");
            CommonHtml.printNoteBarEnd(out);
        }
    }
}
