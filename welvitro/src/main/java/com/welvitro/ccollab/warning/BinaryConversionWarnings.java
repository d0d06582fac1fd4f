/*
 * Collects document-conversion warnings for one document and saves them with Java serialization to
 * a "warnings" file in the document's ".aux" folder; later it turns them into system comments on a
 * review. The static writeToFile loads the instance for that file, or creates one, and adds the
 * message keyed by its text. It rewrites the file only when the message is new. addToChat runs on
 * a loaded instance: it builds one comment per warning type through the matching WarningFormatter
 * and posts it to the review's overall conversation unless an identical conversion comment already
 * exists. It then records the review id and saves again, so each review is handled once.
 */
package com.welvitro.ccollab.warning;

import com.google.common.collect.Sets;
import com.google.gwt.thirdparty.guava.common.collect.Lists;
import com.welvitro.ccollab.binary.AsposeViaPdfboxDocxConverterFactory;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Conversation;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.TextFormattingProcessor;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.client.CommentType;
import com.welvitro.ccollab.datamodel.client.OverallLocator;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public  class BinaryConversionWarnings implements Serializable {

  private static final Log LOG = LogFactory.getLog(AsposeViaPdfboxDocxConverterFactory.class);
  private static final String COMMENT_HEADER = "Conversion of the document version \"%s\" was performed with warnings! ";
  public static final String FONT_SUBSTITUTION_WARNING_MESSAGE = "During conversion, document %s ";
  public static final String FONT_FOOTER_WARNING_MESSAGE = "It is recommended that the appropriate fonts be installed on the Collaborator server. Contact your Collaborator system administrator for assistance.";

  public static final String WARNING_FILE_NAME = "warnings";

  // font-substitution warning message contains the part after this string, that is redundant information
  private static final String REDUNDANT_INFO_FROM_DESCRIPTION = "(?= Reason:).*";

  private static final String ONE = "1";
  private static final String TWO = "2";
  private static final String THREE = "3";

  private static final String ST_SUFFIX = "st";
  private static final String ND_SUFFIX = "nd";
  private static final String RD_SUFFIX = "rd";
  private static final String TH_SUFFIX = "th";

  /**
   * Path of the serialized warnings file itself, not of the document; it is saved with the object,
   * so a deserialized instance writes back to the same file.
   */
  private String path;

  /**
   * Warning text mapped to its type; the text is the key, so a repeated message is stored once and
   * keeps the type it first arrived with.
   */
  private Map<String,Type> warningMessages = new HashMap<String, Type>();
  /**
   * Ids of reviews already processed by addToChat, saved with the warnings so a later load does
   * not post the comments again.
   */
  private Set<Integer> affectedReviewsIds = Sets.newHashSet();

  // order of this formatters doesn't matter, because comment text is built according to warning types
  private List<WarningFormatter> warningFormatters = new ArrayList<WarningFormatter>();

  interface WarningFormatter{

    public String format(Map<String, Type> warningMessages,Version version);

    Type getType();
  }

  public enum Type
  {
    FONT,
    PAGE
  }

  public BinaryConversionWarnings(String path){
    warningFormatters.add(new FontWarningFormatter());
    warningFormatters.add(new PageWarningFormatter());
    this.path = path;
  }

  public static BinaryConversionWarnings create(String path){
    return new BinaryConversionWarnings(path);
  }

  /**
   * Writes conversion warning to warning file located in aux folder.
   *
   * @param originalDocumentPath path to local document file
   * @param message conversion warning, which happened with current document
   * @param type - warning type
   */
  public static void writeToFile(String originalDocumentPath, String message, Type type)
  {

    // The document path plus ".aux/" names the folder, e.g. "/data/a.docx" gives
    // "/data/a.docx.aux/", and the file inside it is always named "warnings".
    String warningsFolderPath = originalDocumentPath + ".aux/";
    boolean created = createFolderIfNotExist(warningsFolderPath);
    if(!created){
      LOG.error(String.format("Can't create folder to write warning file %s", warningsFolderPath));
      return;
    }

    File warningsFile = new File(warningsFolderPath, WARNING_FILE_NAME);
    BinaryConversionWarnings warnings = readFromFileOrCreateNew(warningsFile);

    if( warnings.addWarningMessage(message,type)){
      warnings.writeToFile();
    }
  }

  private static boolean createFolderIfNotExist(String pathToFolder){
    File folder = new File(pathToFolder);
    if( folder.exists() ){
      return true;
    }

    // mkdir creates only the last directory, so when the parent is missing this returns false and
    // the caller logs and drops the warning.
    return folder.mkdir();
  }

  private static BinaryConversionWarnings readFromFileOrCreateNew(File file){
    BinaryConversionWarnings warnings = null;
    if( file.exists() ){
      warnings = readFromFile(file);
    }

    // Covers both a missing file and one that failed to deserialize; in the second case the fresh
    // instance overwrites the file on the next write, replacing its earlier warnings and review
    // ids.
    if( Objects.isNull(warnings) ){
      warnings = BinaryConversionWarnings.create(file.getPath());
    }

    return warnings;
  }

  private static BinaryConversionWarnings readFromFile(File file){
    try(FileInputStream fileIn = new FileInputStream(file); ObjectInputStream in = new ObjectInputStream(fileIn);){

      return (BinaryConversionWarnings) in.readObject();

    }catch (Exception e){
      LOG.error("Can't read warnings from " + file.getPath(), e);
      return null;
    }
  }

  private boolean addWarningMessage(String message, Type type) {
     // Returning false for a known message lets the static writeToFile skip rewriting an unchanged
     // file.
     if( warningMessages.containsKey(message) ){
      return false;
    }

    warningMessages.put(message,type);
    return true;
  }

  public static String getFontsSubstitutionMessage(String message)
  {
    // The lookahead pattern removes everything from " Reason:" to the end of the line, e.g. "Font
    // 'A' replaced with 'B'. Reason: x" becomes "Font 'A' replaced with 'B'.", and every "Font" is
    // then lowercased so the text reads on after "During conversion, document ".
    message = message.replaceAll(REDUNDANT_INFO_FROM_DESCRIPTION, "");
    message = message.replace("Font", "font");
    return String.format(FONT_SUBSTITUTION_WARNING_MESSAGE, message) + FONT_FOOTER_WARNING_MESSAGE;
  }

  public void addToChat(Review review, Version version) {
    // A review is handled at most once per saved state; its id is recorded even when neither type
    // produced a comment.
    if (!affectedReviewsIds.contains(review.getId()))
    {
      Conversation conversation = null;
      // Font comments depend on the system setting for missed-font warnings; the page comment
      // below does not.
      if(review.getEngine().getSystemGlobals().getEnableMissedFontWarnings()){
        String commentText = buildCommentFromWarnings(review, version, Type.FONT);
        // A null text means the formatter found no warnings of this type; isCommentExpected
        // suppresses text whose rendered HTML already exists as a conversion comment.
        if(commentText != null && isCommentExpected(review, commentText)) {
          conversation = review.getEngine().conversationFindOrCreate(review, null, OverallLocator.INSTANCE);
          Workflow.addComment(review, version.getEngine().userGetSystem(), version, OverallLocator.INSTANCE, commentText, conversation, CommentType.DOCUMENT_CONVERSION);
        }
      }

      String commentText = buildCommentFromWarnings(review, version, Type.PAGE);
      if(commentText != null && isCommentExpected(review, commentText)){
        // conversation is non-null only if a font comment was posted in this call, and then the
        // page text gets a blank-line prefix; the duplicate check above used the unprefixed text.
        if(conversation != null){
          commentText = "\n\n" + commentText;
        }
        conversation = review.getEngine().conversationFindOrCreate(review, null, OverallLocator.INSTANCE);
        Workflow.addComment(review, version.getEngine().userGetSystem(), version, OverallLocator.INSTANCE, commentText, conversation, CommentType.DOCUMENT_CONVERSION);
      }

      // Saving after recording the id keeps the review marked in the file, so instances read back
      // later skip it too.
      affectedReviewsIds.add(review.getId());
      writeToFile();
    }

  }

  private Boolean isCommentExpected(Review review, String commentText){
    List<Comment> commentList = review.getComments();
    if( commentList.size() > 0 ){
      for( Comment comment : commentList ){
        // The candidate text is rendered through TextFormattingProcessor with the system user so
        // it can be compared with each DOCUMENT_CONVERSION comment's HTML; an empty comment list
        // returns true.
        if( Objects.equals(comment.getType(), CommentType.DOCUMENT_CONVERSION)
                && Objects.equals(TextFormattingProcessor.process(commentText,review.getEngine().userGetSystem()), comment.getHTMLText()) ){
          return false;
        }
      }
    }

    return true;
  }

  private void writeToFile(){
    // Serializes the whole object, with formatters, messages and review ids, over the file at
    // path; failures are only logged and the in-memory state stays as it is.
    try(FileOutputStream fileOut = new FileOutputStream(path); ObjectOutputStream out = new ObjectOutputStream(fileOut);){
      out.writeObject(this);
    }catch (Exception e){
      LOG.error("Can't write warnings to file " + path, e);
    }
  }

  private String buildCommentFromWarnings(Review review, Version version, Type type){
    String header = buildHeader(review, version);

    String details = "";
    for(WarningFormatter warningFormatter : warningFormatters)
    {
      // Each formatter gets the whole map and filters by type itself; if two formatters shared a
      // type, the later one's output would win.
      if(warningFormatter.getType() == type){
        details = warningFormatter.format(warningMessages, version);
      }
    }

    // Returns null instead of a header-only comment when no warnings of this type were found.
    if( !details.isEmpty() ){
      return header + "\n\n" + details;
    }

    return null;

  }

  private String buildHeader(Review review, Version version)
  {
    String versionDescription = version.getScmVersion();
    // Local versions get an ordinal upload note after the SCM version, e.g. " (2nd upload)".
    if (version.isLocalVersion())
      versionDescription += getVersionUploadNumber(review, version);
    return String.format(COMMENT_HEADER, versionDescription);
  }

  private String getVersionUploadNumber(Review review, Version version)
  {
    List<Version> versions =  Lists.newArrayList(review.getReviewableRelatedVersions(version, false));
    // Counts the related versions returned for this version and adds one, e.g. two related
    // versions give "3".
    String uploadNumber = String.valueOf(versions.size()+1);
    // The switch matches whole strings, so only "1", "2" and "3" get st, nd and rd; "4" or "12"
    // get th.
    switch (uploadNumber){
      case ONE:
        uploadNumber+=ST_SUFFIX;
        break;
      case TWO:
        uploadNumber+=ND_SUFFIX;
        break;
      case THREE:
        uploadNumber+=RD_SUFFIX;
        break;
      default:
        uploadNumber+=TH_SUFFIX;
    }
    return String.format(" (%s upload)",uploadNumber);
  }
}
