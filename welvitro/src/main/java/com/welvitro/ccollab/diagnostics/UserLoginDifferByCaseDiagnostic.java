/*
 * Groups every user's login by its lower-case form and registers a warning for each group that
 * holds more than one login, or a single success when no group does. The first pass fills the map
 * and advances the monitor once per user. The second pass only reads the map.
 */
package com.welvitro.ccollab.diagnostics;

import com.welvitro.ccollab.datamodel.User;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Finds user accounts whose logins differ only in upper and lower case. Such accounts are one
 * person to a directory or a sign-on system that ignores case, and which of them a log-in reaches
 * depends on how the login is typed.
 */
public class UserLoginDifferByCaseDiagnostic implements IDiagnostic
{
	public String getTitle()
	{
		return "User Logins Differing by Case";
	}

	public String getDescription()
	{
		return "Finds user accounts whose logins are the same but for upper and lower case.";
	}

	public void run( IDiagnosticRunner runner, IProgressMonitor monitor )
	{
		List<User> users = runner.getEngine().usersFind( 0 );
		monitor.beginTask( getTitle(), users.size() );

		// Insertion order is kept, so warnings come out in the order in which the first login of
		// each group was returned by usersFind.
		Map<String, List<String>> loginsByLowerCase = new LinkedHashMap<String, List<String>>();
		for( User user : users )
		{
			// Locale.ROOT keeps the key independent of the JVM's default locale; under Turkish
			// rules, for instance, 'I' would lower-case to a dotless i. Example: "Alice" and
			// "ALICE" both give the key "alice".
			String key = user.getLogin().toLowerCase( Locale.ROOT );
			List<String> logins = loginsByLowerCase.get( key );
			if( logins == null )
			{
				logins = new ArrayList<String>();
				loginsByLowerCase.put( key, logins );
			}
			// The original spelling is stored so that the report shows the logins as the users
			// have them.
			logins.add( user.getLogin() );
			monitor.worked( 1 );
		}

		int clashes = 0;
		for( List<String> logins : loginsByLowerCase.values() )
		{
			// For the logins Alice and ALICE the entry reads "Logins Alice, ALICE" with the
			// message "these 2 accounts differ only by case".
			if( logins.size() > 1 )
			{
				clashes++;
				runner.registerDiagnosticCompletion( "Logins " + StringUtils.join( logins, ", " ), IDiagnosticRunner.Result.WARNING,
					"these " + logins.size() + " accounts differ only by case" );
			}
		}
		// Success is registered only when no warning was, and its label carries the total number
		// of users checked.
		if( clashes == 0 )
			runner.registerDiagnosticCompletion( "Logins of " + users.size() + " users", IDiagnosticRunner.Result.SUCCESS, null );
		monitor.done();
	}
}
