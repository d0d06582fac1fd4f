/*
 * Holds one optional pattern per connection value, A to E, that a configuration's values are
 * tested against.
 */
package com.welvitro.scm;

import java.util.regex.Pattern;

/**
 * The patterns an SCM configuration matches connection values A to E against; null where a value
 * is not matched.
 */
public interface IScmMatchingPatterns {
    public Pattern getPatternA();

    public Pattern getPatternB();

    public Pattern getPatternC();

    public Pattern getPatternD();

    public Pattern getPatternE();
}
