/*
 * First-run setup page: it builds a one-question form listing the editions that this build allows
 * and that the configured database supports, with the licensed or default edition preselected. On
 * a valid submit with no stored license, it installs a free license or a trial license, which is
 * either fetched automatically or taken from a manually typed code. If that fails, it adds a
 * manual code field to the form and re-renders the page. Once a license is in place, it hands off
 * to the Home controller. `showAdminStarter` decides whether the page should appear at all. The
 * nested classes supply the radio-table widget and the item type it lists.
 */
package com.welvitro.ccollab.controllers;

import com.google.common.base.Function;
import com.google.common.base.Strings;
import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.FormContainer;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputHeader;
import com.welvitro.html.form.InputRadioSelect;
import com.welvitro.html.form.InputText;
import com.welvitro.license.LicenseProduct;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public class AdminStarter extends ReviewPageController {
	/**
	 * Created in doInit and used by doPageLoad and print, so doInit must run before either.
	 */
	private Form form;

	private ProductSelect<ProductChoice> productSelection;
	/**
	 * Assigned only after a failed license attempt; the submitted code is read back from the raw
	 * request parameter of the same name, not through this field.
	 */
	private InputText licenseCode;

    @Override
	public String getPageTitle() {
		return "First-Run Initialization";
	}

    @Override
	public String getHelpContextToken() {
        return "server-upgrade";
    }

    @Override
	public void doInit() {
        super.doInit();

		form = new Form();
		form.setName("info");
		form.setSubmitTitle("Continue");
		form.setHasRevert(false);

		addForm(form);

        InputHeader productHeader = new InputHeader("Product Initialization");
        form.addInput(productHeader);
        productSelection = new ProductSelect<ProductChoice>();
        productSelection.setName("product");
        productSelection.setTitle("Product");
        productSelection.setCssClass("InitializationProductSelection");
        productSelection.setValueRequired(true);
        List<ProductChoice> items = getProductItems(engine);
        // A non-empty license list means a license was seen before, so the choice whose license
        // product token matches the stored one is preselected. Otherwise the choice flagged as
        // default is used, and getProductItems flags only the enterprise edition. If several items
        // match, the last one wins.
        if (!Strings.isNullOrEmpty(getEngine().getSystemGlobals().getLicenseList())) {
            for (ProductChoice p : items) {
                if (p.getProduct().getProductToken().equals(getEngine().getSystemGlobals().getLicenseProductToken())) {
                    productSelection.setValue(p);
                }
            }
        } else {
            for (ProductChoice p : items) {
                if (p.isDefaultProduct()) {
                    productSelection.setValue(p);
                }
            }
        }
        // Offers each listed edition by display name, joined into one readable sentence.
        StringBuilder sb = new StringBuilder();
        sb.append("You can choose to try out " +
                com.welvitro.util.Strings.joinHumanReadable(items, new Function<ProductChoice, String>() {
                    @Override
                    public String apply(ProductChoice item) {
                        return item.getDisplayName();
                    }
                }, true)
                + ".\n<br /><br />");

        // Explains the editions hidden by getProductItems: an embedded database adds no note,
        // MySQL mentions only the free edition, and any other database mentions both free and
        // professional.
        if (!engine.isDatabaseHypersonic()) {
            if (!engine.isDatabaseMySQL()) {
                sb.append("If you wish to use ").append(FeatureSetFree.SINGLETON.getName())
                        .append(" or ").append(FeatureSetProfessional.SINGLETON.getName())
                        .append(",<br /> " + "you must re-run the installer and choose the embedded<br /> database or MySQL.");
            } else {
                sb.append("If you wish to use ").append(FeatureSetFree.SINGLETON.getName())
                        .append(", you must re-run<br /> the installer and choose the embedded database.");
            }
        }

        // Stored as already-encoded HTML; ProductSelect prints it without escaping.
        productSelection.setEncodedSupertext(sb.toString());

        // Items are added after the value is set, which works because setValue received the same
        // ProductChoice objects.
        productSelection.addItems(items);
        productSelection.setShowExplain(true);
        form.addInput(productSelection);


    }

	@Override
    public Controller doPageLoad(boolean fillFormSuccessful) {
    	// A redirect from the parent takes priority over any form handling here.
    	Controller redirect = super.doPageLoad(fillFormSuccessful);
    	if (redirect != null)
    		return redirect;

		if (fillFormSuccessful && form.wasSubmitted()) {            // process the form after each submit

            // When a license code is already stored, license setup is skipped and the user goes
            // straight to Home.
            if (LicenseManager.getStoredLicenseCode(engine) == null) {
                ProductChoice productChoice = productSelection.getValueItem();
                // Returning null keeps the user on this page with the error shown.
                if ( null == productChoice ) {
                    appendError( "You must select which product you intend to use in order to complete initialization." );
                    return null;
                }

                // The free edition gets a free license directly; the return value of this call is
                // not inspected.
                if (productChoice.getProduct().equals(LicenseProduct.FREE_FIXED)) {
                    LicenseManager.setNewFreeLicenseCode(engine,LicenseProduct.FREE_FIXED);
                } else {
                    HttpServletRequest request = getRequest();
                    // Present only on a submit made after a failed attempt added the manual code
                    // field.
                    String licenseCodeStr = request.getParameter("licenseCode");
                    String error;
                    String initialSentence;
                    // A typed code is validated as a trial license; otherwise a trial for the
                    // chosen product is requested automatically. The first sentence of any error
                    // text matches whichever path was taken.
                    if (StringUtils.isNotBlank(licenseCodeStr)) {
                        error = LicenseManager.setLicenseCodes(getEngine(), "trial", licenseCodeStr);
                        initialSentence = "Unfortunately, that does not appear to be a valid license code.<br>";
                    } else {
                        error = LicenseManager.setNewTrialLicenseCode(engine, productChoice.getProduct());
                        initialSentence = "Unfortunately, we were unable to automatically acquire a trial license.<br>";
                    }
                    // A non-blank result is treated as failure. The error is logged, a header with
                    // sales contact details and this server's node ID is added, and a text input
                    // for the code is added. The form posts back to this page and null re-renders
                    // it.
                    if (StringUtils.isNotBlank(error)) {
                        LOG.error(error);
                        InputHeader licenseCodeHeader = new InputHeader( "Trial License Code (manual entry)" );
                        licenseCodeHeader.setEncodedSubtext(
                                initialSentence +
                                "Please contact sales support for a trial license code at " + Product.current.getProductSalesEmail() + " or "+ Product.current.getProductSalesPhone() +".<br>They will need your Node ID: <b>" +
                                engine.getSystemGlobals().getServerLicenseNodeIDString() + "</b>." );
                        form.addInput(licenseCodeHeader);
                        licenseCode = new InputText();
                        licenseCode.setName("licenseCode");
                        licenseCode.setTitle("Trial License Code");
                        licenseCode.setDefaultValue("");
                        licenseCode.setMinLength(2);
                        form.addInput(licenseCode);
                        form.setAction("go?page=AdminStarter");
                        return null;
                    }
                }
            }

			// Success path: Home is returned with a hint to visit the Admin menu.
			Controller homeController = new Home();
			StringBuffer message = new StringBuffer( "You will probably want to visit the `<code>Admin</code>` menu next to configure your server" );

			homeController.appendMessage(message.toString());
			return homeController;
		}

		return null;
	}

	@Override
	public void print(HtmlWriter out) throws IOException {
		// The form is printed in long layout, wrapped in a centered block.
		out.println( "<center>" );
        form.printAsLongForm(this, out, true, false);
		out.println( "</center>" );
	}

    /**
     * Builds the choices in a fixed order: enterprise, professional, then free. Each is included
     * only if its token is allowed. Professional also needs an embedded or MySQL database, and
     * free needs the embedded one. For example, on MySQL with all tokens allowed, the result holds
     * enterprise and professional.
     */
    public static List<ProductChoice> getProductItems(Engine engine) {
        List<ProductChoice> items = new ArrayList<ProductChoice>();

        if (Product.isProductTokenAllowed(FeatureSetEnterprise.SINGLETON.getToken())) {
            items.add( new ProductChoice(FeatureSetEnterprise.SINGLETON, LicenseProduct.COLLAB_FIXED,
                    "All supported authentication and databases; Supports teams throughout the enterprise; Full support. Trial license", true) );
        }

        if (Product.isProductTokenAllowed(FeatureSetProfessional.SINGLETON.getToken())
                && (engine.isDatabaseHypersonic() || engine.isDatabaseMySQL())) {
            items.add( new ProductChoice(FeatureSetProfessional.SINGLETON, LicenseProduct.REVIEWER_FIXED,
                    "Integrated or LDAP/AD authentication with integrated database or MySQL; Full support. Trial license", false) );
        }

        if (Product.isProductTokenAllowed(FeatureSetFree.SINGLETON.getToken()) && engine.isDatabaseHypersonic() ) {
            items.add( new ProductChoice(FeatureSetFree.SINGLETON, LicenseProduct.FREE_FIXED,
                    "Integrated authentication and database; Supports teams of 10 or fewer; Community support; Free license", false) );
        }

        return items;
    }



	/**
	 * The page is shown only to administrators, and only while no license code is stored.
	 */
	public static boolean showAdminStarter(User user) {
        Engine engine = user.getEngine();

        if (LicenseManager.getStoredLicenseCode(engine) == null) {
            // `Boolean.getBoolean` is true only when this system property is set to "true". The
            // setup is then skipped: a floating trial license is requested, any error is logged,
            // and false is returned whether or not the request succeeded.
            if (Boolean.getBoolean("smartbear.skip.first.run.init")){
                String error = LicenseManager.setNewTrialLicenseCode(engine, LicenseProduct.COLLAB_FLOATING);
                if (StringUtils.isNotBlank(error)) {
                    LOG.error(error);
                }
                return false;
            }
            return user.isAdministrator();
        }
        return false;
	}

    /**
     * Radio group that prints a free-form HTML block above a two-column table of product choices,
     * each followed by its help text.
     */
    private static final class ProductSelect<I extends ProductChoice> extends InputRadioSelect<I> {
        private String superText;

        public void setEncodedSupertext(String text) {
            this.superText = text;
        }

        @Override
        public void printFormElement ( FormContainer container, HtmlWriter out ) throws IOException {
            out.println("<div class=Description>");
            out.print(superText);
            out.println("</div>");

            I selected = null;
            if (selected == null)
                selected = getValueItem();

            if (selected == null)
                selected = getDefaultValueItem();

            if (selected == null && StringUtils.isNotEmpty(getDefaultValue()))
                selected = getItemByDisplayName(getDefaultValue());

            // In read-only mode only the selected name is printed, HTML-encoded, and nothing is
            // printed if no item is selected.
            if (isReadOnly()) {
                if (selected != null) {
                    out.print("<div class=\"PromptTableText\">");
                    out.print ( ESAPI.encoder().encodeForHTML(getDisplayName(selected)) );
                    out.println("</div>");
                }
                return;
            }

            out.println("<table>");
            for (I item: getItems()) {
                // Items are compared by reference, so the selected object must be one of the
                // listed items.
                boolean isSelected = (selected != null && item == selected);
                printItem(out, item, isSelected);
            }
            out.println("</table>");
        }

        @Override
        public void printValidationJavascript(HtmlWriter out) throws IOException {
            String quotedName = "\"" + HtmlWriter.quotedEncode(getName()) + "\"";
            // The title is wrapped in backslash-escaped quotes so it stays inside the JavaScript
            // string literal that forms the message.
            String quotedTitle = "\\\"" + HtmlWriter.quotedEncode(getTitle()) + "\\\"";

            out.println("if ( validateSelectNotIndex( form, " + quotedName + ", 0, \"Must select something for " + quotedTitle + ".\" ) ) return false;");

            super.printValidationJavascript(out);
        }

        /**
         * Each item takes two table rows: a radio input beside its encoded display name, then a
         * full-width row with the item's help text. The value is HTML-encoded in the value
         * attribute but inserted as-is into the element id.
         */
        protected void printItem(HtmlWriter out, ProductChoice item, boolean selected) throws IOException {
            out.print("<tr><td><div class=\"InitializationProductSelectionInput\">");
            out.print( "<input type=\"radio\" value=\"" + ESAPI.encoder().encodeForHTML(item.getValue()) + "\"" );

            out.print( " class=\"" + additionalCssClass() + "\" name=\"" + getName() + "\" id=\"input-" + getName() + "-" + item.getValue() + "\"" );

            if (selected)
                out.print(" checked");

            if (getOnClick().length() > 0)
                out.print ( " onClick=\""+ HtmlWriter.quotedEncode(getOnClick()) + "\"" );

            if (getOnChange().length() > 0)
                out.print ( " onChange=\""+ HtmlWriter.quotedEncode(getOnChange()) + "\"" );

            if (getOnFocus().length() > 0)
                out.print ( " onFocus=\""+ HtmlWriter.quotedEncode(getOnFocus()) + "\"" );

            // The style is looked up once to test and again to print.
            if (getSelectStyle(out) != null)
                out.print(" style=\""+ getSelectStyle(out) + "\"");

            if (isDisabled())
                out.print(" disabled=\"true\"");

            out.println("/></div></td>");

            out.print("<td><div class=\"InitializationProductSelection\">" + ESAPI.encoder().encodeForHTML(getDisplayName(item)) + "</div></td></tr>");

            // Help text is written unencoded because ProductChoice returns it as an HTML fragment.
            out.println("<tr><td colspan=\"2\">" + item.getHelpText() + "</tr>");
        }
    }

    /**
     * Item pairing an edition's feature set with the license product to install, a details
     * sentence, and a default flag. The feature set's token and name go to the DropDownItem
     * constructor.
     */
    public static final class ProductChoice extends DropDownItem implements IDropDownItem {
        private final LicenseProduct product;
        private final IFeatures features;
        private final String details;
        private final boolean defaultProduct;

        public ProductChoice(IFeatures feature, LicenseProduct product, String details, boolean defaultProduct) {
            super(feature.getToken(), feature.getName());
            this.product = product;
            this.features = feature;
            this.details = details;
            this.defaultProduct = defaultProduct;
        }

        public LicenseProduct getProduct() {
            return product;
        }

        public IFeatures getFeatures() {
            return features;
        }

        public String getDetails() {
            return details;
        }

        /**
         * Builds an image tag for the edition. Enterprise uses a fixed 48-pixel icon file, and any
         * other token t uses "i/icons/t-diamond-44.png". The alt text is the feature name followed
         * by "Logo".
         */
        public String getLogoHtml() {
            String productToken = features.getToken();
            StringBuilder sb = new StringBuilder();
            sb.append("<img class=\"InitializationProductIcon\" id=\"product-").append(productToken).append("\" ");
            sb.append("src=\"i/icons/");
            if (productToken.equals("enterprise")) {
                sb.append("enterprise-diamond-48.png\" alt=\"");
            } else {
                sb.append(features.getToken()).append("-diamond-44.png\" alt=\"");
            }
            sb.append(features.getName()).append(" Logo\" /> ");
            return sb.toString();
        }

        @Override
        public String getHelpText() {
            StringBuilder sb = new StringBuilder();
            sb.append("<div class=\"InitializationProductDetails\">" + details + "</div>");
            return sb.toString();
        }

        public boolean isDefaultProduct() {
            return defaultProduct;
        }
    }

    /**
     * Shared by the instance and static methods to log license errors.
     */
    private static final Log LOG = LogFactory.getLog(AdminStarter.class);
}
