/*
 * Implementations do their setup by side effect alone, since the hook takes no arguments and
 * returns nothing.
 */
package com.welvitro.ccollab.datamodel.client.impl;

/**
 * A transfer object that must set up what serialization does not carry (such as the links from its
 * parts back to itself) once it has been received. The client calls
 * {@link #initAfterDeserialize()} on each call result; the server calls it on objects it builds.
 */
public interface InitAfterDeserialize
{
	void initAfterDeserialize();
}
