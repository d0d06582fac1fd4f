/*
 * Drop-down that lists every ActivityType constant. Each item is shown through its display name
 * for the author given to the constructor and is submitted as the constant's name.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;

public class InputActivityType extends InputSelect<InputActivityType.ActivityDropDownItem> {
    private final String authorName;

    public InputActivityType(String authorName) {
        this.authorName = authorName;
        for (ActivityType activityType : ActivityType.values()) {
            addItem(new ActivityDropDownItem(activityType));
        }
    }

    /**
     * A temporary item is built only for its value, the constant name; later lookups match that
     * name against the listed items, ignoring case.
     */
    public void setValue(ActivityType activityType) {
        setValue(new ActivityDropDownItem(activityType));
    }

    public ActivityType getValueActivity() {
        ActivityDropDownItem item = getValueItem();
        return item == null ? null : item.getActivity();
    }

    /**
     * Non-static, so getDisplayName can read the enclosing input's authorName.
     */
    public class ActivityDropDownItem implements IDropDownItem {
        private final ActivityType activity;

        public ActivityDropDownItem(ActivityType activity) {
            this.activity = activity;
        }

        public String getDisplayName() {
            return this.activity.getDisplayName(authorName);
        }

        public String getHelpText() {
            return null;
        }

        public String getValue() {
            return this.activity.name();
        }

        public ActivityType getActivity() {
            return activity;
        }
    }
}
