/*
 * Names the three grid layouts for a custom field and dispatches on them through a visitor, so
 * callers handle each layout without a switch.
 */
package com.welvitro.ccollab.webclient.common.customfield;

public enum CustomFieldLayout {
    HORIZONTAL {

        @Override
        public <T> T accept(ICustomFieldLayoutVisitor<T> visitor) {
            return visitor.visitHorizontal();
        }

    },
    VERTICAL {

        @Override
        public <T> T accept(ICustomFieldLayoutVisitor<T> visitor) {
            return visitor.visitVertical();
        }

    },
    INLINE {

        @Override
        public <T> T accept(ICustomFieldLayoutVisitor<T> visitor) {
            return visitor.visitInline();
        }
    };

    public interface ICustomFieldLayoutVisitor<T> {
        T visitHorizontal();
        T visitVertical();
        T visitInline();
    }

    public abstract <T> T accept(ICustomFieldLayoutVisitor<T> visitor);

    public String getStyleName() {
        // The CSS class is derived from the constant name; for example, INLINE gives
        // ccollab-CustomFieldLayout-inline.
        return "ccollab-CustomFieldLayout-" + name().toLowerCase();
    }
}
