package com.welvitro.ccollab.webclient.reviewfile;

// a simple interface to store the constants used by comment drag and drops; they are the
// keys for the simple data attached to a draggable comment
public interface CommentDragDropConstants {
  /**
   * Data stored under these keys can only be read back under the same key.
   */
  String VERSION_ID = "versionId";
  String COMMENT_ID = "commentId";
  String DEFECT_ID = "defectId";
}
