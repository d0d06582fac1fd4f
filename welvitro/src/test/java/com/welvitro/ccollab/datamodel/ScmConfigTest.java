/*
 * Runs one git configuration scenario against two databases: an in-memory HSQLDB, and a MariaDB
 * server when one can be reached. check calls its ConnectionSource twice. The first engine builds
 * the schema, saves a template, a configuration and a server reported by a client, then closes.
 * The second engine, opened on the same database, reads them back, maps servers by a pattern and
 * deletes the configuration. A separate test reads the per-system property tokens of ScmOptions
 * and uses no database.
 */
package com.welvitro.ccollab.datamodel;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.Test;

import com.welvitro.beans.NullAskUser;
import com.welvitro.beans.ScmOptions;
import com.welvitro.beans.ValidateBeanUtils;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.DatabaseSupport;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmMatchingPatterns;
import com.welvitro.scm.impl.git.GitSystem;

/** Version control servers as the admin page keeps them: configurations, templates, client-reported servers. */
class ScmConfigTest
{
    interface ConnectionSource
    {
        Connection open() throws Exception;
    }

    /**
     * Builds an engine with save-immediate mode on, over a fresh connection from the source. A
     * non-null result from initializeDatabaseType fails the test before any engine exists. Only
     * the database implementation goes to the builder; the other three arguments are null here,
     * while UserLoginTest passes a content store, a line counter and a parse cache.
     */
    private static Engine engine( ConnectionSource source ) throws Exception
    {
        final Connection connection = source.open();
        assertNull( DatabaseManager.initializeDatabaseType( connection ) );
        final Engine engine = new Engine.Builder( DatabaseManager.getDatabaseType().getEngineImpl( connection, null ), null, null, null ).getEngine();
        engine.setSaveImmediateMode( true );
        return engine;
    }

    @Test
    void embeddedDatabase() throws Exception
    {
        // The nanoTime suffix names a new in-memory database each run. The lambda reuses this one
        // URL, so both engines in check open the same database, and the second sees what the first
        // saved.
        final String url = "jdbc:hsqldb:mem:scmconfig" + System.nanoTime();
        check( () -> DriverManager.getConnection( url, "SA", "" ) );
    }

    @Test
    void mariaDb() throws Exception
    {
        try
        {
            // With no reachable server the test ends here without checks, and the finally block
            // still releases.
            if ( DatabaseSupport.newMariaDbOrNull() == null )
                return;
            check( () -> DriverManager.getConnection( DatabaseSupport.MARIADB_URL, "welvitro", "welvitro" ) );
        }
        finally
        {
            DatabaseSupport.releaseMariaDb();
        }
    }

    /** A git configuration made as AdminScm makes one, found again with its options, and the servers mapped to it. */
    private static void check( ConnectionSource source ) throws Exception
    {
        // requireScm below connects to the configured repository, so a real one is needed: git
        // must be on the path and git init must exit with status 0.
        final File repository = Files.createTempDirectory( "repo" ).toFile();
        assertEquals( 0, new ProcessBuilder( "git", "init", "-q", repository.getPath() ).start().waitFor() );

        final Engine engine = engine( source );
        // Creates the schema in the fresh database; the second engine skips this because the
        // tables already exist.
        engine.upgradeDataStore( false );
        // The template is changed and saved before the configuration is created, because a new
        // configuration takes its git executable from the template, as the check on the reloaded
        // one shows.
        final ScmConfigTemplate template = ScmConfigTemplate.loadInstance( GitSystem.INSTANCE, engine );
        template.getConfiguration().setGitExe( "git" );
        template.save( true );
        final ScmConfig config = engine.scmConfigCreate( GitSystem.INSTANCE );
        // getName() gives Git, so the title becomes Untitled Git Configuration, which is the value
        // read back below.
        config.setTitle( "Untitled " + GitSystem.INSTANCE.getName() + " Configuration" );
        config.getConfiguration().setGitRepository( repository );
        config.setAllowAttachFromServer( true );
        config.save( true );
        // a client tool reports a server before any pattern maps it
        final Scm reported = engine.scmByServerConfiguration( GitSystem.INSTANCE, ScmConnectionParameters.fromList( Collections.singletonList( "https://example.com/a.git" ) ) );
        assertNull( reported.getScmConfig() );
        // Closing before the second engine is built makes the reads that follow come from the
        // database, not from this engine's objects.
        engine.close( true );

        final Engine engine2 = engine( source );
        final ScmConfig found = engine2.loadEngineObjectById( ScmConfig.class, config.getId() );
        assertEquals( "Untitled Git Configuration", found.getTitle() );
        assertSame( GitSystem.INSTANCE, found.getScmSystem() );
        assertEquals( repository, found.getConfiguration().getGitRepository() );
        assertEquals( "git", found.getConfiguration().getGitExe(), "started from the template" );
        assertTrue( found.isAllowAttachFromServer() );
        // Finding by the git system and true lists exactly this configuration; a null system with
        // false lists nothing.
        assertEquals( Collections.singletonList( found ), engine2.scmConfigsFind( GitSystem.INSTANCE, true ) );
        assertTrue( engine2.scmConfigsFind( null, false ).isEmpty() );
        final IScmClientConfiguration connected = ScmUtils.requireScm( found.getScmSystem(), found.getConfiguration(), NullAskUser.INSTANCE, new NullProgressMonitor() );
        assertSame( GitSystem.INSTANCE, connected.getScmSystem() );

        // Only the first of the five pattern arguments is set. It matches the server reported
        // earlier, and not the ssh one added below.
        found.setScmMatchingPatterns( new ScmMatchingPatterns( Pattern.compile( "https://example\\.com/.*" ), null, null, null, null ) );
        found.save( true );
        // Recomputes which configuration each known server belongs to; the lookups that follow
        // depend on this running after the save.
        ScmConfig.recalculateScmConfigMappings( engine2 );
        final Scm mapped = engine2.scmByServerConfiguration( GitSystem.INSTANCE, reported.getConnectionParams() );
        assertEquals( reported.getId(), mapped.getId(), "known servers are found, not added" );
        assertTrue( mapped.isAssociatedWith( found ) );
        assertEquals( "Git: https://example.com/a.git", mapped.getTitle() );
        // A server that matches no pattern is added unmapped. Together with the reported one, it
        // makes the two servers counted below.
        assertFalse( engine2.scmByServerConfiguration( GitSystem.INSTANCE, ScmConnectionParameters.fromList( Collections.singletonList( "ssh://other/b.git" ) ) )
                            .isAssociatedWith( found ) );
        assertEquals( 2, engine2.scmFind( GitSystem.INSTANCE ).size() );

        // Deleting the configuration leaves the servers in place; the first one found afterwards
        // has no configuration.
        found.delete();
        assertNull( engine2.loadEngineObjectById( ScmConfig.class, config.getId() ) );
        assertNull( engine2.scmFind( GitSystem.INSTANCE ).get( 0 ).getScmConfig() );
        engine2.close( true );
    }

    /** The form shows each system's own properties; what no form shows stays out of the documented ones. */
    @Test
    void propertiesBySystem()
    {
        final List<String> git = ValidateBeanUtils.getValidateBeanPropertiesByScm( ScmOptions.class ).get( GitSystem.INSTANCE ).stream()
                                                  .map( property -> property.token ).collect( Collectors.toList() );
        assertEquals( Arrays.asList( "git-exe", "git-repository" ), git );
        // For the system whose token is rtc, the rtc-impl property is listed but flagged as
        // undocumented.
        assertTrue( ValidateBeanUtils.getValidateBeanPropertiesByScm( ScmOptions.class ).get( ScmUtils.getScmSystemFromToken( "rtc" ) ).stream()
                                     .anyMatch( property -> property.token.equals( "rtc-impl" ) && property.isUndocumented() ) );
    }
}
