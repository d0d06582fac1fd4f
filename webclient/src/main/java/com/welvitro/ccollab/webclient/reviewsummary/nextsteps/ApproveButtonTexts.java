/*
 * Each constant holds one fixed text, which toString returns and equalsName compares against.
 */
package com.welvitro.ccollab.webclient.reviewsummary.nextsteps;

/**
 * The texts of the approve button that move a review on to another phase, and the notices shown
 * once a participant has pressed it. The server's approve text is compared with the button texts.
 */
public enum ApproveButtonTexts {
  SEND_TO_REWORK_BUTTON_TEXT("Send to Rework"),
  SEND_TO_COMPLETED_BUTTON_TEXT("Send to Completed"),
  SEND_TO_REWORK_NOTIFICATION_TEXT("Review will be sent to Rework"),
  SEND_TO_COMPLETED_NOTIFICATION_TEXT("Review will be sent to Completed");

  private final String text;

  ApproveButtonTexts(String text) {
    this.text = text;
  }

  /**
   * @return whether the given text is this one (null is none)
   */
  public boolean equalsName(String otherText) {
    // The comparison is exact and case-sensitive: "Send to Rework" matches
    // SEND_TO_REWORK_BUTTON_TEXT but "send to rework" does not. Because it is called on the
    // constant's own text, a null argument gives false.
    return text.equals(otherText);
  }

  @Override
  public String toString() {
    return text;
  }
}
