/*
 * Saves a field's value through FieldActivity, with a HasValue proxy that holds one string as the
 * input and a view proxy that returns it from getInput. The anonymous subclass records each save,
 * returns "old" as the model value, echoes values when rendering, and answers every validation
 * with a message that begins ":INFO:". After "new" is set on the input and inputValueChanged(true)
 * is called, the test expects exactly one save of "new", so a message of that form must not block
 * saving.
 */
package com.welvitro.ccollab.webclient.reviewsummary.fieldtarget;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.google.gwt.user.client.ui.HasValue;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApiAsync;
import com.welvitro.ccollab.webclient.common.errorhandler.IErrorHandler;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.ccollab.webclient.common.refresh.IModelRefreshContext;
import com.welvitro.ccollab.webclient.common.timer.ITimerFactory;
import org.junit.jupiter.api.Test;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static com.welvitro.ccollab.webclient.reviewsummary.Stubs.stub;
import static org.junit.jupiter.api.Assertions.assertEquals;

/**
 * Saving a field's value; the view and the services stand in as proxies that answer nothing.
 */
class FieldActivityTest {

    @Test
    @SuppressWarnings("unchecked")
    void aValueWithOnlyInformationIsSaved() {
        // One-element array, so that the proxy's lambda can change the value that it captures.
        final String[] input = {null};
        final HasValue<String> inputWidget = (HasValue<String>) Proxy.newProxyInstance(HasValue.class.getClassLoader(),
                new Class<?>[] {HasValue.class}, (proxy, method, args) -> {
                    if (method.getName().equals("setValue")) {
                        input[0] = (String) args[0];
                    }
                    // getValue returns what setValue stored last; every other method returns null.
                    return method.getName().equals("getValue") ? input[0] : null;
                });
        // getInput returns the input proxy, addInformation returns 1, and methods returning other
        // interfaces return Stubs proxies.
        IFieldView<HasValue<String>> view = (IFieldView<HasValue<String>>) Proxy.newProxyInstance(IFieldView.class.getClassLoader(),
                new Class<?>[] {IFieldView.class}, (proxy, method, args) -> method.getName().equals("getInput") ? inputWidget
                        : method.getName().equals("addInformation") ? 1 : method.getReturnType().isInterface() ? stub(method.getReturnType()) : null);
        final List<String> saved = new ArrayList<String>();
        FieldActivity<String> activity = new FieldActivity<String>(view, stub(ITimerFactory.class), stub(IUnversionedClientApiAsync.class),
                stub(IErrorHandler.class), stub(IHtmlLinkifier.class)) {
            @Override
            protected void save(String value, AsyncCallback<Void> callback) {
                saved.add(value);
            }

            @Override
            protected String getModelValue() {
                return "old";
            }

            @Override
            protected String getWhyNotValid(String value) {
                return ":INFO:Action required by another participant";
            }

            @Override
            protected String render(String value) {
                return value;
            }
        };
        // Started with no event bus.
        activity.start(null, stub(IModelRefreshContext.class));

        inputWidget.setValue("new");
        // The input is changed through the proxy, then the activity is told that it changed.
        activity.inputValueChanged(true);

        assertEquals(Collections.singletonList("new"), saved);
    }
}
