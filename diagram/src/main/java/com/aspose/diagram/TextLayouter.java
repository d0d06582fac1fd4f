/*
 * Lays out a shape's text as TextLine objects filled with positioned TextGlyph records, moving a
 * shared cursor as text is placed. Callers set the character format, style, tabs and paragraph,
 * then feed text through appendText or appendString. writeWrapped breaks the text into words,
 * measures them with the current CharFormat and decides where lines wrap. emitText places glyphs
 * at the cursor, and flushLine closes the current line, applies horizontal and vertical offsets
 * and starts the next one. collectLines flushes the pending line and returns every glyph in line
 * order. setCharFormat must come before any text, because almost every step measures with
 * charFormat.
 */
package com.aspose.diagram;

import com.aspose.diagram.support.StringHelper;
import com.aspose.diagram.support.ListUtil;
import com.aspose.diagram.support.PointF;
import com.aspose.diagram.support.RectangleF;
import com.aspose.diagram.support.Match;
import com.aspose.diagram.support.Regex;
import com.aspose.diagram.support.CharFormat;
import com.aspose.diagram.support.DrawingColor;
import com.aspose.diagram.support.FontCache;
import com.aspose.diagram.support.RoundingUtil;
import com.aspose.diagram.support.TextGlyph;
import com.aspose.diagram.support.Matrix;

import java.util.ArrayList;
import java.util.Iterator;

/// 
///         Lays out the text of a shape into lines of positioned glyphs. It keeps
///         track of where the next bit of text should go, including whitespace,
///         linebreaks, tabs, bullets and paragraph spacing.
///        
class TextLayouter {

    /// <summary>
    /// Current horizontal alignment of the paragraph.
    /// </summary>
    private int alignment = 0;

    /// <summary>
    /// The position where the next glyph is placed.
    /// </summary>
    private PointF cursor;
    /**
     * Finished lines in the order they were flushed; applyVerticalAlign and breakLine shift their
     * y positions afterwards, and collectLines reads them.
     */
    private LineList lines;
    /**
     * The line being filled; flushLine and breakLine store it in lines and replace it with a fresh
     * line at the cursor's y.
     */
    private TextLine currentLine;
    /**
     * Current character format; it must be set before any append call, since measuring, offsets
     * and stripping all dereference it.
     */
    private CharFormat charFormat;
    /**
     * Passed unchanged to every glyph created here, bullets included.
     */
    private DrawingColor style;
    /**
     * Either the caller's collection or one generated by setTabs; when it is null or empty,
     * moveToTab leaves the cursor alone and tabOffset returns 0.
     */
    private TabCollection tabs;
    /**
     * Line, before and after spacing come from the current paragraph; spaceAfter stays null until
     * applyParagraph receives a non-null paragraph.
     */
    private DoubleValue lineSpacing;
    private DoubleValue spaceBefore;
    private DoubleValue spaceAfter;
    /**
     * Counts line breaks written by writeWrapped; space-before enters the vertical offset only
     * once this is nonzero.
     */
    private int breakCount = 0;
    /**
     * Set before each flushLine; a value of 0 makes flushLine skip the horizontal alignment offset
     * for that line.
     */
    private int pendingChars = 0;
    /**
     * Added to the x of every text and bullet glyph and to the fit tests in writeWrapped.
     */
    private float indentLeft;
    /**
     * Text frame size; applyParagraph reduces its width in place for each non-default right
     * indent.
     */
    private RectangleF bounds;
    private float defaultTabStop;
    /**
     * Becomes true after the first flushLine; until then computeFirstLineOffset takes the font
     * size from the shape instead of the char format.
     */
    private boolean hasFlushed = false;
    /**
     * True from addBullet until the next flush, so that a bullet font size can replace the text
     * font size in computeFirstLineOffset.
     */
    private boolean bulletActive = false;
    /**
     * Extra indent of a bulleted paragraph; it widens the fit tests and shifts glyphs on
     * paragraph-start lines past the bullet.
     */
    private float bulletIndent = 0;
    private ShapeContext shape;
    /**
     * True when the next writeWrapped call must begin with a bullet; set again by line breaks.
     */
    private boolean lineStart = true;

    /**
     * Group 1 matches whitespace runs, 2 a hyphen, 3 a slash, 4 a plus followed by a space, 5 one
     * CJK or fullwidth character and 6 a run of any other characters; splitWords relies on these
     * group numbers.
     */
    private static Regex wordPattern = new Regex(
            "(\\s+)|(\\-)|(\\/)|(\\+) |([\\u2E80-\\u9FFF\\uF900-\\uFAFF\\uFF00-\\uFFEF])|([^\\u2E80-\\u9FFF\\uF900-\\uFAFF\\uFF00-\\uFFEF\\s\\-\\/\\+]+)");

    private TextLayouter() {
    }

    /**
     * The cursor starts at the origin, and the first line spans the full frame width.
     */
    public TextLayouter(float indentLeft, RectangleF bounds, int spacingMode,
                        ShapeContext shape) {
        this.indentLeft = indentLeft;
        this.bounds = bounds;
        // This overrides the default of 1 given where the field is declared.
        this.spacingMode = spacingMode;
        this.lines = new LineList();
        this.lineSpacing = new DoubleValue(0.0, 65);
        this.spaceBefore = new DoubleValue(0.0, 65);
        this.cursor = new PointF(0, 0);
        this.shape = shape;
        currentLine = new TextLine(0, bounds.getWidth(), shape);
    }

    /// 
    ///         Moves the cursor to the given vertical position; a negative value is
    ///         taken relative to the line height.
    ///        
    /// <param name="distance"></param>
    public void advance(float distance) {
        // Only y changes. For example, -0.1 with a line height of 0.2 puts the cursor at y = 0.1.
        if (distance < 0)
            distance = distance + charFormat.getLineHeight();

        cursor.setY(distance);
    }

    /**
     * Must be called before any text is appended.
     */
    public void setCharFormat(CharFormat charFormat) {
        this.charFormat = charFormat;
    }

    public void setStyle(DrawingColor style) {
        this.style = style;
    }

    public DrawingColor getStyle() {
        return this.style;
    }

    /// 
    ///         Changes the paragraph being used.
    ///        
    private Para para = null;

    /**
     * Keeps the previous paragraph so its space-after can be applied here, then loads the new
     * paragraph's alignment, spacing and indents; appendText and flushLine need a paragraph set
     * before they run.
     */
    public void applyParagraph(Para paragraph) throws Exception {
        // The space after the previous paragraph is added when the next one starts.
        if (this.para != null && !this.para.getSpAfter().isDefault()) {
            this.cursor.setY(this.cursor.getY() + (float) this.para.getSpAfter().getValue());
        }
        this.para = paragraph;
        if (paragraph != null) {
            // With flag value 2, the horizontal alignment comes from evaluating its formula
            // against this shape and paragraph, and the result is written back into the paragraph.
            if (paragraph.getFlags().getValue() == 2) {
                FormulaContext fc = new FormulaContext(shape.getShape(), paragraph);
                FormulaEvaluator fe = new FormulaEvaluator(fc);
                double value = fe.evaluateNumber(paragraph.getHorzAlign().getUfe(), paragraph.getHorzAlign().getValue());
                paragraph.getHorzAlign().setValue((int) value);
                // Values 0 and 2 trade places; every other result is kept as evaluated.
                if (paragraph.getHorzAlign().getValue() == 0) {
                    paragraph.getHorzAlign().setValue(2);
                } else if (paragraph.getHorzAlign().getValue() == 2) {
                    paragraph.getHorzAlign().setValue(0);
                }
            }
            alignment = paragraph.getHorzAlign().getValue();
            lineSpacing = paragraph.getSpLine();
            spaceBefore = paragraph.getSpBefore();
            spaceAfter = paragraph.getSpAfter();
            // Starting from 0, the indent becomes the paragraph's value. Otherwise the paragraph's
            // value is added only if it is larger: 0.1 with 0.25 gives 0.35, while 0.5 with 0.25
            // stays 0.5.
            if (!paragraph.getIndLeft().isDefault()) {
                float currentIndentLeft = 0;
                float newIndentLeft = (float) paragraph.getIndLeft().getValue();
                if (indentLeft == 0)
                    currentIndentLeft = newIndentLeft;
                else
                    currentIndentLeft = indentLeft;
                indentLeft = currentIndentLeft;
                if (currentIndentLeft < newIndentLeft)
                    indentLeft = currentIndentLeft + newIndentLeft;

                // A bulleted paragraph also takes its left indent as the bullet indent.
                if (!paragraph.getBullet().isDefault() && paragraph.getBullet().getValue() != 0)
                    bulletIndent = (float) paragraph.getIndLeft().getValue();

            }
            // The width shrinks again for each paragraph that has a right indent, because bounds
            // is changed in place.
            if (!paragraph.getIndRight().isDefault()) {
                bounds.setWidth(bounds.getWidth() - (float) paragraph.getIndRight().getValue());
            }
        }
    }

    /// 
    ///         This value determines the spacing between lines.
    ///        
    private int spacingMode = 1;

    /// 
    ///         Set a tab map based on default tab stops.
    ///        
    /// <param name="tabs"></param>
    /// <param name="defaultTab"></param>
    public void setTabs(TabCollection tabs, float defaultTab) {
        // Without explicit tabs, stops are generated at each multiple of the default that fits. A
        // width of 2 with a default of 0.5 gives stops at 0.5, 1.0, 1.5 and 2.0.
        this.tabs = tabs;
        defaultTabStop = defaultTab;
        // When both the collection and the default are empty, the empty or null collection is kept
        // and tab moves do nothing.
        if ((tabs == null || tabs.getCount() == 0) && defaultTabStop > 0) {
            this.tabs = new TabCollection(null);
            int maxTabs = (int) (bounds.getWidth() / defaultTabStop);
            for (int iTab = 1; iTab <= maxTabs; iTab++) {
                Tab tab = new Tab(null);
                tab.getPosition().setValue(defaultTabStop * iTab);
                this.tabs.add(tab);
            }
        } else if (tabs != null && tabs.getCount() == 1) {
            tabs.get(0).getPosition().setValue(defaultTabStop);
            int maxTabs = defaultTabStop > 0 ? (int) (bounds.getWidth() / defaultTabStop) : 0;
            for (int iTab = 1; iTab <= maxTabs; iTab++) {
                Tab tab = new Tab(null);
                tab.getPosition().setValue(defaultTabStop * iTab);
                tabs.add(tab);
            }
        }
    }

    /// 
    ///         Appends the text of a Txt record, handling case transforms, line
    ///         breaks and tabs.
    ///        
    /// <param name="record"></param>
    public void appendText(Txt record) throws Exception {
        // The first-line indent is added once, on an empty paragraph-start line; firstIndentDone
        // stops it from being added again by a later record.
        if (currentLine.isParagraphStart()) {
            if (currentLine.getGlyphs().getCount() == 0 && !firstIndentDone) {
                cursor.setX(cursor.getX() + (float) para.getIndFirst().getValue());
                firstIndentDone = true;
            }
        }
        // Empty records return only after the first-line indent has been handled.
        if (record.getText().length() == 0) {
            return;
        }

        // A text that needs a font check is transformed as well; otherwise it is transformed only
        // if the detector asks for it.
        boolean bNeedTransform = false;
        boolean bCheckFont = false;
        if (TextTransformDetector.needsFontCheck(record.getText())) {
            bNeedTransform = true;
            bCheckFont = true;
        } else {
            if (TextTransformDetector.needsTransform(record.getText())) {
                bNeedTransform = true;
            }
        }
        if (bNeedTransform) {
            TextTransformer transf = new TextTransformer();
            record.setText(transf.transform(record.getText(), bCheckFont));

        }
        // Case value 1 upper-cases the whole record and 2 capitalizes each word; the record's text
        // is replaced in place.
        if (charFormat.getTextCase() != null && !charFormat.getTextCase().isUnset()) {
            if (charFormat.getTextCase().getValue() == 1) {
                record.setText(record.getText().toUpperCase()); // uppercase
            } else if (charFormat.getTextCase().getValue() == 2) {
                record.setText(capitalizeWords(record.getText())); // capitalize
            }
        }
        // A record made only of a break, or of CRLF plus tabs, ends the paragraph without writing
        // glyphs.
        if ("\r\n".equals(record.getText()) || "\n".equals(record.getText())
                || "\r\n".equals(StringHelper.replace(record.getText(), "\t", ""))) {
            breakPending = true;
            lineStart = true;
            pendingChars = record.getText().length();
            flushLine(true);
            // If removing the CRLF leaves a single tab, the new line starts at the first tab stop.
            if ("\t".equals(StringHelper.replace(record.getText(), "\r\n", ""))) {
                moveToTab("");
            }
        } else if ("\t".equals(record.getText())) {
            moveToTab("");
        } else {

            // All other text, including text that contains breaks or tabs, is handled by the
            // wrapping writer.
            writeWrapped(record.getText());
        }
    }

    /// <summary>
    /// Appends a specific text without carriage return.
    /// </summary>
    /// <param name="s"></param>
    public void appendString(String s) throws Exception {
        // Unlike appendText, this skips the first-line indent, case changes and break-only
        // handling.
        writeWrapped(s);
    }

    /// <summary>
    /// Flushes the pending line and returns all laid-out glyphs.
    /// </summary>
    /// <returns></returns>
    public GlyphCollection collectLines() throws Exception {
        // Any partly filled line is flushed first, so its glyphs are included in the result.
        GlyphCollection results = new GlyphCollection();

        if (currentLine.getGlyphs().getCount() > 0) {
            if (currentLine.getGlyphs().getCount() == 1 && shape.getShape().getInheritChars().getCount() == 1
                    && shape.getShape().getInheritChars().get(0).getSize().getValue() == 0.09722222222222221) {
                // A single 7-point inherited character keeps the pending count unchanged.

            } else {
                // The glyph count stands in for the pending character count, which lets flushLine
                // apply alignment to this last line.
                pendingChars = currentLine.getGlyphs().getCount();
            }

            flushLine(false);
        }
        // Lines are never cleared, so a second call returns the earlier glyphs again.
        Iterator lineIterator = lines.iterator();
        while (lineIterator.hasNext()) {
            Iterator glyphIterator = ((TextLine) lineIterator.next()).getGlyphs().iterator();
            while (glyphIterator.hasNext()) {
                results.add((TextGlyph) glyphIterator.next());
            }
        }

        return results;
    }

    /// 
    ///         Parse a text string into a set of lines and whitespace. Then write it
    ///         to the text area - taking care to wrap long lines.
    ///        
    /// <param name="s"></param>
    private void appendLines(String s) throws Exception {
        // A leading LF or U+2028 ends the current paragraph before anything is written.
        if (s.toCharArray()[0] == 10 || s.toCharArray()[0] == 8232) {
            pendingChars = s.length();
            flushLine(true);
        }
        int count = 0;

        // Split on return characters and handle them appropriately
        String[] lines = StringHelper.split(s, new char[]{10, (char) 8232});

        if (lines.length == 0) {
            return;
        }
        boolean tabsFound = false;
        for (int iLine = 0; iLine < lines.length; iLine++) {
            String eachline = lines[iLine];
            // Lines that are empty after stripping get no glyphs, though a break still follows
            // them if they are not the last line.
            if (!StringHelper.equals(stripControlChars(eachline), "")) {
                // A line without tabs is wrapped as usual; the continue skips the break at the end
                // of the loop, so a line is never flushed twice.
                if (eachline.indexOf(9) < 0) {
                    // This line has no tabs and hence should be processed
                    // normally
                    writeWrapped(eachline);
                    if (iLine < lines.length - 1) {
                        pendingChars = s.length();
                        flushLine(true);
                    }
                    continue;
                } else {

                    // Text in front of the first tab, once leading spaces are ignored, is written
                    // directly, and the remaining text then starts with the tab.
                    if (StringHelper.trimStart(lines[iLine], " ".toCharArray()).indexOf(9) > 0) {
                        emitText(
                                eachline.substring(0, (0) + (lines[iLine].indexOf(9)))); /* get the text before tab */
                        eachline = StringHelper.remove(lines[iLine], 0, lines[iLine].indexOf(9));
                    }

                    // Each discrete string of text would be flushed at a tab mark
                    String[] words = StringHelper.split(eachline, '\t');
                    for (int iWords = 0; iWords < words.length; iWords++) {
                        String word = words[iWords];
                        word = stripControlChars(word);

                        // A blank piece moves to a tab stop only when that stop lies past the
                        // frame, after starting a new line. Blank pieces after the second one mark
                        // tabsFound.
                        if (StringHelper.equals(word.trim(), "")) {
                            if (bulletIndent + tabOffset(word) > bounds.getWidth()) {
                                flushLine(false);
                                moveToTab(word);
                            }
                            if (iWords > 1) {
                                tabsFound = true;
                            }
                        } else {
                            // A tolerance of 0.055 is allowed past the frame width. An overflowing
                            // piece still moves to its stop, and to one more stop when earlier
                            // blank pieces were found.
                            if (cursor.getX() + charFormat.measureText(word) > bounds.getWidth() + 0.055) {
                                pendingChars = word.length();
                                moveToTab(word);
                                if (tabsFound)
                                    moveToTab("");
                            } else {
                                moveToTab(word);
                            }

                            writeWrapped(word);
                        }
                    }
                }
            }
            // Every line except the last ends its paragraph; when the whole text ends with a tab,
            // the new line starts at the first stop.
            if (iLine < lines.length - 1) {
                pendingChars = s.length();
                flushLine(true);
                if (s.charAt(s.length() - 1) == '\t') {
                    moveToTab("");
                }
            }
        }
    }

    /// 
    ///         Return what position on the x-axis we'll move to. Needed to decide when
    ///         to inject a linebreak because we'll run off the end.
    ///        
    /// <param name="word"></param>
    /// <returns></returns>
    private float tabOffset(String word) {
        // Predicts where text would start after the next tab, without moving the cursor. With the
        // cursor at 0.7, a centered stop at 1.0 and a word 0.4 wide, the result is 1.0 - 0.2 =
        // 0.8.
        if (tabs == null || tabs.getCount() == 0) {
            return 0;
        }
        float tabX = cursor.getX();
        int justification = 0;

        // Iterate through the tabs until we find a suitable one
        tabX = cursor.getX();
        // The first stop strictly right of the cursor wins; with none, the cursor's x is returned
        // with left justification.
        for (Tab tab : (Iterable<Tab>) tabs) {
            if ((float) tab.getPosition().getValue() > cursor.getX()) {
                tabX = (float) tab.getPosition().getValue();
                justification = tab.getAlignment().getValue();
                break;
            }
        }

        switch (justification) {
            case 1:
                return tabX - (charFormat.measureText(word) / 2f);
            // center the text
            case 2:
                return tabX - charFormat.measureText(word);
            // right-align the text
            default:
                break;
        }

        return tabX;
    }

    /// 
    ///         Advance the cursor to the first tab stop after it.
    ///        
    /// <param name="word"></param>
    private void moveToTab(String word) {
        // Moves the cursor to the first stop past it, adjusted for the stop's justification. A
        // right-aligned stop at 2.0 with a word 0.5 wide puts the cursor at 1.5.
        if (tabs == null || tabs.getCount() == 0) {
            return;
        }

        float tabX = cursor.getX();
        int justification = 0;

        // Iterate through the tabs until we find a suitable one
        if (cursor.getX() < 0) {
            tabX = 0.00f;
        } else {
            for (Tab tab : (Iterable<Tab>) tabs) {
                if ((float) tab.getPosition().getValue() > cursor.getX()) {
                    tabX = (float) tab.getPosition().getValue();
                    justification = tab.getAlignment().getValue();
                    break;
                }
            }
        }

        switch (justification) {
            case 1:
                cursor.setX(tabX - (charFormat.measureText(word) / 2f)); // center the text
                break;
            case 2:
                cursor.setX(tabX - charFormat.measureText(word)); // right-align the text
                break;
            default:
                cursor.setX(tabX);
                break;
        }
    }

    /// 
    ///         Upper-cases the first letter of each space-separated word.
    ///        
    static String capitalizeWords(String str) {
        // Only the first character of each space-separated piece is upper-cased, so "hello world"
        // becomes "Hello World" and the other letters keep their case.
        String result = "";
        String[] splittedArray = StringHelper.split(str, ' ');

        for (int i = 0; i < splittedArray.length; i++) {
            String word = splittedArray[i];
            if (word.length() > 0) {
                result += word.substring(0, 1).toUpperCase();
                result += word.substring(1);
            }
            // Pieces are rejoined with single spaces; an empty piece adds nothing but its joining
            // space.
            if (i != splittedArray.length - 1)
                result += " ";
        }
        return result;
    }

    /**
     * Set by line breaks and cleared by tabs and ordinary characters; computeFirstLineOffset uses
     * it to correct paragraph space-after.
     */
    private boolean breakPending = false;
    /**
     * flushLine sets this to true when it starts a new paragraph, because it has already applied
     * the first-line indent there.
     */
    private boolean firstIndentDone = false;

    /// 
    ///         Adds the paragraph's bullet glyph at the start of the current line.
    ///        
    private void addBullet() throws Exception {
        // Places the bullet at the cursor plus the left indent without advancing the cursor;
        // bulletIndent moves the line's text glyphs instead.
        String bull = BulletHelper.getBulletText(para);
        CharFormat bulletFormat = charFormat;

        float scaleBull = 0.6f;
        float bulletSize = charFormat.getFontSize();
        float bulletX = cursor.getX() + indentLeft;

        // Bullet type 6 uses the full font or bullet size. Other types are scaled to 60%, so a
        // font size of 0.2 gives a 0.12 bullet.
        if (this.para.getBullet().getValue() == 6) {
            bulletSize = charFormat.getFontSize();
            scaleBull = .6f;
            if (!this.para.getBulletFontSize().isDefault() && para.getBulletFontSize().getValue() > 0) {
                bulletSize = (float) para.getBulletFontSize().getValue();
            }

        } else {
            bulletSize = charFormat.getFontSize() * scaleBull;
            if (!this.para.getBulletFontSize().isDefault() && para.getBulletFontSize().getValue() > 0) {
                bulletSize = (float) para.getBulletFontSize().getValue() * scaleBull;
            }
        }

        // The bullet font comes from the cache with the size chosen above and the text's font
        // style.
        bulletFormat = FontCache.getInstance().getFont("Wingdings", bulletSize,
                charFormat.getFontStyle());

        // A custom bullet string replaces the generated text and is drawn in the text's own
        // format.
        if (para.getBulletStr() != null && para.getBulletStr().getValue().length() > 0) {
            bull = para.getBulletStr().getValue();
            bulletFormat = charFormat;
        }

        // The bullet's width is measured with the text format, even when it is drawn in the
        // Wingdings format.
        TextGlyph glyph = new TextGlyph(bulletFormat, style,
                DrawingColor.predefinedColor142,
                new PointF(bulletX, cursor.getY()),
                bull, charFormat.measureChars(bull), 0);
        // The bullet sits half the frame height plus 60% of the first-line offset from the origin;
        // the offset is scaled by 72 inside the transform.
        float bulletOffsetY = this.bounds.getHeight() / 2 +
                computeFirstLineOffset(false) * scaleBull;
        glyph.setTransform(
                new Matrix(1, 0, 0, -1, 0, bulletOffsetY * 72));
        currentLine.addGlyph(glyph);
        lineStart = false;
        bulletActive = true; // the current line has a bullet
    }

    /// 
    ///         Splits the supplied string into words, whitespace runs and separators.
    ///        
    /// <param name="s"></param>
    /// <param name="result"></param>
    static void splitWords(String s, java.util.ArrayList result) {
        // Appends the pattern's tokens to result in order. For example, "ab-cd" gives "ab", "-"
        // and "cd".
        int sLen = s.length();

        // Nothing to split in an empty string
        if (sLen < 1) {
            return;
        }

        int index = 0;
        int spaceCount = 0;
        while (index < sLen) {
            // The index advances by each match's length; the loop stops at the end of the string
            // or when no match is found.
            Match m = wordPattern.match(s, index);
            if (m.isSuccess()) {
                index += m.getLength();
                if (index != sLen) {
                    if (m.getGroups().get(1).isSuccess()) {
                        ListUtil.add(result, m.getValue());
                        spaceCount++;
                    } else {
                        ListUtil.add(result, m.getValue());
                    }
                } else {
                    // The final token is kept only if it is whitespace, a single CJK character or
                    // a plain run, so "ab-" yields only "ab".
                    if (m.getGroups().get(1).isSuccess() || m.getGroups().get(5).isSuccess()
                            || m.getGroups().get(6).isSuccess()) {
                        ListUtil.add(result, m.getValue());
                    }
                    break;
                }
            } else {
                break;
            }
        }
    }

    /// 
    ///         Write a the supplied text and ensure that it will be wrapped should it
    ///         extend too far to the right.
    ///        
    /// <param name="s"></param>

    private void writeWrapped(String s) throws Exception {
        // Walks the text one character at a time, buffering a word and writing it when a break,
        // tab or wrap decision is reached; whatever remains is written at the end.
        String ss = stripControlChars(s);
        // Auto-sized text and single plain characters are written without wrapping
        if (shape.autoSizeText || (ss.length() == 1 && s.indexOf("\t") == -1 && s.indexOf("\r\n") == -1)) {
            emitText(s);
            return;
        }

        // Compute the available X space for the text
        float plotX = bounds.getWidth();

        // Vertical text wraps against the frame height instead of its width.
        if (shape.getTextBlock2().getTextDirection().getValue() == 1) {
            plotX = bounds.getHeight();
        }
        // Letter spacing is taken from the room available: 5 characters at a spacing of 0.01
        // remove 0.04.
        if (charFormat.getLetterSpacing() != 0) {
            plotX -= charFormat.getLetterSpacing() * (s.length() - 1);
        }

        // The string buffer used to hold only words
        StringBuilder word = new StringBuilder();

        boolean hasTabsTwice = false;

        int hasReturn = 0;
        int nSpaces = 0;
        char[] textChars = s.toCharArray();

        // If not even the first character fits after the current cursor, the text starts on a new
        // line.
        if (!isSeparator(textChars[0]) && plotX != 0 && s.indexOf("\r\n") == -1) {

            if (cursor.getX() + indentLeft
                    + charFormat.measureText(
                    Character.toString(textChars[0])) > plotX) {
                pendingChars = s.length();
                flushLine(false);
            }
        }
        // A bulleted paragraph gets its bullet before its first character, and only when lineStart
        // is set.
        if (para != null && !para.getBullet().isDefault() && para.getBullet().getValue() != 0 && this.lineStart) {
            addBullet();
            lineStart = false;
        }

        for (int charNum = 0; charNum < textChars.length; charNum++) {

            // LF and U+2028 both write the buffered word and start a new paragraph line. Only LF
            // sets lineStart and breakPending.
            if (isLineBreak(textChars[charNum])) {
                // A line separator does not start a new paragraph
                if (textChars[charNum] != (char) 8232) {
                    lineStart = true;
                    breakPending = true;
                }

                // A final break after a blank word low in the frame is not emitted
                boolean nCaseSwitchOnLineBoundary = spacingMode == 1 && charNum == s.length() - 1
                        && StringHelper.trim(s, " \r\n".toCharArray()).length() != 0
                        && cursor.getY() * 3 > bounds.getHeight()
                        && word.length() > 0
                        && StringHelper.trim(StringHelper.asString(word), " ".toCharArray()).length() == 0;
                // A final break right after ") \r" is not emitted
                boolean nCaseSwitchOnNeedBreaks =
                        charNum == s.length() - 1 &&
                                word.length() == 0 &&
                                charNum > 3 &&
                                s.charAt(charNum - 3) == ')' &&
                                s.charAt(charNum - 2) == ' ' &&
                                s.charAt(charNum - 1) == '\r';
                if (!nCaseSwitchOnLineBoundary && !nCaseSwitchOnNeedBreaks) {
                    pendingChars = word.length();
                    emitText(StringHelper.asString(word));
                    flushLine(true);
                    breakCount++;
                }
                // The buffer is cleared even when the break itself was not written.
                word.delete(0, (0) + (word.length()));

                // After an LF that is not the last character, the next line of a bulleted
                // paragraph gets its own bullet straight away.
                if (para != null && this.para.getBullet().getValue() != 0 && textChars[charNum] == '\n' &&
                        charNum + 1 != textChars.length) {
                    addBullet();
                }
            } else if (textChars[charNum] == '\t') {
                breakPending = false;
                hasReturn = 0;
                String nexText = s.substring(charNum);
                // When two tabs follow each other, the buffered word is written here; hasReturn
                // stops it from being written a second time below.
                if ((charNum < (textChars.length - 1)) && textChars[charNum + 1] == '\t' &&
                        (cursor.getX() != 0 || (StringHelper.trim(StringHelper.asString(word), " ".toCharArray()).length() != 0))) {
                    hasReturn = 1;
                    emitText(StringHelper.asString(word));
                }

                // If the next tab stop would pass the frame and visible text follows on the same
                // line, the line is flushed first.
                if (nexText.indexOf("\n") == -1 && (cursor.getX() + tabOffset(nexText) > bounds.getWidth())
                        && StringHelper.replace(stripControlChars(nexText), "\t", "").length() > 0
                    ) {
                    pendingChars = word.length();
                    flushLine(false);
                }

                // A word made only of spaces at the left edge of the line is dropped instead of
                // written.
                if ((hasReturn == 0) && ((cursor.getX() != 0) || (StringHelper.trim(StringHelper.asString(word),
                        " ".toCharArray()).length() != 0))) {
                    emitText(StringHelper.asString(word));
                }

                // When nothing but this tab remains, the cursor moves to the stop and the call
                // ends.
                String tabsLeft = StringHelper.trim(s.substring(charNum), " ".toCharArray());
                if ("\t".equals(tabsLeft)) {
                    moveToTab("");
                    return;
                } else if (charNum + 1 < textChars.length &&
                        !isSeparator(textChars[charNum + 1]) &&
                        cursor.getX() + charFormat.measureText(peekWord(textChars, charNum + 1)) > bounds.getWidth()) {
                    pendingChars = word.length();

                    flushLine(false);
                    moveToTab("");
                    word.delete(0, (0) + (word.length()));
                } else if (charNum + 1 >= textChars.length) {
                    appendLines(nexText);
                    return;
                } else {
                    // Usual case: the buffered word has already been written, so the buffer is
                    // cleared and the cursor jumps to the next stop.
                    pendingChars = word.length();
                    word.delete(0, (0) + (word.length()));
                    moveToTab("");
                }
            } else // The most common case: a whitespace or nonwhitespace character
            {
                breakPending = false;
                // CR characters fall through to this branch but are never buffered.
                if (!isSeparator(textChars[charNum])) {
                    word.append(textChars[charNum]);
                }

                String nextChar = (charNum + 1 < textChars.length) ? Character.toString(textChars[charNum + 1]) : "";

                // Check for a wrap at a break character or when the word no longer fits
                if ((isWrapChar(textChars[charNum]) && (charNum < textChars.length))
                        || (plotX != 0 && (cursor.getX() + indentLeft + bulletIndent
                        + charFormat.measureText(StringHelper.asString(word) + nextChar) > plotX))) {
                    String nextWord = peekWord(textChars, charNum + 1);

                    // for Chinese and Japanese fonts only the next character counts
                    if ("MS PGothic".equals(charFormat.getFontName())
                            || "SimSun".equals(charFormat.getFontName()) && !"\r".equals(nextChar)
                            && !RoundingUtil.hasWideChars(s)) {
                        nextWord = nextChar;
                    }

                    float textLeftMargin = (float) shape.getTextBlock2().getLeftMargin().getValue();
                    float leMa = indentLeft - textLeftMargin;
                    // Operator precedence puts the left-margin test only under alignment 0 or 3.
                    // For example, a cursor at 1.0 with 0.6 of word and next word against 1.5
                    // gives 1.6 > 1.5, so the text wraps.
                    if ((nextWord.length() != 0) && !("\r".equals(nextChar)) && (
                            (cursor.getX() + bulletIndent + charFormat.measureText(StringHelper.asString(word) + nextWord)
                                    > plotX) || (cursor.getX() + leMa + bulletIndent + charFormat.measureText(StringHelper.asString(word) + nextWord)
                            > plotX) && (alignment == 0 || alignment == 3))) {
                        java.util.ArrayList test = new java.util.ArrayList();
                        String testt = StringHelper.asString(word);
                        splitWords(testt, test);

                        // When the buffer is at most one token, the whole word either moves to the
                        // next line or is written before the break.
                        if (test.size() == 0 || test.size() == 1) {
                            java.util.ArrayList arr = new java.util.ArrayList();
                            java.util.ArrayList nextWords = new java.util.ArrayList();
                            String wordText = StringHelper.asString(word);
                            String tt = wordText + nextWord;

                            splitWords(stripControlChars(s), arr);
                            splitWords(tt, nextWords);
                            // Unless s is the shape's entire text, the buffer moves to the next
                            // line when s has no tokens, the buffer is a single space or the
                            // joined word has no tokens.
                            if (!s.equals(shape.getText2().getValue().getText())
                                    && (arr.size() == 0 || " ".equals(wordText) || nextWords.size() == 0)) {
                                pendingChars = word.length();
                                flushLine(false);
                            } else {
                                emitText(wordText);

                                // No flush follows a word that is a lone wrap character, or a word
                                // placed just before a break or CR.
                                boolean nWrapChar = wordText.length() == 1 ? isWrapChar(wordText.charAt(0)) : false;
                                if ((charNum + 1 != textChars.length)
                                        && !nWrapChar && !(isLineBreak(textChars[charNum + 1]))
                                        && !('\r' == textChars[charNum + 1])) {
                                    pendingChars = word.length();
                                    flushLine(false);
                                }
                                if ((charNum + 1 != textChars.length) && textChars[charNum + 1] == '\t') {
                                    moveToTab("");
                                }
                                word.delete(0, word.length());
                            }
                        } else {
                            // With several tokens, the split point depends on how the buffer ends
                            // and on its last token.
                            String lastWord = (String) test.get(test.size() - 1);

                            String wordNeedTrim = StringHelper.asString(word);
                            char wordEnd = wordNeedTrim.charAt(wordNeedTrim.length() - 1);

                            if (isWrapChar(wordEnd) || (lastWord.length() == 1 && isWrapChar(lastWord.charAt(0)))) {
                                // A trailing opening bracket moves to the next line. "foo ("
                                // writes "foo " and keeps "(" in the buffer.
                                if ((wordEnd == '(' || wordEnd == '（')) {
                                    String abPosWord = StringHelper.remove(wordNeedTrim, wordNeedTrim.length() - 1, 1);
                                    emitText(abPosWord);
                                    if ((charNum + 1 != textChars.length) && !(isLineBreak(textChars[charNum + 1]))) {
                                        pendingChars = word.length();
                                        flushLine(false);
                                    }
                                    if ((charNum + 1 != textChars.length) && textChars[charNum + 1] == '\t') {
                                        moveToTab("");
                                    }
                                    // keep the opening bracket for the next line
                                    word.delete(0, word.length() - 1);
                                } else {
                                    emitText(wordNeedTrim);
                                    if ((charNum + 1 != textChars.length) && !(isLineBreak(textChars[charNum + 1]))) {
                                        pendingChars = word.length();
                                        flushLine(false);
                                    }
                                    if ((charNum + 1 != textChars.length) && textChars[charNum + 1] == '\t') {
                                        moveToTab("");
                                    }
                                    word.delete(0, word.length());
                                }
                            } else if (!"(".equals(nextChar) && wordEnd <= '\u00ff') {
                                emitText(StringHelper.asString(word).substring(0, 0 + (word.length() - lastWord.length())));
                                if ((charNum + 1 != textChars.length) && !(isLineBreak(textChars[charNum + 1]))) {
                                    flushLine(false);
                                }
                                if ((charNum + 1 != textChars.length) && textChars[charNum + 1] == '\t') {
                                    moveToTab("");
                                }
                                // keep the last word for the next line
                                word.delete(0, word.length() - lastWord.length());
                            } else {
                                emitText(wordNeedTrim);
                                if ((charNum + 1 != textChars.length) && !(isLineBreak(textChars[charNum + 1]))) {
                                    pendingChars = word.length();
                                    flushLine(false);
                                }
                                if ((charNum + 1 != textChars.length) && textChars[charNum + 1] == '\t') {
                                    moveToTab("");
                                }
                                word.delete(0, word.length());
                            }
                        }
                    }
                }

                // A word ending in an opening bracket at the end of the text moves the bracket to a new line
                if (isWrapChar(textChars[charNum]) && charNum == s.length() - 1 &&
                        StringHelper.asString(word).length() > 1 &&
                        ((cursor.getX() + indentLeft + bulletIndent + charFormat.measureText(StringHelper.asString(word)))
                                > plotX)) {
                    // "abc(" that overflows at the end of the text writes "abc", flushes and keeps
                    // "(" as the start of the next line.
                    if ((textChars[charNum] == '(' || textChars[charNum] == '（')) {
                        emitText(StringHelper.asString(word).substring(0, 0 + (word.length() - 1)));

                        pendingChars = word.length();
                        flushLine(false);

                        word.delete(0, word.length() - 1);
                    }
                }
            }

        }


        // Text left in the buffer after the loop ends up on the current line.
        if (StringHelper.asString(word).length() > 0) {
            emitText(StringHelper.asString(word));
        }
    }

    // Peek up to the next whitespace or wrap character and return the word we would
    // have if we were to commit to the next character. After an opening bracket the
    // word is read from the shape's text instead.
    private String peekWord(char[] textChars, int nextCharNum) {
        // Right after an opening bracket that is not directly closed, the word is read from the
        // shape's raw text after its first "(", but only when that text has no CRLF.
        StringBuilder nextChar = new StringBuilder();
        if (nextCharNum > 0 && nextCharNum < textChars.length && textChars[nextCharNum - 1] == '(' &&
                textChars[nextCharNum] != ')') {
            String voText = shape.getShape().getRawText();
            if (voText.length() > 0 && voText.indexOf("\r\n") == -1) {
                return readUntilSpace(voText.toCharArray(), voText.indexOf("(") + 1);
            }
        }

        // A wrap character is included and ends the word, a separator ends it without being
        // included, and trailing spaces are trimmed, so "next-word" yields "next-".
        for (int j = nextCharNum; j < textChars.length; j++) {
            if (isWrapChar(textChars[j])) {
                nextChar.append(textChars[j]);
                break;
            } else if (isSeparator(textChars[j])) {
                break;
            } else
                nextChar.append(textChars[j]);
        }

        return StringHelper.trimEnd(StringHelper.asString(nextChar), (" ".toCharArray()));
    }

    /**
     * Collects from charNum through the first space or ")" inclusive, then trims trailing spaces:
     * "ab c" gives "ab" and "x)" gives "x)".
     */
    static String readUntilSpace(char[] chars, int charNum) {
        StringBuilder sb = new StringBuilder();

        for (int j = charNum; j < chars.length; j++) {
            if (chars[j] == ' ' || chars[j] == ')') {
                sb.append(chars[j]);
                break;
            } else
                sb.append(chars[j]);
        }

        return StringHelper.trimEnd(StringHelper.asString(sb), (" ".toCharArray()));
    }

    /**
     * Characters after which a line may wrap; spaces, hyphens, brackets and slashes are among
     * them.
     */
    private boolean isWrapChar(char ch) {
        return ch == ' ' || ch == '-' || ch == '+' || ch == '(' || ch == ')'
                || ch == '?' || ch == '/' || ch == '（' || ch == 9679;
    }

    private boolean isLineBreak(char ch) {
        return ch == 10 || ch == 8232;
    }

    /**
     * Characters that never go into the word buffer: LF, CR, tab and U+2028.
     */
    private boolean isSeparator(char ch) {
        return ch == 10 || ch == 13 || ch == 9 || ch == 8232;
    }

    /// 
    ///         Helper function for writeWrapped() which shifts the cursor along the
    ///         line and writes whatever buffered text we were given.
    ///        
    /// <param name="word"></param>
    private void emitText(String word) throws Exception {
        // The glyph shows the stripped text, while the cursor advances by the width of the
        // unstripped word.
        String ss = stripControlChars(word);

        // If there's nothing to write, don't bother writing anything
        if (StringHelper.equals(ss, "")) {
            return;
        }
        CharFormat newFormat;

        // Superscript and subscript text uses a smaller font
        if (charFormat.isSuperscript() || charFormat.isSubscript()) {
            newFormat = FontCache.getInstance().getFont(charFormat.getFontName(),
                    charFormat.getFontSize() * 0.68f, charFormat.getFontStyle());
        } else {
            newFormat = charFormat;
        }

        // Only lines that start a paragraph are pushed past the bullet indent.
        float indLeft = currentLine.isParagraphStart() ? bulletIndent : 0;
        TextGlyph glyph = new TextGlyph(newFormat, style,
                DrawingColor.predefinedColor142,
                new PointF(cursor.getX() + indentLeft + indLeft, cursor.getY()),
                ss, newFormat.measureChars(ss), 0);

        // current glyph offset should be computed from current height of line.
        float textOffsetYFull = this.bounds.getHeight() / 2 + computeFirstLineOffset(false) / 2;

        // Superscript lowers the offset by 2% and subscript adds 0.05 to it.
        if (charFormat.isSuperscript()) {
            textOffsetYFull *= 0.98f;
        } else if (charFormat.isSubscript()) {
            textOffsetYFull += 0.05f;
        }

        glyph.setTransform(new Matrix(1, 0, 0, -1, 0, textOffsetYFull * 72));

        // vertical text
        if (shape.getTextBlock2().getTextDirection().getValue() == 1) {
            // In this font each character becomes its own glyph followed by breakLine, and the
            // cursor's x is not advanced.
            if ("MS PGothic".equals(charFormat.getFontName())) {
                // one character per line
                for (int charIndex = 0; charIndex < word.length(); charIndex++) {
                    glyph = new TextGlyph(newFormat, style,
                            DrawingColor.predefinedColor142,
                            new PointF(cursor.getX() + indentLeft + bulletIndent,
                                    cursor.getY()),
                            word.substring(charIndex, (charIndex) + (1)),
                            newFormat.measureChars(word.substring(charIndex, charIndex + 1)), 0);
                    // current glyph offset should be computed from current height of line.
                    textOffsetYFull =
                            (this.bounds.getHeight() / 2 + computeFirstLineOffset(false) / 2) * 72;

                    glyph.setTransform(new Matrix(1, 0, 0, -1, 0, textOffsetYFull));

                    currentLine.addGlyph(glyph);
                    breakLine();
                }
                return;
            }
            // Other vertical text is rotated by 90 and translated. Shapes more than six times
            // taller than wide shift by a tenth of the frame height instead of a sixth; height 4
            // with width 0.5 takes the tenth.
            glyph.getTransform().rotate(90);
            if (shape.getShape().getXForm().getHeight().getValue() > shape.getShape().getXForm().getWidth().getValue() * 6) {
                glyph.getTransform().translate(-this.bounds.getWidth() / 2 * 72, -this.bounds.getHeight() / 10 * 72);
            } else {
                glyph.getTransform().translate(-this.bounds.getWidth() / 2 * 72, -this.bounds.getHeight() / 6 * 72);
            }
        }

        currentLine.addGlyph(glyph);
        cursor.setX(cursor.getX() + newFormat.measureText(word));
    }

    /**
     * The horizontal offset is computed from the line's width before the line is stored. The
     * vertical adjustment then moves the cursor, and the stored line takes the cursor's new y.
     */
    private void flushLine(boolean newParagraph) throws Exception {
        if (pendingChars != 0) {
            float offsetX = computeHorzOffset();
            currentLine.applyHorzOffset(offsetX);
        }
        applyVerticalAlign();
        currentLine.setY(cursor.getY());
        lines.add(currentLine);
        cursor.setX(0f);
        // The next line starts at the updated y. Starting a new paragraph needs a paragraph set,
        // because its first-line indent is read here.
        currentLine = new TextLine(cursor.getY(), bounds.getWidth(), shape, newParagraph);
        bulletActive = false;
        // pendingChars is not reset, so callers set it before each flush.
        firstIndentDone = newParagraph;

        hasFlushed = true;
        if (newParagraph) {
            cursor.setX(cursor.getX() + (float) para.getIndFirst().getValue());
        }
    }

    /**
     * Used for one-character-per-line vertical text: each break moves earlier lines up by 0.13 and
     * the cursor down by 0.13 / 1.2, about 0.108, with no line-spacing adjustment.
     */
    private void breakLine() throws Exception {
        float offsetX = computeHorzOffset();
        float bellyXOffFix = 0.13f;
        currentLine.applyHorzOffset(offsetX);
        for (TextLine line : (Iterable<TextLine>) lines) {
            line.setY(line.getPosition().getY() - bellyXOffFix);
        }

        cursor.setY(cursor.getY() + bellyXOffFix / 1.2f);
        currentLine.setY(cursor.getY());
        lines.add(currentLine);

        cursor.setX(0f);
        currentLine = new TextLine(cursor.getY(), bounds.getWidth(), shape);
        bulletActive = false;
        firstIndentDone = false;
    }

    private void applyVerticalAlign() {
        // The current line is not yet in lines, so only earlier lines are shifted. In the default
        // mode with an offset of 0.1, earlier lines rise by 0.1 and the cursor drops by 0.1.
        float offsetY = computeFirstLineOffset(true);

        // accounts for paragraph spacing, line spacing
        if (spacingMode == 0) {
            cursor.setY(cursor.getY() + offsetY);
        } else if (spacingMode == 2) {
            for (TextLine line : (Iterable<TextLine>) lines) {
                line.setY(line.getPosition().getY() - offsetY);
            }
            // In mode 2 the cursor moves only for the first line, and by a quarter of the offset.
            if (lines.getCount() == 0) {
                cursor.setY(cursor.getY() + offsetY / 4f);
            }
        } else {
            for (TextLine line : (Iterable<TextLine>) lines) {
                line.setY(line.getPosition().getY() - offsetY);
            }
            cursor.setY(cursor.getY() + offsetY);
        }
    } // end ApplyVerticalAlign


    /**
     * update is true only when called from applyVerticalAlign; glyph placement passes false, so
     * space-before affects line spacing only.
     */
    private float computeFirstLineOffset(boolean update) { // move text up
        float offsetY = 0.0f;

        if (RoundingUtil.isValid(lineSpacing.getValue())) {
            // Positive line spacing gives half its value. Negative spacing is a multiple of the
            // font size: -1.2 with size 0.2 gives 0.12.
            if (lineSpacing.getValue() > 0) {
                offsetY = (float) lineSpacing.getValue() / 2.0f;
            } else if (lineSpacing.getValue() < 0) {
                // a negative spacing is a multiple of the font size
                if (hasFlushed) {
                    offsetY = (float) (charFormat.getFontSize() * -lineSpacing.getValue()) / 2.0f;
                } else {
                    offsetY =
                            (float) (shape.computeFontSize(charFormat.getFontSize()) * -lineSpacing.getValue()) / 2.0f;
                }

                // While a bullet is active, a positive bullet font size replaces the text font
                // size in this calculation.
                if (this.para != null && !this.para.getBulletFontSize().isDefault() &&
                        bulletActive && this.para.getBullet().getValue() != 0 &&
                        this.para.getBulletFontSize().getValue() > 0) {
                    offsetY = (float) (this.para.getBulletFontSize().getValue() *
                            -lineSpacing.getValue()) / 2.0f;
                }
            } else {
                // Zero or invalid line spacing falls back to half the font size.
                offsetY = charFormat.getFontSize() / 2.0f;
                if (this.para != null && !this.para.getBulletFontSize().isDefault() &&
                        bulletActive && this.para.getBullet().getValue() != 0 &&
                        this.para.getBulletFontSize().getValue() > 0) {
                    offsetY = ((float) this.para.getBulletFontSize().getValue()) / 2.0f;
                }
            }
        } else {
            offsetY = charFormat.getFontSize() / 2.0f;
            if (this.para != null && !this.para.getBulletFontSize().isDefault() &&
                    bulletActive && this.para.getBullet().getValue() != 0 &&
                    this.para.getBulletFontSize().getValue() > 0) {
                offsetY = ((float) this.para.getBulletFontSize().getValue()) / 2.0f;
            }
        }

        if (spacingMode == 2) {
            offsetY *= 2;
        }

        if (spacingMode == 0) {
            offsetY *= 2;
        }

        // Space-before counts only after at least one break, and a negative space-after reduces
        // it.
        if (RoundingUtil.isValid(spaceBefore.getValue()) &&
                spaceBefore.getValue() != 0 && breakCount != 0 && update) {
            if (spaceAfter.getValue() < 0)
                offsetY += (float) spaceBefore.getValue() + (float) spaceAfter.getValue();
            else
                offsetY += (float) spaceBefore.getValue();
        }

        // In paragraph IX 0 with positive line spacing, half of space-after times 72 is added, so
        // 0.1 adds 3.6.
        if (spaceAfter != null && RoundingUtil.isValid(spaceAfter.getValue()) &&
                spaceAfter.getValue() != 0 && lineSpacing.getValue() > 0 && para != null && para.getIX() == 0) {
            offsetY += ((float) spaceAfter.getValue() * 72) / 2;
        }

        // With negative line spacing, both spacings set and a break pending, the size of
        // space-after is subtracted and 0.01 is added back.
        if (spaceAfter != null && RoundingUtil.isValid(spaceAfter.getValue()) &&
                spaceAfter.getValue() != 0 && spaceBefore.getValue() != 0 && lineSpacing.getValue() < 0 && para != null
                && para.getIX() == 0 && breakPending) {
            if (spaceAfter.getValue() < 0)
                offsetY += ((float) spaceAfter.getValue()) + 0.01f;
            else
                offsetY += ((float) -spaceAfter.getValue()) + 0.01f;
        }

        return offsetY;
    }

    private float computeHorzOffset() throws Exception {
        float offsetX = 0f;
        // Horizontal alignment that fits the current line
        switch (alignment) {
            case 1:
                offsetX = (bounds.getWidth() - currentLine.getWidth()) / 2.0F;
                break;
            case 2:
                offsetX = bounds.getWidth() - currentLine.getWidth();
                break;
            default:
                offsetX = 0;
                break;
        }

        // A frame of zero width gets no horizontal offset.
        if (bounds.getWidth() == 0) {
            offsetX = 0;
        }

        return offsetX;
    }

    /// <summary>
    /// Removes the first carriage return, line feed, tab and line separator,
    /// and for Wingdings the first private-use space.
    /// </summary>
    private String stripControlChars(String input) {
        // Each kind of character is removed only once, at its first position: "a\r\nb\r\n" becomes
        // "ab\r\n".
        String result = input;
        if (input.indexOf(13) != -1) {
            result = StringHelper.remove(result, result.indexOf(13), 1); // \r
        }
        if (input.indexOf(10) != -1) {
            result = StringHelper.remove(result, result.indexOf(10), 1); // \n
        }
        if (input.indexOf(9) != -1) {
            result = StringHelper.remove(result, result.indexOf(9), 1);
        }
        if (input.indexOf(8232) != -1) {
            result = StringHelper.remove(result, result.indexOf(8232), 1); // \u2028
        }
        if (input.indexOf(61472) != -1 && "Wingdings".equals(charFormat.getFontName())) {
            result = StringHelper.remove(result, result.indexOf(61472), 1);
        }
        return result;
    }

}
