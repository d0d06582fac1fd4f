/*
 * Base class for site-wide admin wizard pages that controls who may open a page and who may change
 * it. getWhyNotEnabled and getWhyCanNotChange each return a reason string, or null when there is
 * no objection. doPageLoad sends users with a not-enabled reason back to Home and refuses
 * submitted forms when there is a can-not-change reason; otherwise it hands over to the subclass's
 * doAdminPageLoad. Subclasses call assertCanChange before applying a change, and doPageLoad turns
 * the exception it throws into a page error. initialFieldInputs names each checkbox with a prefix
 * plus a field id, and getSelectedFieldDescriptions strips that prefix to map checked boxes back
 * to fields.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.manager.FeatureSetDemoServer;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.WizardPage;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputCheckbox;
import com.welvitro.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractAdminWizardPage extends WizardPage
{

    /**
     * The checks run in order and the first failure wins: unsupported feature, then demonstration
     * server, then non-administrator. Null means the page is usable, and Admin shows only pages
     * with a blank result here.
     */
    public String getWhyNotEnabled(User currentUser)
    {
        if (!isFeatureSupported())
        {
            return getPageTitle() + " is not supported in " + Product.getFeatures().getName();
        }
        if (Product.getFeatures() instanceof FeatureSetDemoServer)
        {
            return "You cannot run server settings on this demonstration server.  If you'd like to customize the server, you can download a free trial right now from <a href=\"" +
                    Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
        }
        if (!currentUser.isAdministrator())
        {
            return "You must be an administrator to access the administration screens.";
        }

        return null;
    }

    /**
     * Subclasses override this to return false when the current feature set lacks the page.
     */
    protected boolean isFeatureSupported()
    {
        return true;
    }

    /**
     * Starts from getWhyNotEnabled, so any reason that hides the page also forbids changes. It
     * then applies its own demonstration-server and administrator checks with wording about
     * changing settings.
     */
    protected String getWhyCanNotChange()
    {
        User currentUser = getCurrentUser();
        String whyNotEnabled = getWhyNotEnabled(currentUser);
        if (StringUtils.isNotBlank(whyNotEnabled))
        {
            return whyNotEnabled;
        }
        if (!currentUser.isSystemAdministrator() && Product.getFeatures() instanceof FeatureSetDemoServer)
        {
            return "You cannot change server settings on this demonstration server.  If you'd like to customize the server, you can download a free trial right now from <a href=\"" +
                    Product.current.getProductUrl() + "\">" + Product.current.getProductUrl() + "</a>";
        }
        if (!currentUser.isAdministrator())
        {
            return "You must be an administrator to change admin settings.";
        }

        return null;
    }

    protected ArrayList<InputCheckbox> initialFieldInputs(List<MetaDataDescription> allFields, List<MetaDataDescription> selectedFields, String fieldInputName, Form form)
    {
        ArrayList<InputCheckbox> inputs = new ArrayList<InputCheckbox>(allFields.size());
        for (MetaDataDescription possibleField : allFields)
        {
            // The name is the prefix followed by the field id; for example, prefix "field" and id
            // 12 give "field12". getSelectedFieldDescriptions depends on this to recover the id.
            InputCheckbox fieldInput = InputCheckbox.create(fieldInputName + possibleField.getId());
            // contains compares with equals, so the selected fields need not be the same instances
            // as those in allFields.
            fieldInput.setChecked(selectedFields.contains(possibleField));
            fieldInput.setTitle(possibleField.getTitle());
            form.addInput(fieldInput);
            inputs.add(fieldInput);
        }
        return inputs;
    }

    protected List<MetaDataDescription> getSelectedFieldDescriptions(List<MetaDataDescription> inputFields, String inputFieldName, Collection<InputCheckbox> fieldFormInputs, int newId)
    {
        HashMap<Integer, MetaDataDescription> inputFieldsById = new HashMap<Integer, MetaDataDescription>();
        for (MetaDataDescription reviewField : inputFields)
        {
            inputFieldsById.put(reviewField.getId(), reviewField);
        }
        // The HashSet drops duplicate fields, and the returned list follows hash order, not the
        // order of inputFields.
        HashSet<MetaDataDescription> selectedFields = new HashSet<MetaDataDescription>();
        int prefixLength = inputFieldName.length();
        for (InputCheckbox input : fieldFormInputs)
        {
            if (input.isChecked())
            {
                // Cutting off prefixLength characters undoes the naming in initialFieldInputs; for
                // example, "field12" with prefix "field" leaves "12". The inputFieldName passed
                // here must be the prefix used when the boxes were created.
                String idString = input.getName().substring(prefixLength);
                int id = NumberUtils.parseInteger(idString, newId);
                // An id with no entry in inputFieldsById makes get return null, and that null is
                // added to the set.
                selectedFields.add(inputFieldsById.get(id));
            }
        }
        return new ArrayList<MetaDataDescription>(selectedFields);
    }

    @Override
    public void doInit() throws CollabException
    {
        super.doInit();
        if (!isCurrentPage())
        {
            return;
        }
    }

    @Override
    public final Controller doPageLoad(boolean fillFormSuccessful) throws CollabException
    {
        // A page that is not the wizard's current page does nothing and returns no redirect.
        if (!isCurrentPage())
        {
            return null;
        }
        // Any redirect from the wizard itself takes precedence over the admin checks.
        Controller redirect = super.doPageLoad(fillFormSuccessful);
        if (redirect != null)
        {
            return redirect;
        }

        String whyNotEnabled = getWhyNotEnabled(getCurrentUser());
        if (StringUtils.isNotBlank(whyNotEnabled))
        {
            appendError(whyNotEnabled);
            return new Home();
        }

        String whyCanNotChange = getWhyCanNotChange();
        // Viewing stays allowed even when changing is not; only a submitted form is rejected.
        // Returning null keeps the user on this page with the error shown.
        if (StringUtils.isNotBlank(whyCanNotChange))
        {
            for (Form form : getForms())
            {
                if (form.wasSubmitted())
                {
                    appendError(whyCanNotChange);
                    return null;
                }
            }
        }

        try
        {
            return doAdminPageLoad(fillFormSuccessful);
        }
        catch (CollabAdminChangeException e)
        {
            // The message is the can-not-change reason from assertCanChange, shown as a page error
            // instead of propagating.
            appendError(e.getMessage());
            return null;
        }
    }

    protected abstract Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException;

    protected final void assertCanChange() throws CollabAdminChangeException
    {
        String whyCanNotChange = getWhyCanNotChange();
        if (StringUtils.isNotBlank(whyCanNotChange))
            throw new CollabAdminChangeException(whyCanNotChange);
    }

    /**
     * Its private constructor leaves assertCanChange as the only place in this code that creates
     * it, so subclasses can raise it only through that check.
     */
    protected static final class CollabAdminChangeException extends Exception
    {

        private static final long serialVersionUID = 1L;

        private CollabAdminChangeException(String message)
        {
            super(message);
        }
    }
}
