/*
 * Attaches version-control changes to a review through RpcGwtServlet, end to end. Each test builds
 * a real git repository with the git command line, or writes a shell script that answers p4
 * commands, and then calls attach. attach makes a configuration of that system with attach from
 * server allowed, and asks the servlet to upload the given ids into a new review. The engine and
 * current user go on thread-local state that the first attach of a test sets up, later attaches
 * reuse and tearDown clears. A test can keep using the same servlet afterwards, as the diff check
 * does.
 */
package com.welvitro.ccollab.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Consumer;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.welvitro.beans.ScmOptions;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.jsonrpc.impl.common.CollabJSON7001;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.git.GitSystem;
import com.welvitro.scm.impl.perforce.PerforceSystem;

/**
 * The materials section's attach from a server's version control configuration: commits of a
 * git repository made here (a pending change of a script in p4's place), through the servlet with
 * the engine and user on the request's thread.
 */
class RpcGwtServletScmUploadTest
{
    /**
     * Created by the first attach of a test and reused by later attaches in it; JUnit's default
     * per-method instances give each test its own.
     */
    private Engine engine;
    /**
     * Kept from the latest attach so a test can make further servlet calls, such as getTextDiff,
     * against the review it just built.
     */
    private RpcGwtServlet servlet;

    private static void git( File repository, String... args ) throws Exception
    {
        // -C runs git inside the repository whatever the working directory is, and the -c pairs
        // give commits an author without any global git configuration.
        final ArrayList<String> command = new ArrayList<String>( Arrays.asList( "git", "-C", repository.getPath(), "-c", "user.name=Erin",
                                                                               "-c", "user.email=erin@localhost" ) );
        command.addAll( Arrays.asList( args ) );
        // inheritIO shows git's output in the test log, and a nonzero exit fails the test at the
        // git step rather than later at an assertion.
        assertEquals( 0, new ProcessBuilder( command ).inheritIO().start().waitFor() );
    }

    @AfterEach
    void tearDown() throws Exception
    {
        // Cleared after every test so a later test on this thread never finds an engine or user
        // from an earlier one.
        RpcGwtServletReviewSummaryTest.threadEngine().remove();
        CollabReusable.setCurrentUser( null );
    }

    /**
     * Attaches the changelists of the ids to a new review of alice's, through the servlet, from a
     * configuration of the system that the settings complete; the review as stored then.
     */
    private Review attach( IScmSystem system, Consumer<ScmOptions> settings, String... ids ) throws Exception
    {
        // Only the first call of a test sets up the engine and user; a second attach in the same
        // test adds another review and configuration to the same engine.
        if ( engine == null )
        {
            engine = EngineTestAccess.withContentStore().acquire();
            RpcGwtServletReviewSummaryTest.threadEngine().set( engine );
            final User alice = engine.userCreate( "alice" );
            alice.save( true );
            CollabReusable.setCurrentUser( alice );
        }
        // The review is made through the JSON API as the current user, which returns its id; the
        // stored object is then loaded by that id.
        final Review review = engine.loadEngineObjectById( Review.class, new CollabJSON7001( engine, CollabReusable.getCurrentUser() ).createReview( "alice" ) );
        final ScmConfig config = engine.scmConfigCreate( system );
        config.setTitle( "Repository" );
        // The settings fill in the system-specific fields, such as the repository folder or the p4
        // executable, before the configuration is saved.
        settings.accept( config.getConfiguration() );
        config.setAllowAttachFromServer( true );
        config.save( true );
        servlet = new RpcGwtServlet()
        {
            {
                perThreadRequest = new ThreadLocal<HttpServletRequest>();
                // Every method of this request proxy returns null, so servlet code that reads the
                // request sees no headers or attributes; by java.lang.reflect.Proxy rules, a
                // request method returning a primitive would throw instead.
                perThreadRequest.set( (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                                                                                 ( proxy, method, args ) -> null ) );
            }
        };
        // The current user joins the review as author before the upload.
        servlet.participantAssign( review.getId(), CollabReusable.getCurrentUser().getId(), "author" );
        // The ids are passed to the server as strings: git revisions such as HEAD or HEAD~, or a
        // p4 change number.
        servlet.uploadCheckedInChangelists( review.getId(), config.getId(), new ArrayList<String>( Arrays.asList( ids ) ) );
        // Reloaded so the result shows the changelists as stored rather than the object held
        // before the upload.
        return engine.loadEngineObjectById( Review.class, review.getId() );
    }

    private static String text( Version version ) throws java.io.IOException
    {
        return new String( version.getContent(), StandardCharsets.UTF_8 );
    }

    @Test
    void attachesACommitWithItsFiles() throws Exception
    {
        final File repository = Files.createTempDirectory( "repo" ).toFile();
        git( repository, "init", "-q" );
        Files.write( new File( repository, "a.txt" ).toPath(), "one\n".getBytes( StandardCharsets.UTF_8 ) );
        Files.write( new File( repository, "b.txt" ).toPath(), "two\n".getBytes( StandardCharsets.UTF_8 ) );
        git( repository, "add", "." );
        git( repository, "commit", "-q", "-m", "First files" );

        // HEAD resolves to the single commit, so the review has exactly one changelist.
        final Changelist changelist = attach( GitSystem.INSTANCE, options -> options.setGitRepository( repository ), "HEAD" ).getChangelists().get( 0 );
        assertEquals( "First files", changelist.getComment() );
        // A TreeMap orders the files by path, which gives the fixed toString compared below.
        final Map<String, String> files = new TreeMap<String, String>();
        for ( Version version : changelist.getVersions() )
            files.put( version.getFilePath(), text( version ) );
        assertEquals( "{a.txt=one\n, b.txt=two\n}", files.toString() );
    }

    /** A merge commit brings the files of the merged branch, compared with its first parent. */
    @Test
    void attachesAMergeCommitWithTheFilesItBringsToItsFirstParent() throws Exception
    {
        final File repository = Files.createTempDirectory( "repo" ).toFile();
        git( repository, "init", "-q" );
        // The loop commits a.txt on the first branch, branches to side for b.txt, and returns with
        // "checkout -" to the first branch for c.txt. Each file's content is its own name.
        for ( String name : Arrays.asList( "a.txt", "b.txt", "c.txt" ) )
        {
            if ( name.equals( "b.txt" ) )
                git( repository, "checkout", "-q", "-b", "side" );
            if ( name.equals( "c.txt" ) )
                git( repository, "checkout", "-q", "-" );
            Files.write( new File( repository, name ).toPath(), name.getBytes( StandardCharsets.UTF_8 ) );
            git( repository, "add", "." );
            git( repository, "commit", "-q", "-m", name );
        }
        // The merge brings side's b.txt onto a first parent that already has a.txt and c.txt, so
        // b.txt is the only file changed against that parent.
        git( repository, "merge", "-q", "--no-edit", "side" );

        final Changelist changelist = attach( GitSystem.INSTANCE, options -> options.setGitRepository( repository ), "HEAD" ).getChangelists().get( 0 );
        assertEquals( 1, changelist.getVersions().size() );
        assertEquals( "b.txt", text( changelist.getVersions().get( 0 ) ) );
    }

    /** Commits that edit a file: each is compared with the file before it, the later one with the earlier one the review holds. */
    @Test
    void attachedCommitsAreComparedWithTheFileBeforeThem() throws Exception
    {
        final File repository = Files.createTempDirectory( "repo" ).toFile();
        git( repository, "init", "-q" );
        for ( String text : Arrays.asList( "one", "two", "three" ) )
        {
            Files.write( new File( repository, "hello.txt" ).toPath(), ( text + "\n" ).getBytes( StandardCharsets.UTF_8 ) );
            git( repository, "add", "." );
            git( repository, "commit", "-q", "-m", text );
        }

        // HEAD~ is the "two" commit and HEAD the "three" commit, and the changelists follow the
        // order of the ids.
        final Review review = attach( GitSystem.INSTANCE, options -> options.setGitRepository( repository ), "HEAD~", "HEAD" );
        final Version second = review.getChangelists().get( 0 ).getVersions().get( 0 );
        final Version third = review.getChangelists().get( 1 ).getVersions().get( 0 );
        assertEquals( ChangeType.MODIFIED, second.getChangeType() );
        // The first attached commit's base is the "one" commit, which is not in the review, so its
        // content is fetched from the repository.
        assertEquals( "one\n", text( second.getPreviousVersion() ) );
        // The later commit builds on the very version the earlier changelist stored, not on a new
        // copy fetched from the repository.
        assertEquals( second, third.getPreviousVersion() );
        assertEquals( "three\n", text( third ) );
        // the file view's diff of the first attached commit: the changed line against the file before it
        final String html = servlet.getTextDiff( review.getId(), second.getId(), second.getPreviousVersion().getId(), DiffOrientation.SIDE_BY_SIDE, null,
                                                 false, false, false, false, DisplayOrder.AFTER_ON_RIGHT, 1, false, 4, false ).getHtml().getSafeHtml().asString();
        // The whole HTML is the failure message, so a failing run shows what the diff produced.
        assertTrue( html.contains( "<tbody class=\"changeSection\">" ) && html.contains( "one" ) && html.contains( "two" ), html );
    }

    /** The server of an attached changelist is the configuration's, also after the mappings are worked out again. */
    @Test
    void attachedChangelistsServerIsMappedToItsConfiguration() throws Exception
    {
        final File repository = Files.createTempDirectory( "repo" ).toFile();
        git( repository, "init", "-q" );
        Files.write( new File( repository, "a.txt" ).toPath(), "one\n".getBytes( StandardCharsets.UTF_8 ) );
        git( repository, "add", "." );
        git( repository, "commit", "-q", "-m", "First file" );

        final Scm scm = attach( GitSystem.INSTANCE, options -> options.setGitRepository( repository ), "HEAD" ).getChangelists().get( 0 ).getScm();
        // The only configuration this test made is found by system, with null as the second
        // filter.
        final ScmConfig config = engine.scmConfigsFind( GitSystem.INSTANCE, null ).get( 0 );
        assertTrue( scm.isAssociatedWith( config ) );
        // The association has to hold both straight after the attach and after all mappings are
        // computed again from the stored data.
        ScmConfig.recalculateScmConfigMappings( engine );
        assertTrue( engine.scmFind( GitSystem.INSTANCE ).get( 0 ).isAssociatedWith( config ) );
    }

    /** A pending Perforce change (p4 tells no commit for it) is attached as the uploader's. */
    @Test
    void attachesAPendingChange() throws Exception
    {
        final Path p4 = Files.createTempFile( "p4", ".sh" );
        // The script answers info with a server address, describe with a pending change whose user
        // differs from the uploader, and print with the file text. Any other p4 command prints to
        // stderr and exits 1, so an unexpected call shows up as a failure.
        Files.write( p4, ( "#!/bin/sh\ncase \"$*\" in\n*info*) echo '... serverAddress localhost:1666';;\n"
                           + "*describe*) printf '... change 7\\n... user bob\\n... time 1700000000\\n... desc In progress\\n"
                           + "... status pending\\n... depotFile0 //depot/a.txt\\n... action0 edit\\n... rev0 1\\n';;\n"
                           + "*print*) echo one;;\n*) echo \"unknown: $*\" >&2; exit 1;;\nesac\n" ).getBytes( StandardCharsets.UTF_8 ) );
        // Without the execute bit the configured p4 executable could not be started.
        assertTrue( p4.toFile().setExecutable( true ) );

        final Changelist changelist = attach( PerforceSystem.INSTANCE, options ->
        {
            options.setP4Exe( p4.toString() );
            // The port matches the serverAddress that the script's info reply gives.
            options.setP4Port( "localhost:1666" );
        }, "7" ).getChangelists().get( 0 );
        // The changelist is credited to the uploader, not to the user named in the describe reply.
        assertEquals( "alice", changelist.getAuthor() );
        assertEquals( "In progress", changelist.getComment() );
        assertEquals( "//depot/a.txt", changelist.getVersions().get( 0 ).getFilePath() );
    }
}
