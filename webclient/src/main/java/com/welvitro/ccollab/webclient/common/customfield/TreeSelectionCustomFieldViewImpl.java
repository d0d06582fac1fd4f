/*
 * Shows a tree-structured custom field as a chain of drop-down lists, one per level, placed into a
 * shared Grid. The field title is split on '|' into level titles, and each level lists the
 * children of the node chosen one level up, after a null "-- Select --" entry. The value is one
 * string of the chosen node values joined with '|', wrapped in a set; setting a value splits it
 * the same way and selects level by level, cascading each choice down. The layout visitor decides
 * how many grid rows the field owns, and removal, visibility and row styling all start from the
 * row holding the first list box. Field-level events go through a HandlerManager created lazily.
 */
package com.welvitro.ccollab.webclient.common.customfield;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.base.Predicate;
import com.google.common.base.Splitter;
import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.gwt.core.shared.GWT;
import com.google.gwt.dom.client.Style;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.FocusHandler;
import com.google.gwt.event.dom.client.HasClickHandlers;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.GwtEvent;
import com.google.gwt.event.shared.HandlerManager;
import com.google.gwt.event.shared.HandlerRegistration;
import com.google.gwt.text.shared.AbstractRenderer;
import com.google.gwt.text.shared.Renderer;
import com.google.gwt.user.client.ui.FlowPanel;
import com.google.gwt.user.client.ui.Grid;
import com.google.gwt.user.client.ui.HTML;
import com.google.gwt.user.client.ui.HTMLTable;
import com.google.gwt.user.client.ui.HasVerticalAlignment;
import com.google.gwt.user.client.ui.HasVisibility;
import com.google.gwt.user.client.ui.InlineLabel;
import com.google.gwt.user.client.ui.Label;
import com.google.gwt.user.client.ui.Widget;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTreeSelection;
import com.welvitro.ccollab.datamodel.client.ICustomFieldTreeSelection.ICustomFieldTreeSelectionNode;
import com.welvitro.ccollab.webclient.common.BetterValueListBox;
import com.welvitro.ccollab.webclient.common.ICustomFieldStyle;
import com.welvitro.ccollab.webclient.common.IWebclientResources;
import com.welvitro.ccollab.webclient.common.IWebclientStyle;
import com.welvitro.ccollab.webclient.common.MultiHandlerRegistration;
import com.welvitro.ccollab.webclient.common.StyledGrid;
import com.welvitro.ccollab.webclient.common.async.IAsyncContext;
import com.welvitro.ccollab.webclient.common.error.ErrorWidget;
import com.welvitro.ccollab.webclient.common.linkify.IHtmlLinkifier;
import com.welvitro.util.ArrayLists;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import javax.annotation.Nonnull;

public class TreeSelectionCustomFieldViewImpl implements ICustomFieldView
{
   private static final String REVERT_ICON_TOOLTIP = "Revert changes";
   private static final String UPDATE_ICON_TOOLTIP = "Updating...";
   /**
    * Splits both the field title into level titles and a value string into per-level values;
    * titles are trimmed at the split site, values are not.
    */
   private static final Splitter SPLITTER = Splitter.on('|');

   private static final String REVERT_ICON_CLASS = "fa fa-undo";
   private static final String UPDATE_ICON_CLASS = "fa fa-spinner fa-pulse fa-3x fa-fw";

   private final IHtmlLinkifier linkifier;

   private final static IWebclientResources COMMON_RESOURCES = GWT.create(IWebclientResources.class);

   private final static ICustomFieldStyle STYLE = COMMON_RESOURCES.customFieldStyle();

   private final static IWebclientStyle COMMON_STYLE = COMMON_RESOURCES.style();

   /**
    * Runs once when the class loads, so the CSS is present before any instance adds these style
    * names.
    */
   static
   {
      STYLE.ensureInjected();
      COMMON_STYLE.ensureInjected();
   }

   private final Grid parent;
   /**
    * Grid rows this field owns: 1 for the horizontal and inline layouts, one per level for the
    * vertical layout; removeFromGrid, setVisible and the row styling loop all rely on it.
    */
   private final int numRows;
   private final ErrorWidget errorWidget;

   /**
    * Hidden at first; callers show it through getRevertVisibility and listen through
    * getRevertClickHandlers.
    */
   private final InlineLabel revertIcon;

   private final InlineLabel updateIcon;

   /**
    * Indexes match levelControls, so levelTitles.get(level - 1) names the level that must be
    * chosen to enable level.
    */
   private final List<String> levelTitles;
   private final List<LevelListBox> levelControls;

   /**
    * Null until the first addInformation; removed entries become null rather than being deleted,
    * so indexes already handed out keep pointing at the same slot.
    */
   private List<String> informationList;
   private static final Renderer<ICustomFieldTreeSelectionNode> RENDERER =
         new AbstractRenderer<ICustomFieldTreeSelectionNode>()
         {
            @Override
            public String render(final ICustomFieldTreeSelectionNode node)
            {
               // A null node is the placeholder entry, so "no choice" shows as "-- Select --" in
               // every level.
               return node == null ? "-- Select --" : node.getValue();
            }
         };
   /**
    * The set holding only null, put in front of every option list so the placeholder comes first,
    * and used alone for a level whose parent level has no choice.
    */
   private static final Set<ICustomFieldTreeSelectionNode> DISABLED_ACCEPTABLE_VALUES = Collections.singleton(null);

   /**
    * Created on first use by either addValueChangeHandler or fireEvent, whichever runs first.
    */
   private HandlerManager handlerManager;

   private static final class LevelListBox extends BetterValueListBox<ICustomFieldTreeSelectionNode>
   {
      public LevelListBox()
      {
         super(RENDERER);
      }
   }

   private final ValueChangeHandler<ICustomFieldTreeSelectionNode> valueChangeHandler = new ValueChangeHandler<ICustomFieldTreeSelectionNode>()
   {
      @Override
      public void onValueChange(ValueChangeEvent<ICustomFieldTreeSelectionNode> event)
      {
         // The handler is registered only on LevelListBox instances, so the cast holds; the box's
         // position in levelControls gives the level that changed.
         LevelListBox listBox = (LevelListBox) event.getSource();
         int level = levelControls.indexOf(listBox);
         // Passes true so a user change cascades to the later levels and then fires one
         // field-level event.
         levelValueChanged(level, true);
      }
   };


   public TreeSelectionCustomFieldViewImpl(final Grid parent, ICustomFieldTreeSelection field, CustomFieldLayout layout, IHtmlLinkifier linkifier, IAsyncContext linkifyContext, final int startColumnIndex)
   {
      this.linkifier = linkifier;
      this.parent = parent;

      final FlowPanel rootPanel = new FlowPanel();
      rootPanel.addStyleName(STYLE.customFieldRootPanel());

      final FlowPanel customControlBasePanel = new FlowPanel();
      customControlBasePanel.addStyleName(STYLE.customFieldControlBasePanel());

      revertIcon = new InlineLabel();
      revertIcon.setTitle(REVERT_ICON_TOOLTIP);
      revertIcon.addStyleName(REVERT_ICON_CLASS);
      revertIcon.addStyleName(STYLE.customFieldRevertIcon());
      revertIcon.addStyleName(COMMON_STYLE.floatRight());
      revertIcon.setVisible(false);

      updateIcon = new InlineLabel();
      updateIcon.setTitle(UPDATE_ICON_TOOLTIP);
      updateIcon.addStyleName(UPDATE_ICON_CLASS);
      updateIcon.addStyleName(STYLE.customFieldUpdateIcon());
      updateIcon.addStyleName(COMMON_STYLE.floatRight());
      updateIcon.setVisible(false);

      this.errorWidget = new ErrorWidget();
      errorWidget.addStyleName(STYLE.customFieldErrorWidget());
      errorWidget.setVisible(false);

      // For a title "Region | Country" this gives ["Region", "Country"], so two levels; a title
      // with no '|' still yields one element, so there is always at least one level and
      // levelControls.get(0) is safe.
      levelTitles = Lists.newArrayList(SPLITTER.trimResults().split(field.getTitle()));

      final int numLevels = levelTitles.size();
      final List<HTML> levelTitleHtmls = Lists.newArrayListWithCapacity(numLevels);
      levelControls = Lists.newArrayListWithCapacity(numLevels);

      for (int index = 0; index < levelTitles.size(); index++)
      {
         String levelTitle = levelTitles.get(index);

         final HTML titleHtml;
         if (index == 0)
         {
            //the first level uses the same label as a normal field.
            titleHtml = CustomFieldHelper.generateCustomFieldNameField(levelTitle, field, linkifier, linkifyContext, STYLE);
         }
         else
         {
            titleHtml = new HTML(levelTitle);
            titleHtml.setStyleName(STYLE.customFieldTitle());
         }
         levelTitleHtmls.add(titleHtml);

         LevelListBox listBox = new LevelListBox();
         listBox.addValueChangeHandler(valueChangeHandler);
         listBox.addStyleName(STYLE.customFieldControl());
         levelControls.add(listBox);
      }

      //todo: clean up/review/document code below this point

      numRows = layout.accept(new CustomFieldLayout.ICustomFieldLayoutVisitor<Integer>()
      {
         @Override
         public Integer visitHorizontal()
         {
            // Appends one row: the first level's title goes in column 0, and every list box, with
            // the later level titles between them, goes in column 1 together with the icons and
            // error widget.
            final int row = parent.insertRow(parent.getRowCount());
            parent.setWidget(row, 0, levelTitleHtmls.get(0));

            FlowPanel panel = new FlowPanel();
            panel.addStyleName(STYLE.customFieldControlBasePanel());
            panel.add(levelControls.get(0));
            for (int i = 1; i < numLevels; i++)
            {
               Label levelTitleLabel = levelTitleHtmls.get(i);
               // Inline-block keeps each later title on the same line as the list boxes instead of
               // starting a new line.
               levelTitleLabel.getElement().getStyle().setDisplay(Style.Display.INLINE_BLOCK);
               panel.add(levelTitleLabel);
               panel.add(levelControls.get(i));
            }
            customControlBasePanel.add(panel);

            customControlBasePanel.add(revertIcon);
            customControlBasePanel.add(updateIcon);

            errorWidget.setArrowDirection(ErrorWidget.ArrowDirection.LEFT);
            errorWidget.addStyleName(COMMON_STYLE.floatRight());
            errorWidget.setAllowWrapLine(false);

            //in the horizontal layout, place the error widget in the customControlBasePanel.
            errorWidget.setStretchToWidth(false);
            customControlBasePanel.add(errorWidget);

            rootPanel.add(customControlBasePanel);
            parent.setWidget(row, 1, rootPanel);
            return 1;
         }


         @Override
         public Integer visitVertical()
         {
            // Adds one row per level after the existing rows; with 5 rows and 3 levels the field
            // takes rows 5, 6 and 7, and only row 7 gets the icons and error widget.
            final int firstRow = parent.getRowCount();

            parent.resizeRows(firstRow + numLevels);

            for (int level=0; level < numLevels-1; level++)
            {
               final FlowPanel panel = new FlowPanel();
               final int row = firstRow + level;
               panel.add(levelTitleHtmls.get(level));
               panel.add(levelControls.get(level));
               parent.setWidget(row, 0, panel);
            }
            final int lastRow = firstRow + numLevels - 1;
            final FlowPanel panel = new FlowPanel();
            panel.add(levelTitleHtmls.get(numLevels-1));
            panel.add(levelControls.get(numLevels-1));
            panel.add(revertIcon);
            panel.add(updateIcon);

            errorWidget.setArrowDirection(ErrorWidget.ArrowDirection.UP);
            errorWidget.setAllowWrapLine(true);

            //in the vertical layout, always put the error Widget in the last control cell.
            errorWidget.setStretchToWidth(false);
            panel.add(errorWidget);

            parent.setWidget(lastRow, 0, panel);

            return numLevels;
         }


         @Override
         public Integer visitInline()
         {
            // Adds no row; the controls, without any level titles, go into the first empty cell of
            // the second-to-last row, starting at startColumnIndex. If no cell there is empty,
            // rootPanel is not placed.
            final int row = parent.getRowCount() - 2;

            final FlowPanel panel = new FlowPanel();
            panel.addStyleName(STYLE.customFieldControlBasePanel());
            for (int i = 0; i < numLevels; i++)
            {
               panel.add(levelControls.get(i));
            }
            customControlBasePanel.add(panel);

            customControlBasePanel.add(revertIcon);
            customControlBasePanel.add(updateIcon);

            errorWidget.setArrowDirection(ErrorWidget.ArrowDirection.UP);
            errorWidget.setAllowWrapLine(true);

            //in the inline layout, place the error widget in rootPanel below the controls.
            errorWidget.setStretchToWidth(false);

            rootPanel.add(customControlBasePanel);
            rootPanel.add(errorWidget);

            for (int i = startColumnIndex; i < parent.getColumnCount(); i++)
            {
               if (parent.getWidget(row, i) == null)
               {
                  parent.setWidget(row, i, rootPanel);
                  break;
               }
            }
            return 1;
         }
      });
      final HTMLTable.RowFormatter formatter = parent.getRowFormatter();
      final String rowStyle = layout.getStyleName();
      // Counts back from the last grid row, so it styles the numRows bottom rows; for a vertical
      // field with 3 levels in an 8-row grid that is rows 7, 6 and 5.
      for (int i = 0; i < numRows; i++)
      {
         final int row = parent.getRowCount() - 1 - i;
         formatter.addStyleName(row, rowStyle);
         formatter.setVerticalAlign(row, HasVerticalAlignment.ALIGN_TOP);
      }

      // The first level starts on the placeholder, with the root's children as its real choices.
      final LevelListBox firstListBox = levelControls.get(0);
      firstListBox.setValue(null);
      firstListBox.setAcceptableValues(Lists.newArrayList(Iterables.concat(
            DISABLED_ACCEPTABLE_VALUES, field.getRoot().getChildren())));
      firstListBox.getWidget().setEnabled(isEnabled());

      // With level 0 on null, every later level gets only the placeholder, is disabled, and
      // carries a "Select '...' to enable" tooltip.
      levelValueChanged(0, false);
   }

   @Override
   public void ensureDebugId(String baseID)
   {
      // Each level box gets baseID-0, baseID-1 and so on, matching its index in levelControls.
      for (int level=0; level < levelControls.size(); level++)
      {
         levelControls.get(level).ensureDebugId(baseID + "-" + level);
      }

      revertIcon.ensureDebugId(baseID + ".revertIcon");
      updateIcon.ensureDebugId(baseID + ".updateIcon");
      errorWidget.ensureDebugId(baseID + ".error");
   }

   @Override
   public void removeFromGrid()
   {
      // Throws IllegalStateException through findFirstRow if the field is no longer in the grid,
      // so it must run at most once per placement.
      final int firstRow = findFirstRow();
      //removing the first row repeatedly removes all rows of this field.
      for (int i = 0; i < numRows; i++)
      {
         parent.removeRow(firstRow);
      }
   }


   /**
    * The first list box sits in the field's first row in all three layouts, so its row is where
    * the field starts; StyledGrid.getRow reports -1 when the widget is not in the grid.
    */
   private int findFirstRow()
   {
      final int firstRow = StyledGrid.getRow(parent, levelControls.get(0));
      if (firstRow == -1)
      {
         throw new IllegalStateException("Widget not found in Grid - already removed?");
      }
      return firstRow;
   }

   @Override
   public HasClickHandlers getRevertClickHandlers()
   {
      return revertIcon;
   }

   @Override
   public HasVisibility getRevertVisibility()
   {
      return revertIcon;
   }

   @Override
   public HasVisibility getUpdateVisibility()
   {
      return updateIcon;
   }

   @Override
   public ErrorWidget getErrorWidget()
   {
      return errorWidget;
   }

   @Override
   public void setDefaultValue()
   {
      //do nothing
   }

   @Override
   public HandlerRegistration addValueChangeHandler(final ValueChangeHandler<Set<String>> handler)
   {
      if (handlerManager == null)
      {
         handlerManager = new HandlerManager(this);
      }
      return handlerManager.addHandler(ValueChangeEvent.getType(), handler);
   }

   @Override
   public void setValue(final Set<String> value)
   {
      setValue(value, false);
   }

   @Override
   public void setValue(final Set<String> newValue, final boolean fireEvents)
   {
      // An empty set leaves every level as it is and fires nothing.
      if (newValue.isEmpty())
      {
         return; //todo: reset to default value?
      }
      Set<String> oldValue = getValue();
      // getOnlyElement throws IllegalArgumentException for a set with more than one element, so
      // callers must pass at most one string.
      setValue(Iterables.getOnlyElement(newValue));

      if (fireEvents)
      {
         // The old value is read before the change, so the event fires only when the joined string
         // actually differs.
         ValueChangeEvent.fireIfNotEqual(this, oldValue,
                                         newValue);
      }
   }

   /**
    * Selects one level per '|' segment, recursing to the next level; segments beyond the last
    * level are ignored, and levels beyond the last segment keep the choices rebuilt from the
    * previous level.
    */
   private void setValue(int level, Iterator<String> levelValues)
   {
      if (level >= levelControls.size() || !levelValues.hasNext())
      {
         return;
      }
      final String levelValue = levelValues.next();
      final LevelListBox listBox = levelControls.get(level);
      ICustomFieldTreeSelectionNode levelValueItem = null;
      // Matches on the node's string value and takes the first match; the null placeholder is
      // skipped.
      for (ICustomFieldTreeSelectionNode item: listBox.getAcceptableValues())
      {
         if (item != null && levelValue.equals(item.getValue()))
         {
            levelValueItem = item;
            break;
         }
      }

      if (levelValueItem == null)
      {
         //the level value was not found among the acceptable values, so add it.
         levelValueItem = new ICustomFieldTreeSelectionNode()
         {
            @Override
            public String getValue()
            {
               return levelValue;
            }

            @Override
            public ArrayList<? extends ICustomFieldTreeSelectionNode> getChildren()
            {
               return ArrayLists.emptyArrayList();
            }
         };
         // A made-up node has no children, so the next level is enabled with only the placeholder,
         // and its segment will also be appended as a made-up node. For "A|Z" where A has no child
         // Z, level 1 ends with options [placeholder, Z] and Z selected.
         listBox.setAcceptableValues(Lists.newArrayList(Iterables.concat(
               listBox.getAcceptableValues(), Collections.singleton(levelValueItem))));
      }
      // Both calls pass false so no per-level events fire; the public setValue fires at most one
      // event for the whole change.
      listBox.setValue(levelValueItem, false);
      levelValueChanged(level, false);
      setValue(level + 1, levelValues);
   }

   private void levelValueChanged(int level, boolean fireEvents)
   {
      // The last level has nothing below it, so only the event step applies.
      if (level < levelControls.size() - 1)
      {
         ICustomFieldTreeSelectionNode prevLevelValue = levelControls.get(level).getValue();
         level++;
         //update every control after this one; disable those whose previous level has no value.
         for (; level < levelControls.size(); level++)
         {
            LevelListBox listBox = levelControls.get(level);
            ICustomFieldTreeSelectionNode value = null;
            Collection<ICustomFieldTreeSelectionNode> values;
            // A null choice in the level above empties every level below, since prevLevelValue
            // stays null for the rest of the loop.
            if (prevLevelValue == null)
            {
               values = DISABLED_ACCEPTABLE_VALUES;
            }
            else
            {
               List<? extends ICustomFieldTreeSelectionNode> items = prevLevelValue.getChildren();
               // A parent with exactly one child selects that child, which becomes prevLevelValue
               // and fills the level after it; a chain of single children is filled all the way
               // down.
               if (items.size() == 1)
               {
                  value = items.get(0);
               }
               values = Lists.<ICustomFieldTreeSelectionNode>newArrayList(Iterables.concat(DISABLED_ACCEPTABLE_VALUES, items));
            }

            listBox.setValue(value);
            listBox.setAcceptableValues(values);
            // A level is enabled only while the whole field is enabled and the level above has a
            // choice.
            listBox.getWidget().setEnabled(isEnabled() && prevLevelValue != null);
            // This title replaces any information text set by updateWidgetInformation on the
            // level.
            listBox.setTitle(
                  prevLevelValue != null ? null : "Select '" + levelTitles.get(level - 1) + "' to enable");
            prevLevelValue = value;
         }
      }
      if (fireEvents)
      {
         // Fires the joined value of all levels, not just the changed level.
         ValueChangeEvent.fire(this, getValue());
      }
   }

   /**
    * Joins the non-empty entries with newlines, skipping slots nulled by removeInformation, and
    * sets the same text as every level's tooltip; callers create informationList before calling.
    */
   private void updateWidgetInformation()
   {
      StringBuilder newInformationBuilder = new StringBuilder();
      for (String info : informationList)
      {
         if (Strings.isNullOrEmpty(info))
         {
            continue;
         }
         if (newInformationBuilder.length() > 0)
         {
            newInformationBuilder.append('\n');
         }
         newInformationBuilder.append(info);
      }

      final String newInformation = newInformationBuilder.toString();
      for (final LevelListBox levelControl: levelControls)
      {
         levelControl.setTitle(newInformation);
      }
   }

   @Override
   public Set<String> getValue()
   {
      // Only when the last level is empty can every level be empty, so the full scan is skipped
      // otherwise.
      if (levelControls.get(levelControls.size()-1).getValue() == null)
      {
         //if the last level is empty, return an empty set when no level has a value.
         boolean allEmpty = !Iterables.filter(levelControls, new Predicate<LevelListBox>()
         {
            @Override
            public boolean apply(@Nonnull final LevelListBox input)
            {
               return input.getValue() != null;
            }
         }).iterator().hasNext();
         if (allEmpty)
         {
            return Collections.emptySet();
         }
      }

      // Null levels are skipped, so a partial choice gives a shorter string: levels A, B, null
      // give "A|B".
      final String value = Joiner.on('|').skipNulls().join(Iterables.transform(levelControls,
                  new Function<LevelListBox, String>()
                  {
                     @Override
                     public String apply(LevelListBox listBox)
                     {
                        ICustomFieldTreeSelectionNode customFieldTreeSelectionNode = listBox.getValue();
                        if (customFieldTreeSelectionNode != null)
                        {
                           return customFieldTreeSelectionNode.getValue();
                        }
                        else
                        {
                           return null;
                        }
                     }
                  }));

      return Collections.singleton(value);
   }

   private void setValue(final String value)
   {
      // Segments are not trimmed, so "A | B" looks for the values "A " and " B".
      final Iterator<String> iterator = SPLITTER.split(value).iterator();
      setValue(0, iterator);
   }

   @Override
   public boolean isVisible()
   {
      // A field no longer in the grid counts as hidden instead of throwing; only the first row's
      // visibility is checked.
      try
      {
         final HTMLTable.RowFormatter formatter = parent.getRowFormatter();
         final int firstRow = findFirstRow();
         return formatter.isVisible(firstRow);
      }
      catch (IllegalStateException ex)
      {
         return false;
      }
   }

   @Override
   public void setVisible(boolean visible)
   {
      // Shows or hides all numRows rows from the first one; throws IllegalStateException if the
      // field was removed.
      final HTMLTable.RowFormatter formatter = parent.getRowFormatter();
      final int firstRow = findFirstRow();
      for (int i = 0; i < numRows; i++)
      {
         final int row = firstRow + i;
         formatter.setVisible(row, visible);
      }
   }

   @Override
   public HandlerRegistration addBlurHandler(final BlurHandler handler)
   {
      // Registers the handler on every level's widget and gathers those registrations into one to
      // return.
      final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
      for (LevelListBox listBox : levelControls)
      {
         handlerRegistration.add(listBox.getWidget().addBlurHandler(handler));
      }
      return handlerRegistration;
   }

   @Override
   public HandlerRegistration addFocusHandler(final FocusHandler handler)
   {
      final MultiHandlerRegistration handlerRegistration = new MultiHandlerRegistration();
      for (LevelListBox listBox : levelControls)
      {
         handlerRegistration.add(listBox.getWidget().addFocusHandler(handler));
      }
      return handlerRegistration;
   }

   @Override
   public boolean isEnabled()
   {
      //consider the control to be enabled if the first level control is enabled.
      return levelControls.get(0).getWidget().isEnabled();
   }

   @Override
   public void setEnabled(boolean enabled)
   {
      // Enabling goes top-down and stops after the first empty level: with levels A, null, null
      // only levels 0 and 1 end up enabled, matching the rule levelValueChanged applies. Disabling
      // turns off every level.
      if (enabled)
      {
         for (LevelListBox listBox : levelControls)
         {
            listBox.getWidget().setEnabled(true);
            if (listBox.getValue() == null)
            {
               //stop after enabling the first level without a value; the levels after it are left as they are.
               return;
            }
         }
      }
      else
      {
         for (LevelListBox listBox : levelControls)
         {
            listBox.getWidget().setEnabled(false);
         }
      }
   }

   @Override
   public void fireEvent(final GwtEvent<?> event)
   {
      // Creating the manager here lets events be fired even before any handler was added.
      if (handlerManager == null)
      {
         handlerManager = new HandlerManager(this);
      }
      handlerManager.fireEvent(event);

   }

   @Override
   public boolean isKeyboardInput()
   {
      return false;
   }

   @Override
   public int addInformation(final String information)
   {
      // Null or empty text is not stored and gives -1, which removeInformation ignores.
      if (Strings.isNullOrEmpty(information))
      {
         return -1;
      }

      if (informationList == null)
      {
         informationList = new ArrayList<String>();
      }
      // The index is the slot position, which never shifts: add "a" gives 0, add "b" gives 1,
      // remove 0, add "c" gives 2.
      final int infoIdx = informationList.size();
      informationList.add(information);

      updateWidgetInformation();

      return infoIdx;
   }

   @Override
   public void removeInformation(final int informationId)
   {
      // Unknown ids, including -1, are ignored; the slot is nulled rather than removed, so the
      // list never shrinks.
      if (informationList == null || informationId < 0 || informationId >= informationList.size())
      {
         return;
      }

      informationList.set(informationId, null);

      updateWidgetInformation();
   }

}
