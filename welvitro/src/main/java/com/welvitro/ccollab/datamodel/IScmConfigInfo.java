/*
 * Common editable view over a server's version-control configuration and over a system's template,
 * so the admin pages treat both alike. isTemplate tells which of the two is at hand.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.beans.ScmOptions;
import com.welvitro.scm.IScmSystem;

/**
 * Version-control settings the admin pages edit: a server's configuration (ScmConfig) or the
 * template of a system (ScmConfigTemplate).
 */
public interface IScmConfigInfo
{
    IScmSystem getScmSystem();

    /** The stored options themselves (not a copy). */
    ScmOptions getConfiguration();

    void setConfiguration( ScmOptions configuration );

    /** Whether the server's access rights are checked before a user sees a file's content. */
    boolean isEnforceAccessPermission();

    void setEnforceAccessPermission( boolean enforceAccessPermission );

    boolean isTemplate();
}
