/*
 * rtcImpl is the only value writable through this interface.
 */
package com.welvitro.beans;

/**
 * Version-control settings that back ends may complete before they are stored.
 */
public interface ISettableScmOptions extends IScmOptions {
    public void setRtcImpl(String rtcImpl);
}
