/*
 * Classifies a file conversation into one of six display states and lets callers branch on it
 * through a visitor rather than a switch. The static from method picks the state: an unread flag
 * takes precedence, and otherwise the data model's thread state is mapped through that model's own
 * visitor. Each constant's accept calls the visit method of the same name, so adding a constant
 * forces every visitor implementation to handle it.
 */
package com.welvitro.ccollab.webclient.reviewfile;

import com.welvitro.ccollab.datamodel.client.UserThreadState;

// Represents the state of a conversation, including state of defects within the convo
public enum FileConvoState {
  UNREAD {
    @Override
    public <T> T accept(IFileConvoStateVisitor<T> visitor) {
      return visitor.visitUnread();
    }
  },
  READ {
    @Override
    public <T> T accept(IFileConvoStateVisitor<T> visitor) {
      return visitor.visitRead();
    }
  },
  ACCEPTED {
    @Override
    public <T> T accept(IFileConvoStateVisitor<T> visitor) {
      return visitor.visitAccepted();
    }
  },
  OPEN_DEFECTS {
    @Override
    public <T> T accept(IFileConvoStateVisitor<T> visitor) {
      return visitor.visitOpenDefects();
    }
  },
  FIXED_DEFECTS {
    @Override
    public <T> T accept(IFileConvoStateVisitor<T> visitor) {
      return visitor.visitFixedDefects();
    }
  },
  EXTERNAL_DEFECTS {
    @Override
    public <T> T accept(IFileConvoStateVisitor<T> visitor) {
      return visitor.visitExternalDefects();
    }
  };

  public abstract <T> T accept(IFileConvoStateVisitor<T> visitor);

  /**
   * Unread wins over any thread state, so a thread with an open defect and unread comments yields
   * UNREAD. Both the no-comment and the chatting thread states collapse to READ.
   */
  public static FileConvoState from(UserThreadState state, boolean unread) {
    if (unread) {
      return UNREAD;
    }

    // check the convo thread state
    return state.accept(new UserThreadState.IUserThreadStateVisitor<FileConvoState>() {
      @Override
      public FileConvoState visitNoComment() {
        return READ;
      }

      @Override
      public FileConvoState visitAccepted() {
        return ACCEPTED;
      }

      @Override
      public FileConvoState visitChatting() {
        return READ;
      }

      @Override
      public FileConvoState visitDefectFixed() {
        return FIXED_DEFECTS;
      }

      @Override
      public FileConvoState visitDefectExternalized() {
        return EXTERNAL_DEFECTS;
      }

      @Override
      public FileConvoState visitDefectOpen() {
        return OPEN_DEFECTS;
      }
    });
  }

  public interface IFileConvoStateVisitor<T> {
    T visitUnread();

    T visitRead();

    T visitAccepted();

    T visitOpenDefects();

    T visitFixedDefects();

    T visitExternalDefects();
  }
}
