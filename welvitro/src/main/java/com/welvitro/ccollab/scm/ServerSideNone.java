/*
 * Binds NoneSystem.INSTANCE to the inherited hooks, adding no form fields or options.
 */
package com.welvitro.ccollab.scm;

import com.welvitro.scm.impl.none.NoneSystem;

final class ServerSideNone extends AbstractServerSideScmBackEnd {
    @Override
    public NoneSystem getScmSystem() {
        return NoneSystem.INSTANCE;
    }
}
