package com.welvitro.ccollab.sso;

import java.util.List;

import com.welvitro.ccollab.datamodel.sso.SsoConfig;

/**
 * A single sign-on system the server hands logins to.
 */
public interface SsoService {

    /**
     * Tries to reach the system with the given settings (not yet saved ones too).
     *
     * @return what went wrong, empty when the system answered.
     */
    List<String> testConnection(SsoConfig config);
}
