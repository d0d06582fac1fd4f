/*
 * Builds a plain-text unified diff of a review. doGet first settles access, producing either a
 * reason to refuse or a list of before/after version pairs: one pair from diffversionids, or one
 * per file from the review's most recent versions with their previous versions. Any reason ends in
 * 403 with that reason as the message; otherwise each pair is diffed line by line through lines()
 * and written as an attachment named after the review id.
 */
package com.welvitro.ccollab.rpc;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang3.math.NumberUtils;

import com.github.difflib.DiffUtils;
import com.github.difflib.UnifiedDiffUtils;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.ChangeType;

/**
 * Serves the changes of a review as a unified diff, the review summary's "Download diff"
 * ({@code diff?context=10&reviewid=}): each file's latest version against the one before it, with
 * the lines of context asked for; with {@code diffversionids=before,after} the changes between two
 * versions of a file.
 */
public class ReviewDiffServlet extends HttpServlet {
  private static final long serialVersionUID = 1L;

  @Override
  protected void doGet(HttpServletRequest request, HttpServletResponse response) throws IOException {
    CollabReusable.init(request);
    final Engine engine = CollabReusable.getEngine(request);
    // A missing or non-numeric reviewid becomes 0 through toInt.
    final Review review = engine.loadEngineObjectById(Review.class, NumberUtils.toInt(request.getParameter("reviewid"), 0));
    String whyNot = review == null ? "error: invalid review" : review.whyIsNotAllowedToAccessContent(CollabReusable.getCurrentUser());
    final List<Version[]> pairs = new ArrayList<Version[]>();
    final String versionIds = request.getParameter("diffversionids");
    if (whyNot == null && versionIds != null) {
      // For diffversionids=12,34, version 12 is before and 34 is after; a single id such as 12
      // leaves after null and gives "error: invalid versions".
      final String[] ids = versionIds.split(",");
      final Version before = engine.loadEngineObjectById(Version.class, NumberUtils.toInt(ids[0], 0));
      final Version after = ids.length < 2 ? null : engine.loadEngineObjectById(Version.class, NumberUtils.toInt(ids[1], 0));
      // The after version is checked first, so when both are refused the message is the after
      // version's reason.
      whyNot = before == null || after == null ? "error: invalid versions" : CollabUtils.getWhyNotAllowedToAccessVersionContent(after, request);
      if (whyNot == null)
        whyNot = CollabUtils.getWhyNotAllowedToAccessVersionContent(before, request);
      pairs.add(new Version[] { before, after });
    } else if (whyNot == null) {
      for (Version latest : review.getMostRecentVersions())
        pairs.add(new Version[] { latest.getPreviousVersion(), latest });
    }
    if (whyNot != null) {
      response.sendError(HttpServletResponse.SC_FORBIDDEN, whyNot);
      return;
    }
    // Defaults to 3 lines of context when the parameter is absent or not a number; context=10
    // gives ten lines each side of a change.
    final int context = NumberUtils.toInt(request.getParameter("context"), 3);
    response.setContentType("text/plain;charset=UTF-8");
    response.setHeader("Content-Disposition", "attachment; filename=\"review-" + review.getId() + ".diff\"");
    final PrintWriter out = response.getWriter();
    for (Version[] pair : pairs) {
      final List<String> before = lines(pair[0]);
      final List<String> after = lines(pair[1]);
      final String path = pair[1].getFilePath();
      // A pair with no before version is written with /dev/null as the old file name, and lines()
      // gives it an empty list, so every line shows as added.
      for (String line : UnifiedDiffUtils.generateUnifiedDiff(pair[0] == null ? "/dev/null" : path, path, before, DiffUtils.diff(before, after), context))
        out.println(line);
    }
  }

  /** The lines of a text version; none for no version, a deleted file, or content that is not stored text. */
  private static List<String> lines(Version version) throws IOException {
    if (version == null || version.getChangeType() == ChangeType.DELETED || !version.isContentAvailable() || version.isDocument()
        || version.isSpreadsheet() || version.isImage() || version.isBinary())
      return new ArrayList<String>();
    return Arrays.asList(version.getContentAsLines());
  }
}
