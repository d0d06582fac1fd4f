package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.rpc.ServletUtils;
import com.welvitro.ccollab.webframework.Controller;

/**
 * Variant of Controller that outputs from its print() method into an attachment-type HTTP response.
 * You implement the print() method as normal, and the response headers are set so that the
 * content is sent to the browser as an attachment with the given file name.
 */
public abstract class AttachmentController extends Controller {
    public abstract String getFilename();
    /**
     * Marks the response as an attachment, so the browser downloads the output of print() under
     * getFilename().
     */
    @Override public void configureResponseHeaders() {
        ServletUtils.setAttachment(getResponse(), getFilename());
    }
}
