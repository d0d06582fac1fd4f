/*
 * Links file names and paths in review text to a file view of the review, using a ReviewFilePlace
 * history token and an onclick script that calls a global JavaScript function registered at class
 * load. Ordinary text is matched case-insensitively against the lower-cased base names of the
 * review's files and resolved to each file's latest version. A new-versions-uploaded message is
 * matched against full paths instead, and its version is chosen by the changelist named in the
 * message's first parentheses. Instances come only from create.
 */
package com.welvitro.ccollab.webclient.common.linkify;

import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.google.common.collect.Maps;
import com.google.gwt.core.client.GWT;
import com.google.gwt.regexp.shared.MatchResult;
import com.google.gwt.regexp.shared.RegExp;
import com.google.gwt.safehtml.shared.SafeUri;
import com.google.gwt.safehtml.shared.UriUtils;
import com.google.gwt.user.client.Event;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.unversioned.impl.FileModifications;
import com.welvitro.ccollab.webclient.AppPlaceHistoryMapper;
import com.welvitro.ccollab.webclient.common.WebClientUtils;
import com.welvitro.ccollab.webclient.common.WindowBridgeHyperlink;
import com.welvitro.ccollab.webclient.place.ReviewFilePlace;
import com.welvitro.collections.IncrementalPathTreeBuilder;

import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.logging.Logger;
import java.util.stream.Collectors;

public class FileLinkFactory extends AbstractRegexLinkFactory {

    private static final Logger LOGGER = Logger.getLogger(FileLinkFactory.class.getName());

    /**
     * Prefixing the permutation strong name gives each compiled permutation its own global
     * function name.
     */
    private static final String ONCLICK_FUNCTION_NAME = GWT.getPermutationStrongName() +
            "_FileLinkFactory_onClick";

    static {
        // Registration needs the browser window, so it is skipped when the class loads outside the
        // client.
        if (GWT.isClient()) {
            registerOnClick(ONCLICK_FUNCTION_NAME);
        }
    }

    /**
     * Used with String.matches, so the whole text must match. It must start with the marker, group
     * 1 takes the parenthesised part, and the rest may span lines.
     */
    private static final String newVersionsUploadedRegex = "\\*\\* New versions uploaded \\((.*)\\)((.|\\n)*)";
    private static final String ONLY_DIGITS = "\\d+";
    private final int reviewId;
    private final Map<String, Integer> fileNameToLastVersionId;
    private final Map<String, FileModifications> pathToFileModifications;
    private final RegExp filesPathsRegex;
    private final AppPlaceHistoryMapper placeHistoryMapper;

    private FileLinkFactory(String filesNamesRegex, String filesPathsRegex, int reviewId,
                            Map<String, Integer> fileNameToLastVersionId,
                            Map<String, FileModifications> pathToFileModifications,
                            AppPlaceHistoryMapper placeHistoryMapper) {
        super(filesNamesRegex, false);
        // Null when create had no path map, which turns off the path mode in findLink.
        this.filesPathsRegex = Objects.nonNull(filesPathsRegex) ? RegExp.compile(filesPathsRegex, "mi") : null;
        this.pathToFileModifications = pathToFileModifications;
        this.reviewId = reviewId;
        this.fileNameToLastVersionId = fileNameToLastVersionId;
        this.placeHistoryMapper = placeHistoryMapper;
    }

    /**
     * Works on the substring for the given range, so the returned offsets are relative to that
     * substring. The path mode runs only when a path pattern exists and the full text is a
     * new-versions message; otherwise file names are matched through the base class.
     */
    LinkRangeSpec findLink(LinkifiedText.Range range, String text) {
        String textWithLinkifiedFile = range.subString(text);

        if (!Objects.isNull(filesPathsRegex) && text.matches(newVersionsUploadedRegex)) {
            MatchResult matcher = filesPathsRegex.exec(textWithLinkifiedFile);
            if (Objects.isNull(matcher)) {
                return null;
            }
            String path = matcher.getGroup(1);
            // A path with no version for the message's changelist gives no link, and no name match
            // is attempted.
            Integer fileVersionId = getFileVersionId(path, text);
            if (Objects.isNull(fileVersionId)) {
                return null;
            }
            final int startOffset = matcher.getIndex();
            final int endOffset = startOffset + matcher.getGroup(0).length();
            final String targetHistoryToken = placeHistoryMapper.getToken(new ReviewFilePlace(reviewId,
                    fileVersionId, OverallLocator.INSTANCE, false));
            final SafeUri href = UriUtils.fromString("#" + targetHistoryToken);
            final String tooltip = getTooltip(matcher);
            // arguments[0] is the event passed to the inline handler; window.event covers browsers
            // that pass none.
            final String onClick = "window['" + ONCLICK_FUNCTION_NAME + "']('" + targetHistoryToken + "'," +
                    "arguments[0] || window.event);";
            return new LinkRangeSpec(startOffset, endOffset, href, tooltip, onClick, isExternal());
        }

        return super.findLink(textWithLinkifiedFile);
    }

    private Integer getFileVersionId(MatchResult matcher) {
        String match = matcher.getGroup(1);
        // Keys are lower-cased base names and the name pattern is case-insensitive, so the match
        // is lower-cased before lookup.
        int versionId = fileNameToLastVersionId.get(match.toLowerCase());
        LOGGER.fine("Linkifying '" + match + "' to " + versionId);
        return versionId;
    }

    private Integer getFileVersionId(String filePath, String text) {
        // The changelist identifier is the text between the first ( and the first ) of the
        // message; for ** New versions uploaded (1234) it is 1234.
        int beforeChangelist = text.indexOf("(") + 1;
        int afterChangelist = text.indexOf(")");
        String changelistIdentifier = text.substring(beforeChangelist, afterChangelist);
        FileModifications fileModifications = pathToFileModifications.get(filePath);
        // Tries the changelist hash first. Only if that fails and the identifier is all digits
        // does it try the numeric changelist id. An unknown path yields null.
        Integer versionId = Objects.isNull(fileModifications) ? null :
                fileModifications.getVersionByChangelistHash(changelistIdentifier);
        if (Objects.isNull(versionId) && !Objects.isNull(fileModifications) && changelistIdentifier.matches(ONLY_DIGITS)) {
            versionId = fileModifications.getVersionByChangelistId(Integer.valueOf(changelistIdentifier));
        }
        return versionId;
    }

    @Override
    protected SafeUri getHref(MatchResult matcher) {
        return UriUtils.fromString("#" + getTargetHistoryToken(matcher));
    }

    @Override
    protected String getOnClick(MatchResult matcher) {
        return "window['" + ONCLICK_FUNCTION_NAME + "']('" + getTargetHistoryToken(matcher) + "'," +
                "arguments[0] || window.event);";
    }

    private String getTargetHistoryToken(MatchResult matcher) {
        return placeHistoryMapper.getToken(new ReviewFilePlace(reviewId,
                getFileVersionId(matcher), OverallLocator.INSTANCE, false));
    }

    @Override
    protected String getTooltip(MatchResult matcher) {
        // Group 1 is the outer group from getFilesRegex, so the tooltip shows the name as written
        // in the text, e.g. Open Foo.java.
        return "Open " + matcher.getGroup(1);
    }

    @Override
    protected boolean isExternal() {
        return false;
    }

    /**
     * JSNI: stores the static onClick method on the host window under the given name, so the
     * onclick strings can reach it.
     */
    private static native void registerOnClick(String functionName) /*-{
        $wnd[functionName] = @com.welvitro.ccollab.webclient.common.linkify.FileLinkFactory::onClick(Ljava/lang/String;Lcom/google/gwt/user/client/Event;);
    }-*/;

    @SuppressWarnings("unused") // Called from JavaScript
    private static void onClick(String targetHistoryToken, Event clickEvent) {
        WindowBridgeHyperlink.onClick(targetHistoryToken, clickEvent);
    }

    /**
     * src/a/Foo.java gives foo.java. A path that ends in a separator, or has none, is returned
     * whole but lower-cased.
     */
    private static String getName(String path) {
        int separatorIndex = IncrementalPathTreeBuilder.PATH_SEPARATOR_MATCHER.lastIndexIn(path);
        String name;
        if (separatorIndex >= 0) {
            if (separatorIndex + 1 < path.length()) {
                name = path.substring(separatorIndex + 1);
            } else {
                name = path;
            }
        } else {
            name = path;
        }

        return name.toLowerCase();
    }

    public static FileLinkFactory create(int reviewId,
                                         Map<String, FileModifications> pathToFileModifications,
                                         Map<String, Integer> pathToLastVersionId, AppPlaceHistoryMapper placeHistoryMapper) {
        // Without a version map, each path maps to the latest version from its file modifications,
        // which must then be non-null.
        if (Objects.isNull(pathToLastVersionId)) {
            pathToLastVersionId = getPathsToLastVersionId(pathToFileModifications);
        }
        // Files that share a base name collapse into one key, keeping whichever path the map
        // iteration reaches last.
        Map<String, Integer> fileNameToLastVersionId = getFileNameToLastVersionId(pathToLastVersionId);
        if (pathToLastVersionId.isEmpty()) {
            // With no files, a^ serves as a pattern that never matches, since ^ cannot follow a
            // letter even in multiline mode, and the path mode stays off.
            return new FileLinkFactory("a^", null, reviewId, pathToLastVersionId,
                    pathToFileModifications, placeHistoryMapper);
        }
        String filesNamesRegex = getFilesRegex(Lists.newArrayList(fileNameToLastVersionId.keySet()));
        String filesPathsRegex = Objects.nonNull(pathToFileModifications) ?
                getFilesRegex(Lists.newArrayList(pathToFileModifications.keySet())) : null;

        return new FileLinkFactory(filesNamesRegex, filesPathsRegex, reviewId,
                fileNameToLastVersionId, pathToFileModifications, placeHistoryMapper);
    }

    /**
     * Descending order puts main.cpp before main.c, so the alternation tries the longer name
     * first; otherwise main.c would match inside main.cpp. The lookahead rejects a match followed
     * by a dot. Sorting reorders the given list, and create always passes a fresh copy.
     */
    private static String getFilesRegex(List<String> files) {
        Collections.sort(files);
        Collections.reverse(files);

        String lookAhead = "(?![\\.])";
        String regex = Joiner.on('|').join(files.stream().map(path -> WebClientUtils
                .escapeRegexLiteral(path) + lookAhead).collect(Collectors.toList()));

        return "(" + regex + ")";
    }

    private static Map<String, Integer> getPathsToLastVersionId(Map<String, FileModifications> pathToFileModifications) {
        Map<String, Integer> pathsToLastVersionIds = Maps.newHashMapWithExpectedSize(pathToFileModifications.size());
        pathToFileModifications.keySet().forEach(path -> {
            Integer integer = pathsToLastVersionIds
                    .put(path, pathToFileModifications.get(path).getLatestVersionId());
        });
        return pathsToLastVersionIds;
    }

    private static Map<String, Integer> getFileNameToLastVersionId(Map<String, Integer> pathToLastVersionId) {
        Map<String, Integer> nameVersionId = Maps.newHashMapWithExpectedSize(pathToLastVersionId.size());
        for (Map.Entry<String, Integer> entry : pathToLastVersionId.entrySet()) {
            String path = entry.getKey();
            String name = getName(path);
            nameVersionId.put(name, entry.getValue());
        }
        return nameVersionId;
    }
}
