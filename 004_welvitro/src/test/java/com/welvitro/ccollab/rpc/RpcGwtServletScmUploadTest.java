package com.welvitro.ccollab.rpc;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.lang.reflect.Proxy;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineTestAccess;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.ScmConfigTemplate;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.jsonrpc.impl.common.CollabJSON7001;
import com.welvitro.scm.impl.git.GitSystem;

/**
 * The materials section's attach from a server's version control configuration: a commit of a
 * git repository made here, through the servlet with the engine and user on the request's thread.
 */
class RpcGwtServletScmUploadTest
{
    private static void git( File repository, String... args ) throws Exception
    {
        final ArrayList<String> command = new ArrayList<String>( Arrays.asList( "git", "-C", repository.getPath(), "-c", "user.name=Erin",
                                                                               "-c", "user.email=erin@localhost" ) );
        command.addAll( Arrays.asList( args ) );
        assertEquals( 0, new ProcessBuilder( command ).inheritIO().start().waitFor() );
    }

    @AfterEach
    void tearDown() throws Exception
    {
        RpcGwtServletReviewSummaryTest.threadEngine().remove();
        CollabReusable.setCurrentUser( null );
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

        final Engine engine = EngineTestAccess.withContentStore().acquire();
        RpcGwtServletReviewSummaryTest.threadEngine().set( engine );
        final User alice = engine.userCreate( "alice" );
        alice.save( true );
        CollabReusable.setCurrentUser( alice );
        final Review review = engine.loadEngineObjectById( Review.class, new CollabJSON7001( engine, alice ).createReview( "alice" ) );
        final ScmConfigTemplate template = ScmConfigTemplate.loadInstance( GitSystem.INSTANCE, engine );
        template.getConfiguration().setGitExe( "git" );
        template.save( true );
        final ScmConfig config = engine.scmConfigCreate( GitSystem.INSTANCE );
        config.setTitle( "Repository" );
        config.getConfiguration().setGitRepository( repository );
        config.setAllowAttachFromServer( true );
        config.save( true );
        final RpcGwtServlet servlet = new RpcGwtServlet()
        {
            {
                perThreadRequest = new ThreadLocal<HttpServletRequest>();
                perThreadRequest.set( (HttpServletRequest) Proxy.newProxyInstance( getClass().getClassLoader(), new Class<?>[] { HttpServletRequest.class },
                                                                                 ( proxy, method, args ) -> null ) );
            }
        };
        servlet.participantAssign( review.getId(), alice.getId(), "author" );

        servlet.uploadCheckedInChangelists( review.getId(), config.getId(), new ArrayList<String>( Collections.singletonList( "HEAD" ) ) );

        final Changelist changelist = engine.loadEngineObjectById( Review.class, review.getId() ).getChangelists().get( 0 );
        assertEquals( "First files", changelist.getComment() );
        final Map<String, String> files = new TreeMap<String, String>();
        for ( Version version : changelist.getVersions() )
            files.put( version.getFilePath(), new String( version.getContent(), StandardCharsets.UTF_8 ) );
        assertEquals( "{a.txt=one\n, b.txt=two\n}", files.toString() );
    }
}
