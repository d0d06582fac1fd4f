/*
 * Builds the editing form for one notification template: a title line, a message textarea and a
 * suppress checkbox, each preset from the given template. The form name carries the type's value,
 * and each input name carries the type code. reloadTemplateText later resets the two text defaults
 * from the engine's stored template of the same type.
 */
package com.welvitro.html.form;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.NotificationTemplate;

public class NotificationTemplateForm extends Form {

	private static final int TEXT_WIDTH = 60;
	private static final int MESSAGE_TEXT_ROWS = 20;
	
    public final InputText titleTemplate;
    public final InputTextArea messageTemplate;
    public final InputCheckbox suppress;
    public final NotificationTemplate.TemplateType templateType;

    public NotificationTemplateForm(NotificationTemplate notificationTemplate) {
        templateType = notificationTemplate.getTemplateType();
        final String typeTxt = templateType.getValue();
        super.setName("NotificationTemplateForm_" + typeTxt);
        setEncodedTitle(templateType.getDisplayName());

        titleTemplate = new InputText();
        titleTemplate.setName("titleTemplate" + templateType.getTypeCode());
        titleTemplate.setTitle("Title Template");
        titleTemplate.setDefaultValue(notificationTemplate.getTitleTemplate());
        titleTemplate.setEncodedSubtext("This will be the subject of email notifications and the title of entries in the RSS feed");
        // A title needs 2 to 255 characters.
        titleTemplate.setMinLength(2);
        titleTemplate.setMaxLength(255);
        titleTemplate.setWidth(TEXT_WIDTH);
        addInput(titleTemplate);

        messageTemplate = new InputTextArea();
        messageTemplate.setName("messageTemplate" + templateType.getTypeCode());
        messageTemplate.setTitle("Message Template");
        messageTemplate.setDefaultValue(notificationTemplate.getMessageTemplate());
        messageTemplate.setMinLength(2);
        // The message template allows up to 32768 characters.
        messageTemplate.setMaxLength(32768);
        messageTemplate.setWidth(TEXT_WIDTH);
        messageTemplate.setNumRows(MESSAGE_TEXT_ROWS);
        // Rows and max rows are both 20, so InputTextArea compares two conversions of 20 and adds
        // no readjust script unless those differ.
        messageTemplate.setMaxRows(MESSAGE_TEXT_ROWS);
        addInput(messageTemplate);

        // The checkbox submits "Y" when checked.
        suppress = new InputCheckbox("Y");
        suppress.setName("suppress" + templateType.getTypeCode());
        suppress.setTitle("Suppress Notification");
		suppress.setChecked(notificationTemplate.isSuppressed());
        suppress.setEncodedSubtext("If checked, this notification will not be sent. " +
                 "Users will not receive emails, nor will the notification appear in their RSS feed.");
        addInput(suppress);
    }

    /**
     * Only the title and message defaults are refreshed; the suppress checkbox keeps its current
     * state.
     */
    public void reloadTemplateText(final Engine engine) {
        final NotificationTemplate notifTempl = engine.notificationTemplateByTemplateType(templateType);
        titleTemplate.setDefaultValue(notifTempl.getTitleTemplate());
        messageTemplate.setDefaultValue(notifTempl.getMessageTemplate());
    }
}
