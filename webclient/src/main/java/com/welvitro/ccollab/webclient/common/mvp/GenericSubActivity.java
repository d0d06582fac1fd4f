/*
 * Adapts a GenericPresenter into a SubActivity whose context supplies the model. start binds the
 * context's model to the view and keeps the event bus and context; onStop unbinds and drops both.
 * mayStop returns null for every context.
 */
package com.welvitro.ccollab.webclient.common.mvp;

import com.google.gwt.event.shared.EventBus;
import com.welvitro.ccollab.webclient.activity.SubActivity;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;

public class GenericSubActivity< M, V extends IGenericView< V, P >, P extends GenericSubActivity< M, V, P > >
        extends GenericPresenter< M, V, P > implements SubActivity< IModelRefreshContext< ? extends M > >
{
    protected EventBus eventBus;
    protected IModelRefreshContext< ? extends M > context;


    protected GenericSubActivity( V view )
    {
        super( view );
    }

    @Override
    public String mayStop( IModelRefreshContext< ? extends M > context )
    {
        return null;
    }

    @Override
    public void start( EventBus eventBus, IModelRefreshContext< ? extends M > context )
    {
        // bind runs first, so the view holds this presenter before the event bus and context are
        // stored.
        bind( context.getModel() );
        this.eventBus = eventBus;
        this.context = context;
    }

    @Override
    public void onStop( IModelRefreshContext< ? extends M > context )
    {
        // unbind clears the view's presenter and the model before the bus and context are
        // released.
        unbind();

        this.eventBus = null;
        this.context = null;
    }

    /**
     * Made final so subclasses keep the pairing of bind and unbind that start and onStop rely on.
     */
    @Override
    protected final void bind( M model ) {
        super.bind(model);
    }

    @Override
    protected final void unbind() {
        super.unbind();
    }
}
