/*
 * Lists the four wait kinds: ANY beside the specific AUTHOR, FILE and POKE.
 */
package com.welvitro.ccollab.service.api.v7001.data.spec;

/**
 * What a participant who has finished with a review waits for, as the service API names it.
 */
public enum ActivityTypeSpec
{
	ANY,
	AUTHOR,
	FILE,
	POKE
}
