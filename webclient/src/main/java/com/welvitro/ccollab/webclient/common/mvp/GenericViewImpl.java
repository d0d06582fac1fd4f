/*
 * Base view widget that keeps the presenter set by GenericPresenter.bind, and null after unbind,
 * for subclasses to call.
 */
package com.welvitro.ccollab.webclient.common.mvp;

import com.welvitro.ccollab.webclient.common.OptionalResizeComposite;

public abstract class GenericViewImpl< V extends IGenericView< V, P >, P extends GenericPresenter< ?, V, P > >
        extends OptionalResizeComposite
        implements IGenericView< V, P >
{
    /**
     * Null whenever no presenter is bound, so subclasses must check it before calling.
     */
    protected P presenter;


    @Override
    public void setPresenter( P presenter )
    {
        this.presenter = presenter;
    }
}
