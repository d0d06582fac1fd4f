/*
 * Renders a table section with one row per checklist and three checkboxes in each row: use in
 * template, mandatory and default. The constructor pairs each checklist with its template entry by
 * checklist id and sets the checkboxes from that entry. setOnChange then wires client-side
 * handlers between the checkboxes. getSub exposes every checkbox as a flat list of sub-inputs.
 * printFormElement writes a header row and then the checklist rows in the order the checklists
 * were given.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.datamodel.Checklist;
import com.welvitro.ccollab.datamodel.ReviewTemplateChecklists;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class TemplateChecklistsInput extends AbstractFormInputContainer implements CustomFormInput
{

	private static String TITLE_USE_IN_TEMPLATE = "Use in template";
	private static String TITLE_MANDATORY = "Mandatory";
	private static String TITLE_DEAFULT = "Default";


	/**
	 * Insertion-ordered so rows render in the order of the constructor's checklist list.
	 * Checklists equal under Checklist.equals share one entry, and the later one replaces the
	 * earlier checkboxes.
	 */
	private Map<Checklist, ChecklistCheckboxes> checklistMap = new LinkedHashMap<>();

	/**
	 * Number of table columns the checkbox cell spans, written into both the header row and every
	 * checklist row.
	 */
	private int colSpan;

	public TemplateChecklistsInput(List<Checklist> checklists, List<ReviewTemplateChecklists> templateChecklists, int colSpan)
	{
		this.colSpan =  colSpan;
		// Collectors.toMap throws IllegalStateException if two template entries share a checklist
		// id.
		Map<Integer, ReviewTemplateChecklists> templateChecklistMap =  templateChecklists.stream().collect(Collectors.toMap(ReviewTemplateChecklists::getChecklistId, Function.identity()));
		// A checklist with no template entry gets null here, which addChecklist treats as not used
		// in the template.
		checklists.forEach(checklist -> addChecklist(checklist, templateChecklistMap.get(checklist.getId())));
		setOnChange();
	}

	private void addChecklist(Checklist checklist, ReviewTemplateChecklists templateChecklist)
	{
		// Names carry the checklist id so each row's inputs stay distinct: id 7 gives
		// checklistSelect7, checklistMandatory7 and checklistDefault7. The onChange scripts refer
		// to the inputs by these names. Mandatory and default start unchecked and read-only when
		// there is no template entry.
		InputCheckbox checklistSelect = InputCheckbox.create("checklistSelect"+checklist.getId());
		checklistSelect.setChecked(templateChecklist != null);

		InputCheckbox checklistMandatory = InputCheckbox.create("checklistMandatory"+checklist.getId());
		checklistMandatory.setChecked(templateChecklist != null ? templateChecklist.isChecklistMandatory() : false);
		checklistMandatory.setReadOnly(templateChecklist == null);

		InputCheckbox checklistDefault = InputCheckbox.create("checklistDefault"+checklist.getId());
		checklistDefault.setChecked(templateChecklist != null ? templateChecklist.isChecklistDefault() : false);
		checklistDefault.setReadOnly(templateChecklist == null);

		checklistMap.put(checklist, new ChecklistCheckboxes(checklistSelect, checklistMandatory, checklistDefault));
	}

	private void setOnChange()
	{
		// Unchecking "use in template" disables and clears the mandatory and default checkboxes
		for (ChecklistCheckboxes checklistCheckboxes : checklistMap.values()) {
			// For id 7 the script disables checklistMandatory7 and checklistDefault7 and clears
			// them while the box is unchecked. Checking the box enables them again.
			StringBuilder onChange = new StringBuilder();
			onChange.append(checklistCheckboxes.getMandatoryCheckbox().getName() + ".disabled = !this.checked;");
			onChange.append("if (!this.checked)"+checklistCheckboxes.getMandatoryCheckbox().getName() + ".checked = false;");
			onChange.append(checklistCheckboxes.getDefaultCheckbox().getName() + ".disabled = !this.checked;");
			onChange.append("if (!this.checked)"+checklistCheckboxes.getDefaultCheckbox().getName() + ".checked = false;");
			checklistCheckboxes.getUseInTemplateCheckbox().setOnChange(onChange.toString());
		}

		// Only one checklist can be the default: changing one clears all the others
		List<InputCheckbox> defaultCheckboxes = checklistMap.values().stream().map(checklistCheckboxes -> checklistCheckboxes.getDefaultCheckbox()).collect(Collectors.toList());
		for (InputCheckbox defaultCheckbox : defaultCheckboxes)
		{
			StringBuilder onChange = new StringBuilder();
			// The identity comparison leaves out the box itself. With n checklists each handler
			// clears n - 1 boxes, so a lone checklist gets an empty handler.
			defaultCheckboxes.stream().filter(checkbox -> checkbox != defaultCheckbox).forEach(checkbox -> onChange.append(checkbox.getName() + ".checked = false;"));
			defaultCheckbox.setOnChange(onChange.toString());
		}
	}
	public Map<Checklist, ChecklistCheckboxes> getChecklistMap()
	{
		// Returns the internal map itself rather than a copy, so changes made through it affect
		// what getSub and printFormElement see.
		return checklistMap;
	}

	@Override
	public List<IFormInput> getSub()
	{
		// Three inputs per checklist in row order: use in template, then mandatory, then default.
		return checklistMap.values().stream().flatMap(checklistCheckboxes -> Stream.of(checklistCheckboxes.getUseInTemplateCheckbox(), checklistCheckboxes.getMandatoryCheckbox(), checklistCheckboxes.getDefaultCheckbox())).collect(Collectors.toList());
	}

	@Override
	public void printFormElement(FormContainer container, HtmlWriter out) throws IOException
	{
		// The empty first cell sits over the caption column, so the three titles line up above the
		// checkbox cells below.
		out.print("<tr><td></td>");
		out.print("<td colspan='" + colSpan + "'>");
		out.print("<div class='templateChecklistCol'>" + TITLE_USE_IN_TEMPLATE + "</div>");
		out.print("<div class='templateChecklistCol'>" + TITLE_MANDATORY + "</div>");
		out.print("<div class='templateChecklistCol'>" + TITLE_DEAFULT + "</div>");
		out.print("</td></tr>");


		for(Map.Entry<Checklist, ChecklistCheckboxes> entry: checklistMap.entrySet()) {
			out.print("<tr>");
			out.print("<td class='tableLeftColumn'><div class='formCaption'>" + CollabUtils.getTruncatedChecklistNameOrDescription(entry.getKey().getTitle()) + "</div></td>");
			out.print("<td colspan='" + colSpan + "'>");
			ChecklistCheckboxes checklistCheckboxes = entry.getValue();

			out.print("<div class='templateChecklistCol'>");
			// Each checkbox prints itself inside its own column div, matching the header's three
			// column divs in the same order.
			checklistCheckboxes.getUseInTemplateCheckbox().printFormElement(container, out);
			out.print("</div>");

			out.print("<div class='templateChecklistCol'>");
			checklistCheckboxes.getMandatoryCheckbox().printFormElement(container, out);
			out.print("</div>");

			out.print("<div class='templateChecklistCol'>");
			checklistCheckboxes.getDefaultCheckbox().printFormElement(container, out);
			out.print("</div>");
			out.print("</td></tr>");
		}

	}

	/**
	 * Holds the three checkboxes of one checklist row. The fields are set only by the constructor.
	 */
	public static class ChecklistCheckboxes {
		private InputCheckbox useInTemplateCheckbox;
		private InputCheckbox mandatoryCheckbox;
		private InputCheckbox defaultCheckbox;

		public ChecklistCheckboxes(InputCheckbox useInTemplateCheckbox, InputCheckbox mandatoryCheckbox, InputCheckbox defaultCheckbox)
		{
			this.useInTemplateCheckbox = useInTemplateCheckbox;
			this.mandatoryCheckbox = mandatoryCheckbox;
			this.defaultCheckbox = defaultCheckbox;
		}

		public InputCheckbox getUseInTemplateCheckbox()
		{
			return useInTemplateCheckbox;
		}

		public InputCheckbox getMandatoryCheckbox()
		{
			return mandatoryCheckbox;
		}

		public InputCheckbox getDefaultCheckbox()
		{
			return defaultCheckbox;
		}
	}
}
