/*
 * Lists the keyboard shortcuts the client recognizes and dispatches each one to a visitor that the
 * caller supplies. Callers branch on the shortcut by implementing IKeyShortCutTypeVisitor instead
 * of switching on the constant. Every constant overrides accept to call exactly one visit method
 * and return its result, and KeyShortCuts maps key combinations onto these constants.
 */
package com.welvitro.ccollab.webclient.shortcut;

/**
 * The key shortcut types Webclient currently support
 */
public enum KeyShortCutType {

    /**
     * The result type T is chosen at each call, so the same enum serves visitors of any result
     * type.
     */
    PREV_FILE {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitPrevFile();
        }
    },
    NEXT_FILE {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitNextFile();
        }
    },
    PREV_LOCATION {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitPrevLocation();
        }
    },
    NEXT_LOCATION {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitNextLocation();
        }
    },
    PREV_LINE {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitPrevLine();
        }
    },
    NEXT_LINE {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitNextLine();
        }
    },
    CREATE_COMMENT {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitCreateComment();
        }
    },
    CREATE_DEFECT {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitCreateDefect();
        }
    },
    /**
     * PAGE_DOWN is declared before PAGE_UP, so the order of ordinal() and values() differs from
     * the order of the visitor's methods.
     */
    PAGE_DOWN {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitPageDown();
        }
    },
    PAGE_UP {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitPageUp();
        }
    },
    FIRST_PAGE {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitFirstPage();
        }
    },
    LAST_PAGE {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitLastPage();
        }
    },
    PUSHPIN_ON {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitPushpinOn();
        }
    },
    LOCK_ON {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitLockOn();
        }
    },
    ZOOM_PAN_ON {
        @Override
        public <T> T accept(IKeyShortCutTypeVisitor<T> visitor) {
            return visitor.visitZoomPanOn();
        }
    };


    /**
     * Because accept is abstract, every constant must supply its own body. A new constant also
     * needs a new visitor method, which every visitor implementation then has to add.
     */
    public abstract <T> T accept(IKeyShortCutTypeVisitor<T> visitor);
}
