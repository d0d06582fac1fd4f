/*
 * Composite of four activity-type anchors and a waiting label, built from its UiBinder template.
 * initializeView must run before the other package methods. It builds the bimap between each
 * ActivityType and its anchor, and sets each anchor's text to the type's display name for an
 * author role. Type lookups use the map to enable, title or select a button. Clicks go the other
 * way, through the inverse map, to the registered IChangeActivity. Selecting a type rewrites the
 * label as a clock icon, the waiting text and the escaped button text.
 */
package com.welvitro.ccollab.webclient.reviewsummary.common.nextsteps.reviewed;

import com.google.common.base.Strings;
import com.google.common.collect.BiMap;
import com.google.common.collect.ImmutableBiMap;
import com.google.gwt.core.client.GWT;
import com.google.gwt.event.dom.client.ClickEvent;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.uibinder.client.UiBinder;
import com.google.gwt.uibinder.client.UiField;
import com.google.gwt.uibinder.client.UiHandler;
import com.google.gwt.user.client.DOM;
import com.google.gwt.user.client.ui.Anchor;
import com.google.gwt.user.client.ui.Composite;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.HTMLPanel;
import com.google.gwt.user.client.ui.InlineHTML;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.webclient.reviewsummary.nextsteps.IChangeActivity;

public class ReviewActivityViewImpl extends Composite {

	interface ReviewActivityViewImplUiBinder extends UiBinder<Widget, ReviewActivityViewImpl> {
	}

	private static ReviewActivityViewImplUiBinder uiBinder = GWT.create(ReviewActivityViewImplUiBinder.class);

	@UiField
	Anchor anyButton, authorButton, fileButton, pokeButton;

	@UiField
	InlineHTML waitingActivitiesIcon;

	@UiField
	FlowPanel waitContainer;
	@UiField
	HTMLPanel waitContent;

	private static final String DEFAULT_AUTHOR_ROLE_NAME = "author";

	/**
	 * Raw HTML placed at the start of the waiting label; it is not escaped.
	 */
	private static final String FA_CLOCK_ICON = "<i aria-hidden=\"true\" style=\"padding-right: 5px;\" class=\"fa fa-clock\"></i>";

	private IChangeActivity abstractReviewedView;

	/**
	 * Null until initializeView; ImmutableBiMap needs each anchor to be distinct, as well as each
	 * type.
	 */
	private BiMap<ActivityType, Anchor> buttonBiMap;

	/**
	 * Set by the owning view; inserted into the label HTML as is, without escaping.
	 */
	private String waitingForText;

	public ReviewActivityViewImpl() {
		// Binding fills the @UiField anchors and panels that the next step and the map use;
		// appendChild on an element already in the DOM moves it rather than copying it.
		initWidget(uiBinder.createAndBindUi(this));
		
		// move the wait content element into the wait container.
		DOM.appendChild(waitContainer.getElement(), waitContent.getElement());
	}

	public void reset() {

	}

	public void setWaitingForText(String text) {
		this.waitingForText = text;
	}

	void initializeView() {
		// Strings.nullToEmpty(null) gives an empty string, so the texts fall back to the "author"
		// role name.
		initializeView(Strings.nullToEmpty(null));
	}

	void initializeView(String authorRoleName) {
		initializeButtonBiMap();
		initializeDropdownButtonsText(authorRoleName);
	}

	void setAbstractReviewedView(IChangeActivity abstractReviewedView) {
		this.abstractReviewedView = abstractReviewedView;
	}

	void selectRadioButtonByActivityType(ActivityType selectedActivityType) {
		Anchor selectedButton = buttonBiMap.get(selectedActivityType);
		// The label uses the button's current text, so initializeView must have set it; e.g.
		// waiting text "Waiting until: " and button text "a<b" yield the clock icon followed by
		// "Waiting until: a&lt;b".
		updateActivitiesLabel(selectedButton.getText());
	}

	void setButtonEnabled(ActivityType activityType, boolean isEnabled) {
		Anchor button = buttonBiMap.get(activityType);
		button.setEnabled(isEnabled);
	}

	void setButtonTitle(ActivityType activityType, String tooltip) {
		Anchor button = buttonBiMap.get(activityType);
		button.setTitle(tooltip);
	}

	@UiHandler({"anyButton", "authorButton", "fileButton", "pokeButton"})
	void onClickHandler(ClickEvent clickEvent) {
		Anchor clickedButton = (Anchor)clickEvent.getSource();
		// The inverse map finds which type owns the clicked anchor; a source not in the map yields
		// null and is ignored.
		ActivityType clickedActivityType = buttonBiMap.inverse().get(clickedButton);

		if (clickedActivityType != null) {
			// Needs setAbstractReviewedView to have been called; the owning view's init does this.
			abstractReviewedView.changeActivity(clickedActivityType);
		}
	}

	private void initializeButtonBiMap() {
		// Each call builds a fresh map, so repeated initializeView calls replace the previous one.
		if (buttonBiMap != null) {
			buttonBiMap = null;
		}

		ImmutableBiMap.Builder<ActivityType, Anchor> builder = ImmutableBiMap.builder();
		for (ActivityType activityType : ActivityType.values()) {
			Anchor button =
					activityType.accept(new ActivityType.IActivityTypeVisitor<Anchor>() {

						@Override
						public Anchor visitAny() {
							return anyButton;
						}

						@Override
						public Anchor visitAuthor() {
							return authorButton;
						}

						@Override
						public Anchor visitFile() {
							return fileButton;
						}

						@Override
						public Anchor visitPoke() {
							return pokeButton;
						}
					});
			builder.put(activityType, button);
		}
		buttonBiMap = builder.build();
	}

	private void updateActivitiesLabel(String label) {
		// the label is plain button text, so escape it before inserting it as HTML
		waitingActivitiesIcon.setHTML(FA_CLOCK_ICON + waitingForText + SafeHtmlUtils.htmlEscape(Strings.nullToEmpty(label)));
	}

	private void initializeDropdownButtonsText(String authorRoleName) {
		// Null or empty role names use the default, e.g. "" gives display names for "author".
		if (Strings.isNullOrEmpty(authorRoleName)) {
			authorRoleName = DEFAULT_AUTHOR_ROLE_NAME;
		}
		for (ActivityType activityType : ActivityType.values()) {
			Anchor button = buttonBiMap.get(activityType);
			button.setText(activityType.getDisplayName(authorRoleName));
		}
	}
}
