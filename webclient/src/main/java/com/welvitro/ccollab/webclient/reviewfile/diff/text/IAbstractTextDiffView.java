package com.welvitro.ccollab.webclient.reviewfile.diff.text;

import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.user.client.ui.HasConstrainedValue;
import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.webclient.reviewfile.FileConvoState;
import com.welvitro.ccollab.webclient.reviewfile.diff.IAbstractDiffView;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.ElidedContextInfo;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.elidedContext.IElidedContextView;
import com.welvitro.collections.Pair;

import java.util.List;

/**
 * View contract for text diffs. The self-referencing V and P parameters let the activity and the
 * view each use the other's concrete type.
 */
public interface IAbstractTextDiffView<V extends IAbstractTextDiffView<V, P>, P extends AbstractTextDiffActivity<?, V, P>> extends IAbstractDiffView<V, P> {
    // delete loading msg, show diff area, show options
    void setLoading(boolean loading);

    void setError(SafeHtml error);

    void setSelectedLine(int line, boolean selected);
    void clearSelectedLine();

    void setConvoIcon(int line, FileConvoState state);

    void removeConvoIcon(int line);

    /**
     * Pairs each elided-context placeholder with its widget so a presenter can be attached to each
     * gap.
     */
    List<Pair<ElidedContextInfo, IElidedContextView>> createElidedContextWidgets();

    HasValue<Boolean> getIgnoreWhitespaceOption();
    HasValue<Boolean> getIgnoreCapitalizationOption();
    HasValue<Boolean> getIgnoreSequenceNumberOption();
    HasValue<Boolean> getSyntaxColoringOption();
    HasValue<Boolean> getSkipUnchangedOption();
    HasValue<Integer> getContextLinesOption();
    HasValue<Integer> getTabWidthOption();
    HasValue<Integer> getFontSizeOption();
    HasValue<String> getFontFamilyOption();
    HasConstrainedValue<String> getCharsetOption();

    /**
     * Removes one elided-context widget from the diff.
     */
    void remove(IElidedContextView view);


    /**
    * find the line number (1-based) of the last entry in the "after" column that can have
    * a conversation associated with it.
    *
    * @return the last line in the "after" column, or -1 if the text is empty.
    */
    int maxAfterLine();
}
