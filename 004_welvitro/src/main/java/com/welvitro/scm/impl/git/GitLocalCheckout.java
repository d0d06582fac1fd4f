package com.welvitro.scm.impl.git;

import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;

import java.io.File;

final class GitLocalCheckout implements IScmLocalCheckout {
    private final File file;
    private final IScmVersion baseVersion;

    GitLocalCheckout(File file, IScmVersion baseVersion) {
        this.file = file;
        this.baseVersion = baseVersion;
    }

    @Override
    public File getLocalFile() {
        return file;
    }

    @Override
    public IScmVersion getBaseVersion() {
        return baseVersion;
    }
}
