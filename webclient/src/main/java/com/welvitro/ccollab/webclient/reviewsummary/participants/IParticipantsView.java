/*
 * The view side of the participants section, driven by ParticipantsActivity. The presenter sets
 * the edit mode, errors, counts and refusal reasons of the whole-section buttons. For each
 * grouping it clears all tables and then adds one table per group. GroupBy uses a visitor, so
 * every grouping case is handled at compile time.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants;

import com.google.gwt.user.client.ui.HasValue;
import com.google.gwt.user.client.ui.IsWidget;
import com.welvitro.ccollab.webclient.common.cell.IsCellTable;
import com.welvitro.ccollab.webclient.reviewsummary.participants.add.IAddParticipantsView;

import java.util.List;

/**
 * The participants section of a review: one table of participants a group, the group choice, the
 * counts, the errors and the buttons acting on every participant.
 */
public interface IParticipantsView extends IsWidget {

    void setPresenter(ParticipantsActivity presenter);

    IStyle getStyle();

    HasValue<GroupBy> getGroupBy();

    IAddParticipantsView getAddView();

    void setEditMode(boolean edit);

    void setWhyNotAllowedToModify(String whyNot);

    void setErrors(List<String> errors);

    /**
     * One count per participant state, shown together as the section summary.
     */
    void setSummary(int active, int waiting, int approved, int reworked, int signed, int declined, int unsigned);

    /**
     * @param url the mailto URL of the e-mail to every participant, or null when there is none
     */
    void setEveryoneMailtoUrl(String url);

    void setWhyNotAllowedToPokeEveryone(String whyNot);

    void setWhyNotAllowedToCreateJiraTicketEveryone(String whyNot);

    /**
     * Call this before adding the tables for a new grouping, otherwise the old tables stay in
     * place.
     */
    void clearAllTables();

    /**
     * Adds a table under an optional title; the text shows while the table is empty.
     */
    <P> IsCellTable<P> addTable(String name, String emptyText);

    /**
     * Column widths are set here rather than inside addTable, so call it after the tables are
     * filled.
     */
    void resizeColumns();

    void alert(String message);

    /**
     * How the participants are split into tables.
     */
    enum GroupBy {
        /**
         * Each constant sends the visitor to its own method, so a new constant forces a new
         * visitor method and every visitor then has to implement it.
         */
        NONE("None") {
            @Override
            public <T> T accept(IGroupByVisitor<T> visitor) {
                return visitor.visitNone();
            }
        },
        ROLE("Role") {
            @Override
            public <T> T accept(IGroupByVisitor<T> visitor) {
                return visitor.visitRole();
            }
        },
        STATE("State") {
            @Override
            public <T> T accept(IGroupByVisitor<T> visitor) {
                return visitor.visitState();
            }
        };

        /**
         * The text shown for the choice in the group selector, separate from the constant's name.
         */
        private final String displayName;

        GroupBy(String displayName) {
            this.displayName = displayName;
        }

        public String getDisplayName() {
            return displayName;
        }

        public abstract <T> T accept(IGroupByVisitor<T> visitor);

        public interface IGroupByVisitor<T> {
            T visitNone();

            T visitRole();

            T visitState();
        }
    }

    /**
     * The style classes of the section's columns and cells.
     */
    interface IStyle extends NameColumn.Style, ReviewPoolColumn.Style, RoleColumn.Style, StateColumn.Style,
            SignatureStatusColumn.Style, RemoveColumn.Style, ActionColumn.Style {
    }
}
