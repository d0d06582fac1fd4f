/*
 * Exposes a list of strings as connection parameters, where getConfigA through getConfigE read
 * positions 0 to 4. asList and setList share the list reference without copying it, so edits made
 * through either show up in the getters.
 */
package com.welvitro.ccollab.jsonrpc.impl.common;

import com.welvitro.scm.IScmConnectionParameters;

import java.util.LinkedList;
import java.util.List;

/**
 * IScmConnectionParameters backed by a plain list of configuration values.
 */
public class ScmConnectionParametersProxy implements IScmConnectionParameters {
    private List<String> list = new LinkedList<String>();

    @Override
    public int compareTo(final IScmConnectionParameters o) {
        return 0;
    }

    @Override
    public String getConfigA() {
        // The size check keeps the index in range: with two entries, getConfigA and getConfigB
        // return them, and getConfigC through getConfigE return null instead of throwing.
        return list.size() >= 1 ? list.get(0) : null;
    }

    @Override
    public String getConfigB() {
        return list.size() >= 2 ? list.get(1) : null;
    }

    @Override
    public String getConfigC() {
        return list.size() >= 3 ? list.get(2) : null;
    }

    @Override
    public String getConfigD() {
        return list.size() >= 4 ? list.get(3) : null;
    }

    @Override
    public String getConfigE() {
        return list.size() >= 5 ? list.get(4) : null;
    }

    @Override
    public List<String> asList() {
        return list;
    }

    public void setList(final List<String> list) {
        this.list = list;
    }
}
