/*
 * Names the two sides of a diff and dispatches to the visitor's matching method, so callers can
 * map a side to a value without a switch.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff;

public enum DiffSide {
  LEFT {
    @Override
    public <T> T accept(IDiffSideVisitor<T> visitor) {
      return visitor.visitLeft();
    }
  },
  RIGHT {
    @Override
    public <T> T accept(IDiffSideVisitor<T> visitor) {
      return visitor.visitRight();
    }
  };

  public abstract <T> T accept(IDiffSideVisitor<T> visitor);

  public static interface IDiffSideVisitor<T> {
    T visitLeft();

    T visitRight();
  }
}
