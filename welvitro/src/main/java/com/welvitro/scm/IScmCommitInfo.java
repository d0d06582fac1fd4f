/*
 * Holds the author, date and message of a committed changelist.
 */
package com.welvitro.scm;

import java.util.Date;

/**
 * Who committed a changelist, when, and with which message.
 */
public interface IScmCommitInfo {
    public String getAuthor();

    public Date getDate();

    public String getComment();
}
