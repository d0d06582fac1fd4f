package com.welvitro.ccollab.webclient.common.mvp;

/**
 * Generic MVP presenter using full weight views.
 *
 * @see GenericViewImpl
 *
 */
public abstract class GenericPresenter<M,
                                            V extends IGenericView< V, P >,
                                            P extends GenericPresenter< M, V, P > >
{
    protected final V view;

    protected M model;

    public GenericPresenter( V view )
    {
        this.view = view;
    }

    /**
     * Binds the presenter to it's view
     */
    @SuppressWarnings( "unchecked" )
    protected void bind( M model )
    {
        this.model = model;
        // This cast holds only if P is this presenter's own concrete type, as the self-referential
        // bound requires.
        view.setPresenter( (P)this );
    }

    protected void unbind()
    {
        // The view keeps no presenter after unbind, so view code must handle a null presenter.
        view.setPresenter( null );
        this.model = null;
    }
}
