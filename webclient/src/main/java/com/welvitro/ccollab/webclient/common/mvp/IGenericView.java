/*
 * View contract of the generic MVP pairing: a widget that accepts its presenter, typed together
 * with it.
 */
package com.welvitro.ccollab.webclient.common.mvp;

import com.google.gwt.user.client.ui.IsWidget;

public interface IGenericView< V extends IGenericView< V, P >, P extends GenericPresenter< ?, V, P > >
        extends IsWidget
{
    void setPresenter( P presenter );
}
