package com.welvitro.ccollab.webclient.reviewsummary;

import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.Range;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewSummary;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-ins for the views, the model and the services of the review page's sections in tests:
 * proxies that answer nothing.
 */
public final class Stubs {

    private Stubs() {
    }

    @SuppressWarnings("unchecked")
    public static <T> T stub(Class<T> type) {
        // Each stub answers a method with the same stub every time, as the view does with its table.
        final Map<Method, Object> answers = new HashMap<Method, Object>();
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (proxy, method, args) -> {
            Class<?> returned = method.getReturnType();
            if (returned == boolean.class) {
                return false;
            }
            if (returned == int.class) {
                return 0;
            }
            if (returned == Widget.class) {
                return new Widget() {
                    @Override
                    public void setVisible(boolean visible) {
                    }
                };
            }
            if (returned == Range.class) {
                return new Range(0, 10);
            }
            if (method.getName().equals("getModel")) {
                return answers.computeIfAbsent(method, m -> stub(IUnversionedReviewSummary.class));
            }
            if (returned == ArrayList.class) {
                return new ArrayList<Object>();
            }
            return returned.isInterface() ? answers.computeIfAbsent(method, m -> stub(returned)) : null;
        });
    }
}
