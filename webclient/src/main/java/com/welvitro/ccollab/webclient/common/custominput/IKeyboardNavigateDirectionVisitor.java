/*
 * Visitor over navigation directions, returning a result for up or down.
 */
package com.welvitro.ccollab.webclient.common.custominput;

public interface IKeyboardNavigateDirectionVisitor<T>
{
	T visitUp();

	T visitDown();
}
