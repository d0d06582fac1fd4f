/*
 * Holds a user reference and two mask sets, allowed and denied, that share one table of values and
 * names. Option 32 makes it an array element.
 */
package inform.agent.mtd.obj;

public class DPropertyACLEntry extends DObject
{
	public DPropertyACLEntry(DProperty object)
	{
		super(object, null, 32);
	}

	protected final DPropertyMetadataNode user = new DPropertyMetadataNode(this, "user", 0, 0.0d);
	protected final DPropertyMaskSet allowed = new DPropertyMaskSet(this, "allowed", 0, AB_VALUES, AB_NAMES);
	protected final DPropertyMaskSet denied = new DPropertyMaskSet(this, "denied", 0, AB_VALUES, AB_NAMES);
}
