/*
 * Maps each conversation state to an icon from the shared webclient image bundle and to a matching
 * alt text, both through the state visitor, so every state gets an image and a label. The enum
 * declares no constants and only holds these static helpers.
 */
package com.welvitro.ccollab.webclient.reviewfile;

import com.google.gwt.core.client.GWT;
import com.google.gwt.resources.client.ImageResource;
import com.welvitro.ccollab.webclient.common.IWebclientResources;

public enum FileConvoStateIcon {
  ;
  /**
   * The bundle is created once with GWT.create and shared by every getImage call.
   */
  private final static IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);

  public static ImageResource getImage(FileConvoState state) {
    return state.accept(new FileConvoState.IFileConvoStateVisitor<ImageResource>() {
      @Override
      public ImageResource visitUnread() {
        return COMMON_RESOURCES.unreadWarning();
      }

      @Override
      public ImageResource visitRead() {
        return COMMON_RESOURCES.comments();
      }

      @Override
      public ImageResource visitAccepted() {
        return COMMON_RESOURCES.accept();
      }

      @Override
      public ImageResource visitOpenDefects() {
        return COMMON_RESOURCES.bugRed();
      }

      @Override
      public ImageResource visitFixedDefects() {
        return COMMON_RESOURCES.bugGreen();
      }

      @Override
      public ImageResource visitExternalDefects() {
        return COMMON_RESOURCES.bugBlue();
      }
    });
  }

  /**
   * The caller's defects label is appended to a fixed prefix for the three defect states, so
   * Defects gives Open Defects, Fixed Defects or External Defects. The other states ignore the
   * label.
   */
  public static String getAltText(FileConvoState state, final String defectsLabel) {
    return state.accept(new FileConvoState.IFileConvoStateVisitor<String>() {
      @Override
      public String visitUnread() {
        return "Unread Comments";
      }

      @Override
      public String visitRead() {
        return "Conversation";
      }

      @Override
      public String visitAccepted() {
        return "Accepted Conversation";
      }

      @Override
      public String visitOpenDefects() {
        return "Open " + defectsLabel;
      }

      @Override
      public String visitFixedDefects() {
        return "Fixed " + defectsLabel;
      }

      @Override
      public String visitExternalDefects() {
        return "External " + defectsLabel;
      }
    });
  }
}
