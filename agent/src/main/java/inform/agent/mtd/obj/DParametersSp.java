/*
 * Fixes the stored-procedure kind and the text name spParameters on DParameters, and changes
 * nothing else.
 */
package inform.agent.mtd.obj;

/**
 * The parameters of a stored procedure that a component runs.
 */
public class DParametersSp extends DParameters
{
	public DParametersSp(DProperty object)
	{
		super(object, "spParameters", Kind.StoredProcedure);
	}
}
