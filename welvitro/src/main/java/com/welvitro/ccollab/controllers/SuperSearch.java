/*
 * Renders a search page that runs one query term against several search providers and shows each
 * provider's hits in its own collapsible box. doInit builds the form (term, result count and, on
 * Oracle, one checkbox per provider option, grouped under shared titles). doPageLoad may redirect
 * straight to a review whose number matches the term, and otherwise copies the submitted checkbox
 * states into the option objects. print then starts one thread per enabled provider that supports
 * the term, polls until every thread has finished, and hands the collected SearchResults to
 * printSearchResults. That method picks a table layout per provider type and highlights the term
 * in the columns whose option is checked.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.database.search.BaseReviewSearchProvider;
import com.welvitro.ccollab.database.search.ISearchProvider;
import com.welvitro.ccollab.database.search.SearchChangelists;
import com.welvitro.ccollab.database.search.SearchComments;
import com.welvitro.ccollab.database.search.SearchDefects;
import com.welvitro.ccollab.database.search.SearchFiles;
import com.welvitro.ccollab.database.search.SearchUtils;
import com.welvitro.ccollab.database.search.options.BooleanSearchOption;
import com.welvitro.ccollab.database.search.options.IBooleanSearchOption;
import com.welvitro.ccollab.database.search.options.ISearchOption;
import com.welvitro.ccollab.database.search.options.SearchOptionType;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.EngineObjectBase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Scm;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.datamodel.client.AnnotationLocator;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.html.TitleBox;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.ActionBase;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IAction;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.IFormInput;
import com.welvitro.html.form.InputBase;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.html.form.InputInteger;
import com.welvitro.html.form.InputText;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnDateTime;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtml;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.DataTable;
import com.welvitro.html.table.IDataColumn;
import com.welvitro.scm.IScmSystem;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.text.CompositeTextDecorator;
import com.welvitro.text.HighlightSubstringTextDecorator;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.TimingLogger;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public class SuperSearch extends ReviewPageController {
	/**
	 * Format string filled with the parsed review number when a review with that number exists but
	 * the current user cannot access its content.
	 */
	private static final String REVIEW_FOUND_NO_ACCESS = "The review #%d found but you do not have access to it. Please enter a valid review number."; //$NON-NLS-1$
	
	private static final String SEARCH_TEXT_LABEL = "Search text"; //$NON-NLS-1$

	private static final String SEARCH_RESULTS_PRESENTING_ERROR_MESSAGE = "Error on search results presenting"; //$NON-NLS-1$

	private static final String ERROR_NO_SEARCH_SCOPE_DEFINED = "<b>No search scope defined.</b>"; //$NON-NLS-1$

	private static final String ERROR_NO_SEARCH_STRING_GIVEN = "<b>No search string given.</b>"; //$NON-NLS-1$

    /**
     * Column title for defect IDs; this literal is only the initial value, and doInit replaces it
     * with the configured singular defect label followed by " ID".
     */
    private String defectId = "Defect ID"; //$NON-NLS-1$
		
	private static final String LEFT_ALIGNED_CLASS_NAME = "LeftAlignedTable"; //$NON-NLS-1$

	private static final Log LOG = LogFactory.getLog(SuperSearch.class);

	/**
	 * Used when the max-results input is empty or unparsable; providers are asked for one more
	 * than the chosen limit so that an overflow can be detected.
	 */
	private static final int DEFAULT_MAX_RESULTS = 10;
	/**
	 * Upper bound enforced by the max-results input; the lower bound is 1.
	 */
	private static final int HIGHEST_ALLOWED_MAX_RESULTS = 1000; 

	private static final String HTML_HIGHLIGHT_START = "<span class=SearchHighlight>"; //$NON-NLS-1$
	private static final String HTML_HIGHLIGHT_END = "</span>"; //$NON-NLS-1$
	
	private static final String IN_XXX_SECONDS = "in %.2f seconds"; //$NON-NLS-1$
	
    private Form form;
	private InputText inputSearchTerm;
	private InputInteger inputMaxResults;
	
	private ISearchProvider[] searchProviders;
	
	/**
	 * Keyed by option id, both maps are filled in doInit and read in doPageLoad, so doPageLoad
	 * relies on doInit having run first for the same page instance.
	 */
	private Map<String, ISearchOption> searchOptions = new HashMap<String, ISearchOption>();
	private Map<String, InputBase> searchOptionControls = new HashMap<String, InputBase>();
    
    @Override
    public String getPageTitle() {
        return "Search Results for: " + getSearchTerm(); //$NON-NLS-1$
    }
    
    @Override
    public IconImage getIcon() {
    	return IconImage.SEARCH;
    }
    
    @Override
    public String getHelpContextToken() {
        return "ws-search"; //$NON-NLS-1$
    }
    
    @Override
    public void printThemeStyles(HtmlWriter htmlWriter) throws IOException {
    	super.printThemeStyles(htmlWriter);
    	
    	htmlWriter.println("<style type=\"text/css\">"); //$NON-NLS-1$
    	htmlWriter.println("Table." + LEFT_ALIGNED_CLASS_NAME + " TD:first-child { width : 0; white-space : nowrap; }"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	htmlWriter.println("Table." + LEFT_ALIGNED_CLASS_NAME + " TD:last-child { width : 100%; }"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    	htmlWriter.println("</style>"); //$NON-NLS-1$
    }

	@Override
    public void doInit() {
        super.doInit();
        
        // Make this form "long form", meaning title on left of the field instead of above it.
        form = new Form();
        form.setName("search"); //$NON-NLS-1$
        form.setSubmitTitle("Search"); //$NON-NLS-1$
        form.setCssClass(LEFT_ALIGNED_CLASS_NAME);
        addForm(form);
        
        SystemGlobals systemGlobals = engine.getSystemGlobals();
        // Replaces the default column title with the configured defect label, e.g. a label of
        // "Bug" gives "Bug ID".
        defectId = new StringBuilder().append(systemGlobals.getDefectLabelSingular()).append(" ").append("ID").toString(); //$NON-NLS-1$ //$NON-NLS-2$

        searchProviders     = SearchUtils.getStandardSearchProviders();
        
        inputSearchTerm = new InputText();
        inputSearchTerm.setName("superSearchField"); //$NON-NLS-1$
        // Pre-fills the field from the raw request parameter, so a term passed in the URL shows up
        // in the box.
        inputSearchTerm.setDefaultValue(getSearchTerm());
        inputSearchTerm.setMinLength(1);
        inputSearchTerm.setMaxLength(255);
        inputSearchTerm.setTitle(SEARCH_TEXT_LABEL); 
        form.addInput(inputSearchTerm);

        inputMaxResults = new InputInteger();
        inputMaxResults.setName("maxResults"); //$NON-NLS-1$
        inputMaxResults.setTitle("Number of search results"); //$NON-NLS-1$
        inputMaxResults.setDefaultValue(DEFAULT_MAX_RESULTS);
        inputMaxResults.setMinValue(1);
        inputMaxResults.setMaxValue(HIGHEST_ALLOWED_MAX_RESULTS);
        form.addInput(inputMaxResults);
        

        // Option checkboxes are only built on Oracle; elsewhere the two maps stay empty and
        // doPageLoad copies no option state.
        if (DatabaseManager.isOracle()) {
        	// Add search options, grouping them by title
        	
            Map<String, List<ISearchOption>> searchOptionsByTitle = new LinkedHashMap<String, List<ISearchOption>>();
            for (final ISearchProvider searchProvider : searchProviders) {
            	String optionsTitle = searchProvider.getOptionsTitle(systemGlobals);
            	
            	List<ISearchOption> searchProviderOptions = searchProvider.getOptions();
            	List<ISearchOption> searchOptionsList;
            	if(searchOptionsByTitle.containsKey(optionsTitle)) {
            		searchOptionsList = searchOptionsByTitle.get(optionsTitle);
            	}
            	else {
            		searchOptionsList = new ArrayList<ISearchOption>();
            		searchOptionsByTitle.put(optionsTitle, searchOptionsList);
            	}
            	searchOptionsList.addAll(searchProviderOptions);
            }
            
            
            for(Map.Entry<String, List<ISearchOption>> entry: searchOptionsByTitle.entrySet()) {
            	String optionsTitle = entry.getKey();
            	List<ISearchOption> searchOptionsList = entry.getValue();
	        
	            // Only the first checkbox of each group receives the group title, so in the
	            // long-form layout the title appears once, to the left of the group.
	            boolean isFirstOption = true;
	            
				for (final ISearchOption searchOption : searchOptionsList) {
	            	SearchOptionType searchOptionType = searchOption.getType();
	            	
	                final String optionTitle = searchOption.getTitle();
	                final String optionId = searchOption.getId();
	                
	                searchOptions.put(optionId, searchOption);
	                
					// One-element array so the anonymous visitor can hand back the created
					// control; a captured local must be effectively final, but an array slot can
					// still be assigned.
					final IFormInput[] formInput = new IFormInput[1];
	
	    	        searchOptionType.accept(new SearchOptionType.ISearchOptionTypeVisitor() {
	            	
					@Override
	            	public void visitBoolean() {
	            		IBooleanSearchOption booleanSearchOption = (IBooleanSearchOption)searchOption;
	            		InputCheckbox inputCheckbox = InputCheckbox.create(optionId);
	            		formInput[0] = inputCheckbox;
	            		inputCheckbox.setLabelText(optionTitle);
	            		inputCheckbox.setChecked(booleanSearchOption.isChecked());
	            		// Registers the checkbox under the same id as the option, which doPageLoad
	            		// uses to pair them again.
	            		searchOptionControls.put(optionId, inputCheckbox);
	            	}
	            });
	    	        
	    	        if(isFirstOption) {
		            	formInput[0].setTitle(optionsTitle);
		        		isFirstOption = false;
	    	        }
	             	
	    	        form.addInput(formInput[0]);
	    	        
	            }
         	}
        }

    }
    
    @Override
    public Controller doPageLoad(boolean fillFormSuccessful) {
        Controller redirect = super.doPageLoad(fillFormSuccessful);
        if (redirect != null) {
            return redirect;
        }
        
        // Redirect only applies to requests from the quick-search box or OpenSearch (including
        // requests with no source at all) that were not a submission of this form; a non-numeric
        // term parses to -1.
        if(isFromQuickSearch() || isFromOpenSearch()) { 
        	String searchTerm = getSearchTerm();
	        Review review = getEngine().loadEngineObjectById(Review.class, NumberUtils.parseInteger(searchTerm, -1));
	        if(review!=null && review.canAccessContent(getCurrentUser())) {
	            // Redirect to the found review
				return new ReviewDisplay(review.getId().intValue());            
	    	}
        }
        
        // Check search options
        for (final Map.Entry<String, InputBase> entry : searchOptionControls.entrySet()) {
            final String optionId = entry.getKey();
            assert(searchOptions.containsKey(optionId));
            final ISearchOption searchOption = searchOptions.get(optionId);
            final SearchOptionType searchOptionType = searchOption.getType();
            
            searchOptionType.accept(new SearchOptionType.ISearchOptionTypeVisitor() {
            	
            	@Override
            	public void visitBoolean() {
            		IBooleanSearchOption booleanSearchOption = (IBooleanSearchOption)searchOption;
            		InputCheckbox inputCheckbox = (InputCheckbox)entry.getValue();
            		booleanSearchOption.setChecked(inputCheckbox.isChecked());
            	}
            });
        }
        
        return null; // Continue with print()
    }
    
    @Override
    public void print(HtmlWriter out) throws IOException, CollabException {
    	
    	final String searchText = getSearchTerm();           		
        // Falls back to a limit of 1 when the max-results input was never created.
        final int maxResults = inputMaxResults != null ? inputMaxResults.getIntValue(DEFAULT_MAX_RESULTS) : 1;
        
        form.printAsLongForm(this, out);
        
        if (StringUtils.isBlank(searchText)) {
        	CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
            out.println(ERROR_NO_SEARCH_STRING_GIVEN);
            CommonHtml.printNoteBarEnd(out);
            return;
        }
        
        // Looks up the term as a review number even for normal form submissions; a match adds a
        // link or an access message above the results but does not stop the search.
        final int reviewNum = NumberUtils.parseInteger(searchText, -1);
        final Review review = engine.loadEngineObjectById(Review.class, reviewNum);
        if (review != null) {
            if (review.canAccessContent(getCurrentUser())) {
                URI reviewUrl = WebUi.getReviewSummaryLink(review.getId());
                out.println("<br/><ul><li><a href=\"" + reviewUrl + "\">Go to " + review.getDisplayText(true) + "</a></li></ul>"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
            } else {
            	out.println("<br/>"); //$NON-NLS-1$
            	CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.MESSAGE);
            	out.println(String.format(REVIEW_FOUND_NO_ACCESS, reviewNum));
            	CommonHtml.printNoteBarEnd(out);
            }
        }
        
        // Aborts before starting any threads when every provider is disabled, e.g. when the user
        // has unchecked all scopes.
        boolean hasSearchScope = false;
        for(ISearchProvider searchProvider: searchProviders) {
        	if(searchProvider.isEnabled()) {
        		hasSearchScope = true;
        		break;
        	}
        }
        
        if(!hasSearchScope) {
        	CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
            out.println(ERROR_NO_SEARCH_SCOPE_DEFINED);
            CommonHtml.printNoteBarEnd(out);
            return;
        }
        
        LOG.info("Starting search for \"" + searchText + "\""); //$NON-NLS-1$ //$NON-NLS-2$
        
        TimingLogger searchTimeLogger = new TimingLogger(LOG,
        		"Completed search for \"" + searchText + "\" in {0}", 0L, false); //$NON-NLS-1$ //$NON-NLS-2$
        searchTimeLogger.start();
		
        final List<SearchResults> searchResults = new ArrayList<SearchResults>();
        List<Thread> searchThreads = new ArrayList<Thread>();
		// A provider is skipped unless it is both enabled and accepts this term, so searchResults
		// can hold fewer entries than there are providers, and their providerIdx values can have
		// gaps.
		for(int i = 0; i < searchProviders.length; i++) {
            final ISearchProvider searchProvider = searchProviders[i];
			if (searchProvider.isEnabled() && searchProvider.isTermSupported(searchText)) {
				final SearchResults threadResults = new SearchResults();
				threadResults.providerIdx = i;
				threadResults.provider = searchProvider;
				// Start time is taken before the thread is created, so the elapsed time shown in
				// the box includes thread start-up.
				threadResults.startTime = System.currentTimeMillis();
				searchResults.add(threadResults);

				Thread searchThread = new Thread() {
					@Override
					public void run() {
						String providerTitle = searchProvider.getTitle(getEngine().getSystemGlobals());
						TimingLogger timingLogger = new TimingLogger(LOG,  providerTitle + "(" + searchText + ") took {0}", 0L); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
						timingLogger.start();
                        try {
                            // Requests maxResults + 1 rows; getting that extra row is how
                            // printSearchResults knows there are more than it will show, e.g.
                            // limit 10, 11 returned, title "10+ results".
                            threadResults.results = searchProvider.search(engine, getCurrentUser(), searchText, maxResults + 1);
                        } catch (Exception ex) {
                            LOG.error("Search failed in " + providerTitle, ex); //$NON-NLS-1$
                            // A failed provider gets an empty list, so its box still prints,
                            // starts collapsed and reads "No results" instead of breaking the
                            // page.
                            threadResults.results = new ArrayList<EngineObjectBase>();
                        }
						threadResults.endTime = System.currentTimeMillis();
						timingLogger.stop();
					}
				};
				searchThread.start();				
				
				searchThreads.add(searchThread);
			}
		}
		
        // Polls until no worker thread reports itself alive; under the Java memory model, seeing
        // isAlive() return false makes the results and endTime written by that thread visible
        // here.
        try {
        	boolean isSearchAlive = false;
        	do {
        		isSearchAlive = false;
        		for(Thread searchThread: searchThreads) {
        			isSearchAlive |= searchThread.isAlive();
        		}
				Thread.sleep(0);        		
			}
        	while(isSearchAlive);
		}
        catch (InterruptedException e) {
		}        
        
        searchTimeLogger.stop();
        
        try {
            // An IOException while writing the results is logged rather than thrown, so the page
            // that has already been written stays as it is.
            printSearchResults(out, searchResults, maxResults);
        } catch (IOException ex) {
        	LOG.error(SEARCH_RESULTS_PRESENTING_ERROR_MESSAGE, ex);
        }
    }
	private void printSearchResults(HtmlWriter out, List<SearchResults> searchResultsList, int maxResults) throws IOException {
		
		// Orders the boxes by each provider's position in searchProviders; indices are small and
		// non-negative, so subtracting them cannot overflow.
		Collections.sort(searchResultsList, new Comparator<SearchResults>() {
			@Override
			public int compare(SearchResults o1, SearchResults o2) {
				return o1.providerIdx - o2.providerIdx;
			}
		});

		int numResultsToDisplay;
		final String searchText = getSearchTerm();
		// Highlights the term in two forms: HTML-encoded, and as the wrappable path HTML used for
		// path cells. Columns with their decorator disabled get no highlighting.
		AbstractTextDecorator searchResultDecorator = new CompositeTextDecorator(new AbstractTextDecorator[] {
				CollabReusable.getDefaultTextDecorator(),
				new HighlightSubstringTextDecorator(ESAPI.encoder().encodeForHTML(searchText), HTML_HIGHLIGHT_START, HTML_HIGHLIGHT_END),
				new HighlightSubstringTextDecorator(CollabReusable.getWrappablePathHtml(searchText, out.getBrowser()), HTML_HIGHLIGHT_START, HTML_HIGHLIGHT_END)
				});
		for (SearchResults searchResult : searchResultsList) {
			TitleBox titlebox = new TitleBox();
			titlebox.setTitleHtml(getSearchResultsTitleHtml(searchResult, maxResults));
			titlebox.setExpandable(true);
			// A box with no hits starts collapsed, so the boxes that have hits stand out.
			titlebox.setStartsContracted(searchResult.results.size() == 0);
			titlebox.printTitleBoxStart(out);
			
			// More rows than the limit means the provider returned the extra row asked for in
			// print; only the first maxResults rows are then added to the table.
			if (searchResult.results.size() > maxResults) {
				CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.MESSAGE);
				out.println("Too many results; <b>displaying most recent " + maxResults + "</b>."); //$NON-NLS-1$ //$NON-NLS-2$
				CommonHtml.printNoteBarEnd(out);
			}

			numResultsToDisplay = Math.min(searchResult.results.size(), maxResults);

			String searchProviderDescription = searchResult.provider.getDescription(getEngine().getSystemGlobals());
			if (!StringUtils.isBlank(searchProviderDescription)) {
				out.print("<p>");
				out.print(searchProviderDescription);
				out.println("</p>");
			}
					
			if (numResultsToDisplay == 0) {
				out.print("<p><i>No results</i></p>");
			}
			else {
			
				DataTable resultTable = new DataTable();
				resultTable.setBanded(true);		  
				
				// The table layout is chosen by provider class, and each list is cast to the
				// entity type that provider returns; BaseReviewSearchProvider is tested first, so
				// any subclass of it gets the review layout.
				if (searchResult.provider instanceof BaseReviewSearchProvider) {
					fillResultTableReview(resultTable, (List<Review>) searchResult.results, numResultsToDisplay, (BaseReviewSearchProvider) searchResult.provider);
				} else if (searchResult.provider instanceof SearchFiles) {
					fillResultTableVersion(resultTable, (List<Version>) searchResult.results, numResultsToDisplay, (SearchFiles) searchResult.provider);
				} else if (searchResult.provider instanceof SearchChangelists) {
					fillResultTableChangelist(resultTable, (List<Changelist>) searchResult.results, numResultsToDisplay, (SearchChangelists) searchResult.provider);
				} else if (searchResult.provider instanceof SearchDefects) {
					fillResultTableDefect(resultTable, (List<Defect>) searchResult.results, numResultsToDisplay, (SearchDefects) searchResult.provider);
				} else if (searchResult.provider instanceof SearchComments) {
					fillResultTableComment(resultTable, (List<Comment>) searchResult.results, numResultsToDisplay, (SearchComments) searchResult.provider);
				} else {
					// For an unknown provider class, an error note naming the runtime class of the
					// result list is printed in place of filled columns.
					CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
					out.println("<h2>Don't know how to display search results of type: " + searchResult.results.getClass().getName() + "</h2>"); //$NON-NLS-1$ //$NON-NLS-2$
					CommonHtml.printNoteBarEnd(out);
				}

				resultTable.print(out, getEngine(), searchResultDecorator, false);
				
			}
			
			titlebox.printTitleBoxEnd(out);
			// Flushes after each box so finished boxes reach the client while later ones are still
			// being written.
			out.flush();
		}
	}

	private String getSearchResultsTitleHtml(
			SearchResults searchResult, int maxResults) {		
		ISearchProvider searchProvider = searchResult.provider;
		
			
		// Example: limit 10 with 11 hits gives "10+ results", 1 hit gives "1 result ", and 0 hits
		// gives "0 results ".
		int numResults = Math.min(searchResult.results.size(), maxResults);
		boolean thereAreMore = searchResult.results.size() > maxResults;
		
		String resultsText = numResults + (thereAreMore ? "+" : "") + (numResults == 1 ? " result " : " results "); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
		// Milliseconds to seconds, e.g. start 1000 and end 2350 give 1.35, printed as "in 1.35
		// seconds".
		double elapsedTimeInSec = (searchResult.endTime - searchResult.startTime)/(double)1000;
		
		resultsText += String.format(IN_XXX_SECONDS, elapsedTimeInSec);
		
		// Only the provider title is HTML-encoded; the count text is built from numbers and fixed
		// strings.
		return ESAPI.encoder().encodeForHTML(searchProvider.getTitle(getEngine().getSystemGlobals())) + "&nbsp;&nbsp;&nbsp;(" + resultsText + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	}

	/**
	 * Returns false on any exception, e.g. when the provider has no option with this id or the
	 * option is not a BooleanSearchOption, so that column is simply left unhighlighted.
	 */
	private boolean checkSearchOption(ISearchProvider searchProvider, String searchOptionId) {
		try {
			return ((BooleanSearchOption)searchProvider.getOption(searchOptionId)).isChecked();
		}
		catch(Exception ex) {
			return false;
		}
	}
	
	private void fillResultTableReview(DataTable table, List<Review> reviews, int maxResults, BaseReviewSearchProvider searchProvider) {
		
		// Each flag enables highlighting only in the column matching a field the user chose to
		// search; the date column is never highlighted.
		boolean searchById = checkSearchOption(searchProvider, "id"); //$NON-NLS-1$
		boolean searchByCreator = checkSearchOption(searchProvider, "creator"); //$NON-NLS-1$
		boolean searchByTitle = checkSearchOption(searchProvider, "title"); //$NON-NLS-1$

		DataColumn reviewIdColumn = new DataColumnFormatted("Review ID"); //$NON-NLS-1$
		reviewIdColumn.setAlignHoriz(IDataColumn.HorizontalAlignment.RIGHT);
		reviewIdColumn.setDecoratorEnabled(searchById);
		table.addColumn(reviewIdColumn);
		table.addColumn(new DataColumnDateTime("Created On", getCurrentUser()).setDecoratorEnabled(false)); //$NON-NLS-1$
		table.addColumn(new DataColumnFormatted("Creator").setDecoratorEnabled(searchByCreator)); //$NON-NLS-1$
		table.addColumn(new DataColumnFormatted("Review Title").setDecoratorEnabled(searchByTitle)); //$NON-NLS-1$

		int reviewCount = 0;
		for (Review review : reviews) {
			IAction idAction = new ActionBase(review.getId().toString(), 
					WebUi.getReviewSummaryLink(review.getId().intValue()).toString(), "Open Review"); //$NON-NLS-1$
			table.addRow(
					new DataTable.WrappedRow(idAction),
	                getDateCell(review.getCreationDate()), 
	                getUserCell(review.getCreator()),
	                review.getTitle());
			++reviewCount;
			
			// Stops once maxResults rows are added; callers pass the already-capped display count,
			// so the extra overflow row is never shown.
			if (reviewCount == maxResults) {
				return;
			}
	    }		
	}

	private void fillResultTableChangelist(DataTable table, List<Changelist> changes, int maxResults, SearchChangelists searchProvider) {
		
        boolean searchByComment = checkSearchOption(searchProvider, "comment"); //$NON-NLS-1$
        boolean searchByAuthor = checkSearchOption(searchProvider, "author"); //$NON-NLS-1$
        boolean searchByScmId = checkSearchOption(searchProvider, "scmIdentifier"); //$NON-NLS-1$
        
        table.addColumn(new DataColumnFormatted("Review").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumn("SCM ID").setDecoratorEnabled(searchByScmId)); //$NON-NLS-1$
        table.addColumn(new DataColumnDateTime("Date", getCurrentUser()).setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnFormatted("Author").setDecoratorEnabled(searchByAuthor)); //$NON-NLS-1$
        table.addColumn(new DataColumnFormatted("State").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnFormatted("Comment").setDecoratorEnabled(searchByComment)); //$NON-NLS-1$

        int changelistCount = 0;
		for (Changelist changelist : changes) {
            // Passes 50 to reviewsFind, reverses the natural sort order and then drops reviews the
            // user cannot access; only the first remaining review is displayed, or "N/A" when none
            // remain.
            List<Review> reviews = new ArrayList<Review>(getEngine().reviewsFind(50, changelist));
            // Step 1: Sort the reviews by their natural order.
            Collections.sort(reviews); 
            // Step 2: Reverse that order. 
            Collections.reverse(reviews);
            // Step 3: Filter restricted reviews  
            reviews = filterRestrictedReviews(reviews); 
            
            table.addRow(
                    getFirstReviewCell(reviews), 
                    changelist.getScmIdentifier(),
                    getDateCell(changelist.getDate()), 
                    changelist.getAuthor(),
                    changelist.isLocal() ? "before check-in" : "after check-in", //$NON-NLS-1$ //$NON-NLS-2$
                    changelist.getComment());
            ++changelistCount;
            
            if (changelistCount == maxResults) {
            	return;
            }
        } 
	}

	/**
	 * Builds a new list containing only reviews whose content the current user can access, keeping
	 * their order; the input list is not changed.
	 */
	private List<Review> filterRestrictedReviews(List<Review> reviews) {
		List<Review> reviewList = new ArrayList<Review>(reviews.size());
		for (Review review : reviews) {
			if(review.canAccessContent(getCurrentUser()))
				reviewList.add(review);
		}			
		return reviewList;
	}

	private void fillResultTableVersion(DataTable table, List<Version> versions, int maxResults, SearchFiles searchProvider) {
		
		// Holds "reviewId;path" keys so that a file matched in several versions under the same
		// review is listed only once.
		Set<String> emittedReviewPathCombos = new HashSet<String>();
    	
        boolean searchByPath = checkSearchOption(searchProvider, "fileName"); //$NON-NLS-1$
        
        table.addColumn(new DataColumnFormatted("Review").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnPath("Path").setDecoratorEnabled(searchByPath)); //$NON-NLS-1$
        table.addColumn(new DataColumn("Version").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnFormatted("Change").setDecoratorEnabled(false)); //$NON-NLS-1$

        for (Version version : versions) {
            Changelist changelist = version.getChangelist();

            String versionString;
            // Local changelists show "local" instead of an SCM version.
            if (changelist.isLocal()) {
                versionString = "local"; //$NON-NLS-1$
            } else {
                versionString = version.getFormattedScmVersion();
            }
            List<Review> reviews = new ArrayList<Review>(getEngine().reviewsFind(50, changelist));
            // Step 1: Sort the reviews by their natural order.
            Collections.sort(reviews); 
            // Step 2: Reverse that order. 
            Collections.reverse(reviews);
            // Step 3: Filter restricted reviews  
            reviews = filterRestrictedReviews(reviews);
            
            // Example: first accessible review 42 and path src/A.java give "42;src/A.java"; with
            // no accessible review the key starts with -1, so such rows are deduplicated by path
            // alone.
            String displayKey = (reviews.size() > 0 ? reviews.get(0).getId().intValue() : -1) + ";" + version.getFilePath(); //$NON-NLS-1$
            // Set.add returns false for a key already present, and that row is skipped.
            if(!emittedReviewPathCombos.add(displayKey))
            	continue;
            
            table.addRow(
                    getFirstReviewCell(reviews), 
                    getPathCell(version), 
                    versionString,
                    getChangelistCell(changelist));
        }
	}
	

	private void fillResultTableDefect(DataTable table, List<Defect> defects, int maxResults, SearchDefects searchProvider) {
		
        boolean searchByComment = checkSearchOption(searchProvider, "text"); //$NON-NLS-1$
        
        table.addColumn(new DataColumnFormatted("Review").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnHtml(defectId).setDecoratorEnabled(false));
        table.addColumn(new DataColumnDateTime("Date", getCurrentUser()).setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnFormatted("Author").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnPath("File").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnHtml("Line").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnFormatted("Comment").setDecoratorEnabled(searchByComment)); //$NON-NLS-1$
	    		
		int defectCount = 0;
		for (Defect defect : defects) {
			Review review = defect.getReview();
			
			// The ID and the line cells both link to the defect's URI; the ID is shown as "D"
			// followed by the defect id.
			table.addRow(getReviewCell(review),
					"<a href=\"" + CollabUtils.getDefectURI(defect) + "\">D" + defect.getId() + "</a>",  //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
	                getDateCell(defect.getCreationDate()),
	                getUserCell(defect.getCreator()), 
	                getPathCell(defect.getVersion()),
	                "<a href=\"" + CollabUtils.getDefectURI(defect) + "\">" + getLineNumberCell(defect.getLocator()) + "</a>", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	                defect.getText());
	    	++defectCount;
            
            if (defectCount == maxResults) {
            	return;
            }
	    }
	}

	private void fillResultTableComment(DataTable table, List<Comment> comments, int maxResults, SearchComments searchProvider) {
		
        // Only the comment text column can be highlighted here, and only when the "conversations"
        // option is checked.
        boolean searchByComment = checkSearchOption(searchProvider, "conversations"); //$NON-NLS-1$
        
        table.addColumn(new DataColumnFormatted("Review").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnDateTime("Date", getCurrentUser()).setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnFormatted("Author").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnPath("File").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnHtml("Line").setDecoratorEnabled(false)); //$NON-NLS-1$
        table.addColumn(new DataColumnFormatted("Comment").setDecoratorEnabled(searchByComment)); //$NON-NLS-1$
	    		
		int commentCount = 0;
		for (Comment comment : comments) {
			Review review = comment.getReview();
			
			table.addRow(getReviewCell(review),
	                getDateCell(comment.getCreationDate()),
	                getUserCell(comment.getCreator()), 
	                getPathCell(comment.getVersion()), 
	                "<a href=\"" + CollabUtils.getCommentURI(comment) + "\">" + getLineNumberCell(comment.getLocator()) + "</a>", //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
	                comment.getText());
    		++commentCount;
            
            if (commentCount == maxResults) {
            	return;
            }
	    }
	}

	private Object getReviewCell(Review review) {
        // A result with no review gets the text "N/A" rather than a link.
        if (review == null) {
            return "N/A"; //$NON-NLS-1$
        } else {
            return new DataTable.WrappedRow(new ActionBase("Review #" + review.getId() + ": " + review.getTitle(),  //$NON-NLS-1$ //$NON-NLS-2$
            		WebUi.getReviewSummaryLink(review.getId().intValue()).toString(), "Open Review")); //$NON-NLS-1$
        }
        
    }

    private Object getFirstReviewCell(List<Review> reviews) {
        // Shows the first review of an already ordered and filtered list, or "N/A" when
        // getFirstObject yields null.
        return getReviewCell(WelvitroUtils.getFirstObject(reviews));
    }

    private Object getChangelistCell(Changelist changelist) {
        final Scm scm = changelist.getScm();
        final IScmSystem scmSystem = scm.getScmSystem();

        // Example: SCM id 1234, no SCM system, author bob and comment "fix" give "1234:  On <date>
        // by bob:\nfix"; without an SCM id the text starts at " On".
        final StringBuffer changeString = new StringBuffer(1000);
        if (!StringUtils.isBlank(changelist.getScmIdentifier())) {
            if (scmSystem == null) {
                changeString.append(changelist.getScmIdentifier());
            } else {
                changeString.append(scmSystem.formatChangelist(changelist.getScmIdentifier()));
            }
            changeString.append(": "); //$NON-NLS-1$
        }

        changeString.append(" On ").append(getCurrentUser().getFormattedDateTime(changelist.getDate())); //$NON-NLS-1$
        changeString.append(" by ").append(changelist.getAuthor()); //$NON-NLS-1$
        
        if (!StringUtils.isBlank(changelist.getComment())) {
            changeString.append(":\n").append(changelist.getComment()); //$NON-NLS-1$
        }
        return changeString;
    }
    
    private Object getPathCell(Version version) {
        return version == null ? "N/A" : version.getFilePath(); //$NON-NLS-1$
    }

    private Object getLineNumberCell(ILocator locator) {
        // Compared by identity against the shared singleton locators; any other locator is shown
        // through its own toString.
        if (locator == AnnotationLocator.INSTANCE)
            return "[File Annotation]"; //$NON-NLS-1$
        if (locator == OverallLocator.INSTANCE)
            return "[Overall]"; //$NON-NLS-1$
        return locator.toString();
    }

    private Object getUserCell(User user) {
        return user == null ? "N/A" : user.getDisplayName(); //$NON-NLS-1$
    }

    private Object getDateCell(Date date) {
        return date == null ? "N/A" : getCurrentUser().getFormattedDateTime(date); //$NON-NLS-1$
    }
    
    private String getSearchTerm() {
    	// Reads the raw request parameter rather than the form input, so the term is available
    	// even before the form is filled; a missing parameter gives "" and surrounding whitespace
    	// is trimmed.
    	String term = getRequest().getParameter("superSearchField"); //$NON-NLS-1$
    	if( term == null) {
    		return ""; //$NON-NLS-1$
    	}
    	else {
    		return term.trim();
    	}
    }

    private boolean isFromQuickSearch() {
        HttpServletRequest request = getRequest();
        String sourceParamValue = request.getParameter("source"); //$NON-NLS-1$
        return ("quickSearchBox".equals(sourceParamValue)) && !form.wasSubmitted(); //$NON-NLS-1$
    }
    
    private boolean isFromOpenSearch() {
        HttpServletRequest request = getRequest();
        String sourceParamValue = request.getParameter("source"); //$NON-NLS-1$
        // Also true when no source parameter is present at all, so a plain link carrying only the
        // term qualifies for the review redirect.
        return ("openSearch".equals(sourceParamValue) || sourceParamValue == null) && !form.wasSubmitted(); //$NON-NLS-1$
    }
    
    /**
     * Holds one provider's run: print fills the index, provider and start time before starting the
     * thread, and the worker thread sets results and endTime. providerIdx stays -1 and results
     * stays null until they are set.
     */
    static class SearchResults {
    	long startTime = 0;
    	long endTime = 0;
    	int providerIdx = -1;
    	ISearchProvider provider;
    	List<? extends EngineObjectBase> results = null;
    }
    
}
