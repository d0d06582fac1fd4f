/*
 * Builds the widget for adding review participants and hands its controls to an
 * AddParticipantsActivity presenter, which reads them and gets Add and Done clicks forwarded to
 * it. It also renders pools and users as SafeHtml and places recent-participant links in two
 * balanced columns. The participant suggest box lists pools before users. Its suggestion provider
 * either asks the presenter to search or filters the last result locally, then widens each
 * suggested pool with its ancestors and descendants. Because setPresenter clears pools, setPools
 * must run before pools are rendered, sorted or widened.
 */
package com.welvitro.ccollab.webclient.reviewsummary.participants.add;

import com.google.common.base.CharMatcher;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterators;
import com.google.common.collect.Sets;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.event.dom.client.ClickHandler;
import com.google.gwt.resources.client.CssResource;
import com.google.gwt.resources.client.ImageResource;
import com.google.gwt.safehtml.client.SafeHtmlTemplates;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.text.shared.AbstractSafeHtmlRenderer;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Button;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.IGroup;
import com.welvitro.ccollab.datamodel.client.IRole;
import com.welvitro.ccollab.datamodel.client.IUser;
import com.welvitro.ccollab.datamodel.client.unversioned.GroupsList;
import com.welvitro.ccollab.webclient.common.GroupHierarchyRenderer;
import com.welvitro.ccollab.webclient.common.RadioGroup;
import com.welvitro.ccollab.webclient.common.async.SuccessCallback;
import com.welvitro.ccollab.webclient.common.custominput.CustomValueListBox;
import com.welvitro.ccollab.webclient.common.custominput.MultiValueSuggestBox;
import com.welvitro.ccollab.webclient.reviewsummary.participants.IParticipantsResources;
import com.welvitro.ccollab.webclient.reviewsummary.participants.add.AddParticipantsActivity.PoolPossibleParticipant;
import com.welvitro.ccollab.webclient.reviewsummary.participants.add.AddParticipantsActivity.UserPossibleParticipant;

import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class AddParticipantsViewImpl extends Composite implements IAddParticipantsView {

	/**
	 * Used by renderUser to wrap a display name in a span whose title holds the reason the user
	 * cannot be added.
	 */
	private static final AddParticipantsViewImpl.UserEntryTemplate TEMPLATE = GWT.create(AddParticipantsViewImpl.UserEntryTemplate.class);

	private static AddParticipantsViewImplUiBinder uiBinder = GWT.create(AddParticipantsViewImplUiBinder.class);

	@UiField IParticipantsResources participantsCommon;
	@UiField IStyle style;

	@UiField RadioGroup<IRole> addSelfRadioGroup;
	@UiField Grid addGrid;
	@UiField CustomValueListBox<IGroup> filterBy;
	@UiField (provided=true) MultiValueSuggestBox<IPossibleParticipant> participantBox;
	@UiField CustomValueListBox<IRole> roleSelect;
	@UiField Button addButton;
	@UiField Label noRecentMsg;
	@UiField FlowPanel recentLeft;
	@UiField FlowPanel recentRight;
	@UiField Button doneButton;

	private AddParticipantsActivity presenter;
	/**
	 * Group hierarchy used for pool indent levels, ancestor and descendant lookups and pool
	 * sorting; null until setPools is called.
	 */
	private GroupsList pools;

	/**
	 * When true, every search goes to the presenter instead of filtering the previous result
	 * locally.
	 */
	boolean isPartial = false;

	public AddParticipantsViewImpl() {
		// Must be assigned before createAndBindUi because the field is provided=true, so the
		// binder uses this instance instead of creating one.
		participantBox = new AddParticipantsViewImpl.ParticipantSuggestBox();
		initWidget(uiBinder.createAndBindUi(this));

		// Each role in the add-self radio group is shown by its name.
		addSelfRadioGroup.setRenderer(new AbstractRenderer<IRole>() {
			@Override
			public String render(IRole role) {
				return role.getName();
			}
		});
	}

	@Override
	protected void onEnsureDebugId(String baseID) {
		super.onEnsureDebugId(baseID);

		addSelfRadioGroup.ensureDebugId(baseID + ".addSelf");
		filterBy.ensureDebugId(baseID + ".filterBy");
		participantBox.ensureDebugId(baseID + ".participantBox");
		roleSelect.ensureDebugId(baseID + ".role");
		addButton.ensureDebugId(baseID + ".addButton");
		noRecentMsg.ensureDebugId(baseID + ".noRecentMsg");
		recentLeft.ensureDebugId(baseID + ".recentLeft");
		recentRight.ensureDebugId(baseID + ".recentRight");
		doneButton.ensureDebugId(baseID + ".done");
	}

	@Override
	public void setPresenter(AddParticipantsActivity presenter) {
		this.presenter = presenter;
		// Forces the new presenter's group hierarchy to arrive through setPools.
		pools = null; // reset pools
	}

	@Override
	public RadioGroup<IRole> getAddSelf() {
		return addSelfRadioGroup;
	}

	@Override
	public void setAddSelfEnabled(String whyNot) {
		// A null or empty reason enables the group with an empty tooltip; any other text disables
		// it and becomes the tooltip.
		addSelfRadioGroup.setEnabled(Strings.isNullOrEmpty(whyNot));
		addSelfRadioGroup.setTitle(Strings.nullToEmpty(whyNot));
	}

	@Override
	public void setFilterByVisible(boolean visible) {
		addGrid.getRowFormatter().setVisible(0, visible);
	}

	@Override
	public CustomValueListBox<IGroup> getFilterBy() {
		return filterBy;
	}

	@Override
	public MultiValueSuggestBox<IPossibleParticipant> getParticipantBox() {
		return participantBox;
	}

	@Override
	public CustomValueListBox<IRole> getRoleSelect() {
		return roleSelect;
	}

	@Override
	public void setPools(GroupsList pools) {
		this.pools = pools;
	}

	@Override
	public void setIsPartial(boolean isPartial) {
		this.isPartial = isPartial;
	}

	@Override
	public void setPossibleParticipants(List<IPossibleParticipant> participants) {
		if (participants == null) {
			// participants are null while loading from server
			participantBox.setAcceptableValues(Collections.<IPossibleParticipant> emptyList());
			participantBox.setEnabled(false);
			participantBox.setTitle("Loading possible participants from server...");
		} else {
			participantBox.setAcceptableValues(participants);
			participantBox.setEnabled(true);
			// Only a list of 990 or more entries sets this placeholder, and this method never
			// clears it.
			if (participants.size() >= 990) {
				participantBox.setPlaceholder("You have more than 1000 users. Type to filter");
			}
			participantBox.setTitle("Type to filter");
		}
	}

	@Override
	public void setAddButtonEnabled(String whyNot) {
		// Same convention as setAddSelfEnabled: no reason enables the button, and a reason
		// disables it and becomes its tooltip.
		if (Strings.isNullOrEmpty(whyNot)) {
			addButton.setEnabled(true);
			addButton.setTitle("Add Participant");
		} else {
			addButton.setEnabled(false);
			addButton.setTitle(whyNot);
		}
	}

	@Override
	public SafeHtml renderPool(IGroup group, String whyNotAllowedToAdd) {
		ImageResource image;
		// Review pools get the normal pool icon and other groups the disabled one; the indent
		// level comes from pools, so setPools must have run.
		if (group.isReviewPool()) {
			image = participantsCommon.pool();
		} else {
			image = participantsCommon.poolDisabled();
		}
		return GroupHierarchyRenderer.renderGroup(group, pools.getLevel(group), image, style.reviewPool(), whyNotAllowedToAdd);
	}

	@Override
	public SafeHtml renderUser(IUser user, String whyNotAllowedToAdd) {
		// With no reason, the name is escaped as plain text, for example "Ann Lee"; with a reason
		// such as "Inactive", it becomes a span titled "Inactive".
		if (Strings.isNullOrEmpty(whyNotAllowedToAdd)) {
			return SafeHtmlUtils.fromString(user.getDisplayName());
		} else {
			return TEMPLATE.getUser(user.getDisplayName(), whyNotAllowedToAdd);
		}
	}

	@UiHandler("addButton")
	void onAddButtonClick(ClickEvent event) {
		presenter.addButtonClicked();
	}

	@UiHandler("doneButton")
	void onDoneButtonClick(ClickEvent event) {
		presenter.doneButtonClicked();
	}

	@Override
	public SafeHtml renderGroup(IGroup group, int level) {
		return GroupHierarchyRenderer.renderGroup(group, level);
	}

	@Override
	public IRecentParticipant addRecentParticipant(String text, final Runnable clickAction) {
		// Keeps the two columns balanced: the right column is used only when the left has more
		// entries. With 3 left and 2 right the link goes right, and with 2 and 2 it goes left.
		FlowPanel panel = (recentLeft.getWidgetCount() > recentRight.getWidgetCount() ? recentRight : recentLeft);

		final Anchor anchor = new Anchor(true);
		anchor.setText(text);
		anchor.addClickHandler(new ClickHandler() {
			@Override
			public void onClick(ClickEvent event) {
				// Disables the link before running the action; the returned handle lets the caller
				// enable it again.
				anchor.setEnabled(false);
				clickAction.run();
			}
		});
		panel.add(anchor);
		// Any added entry hides the empty message; clearRecentParticipants shows it again.
		noRecentMsg.setVisible(false);

		return new IRecentParticipant() {
			@Override
			public void setEnabled(boolean enabled) {
				anchor.setEnabled(enabled);
			}

			@Override
			public boolean isEnabled() {
				return anchor.isEnabled();
			}

			@Override
			public void setTooltip(String tooltip) {
				anchor.setTitle(tooltip);
			}
		};
	}

	@Override
	public void clearRecentParticipants() {
		recentLeft.clear();
		recentRight.clear();
		noRecentMsg.setVisible(true);
	}

	@Override
	public void setNoRecentParticipantsMessage(String text) {
		noRecentMsg.setText(text);
	}

	interface AddParticipantsViewImplUiBinder extends UiBinder<Widget, AddParticipantsViewImpl> {
	}

	interface UserEntryTemplate extends SafeHtmlTemplates {
		@Template("<span title=\"{1}\">{0}</span>")
		SafeHtml getUser(String displayName, String whyNotAllowedToAdd);
	}

	interface IStyle extends CssResource {
		String reviewPool();
	}

	/**
	 * A non-static inner class, so its comparator and provider read the outer pools, presenter and
	 * isPartial at call time. Search text is split on spaces and parentheses with empty pieces
	 * dropped, so "Lee (alee)" yields "Lee" and "alee".
	 */
	class ParticipantSuggestBox extends MultiValueSuggestBox<IPossibleParticipant> {
		public ParticipantSuggestBox() {
			super(new AbstractRenderer<IPossibleParticipant>() {
				@Override
				public String render(IPossibleParticipant possibleParticipant) {
					return possibleParticipant == null ? "" : possibleParticipant.renderText();
				}
			}, new AbstractSafeHtmlRenderer<IPossibleParticipant>() {
				@Override
				public SafeHtml render(IPossibleParticipant possibleParticipant) {
					return possibleParticipant == null ? SafeHtmlUtils.EMPTY_SAFE_HTML : possibleParticipant.renderHtml();
				}
			}, 19, Splitter.on(CharMatcher.anyOf(" ()")).omitEmptyStrings(), new Comparator<IPossibleParticipant>() {
				// Joins ancestor titles with dots, each new one inserted at the front, then
				// appends the group's own title. If ancestors are yielded nearest first, B then A
				// for group C gives "A.B.C"; with no ancestors the result is just "C".
				private String getGroupDottedName(GroupsList groupsList, PoolPossibleParticipant p) {
					IGroup group = p.group;
					StringBuilder sb = new StringBuilder();
					for (Iterator<IGroup> itr = groupsList.getAncestors(group); itr.hasNext();) {
						sb.insert(0, itr.next().getTitle());
						if (itr.hasNext()) {
							sb.insert(0, '.');
						}
					}
					if (sb.length() > 0) {
						sb.append('.');
					}
					sb.append(group.getTitle());
					return sb.toString();
				}

				@Override
				public int compare(IPossibleParticipant o1, IPossibleParticipant o2) {
					if (o1 instanceof PoolPossibleParticipant && o2 instanceof UserPossibleParticipant) {
						// pools first
						return -1;
					} else if (o1 instanceof UserPossibleParticipant && o2 instanceof PoolPossibleParticipant) {
						return 1;
					} else if (o1 instanceof PoolPossibleParticipant && o2 instanceof PoolPossibleParticipant) {
						String o1str = getGroupDottedName(pools, (PoolPossibleParticipant) o1);
						String o2str = getGroupDottedName(pools, (PoolPossibleParticipant) o2);
						return o1str.compareTo(o2str);
					} else if (o1 instanceof UserPossibleParticipant && o2 instanceof UserPossibleParticipant) {
						return ((UserPossibleParticipant) o1).compareTo((UserPossibleParticipant) o2);
					} else {
						throw new RuntimeException("Unexpected possible participant type");
					}
				}
			});
			setSuggestionProvider(new ParticipantsSuggestionProvider(DEFAULT_SUGGESTION_PROVIDER));
		}

		private class ParticipantsSuggestionProvider implements SuggestionProvider<IPossibleParticipant> {
			final SuggestionProvider<IPossibleParticipant> localSuggestionProvider;
			/**
			 * Starts empty, which splits into no tokens, so the first search counts as narrowing
			 * and is filtered locally unless isPartial is set.
			 */
			String lastSearch = "";

			public ParticipantsSuggestionProvider(SuggestionProvider<IPossibleParticipant> defaultSuggestionProvider) {
				super();
				this.localSuggestionProvider = defaultSuggestionProvider;
			}

			@Override
			public void setInitialValues(Collection<IPossibleParticipant> values) {
				localSuggestionProvider.setInitialValues(values);
			}

			/**
			 * True when every token of the last search occurs in the new text, meaning the new
			 * text narrows it. Last "jo sm" with new "john smith" gives true; new "ann" gives
			 * false. A null last search also gives true.
			 */
			private boolean isSubsetOfLastSearch(String searchText) {
				if (lastSearch != null) {
					for (String s : getSplitter().split(lastSearch)) {
						if (!searchText.contains(s)) {
							return false;
						}
					}
				}
				return true;
			}

			@Override
			public void getSuggestions(String searchText, final SuccessCallback<Collection<IPossibleParticipant>> callback) {
				SuccessCallback<Collection<IPossibleParticipant>> cbk = new SuccessCallback<Collection<IPossibleParticipant>>() {
					@Override
					public void onSuccess(Collection<IPossibleParticipant> suggestions) {
						// The HashSet copy is made only when some pool has related groups, so
						// otherwise the original collection and its order are passed on unchanged.
						Set<IPossibleParticipant> newSuggestions = null;

						// add the ancestor and descendant pools of every suggested pool
						for (IPossibleParticipant possibleParticipant : suggestions) {
							if (!(possibleParticipant instanceof PoolPossibleParticipant)) {
								continue;
							}
							IGroup poolGroup = ((PoolPossibleParticipant) possibleParticipant).group;
							for (Iterator<IGroup> itr = Iterators.concat(pools.getAncestors(poolGroup), pools.getDescendants(poolGroup)); itr.hasNext();) {
								IGroup relatedGroup = itr.next();
								if (newSuggestions == null) {
									// make a copy only if we are modifying
									newSuggestions = Sets.newHashSet(suggestions);
								}
								newSuggestions.add(presenter.new PoolPossibleParticipant(relatedGroup));
							}
						}

						if (newSuggestions != null) {
							callback.onSuccess(newSuggestions);
						} else {
							callback.onSuccess(suggestions);
						}
					}
				};

				if (presenter != null) {
					// A server search replaces the local values, so later narrowing searches
					// filter that result locally; without a presenter every search stays local.
					if (isPartial || !isSubsetOfLastSearch(searchText)) {
						presenter.searchParticipants(searchText, new SuccessCallback<Collection<IAddParticipantsView.IPossibleParticipant>>() {
							@Override
							public void onSuccess(final Collection<IPossibleParticipant> suggestions) {
								localSuggestionProvider.setInitialValues(suggestions);
								cbk.onSuccess(suggestions);
							}
						});
					} else {
						localSuggestionProvider.getSuggestions(searchText, cbk);
					}
				} else {
					localSuggestionProvider.getSuggestions(searchText, cbk);
				}
				// Recorded right away, before any server reply arrives, so the next keystroke is
				// compared against this text.
				lastSearch = searchText;
			}
		}
	}
}
