/*
 * Names the version control system a changelist came from, including NONE.
 */
package com.welvitro.collaborator.json.interfaces.review.materials;

public enum ScmToken {
    NONE, ACCUREV, CLEARCASE, CVS, GIT, MERCURIAL, MKS, PERFORCE, RTC, SUBVERSION, TFS
}
