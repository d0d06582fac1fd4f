/*
 * Answers the client-configuration queries for one repository URL by running svn info, status and
 * log through the shared command-line client and reading their XML with DOM lookups. getRoot
 * resolves the repository root with a fresh svn info on every call, and version paths are kept
 * relative to that root so SubversionVersion can rebuild full URLs. Working-copy questions pass
 * local paths to svn, except getLocalChangelists, which relies on the process's current folder. No
 * state is held beyond the client, URL and user.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.ScmConnectionParameters;
import com.welvitro.scm.impl.common.ScmLocalCheckout;

import java.io.File;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * One Subversion repository, reached through its URL.
 */
final class SubversionRepository implements IScmClientConfiguration {
    private static final Log log = LogFactory.getLog(SubversionRepository.class);

    private final SubversionCommandLineClient svn;
    private final String url;
    private final String user;

    SubversionRepository(SubversionCommandLineClient svn, String url, String user) {
        this.svn = svn;
        this.url = url;
        this.user = user;
    }

    /**
     * Searches all descendants, not only direct children, and returns the first match's text; null
     * when the tag is absent.
     */
    static String text(Element parent, String tag) {
        NodeList nodes = parent.getElementsByTagName(tag);
        return nodes.getLength() == 0 ? null : nodes.item(0).getTextContent();
    }

    private Element info(String target) throws ScmCommunicationException {
        // Only the first entry is read; when svn fails for the target, runXml throws before this
        // lookup.
        return (Element) svn.runXml("info", "--xml", target).getElementsByTagName("entry").item(0);
    }

    /**
     * The repository root URL, without a trailing slash.
     */
    String getRoot() throws ScmCommunicationException {
        // Dropping the trailing slash lets callers append paths that start with "/".
        return StringUtils.removeEnd(text(info(url), "root"), "/");
    }

    SubversionCommandLineClient getClient() {
        return svn;
    }

    @Override
    public String getDisplayableConfiguration() {
        return "Subversion repository " + url;
    }

    @Override
    public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout,
        IScmVersion version, IScmChangelist atomicChange) throws ScmCommunicationException {
        // The connection parameters are the root URL alone, whatever checkout, version or change
        // is asked about; each call costs one svn info.
        return ScmConnectionParameters.fromList(Collections.singletonList(getRoot()));
    }

    @Override
    public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException {
        Element entry = info(url);
        String status = "Subversion repository " + text(entry, "root") + " (" + text(entry, "uuid") + ") at revision " + entry.getAttribute("revision");
        log.info(status);
        monitor.subTask(status);
    }

    @Override
    public String getUserName() {
        return user;
    }

    /**
     * @return the file with its working-copy version; no base version for a file not under version control
     */
    @Override
    public IScmLocalCheckout getLocalCheckout(File path, IProgressMonitor monitor) throws ScmCommunicationException {
        Document doc = svn.runXmlOrNull("info", "--xml", path.getAbsolutePath());
        if (doc == null)
            return new ScmLocalCheckout(path, null);
        Element entry = (Element) doc.getElementsByTagName("entry").item(0);
        String relative = text(entry, "relative-url");
        // A file scheduled for addition has no committed version to start from, so it gets no base
        // version, the same as an unversioned file.
        boolean added = "add".equals(text(entry, "schedule"));
        return new ScmLocalCheckout(path, added ? null
                : new SubversionVersion(this, relative.substring(1), entry.getAttribute("revision"), false));
    }

    /**
     * @param versionSpec the path in the repository (from its root, e.g. "/trunk/a.txt") and a revision
     */
    @Override
    public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor) throws ScmCommunicationException {
        // Adds a leading slash when it is missing, so "trunk/a.txt" and "/trunk/a.txt" name the
        // same file.
        String path = versionSpec.get(0).startsWith("/") ? versionSpec.get(0) : "/" + versionSpec.get(0);
        // The @ peg names the path as it was in that revision; an svn error exit (no such path or
        // revision) makes doc null.
        Document doc = svn.runXmlOrNull("info", "--xml", getRoot() + path + "@" + versionSpec.get(1));
        if (doc == null)
            return null;
        // The revision stored is the one svn info reports for the entry, so a keyword such as HEAD
        // is kept as a number.
        return new SubversionVersion(this, path, ((Element) doc.getElementsByTagName("entry").item(0)).getAttribute("revision"), false);
    }

    /**
     * The changed, added, deleted and unversioned files below the working-copy directory.
     */
    @Override
    public List<IScmLocalCheckout> getModifiedFiles(File directory, IProgressMonitor monitor) throws ScmCommunicationException {
        return checkouts(svn.runXml("status", "--xml", directory.getAbsolutePath()).getDocumentElement(), monitor);
    }

    private List<IScmLocalCheckout> checkouts(Element parent, IProgressMonitor monitor) throws ScmCommunicationException {
        List<IScmLocalCheckout> result = new ArrayList<IScmLocalCheckout>();
        // getElementsByTagName searches the whole subtree, so a status root covers every entry,
        // while a changelist element covers only that changelist's entries.
        NodeList entries = parent.getElementsByTagName("entry");
        for (int i = 0; i < entries.getLength(); i++) {
            Element entry = (Element) entries.item(i);
            Element status = (Element) entry.getElementsByTagName("wc-status").item(0);
            String item = status.getAttribute("item");
            // Unchanged, external and ignored items are left out; every other state, such as
            // modified, added, deleted, unversioned or missing, is kept.
            if ("normal".equals(item) || "external".equals(item) || "ignored".equals(item))
                continue;
            File file = new File(entry.getAttribute("path"));
            // Only existing directories are skipped; a deleted or missing file fails isDirectory
            // and is kept. Each kept file costs its own svn info through getLocalCheckout.
            if (!file.isDirectory())
                result.add(getLocalCheckout(file, monitor));
        }
        return result;
    }

    /**
     * The svn changelists of the working copy in the current folder; none when it is not a working copy.
     */
    @Override
    public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException {
        // With no path given, svn reports on the process's current folder.
        Document doc = svn.runXmlOrNull("status", "--xml");
        if (doc == null)
            return new IScmChangelist[0];
        // Keyed by name in first-seen order; a name repeated in the output replaces the earlier
        // changelist but keeps its position.
        Map<String, IScmChangelist> result = new LinkedHashMap<String, IScmChangelist>();
        NodeList lists = doc.getElementsByTagName("changelist");
        for (int i = 0; i < lists.getLength(); i++) {
            Element list = (Element) lists.item(i);
            String name = list.getAttribute("name");
            result.put(name, new SubversionChangelist(this, name, checkouts(list, monitor)));
        }
        return result.values().toArray(new IScmChangelist[result.size()]);
    }

    /**
     * @param id a revision number
     * @throws ScmCommunicationException when the repository has no such revision
     */
    @Override
    public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException {
        // Logging against the root URL lists paths changed anywhere in the revision; -v adds the
        // changed paths.
        Element entry = (Element) svn.runXml("log", "--xml", "-v", "-r", id, getRoot()).getElementsByTagName("logentry").item(0);
        // A log with no entry for the revision reaches here as null; an svn error exit makes
        // runXml throw first.
        if (entry == null)
            throw new ScmCommunicationException("No revision " + id + " in " + url);
        String revision = entry.getAttribute("revision");
        List<IScmVersion> versions = new ArrayList<IScmVersion>();
        NodeList paths = entry.getElementsByTagName("path");
        for (int i = 0; i < paths.getLength(); i++) {
            Element path = (Element) paths.item(i);
            // Directories are left out; a path with action D becomes a deleted version, whose
            // content is never fetched.
            if (!"dir".equals(path.getAttribute("kind")))
                versions.add(new SubversionVersion(this, path.getTextContent(), revision, "D".equals(path.getAttribute("action"))));
        }
        String date = text(entry, "date");
        return new SubversionChangelist(this, revision, text(entry, "author"),
                date == null ? null : Date.from(Instant.parse(date)), StringUtils.defaultString(text(entry, "msg")), versions);
    }

    @Override
    public IScmSystem getScmSystem() {
        return SubversionSystem.INSTANCE;
    }
}
