/*
 * Select listing the observer, reviewer and moderator roles by key. getRole turns the chosen key
 * into a role id through Roles and loads that Role through the engine. Any key not in the enum,
 * and any id with no moded match, falls back to REVIEWER.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Role;

public class InputSubscriberRole extends InputSelect<DropDownItem>
{
	public InputSubscriberRole()
	{
		for ( Roles role : Roles.values() )
		{
			this.addItem( new DropDownItem( role.getKey(), role.getValue() ) );
		}
	}
	
	public Role getRole(final Engine engine)
	{
		// An unmatched key resolves to REVIEWER, so this loads role id 3.
		return engine.loadEngineObjectById( Role.class, Roles.getEnumerationByKey( this.getValue() ).getRoleId() );
	}
	
	public static enum Roles 
	{
		OBSERVER( "observer", "Observer", 0, 4 ),
		REVIEWER( "reviewer", "Reviewer", 3, 3 ),
		MODERATOR( "moderator", "Moderator", 1, 1 );
		
		private final String key;
		private final String value;
		private final int modedRoleId;
		private final int roleId;
		
		private Roles( String key, String value, int modedRoleId, int roleId )
		{
			this.key = key;
			this.value = value;
			this.modedRoleId = modedRoleId;
			this.roleId = roleId;
		}
		
		public String getValue()
		{
			return value;
		}
		
		public String getKey()
		{
			return key;
		}
		
		public int getRoleId()
		{
			return roleId;
		}
		
		public int getModedRoleId()
		{
			return modedRoleId;
		}
		
		public static Roles getEnumerationByRoleId(int roleId)
		{
			for ( Roles role : Roles.values() )
			{
				// The id is reduced modulo 4 before comparison. Example: 4 gives 0 (OBSERVER), 5
				// gives 1 (MODERATOR), 7 gives 3 (REVIEWER), and 2 or any negative id matches
				// nothing and returns REVIEWER.
				if ( role.getModedRoleId() == roleId % 4 )
					return role;
			}
			
			return REVIEWER; //default
		}
		
		public static Roles getEnumerationByKey(String roleKey)
		{
			for ( Roles role : Roles.values() )
			{
				if ( role.getKey().equals( roleKey ) )
					return role;
			}
			
			return REVIEWER; //default
		}
	}
}
