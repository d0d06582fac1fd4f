/*
 * Form context that carries the engine and the acting user. Both are set once in the constructor
 * and read through the getters; neither is checked for null.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.html.form.IFormContext;

public class CollaboratorFormContext implements IFormContext 
{
    private Engine engine;
    private User user;
    
    public CollaboratorFormContext( Engine engine, User user )
    {
        this.engine = engine;
        this.user = user;
    }

    public Engine getEngine()
    {
        return engine;
    }

    public User getUser()
    {
        return user;
    }
}
