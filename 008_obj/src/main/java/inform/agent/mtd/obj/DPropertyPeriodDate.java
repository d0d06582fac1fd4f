package inform.agent.mtd.obj;

/**
 * A date that bounds a period.
 */
public class DPropertyPeriodDate extends DPropertyDateTime
{
	public DPropertyPeriodDate(DProperty object, String name)
	{
		super(object, name, 2);
	}
}
