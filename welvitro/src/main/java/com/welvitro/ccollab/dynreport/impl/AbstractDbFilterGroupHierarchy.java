/*
 * Filters on a group and on how far down the group hierarchy to reach. A composite form input
 * pairs a group dropdown with a depth choice of the group only, its direct children, or all
 * descendants. The depth decides which SQL is produced: a subclass-supplied subquery through
 * getSql, or a predicate on a given group ID column built here from the GroupGroups parent-child
 * table or the GroupAncestry table. getFormInput creates the input once, and every method that
 * reads the selection needs it to exist first.
 */
package com.welvitro.ccollab.dynreport.impl;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupAncestry;
import com.welvitro.ccollab.datamodel.GroupGroups;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.dynreport.IDbColumn;
import com.welvitro.ccollab.dynreport.IDbFilter;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.database.DialectTable;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.AbstractFormInputContainer;
import com.welvitro.html.form.AbstractInputItems;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputGroupDescription;
import com.welvitro.html.form.InputSelect;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;

public abstract class AbstractDbFilterGroupHierarchy implements IDbFilter
{
   /**
    * Set by getFormInput and null before that call.
    */
   private GroupHierarchyInput input;
   private String group;
   private String title;

   /**
    * getReferencedColumns returns this list's contents as a new array.
    */
   private List<IDbColumn> columns = new ArrayList<>();

   protected AbstractDbFilterGroupHierarchy(String group, String title)
   {
      this.group = group;
      this.title = title;
   }

   protected AbstractDbFilterGroupHierarchy(IDbColumn column)
   {
      // Uses the column's token as the title; the column itself is not added to the referenced
      // columns.
      this(column.getGroup(), column.getToken());
   }

   public String getGroup()
   {
      return group;
   }

   public String getToken()
   {
      // Every instance returns the same constant, which getFormInput uses as the container's name;
      // the sub-inputs carry their own names, groupFilter and groupDepth.
      return UNUSED_TOKEN;
   }

   public String getTitle()
   {
      return title;
   }

   private static final IDbColumn[] EMPTY_IDBCOLUMN_ARRAY = new IDbColumn[0];

   public IDbColumn[] getReferencedColumns()
   {
      // Passing a zero-length array lets toArray allocate a new array of the right size.
      return columns.toArray(EMPTY_IDBCOLUMN_ARRAY);
   }

   protected enum GroupDepth implements IDropDownItem
   {
      /**
       * The second argument is the value the depth dropdown submits and the one byValue matches
       * against.
       */
      NONE("Only this group", "0"),
      ONE("This group and its children", "1"),
      ALL("This group and all descendants", "all");

      private String description;
      private String value;

      GroupDepth(String description, String value)
      {
         this.description = description;
         this.value = value;
      }

      public String getDescription()
      {
         return description;
      }

      public String getValue()
      {
         return value;
      }

      /**
       * A null or unknown value falls back to NONE, e.g. byValue("2") returns NONE.
       */
      public static GroupDepth byValue(String value)
      {
         for (GroupDepth gd : GroupDepth.values())
         {
            if (gd.value.equals(value))
            {
               return gd;
            }
         }
         return getDefault();
      }

      static GroupDepth getDefault()
      {
         return NONE;
      }

      public String getDisplayName()
      {
         return getDescription();
      }

      public String getHelpText()
      {
         return null;
      }
   }

   protected static class GroupDepthInput extends InputSelect<GroupDepth>
   {

      public static GroupDepthInput create()
      {
         // createInit adds the three depths in order and makes 0 (NONE) the default value.
         return new GroupDepthInput().createInit();
      }

      private GroupDepthInput createInit()
      {
         addItem(GroupDepth.NONE);
         addItem(GroupDepth.ONE);
         addItem(GroupDepth.ALL);
         setValueRequired(false);
         setDefaultValue(GroupDepth.getDefault().getValue());
         return this;
      }

      public GroupDepth getSelectedDepth()
      {
         // When nothing is selected, this also falls back to NONE.
         return (GroupDepth)ObjectUtils.defaultIfNull(getValueItem(), GroupDepth.getDefault());
      }


   }

   public IFormInput getFormInput(Engine engine)
   {
      if (input == null)
      {
         input = new GroupHierarchyInput(engine);
         input.setName(getToken());
         input.setTitle(DataModelUtils.replaceCustomLabels(this.getTitle(), engine.getSystemGlobals()));
      }
      return input;
   }

   public String getHumanReadableValue(Engine engine)
   {
      final String groupName = getSelectedGroupName();
      // Assumes a group is selected; the assert is checked only when assertions are enabled.
      assert (groupName != null);
      final GroupDepth depth = getSelectedGroupDepth();
      // For example, a group named Sales with depth ONE reads "Sales and its children".
      switch (depth)
      {
      case ONE:
         return groupName + " and its children";
      case ALL:
         return groupName + " and all descendants";
      default:
         return groupName;
      }
   }

   public String getSql(IDatabaseDialect dialect, Engine engine)
   {
      // Returns one of three subqueries, each yielding a single group ID column; NONE, like any
      // other depth, uses getGroupIdSql.
      final GroupDepth depth = getSelectedGroupDepth();
		switch (depth)
		{
		case ONE:
			return getChildrenSql(dialect);
		case ALL:
			return getDescendantsSql(dialect);
		default:
			return getGroupIdSql(dialect);
		}
	}

   /** subquery SQL yielding single group ID column */
   protected abstract String getGroupIdSql(IDatabaseDialect dialect);
   /** subquery SQL yielding single group ID column */
   protected abstract String getChildrenSql(IDatabaseDialect dialect);
   /** subquery SQL yielding single group ID column */
   protected abstract String getDescendantsSql(IDatabaseDialect dialect);

   /** A predicate for the specified group ID column. */
	public String getGroupIdColumnSqlCondition(IDatabaseDialect dialect, String groupIdColumn)
	{
		// Uses the same depth switch as getSql, but builds a boolean condition on groupIdColumn
		// instead of a subquery.
		final GroupDepth depth = getSelectedGroupDepth();
		switch (depth)
		{
		case ONE:
			return getChildrenSqlCondition(dialect, groupIdColumn);
		case ALL:
			return getDescendantsSqlCondition(dialect, groupIdColumn);
		default:
			return getGroupIdSqlCondition(dialect, groupIdColumn);
		}
	}

	protected String getGroupIdSqlCondition(IDatabaseDialect dialect,
			String groupIdColumn)
	{
		// Gives an equality test on the selected ID, roughly g.id=7.
		final String groupId = dialect.getIntegerConstant(getSelectedGroupId());
		return groupIdColumn + "=" + groupId;
	}

	protected String getChildrenSqlCondition(IDatabaseDialect dialect,
			String groupIdColumn)
	{
		final DialectTable groupGroup = new DialectTable(dialect, GroupGroups.class);
		final String groupId = dialect.getIntegerConstant(getSelectedGroupId());
		// Matches the group itself or any direct child listed under it in GroupGroups, roughly
		// g.id=7 OR g.id IN (SELECT childId FROM the group-groups table WHERE parentId=7). The
		// field and table names come from the dialect.
		return groupIdColumn + "=" + groupId + " OR " + groupIdColumn + " IN (SELECT " + groupGroup.getField("childId") + " FROM " + groupGroup
				+ " WHERE " + groupGroup.getField("parentId") + "=" + groupId + ")";
	}

	protected String getDescendantsSqlCondition(IDatabaseDialect dialect,
			String groupIdColumn)
	{
		final DialectTable groupAncestry = new DialectTable(dialect, GroupAncestry.class);
		final String groupId = dialect.getIntegerConstant(getSelectedGroupId());
		// Uses GroupAncestry alone, with no separate test for the group itself, so whether the
		// group matches depends on that table's rows.
		return groupIdColumn + " IN ( SELECT " + groupAncestry.getField("descendantId") + " FROM " + groupAncestry 
			+ " WHERE " + groupAncestry.getField("ancestorId") + "=" + groupId + ")";
	}

	public boolean isFilterSpecified()
	{
		// An empty group value, such as the -- Select -- null item, means the filter is unset;
		// choosing a depth alone never sets it. getFormInput must have been called first.
		final String val = input.getGroupInput().getValue();
		return StringUtils.isNotEmpty(val);
	}

	protected GroupDepth getSelectedGroupDepth()
	{
		return input.getGroupDepthInput().getSelectedDepth();
	}

	protected String getSelectedGroupName()
	{
		return input.getGroupInput().getValueItem().getDisplayName();
	}

	protected Integer getSelectedGroupId()
	{
		// An empty or non-numeric value yields null instead of throwing.
		final String idString = input.getGroupInput().getValueItem().getValue();
		if (StringUtils.isEmpty(idString))
			return null;
		try
		{
			return Integer.valueOf(idString);
		}
		catch (NumberFormatException exception)
		{
			return null;
		}
	}

	private static final String UNUSED_TOKEN = "unusedToken";

	protected static class GroupHierarchyInput extends AbstractFormInputContainer
	{
		private InputGroupDescription groupInput;
		private GroupDepthInput groupDepthInput;

		public GroupHierarchyInput(Engine engine)
		{
         // Lists every group known to the engine, headed by a null item labelled -- Select --.
         this.groupInput = InputGroupDescription.forAllGroups(engine);
         this.groupInput.setName("groupFilter");
         groupInput.setValueRequired(false);
         groupInput.setIncludeNullItem(true);
         groupInput.setNullItemDisplayName("-- Select --");

			this.groupDepthInput = GroupDepthInput.create();
			this.groupDepthInput.setName("groupDepth");
		}

		@Override
		public List<IFormInput> getSub()
		{
			// The order is fixed, group dropdown first and depth second, and printFormElement
			// follows it.
			return Arrays.asList((IFormInput)groupInput, groupDepthInput);
		}

		@Override
		public void printFormElement(FormContainer container, HtmlWriter out) throws IOException
		{
			// Each sub-input is wrapped in its own div. Because of the post-increment, the spacing
			// is printed after every sub-input except the first, i.e. after the depth input.
			int count = 0;
			for (IFormInput input : getSub())
			{
				out.print("<div class=\"x-block-to-inline\">");
				input.printFormElement(container, out);
				out.print("</div>");
				if (count++ > 0)
					out.print("&nbsp;&nbsp;");
			}
		}

      public AbstractInputItems getGroupInput()
      {
         return groupInput;
      }

      public GroupDepthInput getGroupDepthInput()
      {
         return groupDepthInput;
      }
	}
}
