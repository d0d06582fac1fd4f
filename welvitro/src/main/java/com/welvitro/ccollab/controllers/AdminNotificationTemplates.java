/*
 * Lets an admin edit notification templates, one form per template type that the engine holds,
 * plus a form that restores all templates to their defaults. doInit builds the forms and selects
 * the first type; doAdminPageLoad saves whichever template form was posted, or restores the
 * defaults and reloads every form. print emits a select sorted by display name and one div per
 * form. A small script shows the div for the selected option and hides the others, which keeps a
 * single form visible without a round trip.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.NotificationTemplate;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputSelect;
import com.welvitro.html.form.NotificationTemplateForm;
import com.welvitro.util.WelvitroUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.EnumMap;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public class AdminNotificationTemplates extends AbstractAdminWizardPage {
  /**
   * An EnumMap, so values() iterates in enum declaration order. Types with no stored template have
   * no entry.
   */
  private Map<NotificationTemplate.TemplateType, NotificationTemplateForm> templateForms;
  private Form loadDefaultTemplatesForm;
  /**
   * Decides which form's div starts with the "show" class; it is updated to the type just saved,
   * so the saved form stays open.
   */
  private NotificationTemplate.TemplateType selectedTemplateType = null;

  @Override
  protected boolean isFeatureSupported() {
    return Product.getFeatures().supportsCustomizableNotifications(); 
  }

  @Override
  public void doInit() {
    super.doInit();
    
    // add the form for restoring default templates
    loadDefaultTemplatesForm = new Form("loadDefaultTemplates");
    loadDefaultTemplatesForm.setSubmitTitle("Restore Default Templates");
    loadDefaultTemplatesForm.setEncodedSubTitle("Restore the default Notification Templates");
    // If the confirm is cancelled, the handler returns false and the form is not submitted.
    loadDefaultTemplatesForm.setOnSubmit("return confirm(" +
                  "'Are you sure you want to overwrite changes to the Notification Templates? "+
                  "This operation cannot be undone.');");
    addForm(loadDefaultTemplatesForm);

    // add forms for each of the notification templates
    templateForms = new EnumMap<NotificationTemplate.TemplateType, NotificationTemplateForm>(NotificationTemplate.TemplateType.class);
    for (NotificationTemplate.TemplateType tt : NotificationTemplate.TemplateType.values()) {
      NotificationTemplate notifTempl = engine.notificationTemplateByTemplateType(tt);
      // Types with no template in the engine are skipped, so the page may offer fewer forms than
      // there are enum constants.
      if (notifTempl != null) {
        NotificationTemplateForm notifTemplForm = new NotificationTemplateForm(notifTempl);
        addForm(notifTemplForm);
        templateForms.put(tt, notifTemplForm);
      }
    }
    
    // by default, display the first template
    selectedTemplateType = (NotificationTemplate.TemplateType) WelvitroUtils.getFirstObject(NotificationTemplate.TemplateType.values());
  }

  @Override
  protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException {
    // Only the first submitted template form is handled; the early return below means nothing else
    // in this request is processed.
    for (NotificationTemplateForm notifTemplForm : templateForms.values()) {
      if (notifTemplForm.wasSubmitted()) {
        // The permission check comes before any change to the template.
        assertCanChange(); // Is the user allowed to make changes?
        
        // save confs on the form
        NotificationTemplate notifTempl = engine.notificationTemplateByTemplateType(notifTemplForm.templateType);
        // Old values are captured before the setters run, so the comparison below tells a real
        // edit apart from a save with no changes.
        String priorTitleTemplate = notifTempl.getTitleTemplate();
        String priorMessageTemplate = notifTempl.getMessageTemplate();
        boolean priorSuppressed = notifTempl.isSuppressed();
        
        notifTempl.setTitleTemplate(notifTemplForm.titleTemplate.getValue());
        notifTempl.setMessageTemplate(notifTemplForm.messageTemplate.getValue());
        notifTempl.setSuppressed(notifTemplForm.suppress.isChecked());
        notifTempl.save(true);

        // StringUtils.equals is null-safe, so two null templates count as unchanged.
        final boolean titleChanged =
            !StringUtils.equals(priorTitleTemplate, notifTempl.getTitleTemplate());
        final boolean messageChanged =
            !StringUtils.equals(priorMessageTemplate, notifTempl.getMessageTemplate());
        final boolean suppressedChanged = priorSuppressed != notifTempl.isSuppressed();
        // The save happens regardless; the message is added only when title, message or
        // suppression actually differs from the prior value.
        if (titleChanged || messageChanged || suppressedChanged) {
          appendMessage(Strings.substitute("Saved changes to ''{0}'' template.",
              new String[]{notifTemplForm.templateType.getDisplayName()}));
        }
        
        // display this one when we return
        selectedTemplateType = notifTemplForm.templateType;
        // Returning here means the restore-defaults form is never checked in the same request as a
        // template save.
        return null;
      }
    }
    
    if (loadDefaultTemplatesForm.wasSubmitted()) {
      assertCanChange(); // Is the user allowed to make changes?
      // Each form keeps its own copy of the template text, so after the templates are recreated
      // every form is reloaded. Without that, they would show the values from before the restore.
      NotificationTemplate.recreateDefaultNotificationTemplates(getEngine());
      appendMessage("The default Notification Templates have been restored.");
      
      // tell each of the forms to reload the template values
      for (NotificationTemplateForm notifTemplForm : templateForms.values()) {
        notifTemplForm.reloadTemplateText(getEngine());
      }
    }
    
    return null;
  }

  @Override
  protected void print(Wizard wizard, HtmlWriter out) throws IOException, CollabException {

    // add some js to show the selected one only
    out.printJavaScriptStart();
    out.println("function hideAllExcept(options, selected)");
    out.println("{");
    out.println("    for(var i = 0; i < options.length; ++i)");
    out.println("    {");
    // The script builds each div id from the option value, so it relies on each form's name being
    // "NotificationTemplateForm_" followed by that value, matching the "_toggler" ids printed
    // below.
    out.println("        var id = 'NotificationTemplateForm_' + options[i].value + '_toggler';");
    out.println("        var a = i == selected ? 'show' : 'hide';");
    out.println("        var b = i == selected ? 'hide' : 'show';");
    out.println("        Ext.fly(id).replaceClass(b, a);");
    out.println("    }");
    out.println("}");
    out.printJavaScriptEnd();
    
    // add the select
    InputSelect<NotificationTemplate.TemplateType> selectTemplate = new InputSelect<NotificationTemplate.TemplateType>();
    ArrayList<NotificationTemplate.TemplateType> templateTypes = Lists.newArrayList(NotificationTemplate.TemplateType.values());
    // retainAll drops types that have no form, so the select offers only templates that exist.
    templateTypes.retainAll(templateForms.keySet());
    // so it displays nicer
    Collections.sort(templateTypes, new Comparator<NotificationTemplate.TemplateType>() {
      @Override
      public int compare(NotificationTemplate.TemplateType t1, NotificationTemplate.TemplateType t2) {
        // String.compareTo is case-sensitive, so names starting with uppercase letters sort before
        // those starting with lowercase.
        return t1.getDisplayName().compareTo(t2.getDisplayName());
      }
    });
    selectTemplate.addItems(templateTypes);
    
    selectTemplate.setDefaultValue(selectedTemplateType);
    selectTemplate.setOnChange("hideAllExcept(this.options, this.selectedIndex)");
    selectTemplate.setTitle("Select Notification Template");
    selectTemplate.setName("NotificationTemplateSelect");
    
    out.println("<h2 class=\"workspace-header\">Select Notification Template to Edit</h2>");
    selectTemplate.printFormElement(this, out);
    
    // The divs are printed in enum order, not in the select's sorted order; the script finds them
    // by id, so the two orders do not need to match.
    for (NotificationTemplateForm notifTemplForm : templateForms.values()) {
      // Only the selected type gets "show". The JavaScript swaps these same two classes when the
      // select changes.
      String visibilityClass = notifTemplForm.templateType == selectedTemplateType ? "show" : "hide";
      out.println(Strings.substitute("<div id=\"{0}\" class=\"{1}\" >",
          new String[]{notifTemplForm.getName() + "_toggler", visibilityClass}));
      notifTemplForm.printAsLongForm(this, out);
      out.println("</div>");
    }

    loadDefaultTemplatesForm.printAsMiniForm(this, out);
  }

  @Override
  public String getHelpContextToken() {
    return "admin_notification_templates";
  }

  @Override
  public String getPageTitle() {
    return "Notification Templates";
  }

  @Override
  public IconImage getIcon() {
    return IconImage.CHAT;
  }

}
