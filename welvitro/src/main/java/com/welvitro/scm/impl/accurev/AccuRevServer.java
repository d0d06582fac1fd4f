/*
 * Serves one AccuRev depot by running the accurev command line, with -H naming the server on every
 * call. Structured answers come from the XML output (-fx), which xml() parses into elements. Text
 * answers come from "accurev info", which info() splits into name and value pairs. Versions are
 * built lazily: each one holds a closure that runs "accurev cat" only when its content is asked
 * for. getVersion uses that closure to test whether a version exists. Workspace queries run in the
 * folder the file is in, so accurev can find the workspace from there.
 */
package com.welvitro.scm.impl.accurev;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.ScmChangelist;
import com.welvitro.scm.impl.common.ScmCommand;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmLocalCheckout;
import com.welvitro.scm.impl.common.ScmVersion;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * One depot of an AccuRev server, reached by running accurev with -H and -p; local files are read
 * from the workspace they are in.
 */
final class AccuRevServer implements IScmClientConfiguration {
    private static final Log log = LogFactory.getLog(AccuRevServer.class);

    /**
     * exe is the command to run, which is "accurev" unless the options name another one. server is
     * the host:port given with -H. depot is given with -p to the commands that need it.
     */
    private final String exe;
    private final String server;
    private final String depot;

    AccuRevServer(String exe, String server, String depot) {
        this.exe = exe;
        this.server = server;
        this.depot = depot;
    }

    /** Runs accurev with the arguments in the folder (the current one when null). */
    byte[] run(File folder, String... args) throws ScmCommunicationException {
        // The list is sized for the executable plus all arguments, and the executable goes first
        // because ProcessBuilder-style command lists expect the program in the first slot.
        List<String> command = new ArrayList<String>(args.length + 1);
        command.add(exe);
        command.addAll(Arrays.asList(args));
        return ScmCommand.run(command, folder, null, null);
    }

    /** The elements of the tag in the XML output ("-fx") of the command. */
    private List<Element> xml(File folder, String tag, String... args) throws ScmCommunicationException {
        try {
            // The whole output is parsed as one XML document, and every element with the tag is
            // collected in document order, at any depth.
            NodeList nodes = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(run(folder, args)))
                    .getElementsByTagName(tag);
            List<Element> elements = new ArrayList<Element>();
            for (int i = 0; i < nodes.getLength(); i++)
                elements.add((Element) nodes.item(i));
            return elements;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            // args[0] is the accurev subcommand (such as "stat" or "hist"), so the message names
            // the command that gave unreadable output.
            throw new ScmCommunicationException("Unreadable output of accurev " + args[0] + ": " + e.getMessage(), e);
        }
    }

    /** A "Name:  value" line of "accurev info". */
    private String info(File folder, String name) throws ScmCommunicationException {
        // Runs "accurev info" again on every call. The name is the part before the first colon,
        // and the value is everything after that colon, so a line "Top:  C:\ws" gives the name
        // "Top" and the value "C:\ws". If no line has that name, the result is null.
        for (String line : ScmCommand.text(run(folder, "info", "-H", server)).split("\r?\n"))
            if (StringUtils.substringBefore(line, ":").trim().equals(name))
                return StringUtils.substringAfter(line, ":").trim();
        return null;
    }

    @Override
    public String getDisplayableConfiguration() {
        return "AccuRev server " + server + ", depot " + depot;
    }

    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout, IScmVersion version, IScmChangelist atomicChange) {
        // Every file, version and changelist gets the same values, because one instance serves
        // exactly one server and depot.
        return ScmConnectionParameters.fromList(Arrays.asList(server, depot));
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        // Runs accurev info twice, once for the server time and once for the principal. A failure
        // in either one aborts logStatus.
        String status = "AccuRev server " + server + " (server time " + info(null, "Server time") + "); principal " + info(null, "Principal")
                + "; depot " + depot;
        log.info(status);
        monitor.subTask(status);
    }

    /** The principal the server knows this host's login as. */
    @Override
    public String getUserName() {
        // A communication failure becomes null, so callers get no user name rather than an
        // exception.
        try {
            return info(null, "Principal");
        } catch (ScmCommunicationException e) {
            return null;
        }
    }

    private ScmVersion version(String path, String version, boolean deleted) {
        // The closure reads the name and path back from the ScmVersion it is given and runs
        // "accurev cat" in the current folder. No workspace is needed, because the server and
        // depot are named explicitly.
        return new ScmVersion(path, version, deleted, v -> run(null, "cat", "-H", server, "-p", depot, "-v", v.getScmVersionName(), v.getScmPath()));
    }

    /** The workspace version an element status names; none for a file that is no element. */
    private IScmVersion version(Element element) {
        String real = element.getAttribute("Real");
        // An external file (not under version control) or an element without a Real version has no
        // base version. Both cases return null, as for a locally added file.
        if (element.getAttribute("status").contains("(external)") || real.isEmpty())
            return null;
        // The location attribute is the depot path, such as "/./dir/file", and Real is the
        // workspace's real version, such as "4/2".
        return version(element.getAttribute("location"), real, false);
    }

    /** The version the workspace has of the file ("accurev stat"). */
    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        // Runs in the file's parent folder so accurev resolves the workspace around it. Only the
        // first element returned is used. An empty answer gives a checkout with no base version.
        List<Element> elements = xml(path.getAbsoluteFile().getParentFile(), "element", "stat", "-H", server, "-fx", path.getAbsolutePath());
        return new ScmLocalCheckout(path, elements.isEmpty() ? null : version(elements.get(0)));
    }

    /** The modified and the external files of the workspace below the directory. */
    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        // Top is the workspace root reported by accurev info. It is needed because element
        // locations are relative to it.
        File top = new File(info(directory, "Top"));
        String below = directory.getAbsolutePath() + File.separator;
        List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
        // Runs "stat -m" for modified files and then "stat -x" for external files. An element
        // reported by both runs is added twice.
        for (String which : new String[] { "-m", "-x" }) {
            for (Element element : xml(directory, "element", "stat", "-H", server, "-fx", which)) {
                // The leading "/./" is stripped and the rest is joined to Top. With Top "/ws" and
                // location "/./src/a.c", the result is "/ws/src/a.c".
                File file = new File(top, StringUtils.removeStart(element.getAttribute("location"), "/./"));
                // Keeps only files below the directory. Appending a separator to the prefix stops
                // "/ws/src" from also matching "/ws/src2/x"; for example, with the directory
                // "/ws/src", "/ws/src/a.c" is kept and "/ws/lib/b.c" is dropped.
                if (file.getAbsolutePath().startsWith(below))
                    result.add(new ScmLocalCheckout(file, version(element)));
            }
        }
        return result;
    }

    /** Workspace changes are not changelists here (see {@link AccuRevSystem#supportsLocalAtomicChangelists()}). */
    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) {
        return new IScmChangelist[0];
    }

    /**
     * @param versionSpec the element's depot path ("/./dir/file") and a version ("4/2" or "stream/2")
     * @return null when the element has no such version
     */
    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        // Fetching the content is the existence test. The version is built first and its bytes are
        // read once, only to see whether accurev can produce them.
        ScmVersion version = version(versionSpec.get(0), versionSpec.get(1), false);
        try {
            version.getContent(monitor);
        } catch (ScmCommunicationException e) {
            // An exception with a cause is a failure to run or reach accurev and is passed on. One
            // without a cause is taken as accurev refusing the version, so the method answers
            // null.
            if (e.getCause() != null)
                throw e;
            return null;
        }
        return version;
    }

    /**
     * The transaction as "accurev hist -t" tells it; a defunct transaction removes its elements.
     * @throws ScmCommunicationException when the depot has no such transaction
     */
    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        // Asks the history for exactly one transaction (-t id) in XML. An empty answer means the
        // depot has no such transaction.
        List<Element> transactions = xml(null, "transaction", "hist", "-H", server, "-p", depot, "-t", id, "-fx");
        if (transactions.isEmpty())
            throw new ScmCommunicationException("The AccuRev depot " + depot + " has no transaction " + id);
        Element transaction = transactions.get(0);
        // In a defunct transaction, every version is marked deleted, so callers treat its elements
        // as removed and do not fetch their content.
        boolean defunct = transaction.getAttribute("type").equals("defunct");
        List<IScmVersion> versions = new ArrayList<IScmVersion>();
        NodeList elements = transaction.getElementsByTagName("version");
        for (int i = 0; i < elements.getLength(); i++) {
            Element element = (Element) elements.item(i);
            // The real version is used when present; otherwise the virtual version is used. For
            // example, real "" and virtual "5/3" give "5/3".
            versions.add(version(element.getAttribute("path"), StringUtils.defaultIfEmpty(element.getAttribute("real"), element.getAttribute("virtual")), defunct));
        }
        NodeList comments = transaction.getElementsByTagName("comment");
        // The time attribute is in seconds and Date needs milliseconds, so "1000" becomes 1000000
        // ms. A missing comment element gives an empty description. The changelist has no local
        // checkouts.
        return new ScmChangelist(this, transaction.getAttribute("id"), transaction.getAttribute("user"),
                new Date(Long.parseLong(transaction.getAttribute("time")) * 1000L), comments.getLength() == 0 ? "" : comments.item(0).getTextContent(),
                false, versions, Collections.<IScmLocalCheckout>emptyList());
    }

    @Override
    public IScmSystem getScmSystem() {
        return AccuRevSystem.INSTANCE;
    }
}
