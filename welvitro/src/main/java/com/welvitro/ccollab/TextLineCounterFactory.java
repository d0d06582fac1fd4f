/*
 * Chooses, once per JVM, the line counter used for code metrics. The system property
 * "com.welvitro.code.metrics.style" selects SLOC or LOC, and LOC is both the default and the
 * fallback. The counter gets a splitter that reads parsed lines from the application's parse-lines
 * cache and a differencer that diffs those lines as text. For SLOC only, it also gets a colorer
 * that parses content by its lexical info.
 */
package com.welvitro.ccollab;

import com.welvitro.diffs.Diff;
import com.welvitro.diffs.DiffUtils;
import com.welvitro.filetypes.FileTypeUtils;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.linecount.ITextLinesCounter;
import com.welvitro.linecount.SourceLinesCounter;
import com.welvitro.linecount.StrictLinesCounter;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TextLineCounterFactory {
    private static final Log LOG = LogFactory.getLog(TextLineCounterFactory.class);
    /**
     * Read once at class load, so changing the property later has no effect.
     */
    private static final String TEXT_METRICS_STYLE = System.getProperty("com.welvitro.code.metrics.style", "LOC");
    public static final boolean USE_SLOC = "SLOC".equals(TEXT_METRICS_STYLE);
    private static final boolean USE_LOC = "LOC".equals(TEXT_METRICS_STYLE);

    /**
     * Holder class: INSTANCE is built the first time getInstance reaches it, and after that every
     * caller shares the same counter.
     */
    static class LazyInitHelper {
        static ITextLinesCounter INSTANCE = getTextLinesCounter();
    }

    public static ITextLinesCounter getInstance() {
        return LazyInitHelper.INSTANCE;
    }
    private static ITextLinesCounter getTextLinesCounter() {
        final LineSplitter lineSplitter = new LineSplitter();
        final Differencer differencer = new Differencer(lineSplitter);
        final ITextLinesCounter linesCounter;
        if (USE_SLOC){
            LOG.info("Using SLOC metrics style");
            linesCounter = new SourceLinesCounter(lineSplitter, differencer, new SyntaxColorer());
        } else {
            // Matching is case-sensitive, so a value such as "loc" or "sloc" falls back to LOC
            // with a warning.
            if(! USE_LOC) LOG.warn("Metrics Style '" + TEXT_METRICS_STYLE + "' not recognized, using LOC");
            else LOG.info("Using LOC metrics style");
            linesCounter = new StrictLinesCounter(lineSplitter, differencer);
        }
        return linesCounter;
    }

    private static class LineSplitter implements ITextLinesCounter.IContentSourceLineSplitter {
        @Override
        public List<ParsePoint> getLines(IContentSource content) {
            return CodeCollaborator.getInstance().getParseLinesCache().getLines(content);
        }
    }

    private static class Differencer implements ITextLinesCounter.IContentSourceDifferencer {
        /**
         * Holds the same splitter the counter uses, so diffs and counts see the same cached line
         * boundaries.
         */
        private LineSplitter lineSplitter;

        public Differencer(LineSplitter lineSplitter) {
            this.lineSplitter = lineSplitter;
        }

        @Override
        public Diff[] getDiffs(IContentSource before, IContentSource after) {
            List<ParsePoint> beforeLines = lineSplitter.getLines(before);
            List<ParsePoint> afterLines = lineSplitter.getLines(after);
            String[] beforeTexts = new String[beforeLines.size()];
            int beforeIndex = 0;
            String bc = before.getContent();
            for (ParsePoint pp : beforeLines){
                beforeTexts[beforeIndex++] = pp.substring(bc);
            }

            String[] afterTexts = new String[afterLines.size()];
            int afterIndex = 0;
            String ac = after.getContent();
            for (ParsePoint pp : afterLines){
                afterTexts[afterIndex++] = pp.substring(ac);
            }

            return DiffUtils.computeDifferences(beforeTexts, afterTexts);
        }
    }

    private static class SyntaxColorer implements ITextLinesCounter.IContentSourceSyntaxColorer {
        @Override
        public List<ParsePoint> getSyntax(IContentSource content) {
            return FileTypeUtils.parseContent(content.getLexicalInfo(), content.getContent());
        }
    }
}
