/*
 * Up and down keyboard directions, where each constant calls its matching visitor method, so
 * callers can branch on direction and return a result without a switch.
 */
package com.welvitro.ccollab.webclient.common.custominput;

public enum KeyboardNavigateDirection {
  UP {
    @Override
    public <T> T accept(IKeyboardNavigateDirectionVisitor<T> visitor) {
      return visitor.visitUp();
    }
  },
  DOWN {
    @Override
    public <T> T accept(IKeyboardNavigateDirectionVisitor<T> visitor) {
      return visitor.visitDown();
    }
  };

  public abstract <T> T accept(IKeyboardNavigateDirectionVisitor<T> visitor);
}
