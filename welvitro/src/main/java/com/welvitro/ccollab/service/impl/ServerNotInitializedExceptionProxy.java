/*
 * Reflective invocation handler that guards calls to a delegate service object with
 * server-readiness checks. Unless the invoked method carries NoInitRequired, it first checks that
 * the server has started, that the database reports no error, that the single-server check passes,
 * and that the session is not flagged for user initialization. Only then does it forward the call.
 * Subclasses supply the current servlet request.
 */
package com.welvitro.ccollab.service.impl;

import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.SingleServerCheck;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.service.api.NoInitRequired;
import com.welvitro.ccollab.service.api.v7001.ServerNotInitializedException;
import com.welvitro.ccollab.service.api.v7001.UserNotInitializedException;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

public abstract class ServerNotInitializedExceptionProxy implements InvocationHandler {

    private final Object delegate;

    public ServerNotInitializedExceptionProxy(Object delegate) {
        this.delegate = delegate;
    }

    @Override
    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        // With a dynamic proxy the Method is the interface's method, so NoInitRequired must
        // annotate the interface declaration.
        if (!method.isAnnotationPresent(NoInitRequired.class)) {
            requireServerInitialized();
        }
        try {
            return method.invoke(delegate, args);
        } catch(InvocationTargetException e) {
            Throwable cause = e.getCause();
            // Rethrowing the cause lets callers see the delegate's own exception rather than the
            // reflection wrapper.
            throw cause;
        }
    }


    private void requireServerInitialized() throws ServerNotInitializedException, UserNotInitializedException {
        HttpServletRequest request = getRequest();
        Engine engine = CollabReusable.getEngine(request);
        if (!CodeCollaborator.getInstance().isStarted()) {
            throw new ServerNotInitializedException("The server has not been successfully started.");
        }
        String whyNotReady = engine.getDatabaseCondition().getError();
        if (whyNotReady != null) {
            throw new ServerNotInitializedException(whyNotReady);
        }

        String message = SingleServerCheck.check(engine);
        if (message != null) {
            throw new ServerNotInitializedException(message);
        }

        HttpSession session = request.getSession(true);
        // The flag is cleared before throwing, so a set flag fails only the next guarded call in
        // that session.
        if (session.getAttribute("is-user-init") != null && Boolean.TRUE.equals(session.getAttribute("is-user-init"))) {
            session.setAttribute("is-user-init", false);
            throw new UserNotInitializedException("User Crowd group not initialize");
        }
    }

    protected abstract HttpServletRequest getRequest();
}
