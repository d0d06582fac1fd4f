/*
 * Has one method, so a merge method can queue each change as an anonymous class to be run later.
 */
package com.welvitro.ccollab.datamodel.client.impl;

/**
 * One change found by comparing a model object with a newer copy from the server. Running it
 * applies the change to the model and tells the model's listeners. The changes of one comparison
 * may be run in steps, one after the other.
 */
public interface IUpdate
{
	void run();
}
