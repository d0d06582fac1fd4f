package com.welvitro.ccollab.webclient.activity;

import com.google.gwt.event.shared.EventBus;

/**
 *	SubActivity can be used if you need segregation of your activity behavior. E.g. some part of you main activity does not change across
 *	different places, or some part of you activity belongs to something else at all.
 *	The pattern is the following: make sub activity for that part of behavior, make your main activity extend AbstractCompositeActivity and configure
 *	it by passing list of subactivities that you created. You can use AbstractSubActivity as base class for sub activities for convenience. 
 */
public interface SubActivity<C> {
	/**
	 * Called with the same context C that onStop and mayStop later receive.
	 */
	void start(EventBus eventBus, C context);
	/**
	 * Null means the sub-activity does not object to leaving.
	 */
	String mayStop(C context);
	void onStop(C context);
}
