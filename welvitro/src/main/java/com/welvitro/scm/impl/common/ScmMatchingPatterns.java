/*
 * Holds five compiled regular expressions given at construction and returns each unchanged through
 * its own getter; nothing here matches text with them.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.scm.IScmMatchingPatterns;

import java.util.regex.Pattern;

public class ScmMatchingPatterns implements IScmMatchingPatterns {
    /**
     * The constructor stores these as given, without any null check, so a getter returns null when
     * it was passed null.
     */
    private final Pattern a, b, c, d, e;

    public ScmMatchingPatterns(Pattern a, Pattern b, Pattern c, Pattern d, Pattern e) {
        this.a = a;
        this.b = b;
        this.c = c;
        this.d = d;
        this.e = e;
    }

    @Override
    public Pattern getPatternA() { return a; }

    @Override
    public Pattern getPatternB() { return b; }

    @Override
    public Pattern getPatternC() { return c; }

    @Override
    public Pattern getPatternD() { return d; }

    @Override
    public Pattern getPatternE() { return e; }
}
