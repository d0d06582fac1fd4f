/*
 * Fills a DataTable from a MetaDataObject by running one of four visitors over its fields: column
 * headers, display values, one row per field with a cell per user, or the form inputs matching
 * each field. Each public method builds its visitor, sends it through doPredicatedVisit so that an
 * optional predicate can filter fields, and then calls complete(). That last call appends the
 * fields a visitor held back during the visit, so it must come after the visit. The column and
 * value visitors both hold back only big-string fields, so headers and values built with the same
 * predicate stay in the same order.
 */
package com.welvitro.html.table;

import com.google.common.base.Predicate;
import com.welvitro.ccollab.datamodel.IMetaDataVisitor;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.PredicatedMetaDataVisitor;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.collections.Pair;
import com.welvitro.html.Browser;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Helper class that can fill a DataTable with values or formatted input for a MetaDataObject.
 */
public class MetaDataTableGenerator {
	
	private DataTable table;
	/**
	 * Filter on which field descriptions get visited; null means every field is visited.
	 */
	private Predicate<MetaDataDescription> shouldVisit;
	
	
	public MetaDataTableGenerator(DataTable table) {
		this(table, null);
	}
	
	public MetaDataTableGenerator(DataTable table, Predicate<MetaDataDescription> shouldVisit ) {
		this.table = table;
		this.shouldVisit = shouldVisit;
	}

	/**
	 * With a predicate, the visitor is wrapped in a PredicatedMetaDataVisitor so that filtered-out
	 * fields never reach it. Without one, the visitor is passed straight to the object.
	 */
	private void doPredicatedVisit(MetaDataObject metaData, IMetaDataVisitor visitor) {
		if (shouldVisit != null)
			metaData.visit(new PredicatedMetaDataVisitor(visitor, shouldVisit));
		else
			metaData.visit(visitor);
	}
	
	/**
	 * Adds one table column per visited field. Integer fields get numeric columns, character
	 * fields get plain columns and all other kinds get formatted columns, with big-string columns
	 * placed last. A date field makes the visit throw.
	 */
	public void addMetaDataColumns (MetaDataObject metaData) {
		TableColumnMetaDataVisitor visitor = new TableColumnMetaDataVisitor();
        doPredicatedVisit(metaData, visitor);
        visitor.complete();
	}

	/**
	 * Appends one wrapped cell per visited field to cols, in visit order with big-string values
	 * last. The table field is not touched.
	 */
	public void addMetaDataValues (MetaDataObject metaData, List cols, String prefix, String postfix) {
		TableValueMetaDataVisitor visitor = new TableValueMetaDataVisitor(cols, prefix, postfix);
        doPredicatedVisit(metaData, visitor);
        visitor.complete();
	}

	/**
	 * Writes to the table passed in, not to the generator's own table, adding one whole row per
	 * field. Big strings are not held back here, so complete() has nothing to add.
	 */
	public void addPerUserMetaDataValues (DataTable table, MetaDataObject metaData, Iterable<User> users,
											   String prefix, String postfix) {
    	TableValuePerUserMetaDataVisitor visitor = new TableValuePerUserMetaDataVisitor(table, users, prefix, postfix);
        doPredicatedVisit(metaData, visitor);
        visitor.complete();
	}
	
	/**
	 * Appends one raw cell per field, holding the form input found under the field title converted
	 * by Strings.toJavaIdentifier. Big-string and tree-selection inputs go at the end.
	 */
	public void addMetaDataFormElements (MetaDataObject metaData, List cols, Form form, Controller controller, Browser browser) {
        TableFormMetaDataVisitor visitor = new TableFormMetaDataVisitor(controller, cols, form, browser);
        doPredicatedVisit(metaData, visitor);
        visitor.complete();
	}

    // ==============================================
    // Meta-data visitors that build up the table.
    // ==============================================    

    private class TableColumnMetaDataVisitor implements IMetaDataVisitor {
    	
    	/**
    	 * Big-string columns held back during the visit, so that complete() adds them after every
    	 * other column.
    	 */
    	private ArrayList<DataColumn> deferred = new ArrayList<DataColumn>();

    	public void visitStringCustomField (MetaDataDescription cField, MetaDataObject mdo) {
        	table.addColumn(new DataColumnFormatted(cField.getTitle()));
        }

        public void visitBigStringCustomField (MetaDataDescription cField, MetaDataObject mdo) {
        	deferred.add(new DataColumnFormatted(cField.getTitle()));
        }

        public void visitSelectionCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            table.addColumn(new DataColumnFormatted(cField.getTitle()));
        }
        
        public void visitTreeSelectionCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            table.addColumn(new DataColumnFormatted(cField.getTitle()));
        }

        public void visitMultiSelectionCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            table.addColumn(new DataColumnFormatted(cField.getTitle()));
        }

        /**
         * Date fields cannot get a column; the visit stops with this exception and any later
         * fields get no column.
         */
        public void visitDateCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            throw new UnsupportedOperationException("Not supporting date-typed meta-data yet; need to support user's timezone");
        }
        
        public void visitIntegerCustomField (MetaDataDescription cField, MetaDataObject mdo) {
        	table.addColumn(new DataColumnNumeric(cField.getTitle()));
        }
        
        public void visitCharacterCustomField (MetaDataDescription cField, MetaDataObject mdo) {
        	table.addColumn(new DataColumn(cField.getTitle()));
        }
        
        /**
         * Adds the held-back columns in the order their fields were visited.
         */
        public void complete() {
        	for (DataColumn c: deferred)
        		table.addColumn(c);
        }
    }

    /**
     * Static, so it never touches the generator's table; it only appends to the list it was given.
     */
    private static class TableValueMetaDataVisitor implements IMetaDataVisitor {
    	
    	/**
    	 * Field and object pairs for big-string fields, rendered only when complete() runs.
    	 */
    	private ArrayList<Pair<MetaDataDescription,MetaDataObject>> deferred = 
    		new ArrayList<Pair<MetaDataDescription,MetaDataObject>>();
    	
        protected List values;
        protected String prefix;
        protected String postfix;

        private TableValueMetaDataVisitor(List cols, String prefix, String postfix) {
        	this.values = cols;
            this.prefix = prefix;
            this.postfix = postfix;
        }

        protected void addValue(MetaDataDescription cField, MetaDataObject mdo) {
            // Each cell is the object's display string for the field title, called with "" and
            // "\r\n", then wrapped with the caller's prefix and postfix.
            values.add(new DataTable.WrappedRow(mdo.getDisplayString(cField.getTitle(), "", "\r\n"), prefix, postfix));
        }
        
        public void visitStringCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            addValue(cField, mdo);
        }
        
        public void visitBigStringCustomField (MetaDataDescription cField, MetaDataObject mdo) {
        	deferred.add(new Pair<MetaDataDescription,MetaDataObject>(cField,mdo));
        }

        public void visitSelectionCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            addValue(cField, mdo);
        }
        
        public void visitTreeSelectionCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            addValue(cField, mdo);
        }
        
        public void visitMultiSelectionCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            addValue(cField, mdo);
        }
        
        /**
         * Unlike the column visitor, date fields are rendered here rather than rejected.
         */
        public void visitDateCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            addValue(cField, mdo);
        }

        public void visitIntegerCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            addValue(cField, mdo);
        }
        
        public void visitCharacterCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            addValue(cField, mdo);
        }
        
        public void complete() {
        	for (Pair<MetaDataDescription,MetaDataObject> p: deferred)
        		addValue(p.getA(), p.getB());
        }
    }
    
    /**
     * Reuses the value visitor's dispatch but overrides addValue to write rows straight to the
     * table. The empty list passed up is never written, because every field reaches the override.
     */
    private static class TableValuePerUserMetaDataVisitor extends TableValueMetaDataVisitor {
    	
    	private Iterable<User> users;
    	private DataTable table;

        private TableValuePerUserMetaDataVisitor(DataTable table, Iterable<User> users, String prefix, String postfix) {
        	super(Collections.emptyList(), prefix, postfix);
        	this.table = table;
            this.users = users;
        }

        @Override
        protected void addValue(MetaDataDescription cField, MetaDataObject mdo) {
        	// Row layout is the label cell and then one cell per user in iteration order; e.g.
        	// field "Severity" with users A and B gives ["Severity: ", A's value, B's value]. The
        	// capacity of 30 is only an initial size.
        	List<Object> row = new ArrayList<Object>(30);
            row.add(new DataTable.WrappedRow(cField.getTitle() + ": ", "", ""));
            
            for (User user: users) {
            	row.add(new DataTable.WrappedRow(mdo.getPerUserDisplayString(cField.getTitle(), "", "\r\n", user), 
            			prefix, postfix));
            }
            
            table.addRow(row.toArray());
        }
        
        /**
         * Big strings are written in field order instead of being held back, so each still gets
         * its own labelled row.
         */
        @Override
        public void visitBigStringCustomField (MetaDataDescription cField, MetaDataObject mdo) {
        	// Format in normal columns after the "labels" of each row.
            addValue(cField, mdo);
        }
    }
    
    /**
     * Looks up inputs that already exist in the form; it never creates inputs.
     */
    private static class TableFormMetaDataVisitor implements IMetaDataVisitor {

    	/**
    	 * Fields whose inputs go at the end, covering both big strings and tree selections.
    	 */
    	private ArrayList<MetaDataDescription> deferred = new ArrayList<MetaDataDescription>();
    	private List values;
        private Controller controller;
        private Form form;
        private Browser browser;

        private TableFormMetaDataVisitor(Controller controller, List values, Form form, Browser browser) {
            this.controller = controller;
            this.values = values;
            this.form = form;
            this.browser = browser;
        }

        public void visitStringCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            // The lookup finds an input only if the form registered it under the same identifier
            // derived from the field title.
            IFormInput input = form.getInputByName(Strings.toJavaIdentifier(cField.getTitle()));
            values.add(new DataTable.RawRow(controller, browser, input));
        }
        
        public void visitBigStringCustomField (MetaDataDescription cField, MetaDataObject mdo) {
        	// We want these at the bottom
        	deferred.add(cField);
        }

        public void visitSelectionCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            IFormInput input = form.getInputByName(Strings.toJavaIdentifier(cField.getTitle()));
            values.add(new DataTable.RawRow(controller, browser, input));
        }
        
        /**
         * This visitor also holds back tree selections, unlike the value visitor, so form cells
         * and value cells can come in different orders.
         */
        public void visitTreeSelectionCustomField (MetaDataDescription cField, MetaDataObject mdo) {
        	// We want these at the bottom
        	deferred.add(cField);
        }
        
        public void visitMultiSelectionCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            IFormInput input = form.getInputByName(Strings.toJavaIdentifier(cField.getTitle()));
            values.add(new DataTable.RawRow(controller, browser, input));
        }

        public void visitDateCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            IFormInput input = form.getInputByName(Strings.toJavaIdentifier(cField.getTitle()));
            values.add(new DataTable.RawRow(controller, browser, input));
        }
        
        public void visitIntegerCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            IFormInput input = form.getInputByName(Strings.toJavaIdentifier(cField.getTitle()));
            values.add(new DataTable.RawRow(controller, browser, input));
        }
        
        public void visitCharacterCustomField (MetaDataDescription cField, MetaDataObject mdo) {
            IFormInput input = form.getInputByName(Strings.toJavaIdentifier(cField.getTitle()));
            values.add(new DataTable.RawRow(controller, browser, input));
        }

        /**
         * Big-string and tree-selection inputs are appended in the order they were met, mixed
         * together rather than grouped by kind.
         */
        public void complete() {
        	for (MetaDataDescription cField: deferred) {
                IFormInput input = form.getInputByName(Strings.toJavaIdentifier(cField.getTitle()));
                values.add(new DataTable.RawRow(controller, browser, input));        		
        	}
        }
    }
}
