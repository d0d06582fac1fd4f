package com.welvitro.ccollab.datamodel.remotesystem;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
import com.welvitro.beans.ValidateBean;

/**
 * The settings of a remote system, kept as JSON in the remote system's row and edited in the
 * generated admin form (its properties are declared on the setters, see ValidateBean).
 */
@JsonIgnoreProperties( ignoreUnknown = true )
public abstract class RemoteSystemConfig implements ValidateBean
{
    /** The address the system is reached at: the repository's URL, or the tracker's base URL. */
    public abstract String getRepoUri();
}
