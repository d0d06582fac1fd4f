/*
 * Builds and serves the admin licensing page as a control with two tabs, "Current License" and
 * "Configuration", and handles the two forms behind them. doInit creates the forms and tabs only
 * when the product allows licensing to be configured. doAdminPageLoad then applies a submitted
 * company key and license codes, or regenerates the server Node ID, and loads the stored license
 * to warn about a trial-only database. print shows the tab chosen during page load, and each
 * LicenseFormTab renders its content by matching its title and reading license, seat and
 * active-user data from the engine at print time.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.ActiveUserCounterSingleton;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.UserActivityStamp;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.Wizard;
import com.welvitro.extjs.tab.SettingsFormTab;
import com.welvitro.extjs.tab.TabControl;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputButton;
import com.welvitro.html.form.InputText;
import com.welvitro.html.form.InputTextArea;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnHtml;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.DateFormats;

import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;

/**
 * Displays the controller used for Admin self-service licensing.
 */
public class AdminLicensing extends AbstractAdminWizardPage {
  /**
   * Created on every doInit, but it only gets tabs when licensing can be configured; otherwise it
   * stays empty.
   */
  private TabControl licenseTabControl;

  @Override
  public String getPageTitle() {
    return " Licensing";    // this page is indented to the right
  }

  @Override
  public boolean hasEmDash() {   // prefix the title with a long dash
    return true;
  }

  @Override
  protected boolean isIndent() {
    return true;
  }

  @Override
  public IconImage getIcon() {
    return null;
  }

  @Override
  public String getHelpContextToken() {
    return "server-licensing";
  }

  @Override
  public void doInit() {
    super.doInit();
    // The tab control exists even when the feature check below fails, so print always has
    // something to emit.
    licenseTabControl = new TabControl("License");

    if (Product.getFeatures().canConfigureLicensing()) {
      // Make the license info form
      formLicense = new Form();  // show current license info
      formLicense.setName("licenseInfo");
      formLicense.setSubmitTitle("Save");
      formLicense.setHasRevert(false);
      // Registering the form with the page is what lets doAdminPageLoad see wasSubmitted() and
      // read the field values later.
      addForm(formLicense);

      licenseKey = new InputText();
      licenseKey.setName("companykey");
      licenseKey.setTitle("Company Key");
      licenseKey.setEncodedHelpDoc("Company key supplied by " +
        Product.current.getCompanyNormalName() + " after purchase.<br>Leave blank for trials.");
      // Prefilled from the stored company key, so saving without edits writes the same values
      // back.
      licenseKey.setDefaultValue(engine.getSystemGlobals().getLicenseCompanyKey());
      licenseKey.setWidth(25);
      licenseKey.setMaxLength(255);
      formLicense.addInput(licenseKey);

      licenseCodes = new InputTextArea();
      licenseCodes.setName("licenseCodes");
      licenseCodes.setTitle("License Codes");
      licenseCodes.setEncodedHelpDoc("The complete list of license codes provided to " +
        "you by "+Product.current.getCompanyNormalName()+".<br>This will be the same list " +
        "for all of your server installations.");
      licenseCodes.setDefaultValue(engine.getSystemGlobals().getLicenseList());
      licenseCodes.setNumRows(6);
      licenseCodes.setWidth(50);
      licenseCodes.setMaxLength(4096);
      formLicense.addInput(licenseCodes);

      // Make the node id form
      formResetNodeId = new Form();
      formResetNodeId.setName("resetNodeId");
      formResetNodeId.setHasRevert(false);
      formResetNodeId.setHasSubmit(false);
      // This form has no submit or revert button of its own; it is only submitted through
      // resetNodeIdButton.
      addForm(formResetNodeId);
      resetNodeIdButton = new InputButton();
      resetNodeIdButton.setName("resetNID");
      resetNodeIdButton.setTitle("Generate new server Node ID");
      resetNodeIdButton.setEncodedHelpDoc("<b>WARNING: Do not use this function unless " +
          "you've been instructed to do so by "+Product.current.getCompanyNormalName()+" sales " +
          "or technical support.</b><br/><br/>" +
          "Generates and stores a new server Node ID.  <b>This invalidates all existing " +
          "licenses for this server</b>, including trial licenses.  After regenerating the Node " +
          "ID you will need to contact the " +
          Product.current.getCompanyNormalName() + " sales team to get a new license code.");
      resetNodeIdButton.setCssClass("Button");
      // Two confirm dialogs run in sequence; the && stops at the first Cancel, and the false
      // result stops the click from submitting.
      resetNodeIdButton.setOnClick("return confirm('Are you sure you want to regenerate the " +
          "server Node ID?  This operation will invalidate your license codes and cannot be " +
          "undone.') && " +
          "confirm('This operation will invalidate your license codes and cannot be undone.  " +
          "Are you sure you want to regenerate the server Node ID?');");
      formResetNodeId.addInput(resetNodeIdButton);
      //initial tab to show
      LicenseFormTab currentLicenseTab = new LicenseFormTab(CURRENT_LICENSE_TOKEN, CURRENT_LICENSE_TOKEN, CURRENT_LICENSE_TOKEN, new Form[]{null}, this);
      // Both tabs still get the form references through setLicenseFormSettings, which
      // printTabContent uses to print them.
      currentLicenseTab.setLicenseFormSettings(formResetNodeId, formLicense);
      licenseTabControl.addTab(currentLicenseTab);
      //config tab
      LicenseFormTab configurationTab = new LicenseFormTab(CONFIGURATION_TOKEN, CONFIGURATION_TOKEN, CONFIGURATION_TOKEN, new Form[]{formLicense, formResetNodeId}, this);
      configurationTab.setLicenseFormSettings(formResetNodeId, formLicense);
      licenseTabControl.addTab(configurationTab);
    }
  }

  @Override
  protected Controller doAdminPageLoad(boolean fillFormSuccessful) throws CollabAdminChangeException {
    // fillFormSuccessful must be true, and formLicense is null when licensing can't be configured,
    // which makes this block skip.
    if (fillFormSuccessful && (formLicense != null) && formLicense.wasSubmitted()) {
      activeTabIndex=1; // set focus to configuration tab
      // Update license information
      String companyKey = licenseKey.getValue();
      // isBlank treats null, empty and whitespace-only input the same way, so any of them stores
      // the literal key "trial". This matches the help text's "Leave blank for trials".
      if (StringUtils.isBlank(companyKey)) {
        // Trial mode
        companyKey = "trial";
      }

      // A null return means the codes were accepted. Any other value is shown as an error,
      // followed by the sales contact line.
      String errorMessage =
          LicenseManager.setLicenseCodes(engine, companyKey, licenseCodes.getValue());
      if (errorMessage != null) {
        appendError(errorMessage);
        appendError("For assistance, contact " + Product.current.getCompanyNormalName() +
                        " sales support at " + Product.current.getProductSalesPhone() + " or " +
                        Product.current.getProductSalesEmail() + ".");
      }
    }

    // Was the reset node button clicked
    if (fillFormSuccessful && (formResetNodeId != null) && formResetNodeId.wasSubmitted()) {
      activeTabIndex=1; // set focus to configuration tab
      // The form can count as submitted without this button being pressed, so the button is
      // checked separately before the Node ID is changed.
      if (resetNodeIdButton.wasClicked()) {
        engine.getSystemGlobals().regenerateServerGuid();
        formsRegenerate(); // Regen since the GUID changed
        // Read back after regeneration, so the message shows the new Node ID and not the old one.
        appendMessage("New server license Node ID: " +
                      engine.getSystemGlobals().getServerLicenseNodeIDString());
      }
    }

    // Get information on the current licenses. We'll print this out later.
    try {
      // Loaded on every page load, whether or not a form was posted; null means no usable license
      // is stored.
      displayLicenseCode = LicenseManager.getStoredLicenseCode(engine);

      // Include a warning if they have a non-trial license but are on a trial-only database
      if (displayLicenseCode != null &&
              !displayLicenseCode.isTrial() &&
              engine.isDatabaseTrialOnly()) {

        // The wording depends on the supported databases: if both Oracle and SQL Server are
        // supported, all three production databases are listed; if only one or neither is, the
        // warning names MySQL alone.
        List<String> db = Product.getFeatures().getSupportedDatabaseTokens();
        if (db.contains(DatabaseManager.DB_ORACLE.getDbName()) &&
                db.contains(DatabaseManager.DB_SQLSERVER.getDbName())) {
          appendWarning("The database you have configured is for trial use only. As a" +
                                " licensed server, the database should be <a href=\"" +
                                CommonHtml.getUrlToHelpPage("server-backup") +
                                "\" >migrated to a production level database</a> (MySQL, SQL" +
                                " Server, or Oracle) immediately.");
        } else {
          appendWarning("The database you have configured is for trial use only. As a" +
                                " licensed server, the database should be <a href=\"" +
                                CommonHtml.getUrlToHelpPage("server-backup") +
                                "\" >migrated to a production level database</a> (MySQL)" +
                                " immediately.");
        }
      }
    } catch (CollabException e) {
      // Either failure is reported on the page instead of being thrown, so the page still renders.
      appendError(e);
    } catch (DataModelException dme) {
      appendError(dme.getMessage());
    }

    return null;
  }

  /**
   * Prints the license tab control with the active tab selected.
   *
   * @throws java.io.IOException If a Hyper Text Markup Language (HTML) output writing error occurs
   */
  @Override
  public void print(Wizard wizard, HtmlWriter out)
        throws IOException
  {
    // Applied at print time, so a value of 1 set during doAdminPageLoad opens the Configuration
    // tab after a post.
    licenseTabControl.setActiveTabIndex(activeTabIndex);
    licenseTabControl.emit(out);
  }

  /**
   * Normalizes the format for a date.
   *
   * @param date the date to start with
   */
  private static String formatDate(Date date) {
    // The date is always rendered in UTC with a " UTC" suffix. Only the exact string "2099-01-01
    // 00:00:00 UTC" is replaced by "Seats never expire"; any other value, even another time on
    // that day, is returned as formatted.
    String result = DateFormats.DATETIME.format(date, TimeZone.getTimeZone("utc")) + " UTC";
    return "2099-01-01 00:00:00 UTC".equals(result) ? "Seats never expire" : result;
  }

  /**
   * Set by doAdminPageLoad; LicenseFormTab reads the stored code again itself and does not use
   * this field.
   */
  private LicenseCode displayLicenseCode = null;

  /** Form for the license info */
  private Form formLicense;

  /** Company key input field on formLicense */
  private InputText licenseKey;

  /** License codes input field on formLicense */
  private InputTextArea licenseCodes;

  /** Form for regenerating the server Node ID */
  private Form formResetNodeId;
  private InputButton resetNodeIdButton;

  /**
   * Each constant serves as the token, title and tooltip of its tab, and printTabContent matches
   * the title against it, so the text decides which content a tab prints.
   */
  public static final String CURRENT_LICENSE_TOKEN = "Current License";
  public static final String CONFIGURATION_TOKEN = "Configuration";
  /** 0 = Current License ; 1 = Configuration */
  private int activeTabIndex=0;


  /**
   * A nested static tab, so it keeps its own controller and engine references instead of reaching
   * the outer page's fields.
   */
  private static class LicenseFormTab extends SettingsFormTab{

    private Controller controller;
    private Engine engine;
    private Form formResetNodeId;
    private Form formLicense;


    /**
     * Create a new form tab.
     *
     * @param token      string that will be used as the tab type token
     * @param title      displayed tab title
     * @param tooltip    tooltip shown when hovering over the tab
     * @param forms      forms that will be included in the tab
     * @param controller default controller which is used for this instance of the class
     */

    public LicenseFormTab(String token, String title, String tooltip, Form[] forms, Controller controller) {
      super(token, title, tooltip, forms, controller);
      this.controller = controller;
      // Taken from the controller once at construction and used for every later render of this
      // tab.
      this.engine = controller.getEngine();
    }

    /**
     * Required for License Tab Control manual controller forms build
     */
    public void setLicenseFormSettings(Form formResetNodeId, Form formLicense){
      // Must be called before printing. The Configuration branch calls formLicense without a null
      // check, while formResetNodeId is null-checked.
      this.formResetNodeId = formResetNodeId;
      this.formLicense = formLicense;
    }

    @Override
    public void printTabContent(HtmlWriter out) throws IOException {
      // Chooses the content by a case-insensitive title match; a tab whose title matches neither
      // constant prints nothing.
      if(CURRENT_LICENSE_TOKEN.equalsIgnoreCase(getTitle())) {
        CommonHtml.printTitleBoxStart(out, CURRENT_LICENSE_TOKEN);
        CommonHtml.printTitleBoxStartContent(out);
        DataTable licenseData = new DataTable();
        final SystemGlobals systemGlobals = engine.getSystemGlobals();
        final String nodeId = systemGlobals.getServerLicenseNodeIDString();
        // Read fresh on each render, so the table reflects codes just saved in the same request.
        LicenseCode displayLicenseCode = LicenseManager.getStoredLicenseCode(engine);
        // With no stored license, only the Node ID and company key are shown, along with the
        // contact details support needs.
        if (displayLicenseCode == null) {
          String companyKey = systemGlobals.getLicenseCompanyKey();
          CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
          out.println("<b>License is invalid or old.</b><br><br>");
          out.println("Sales support will need your Node ID (" + nodeId + ") and Company Key (" +
              companyKey + ") to resolve this issue.<br>");
          out.println("Contact " + Product.current.getCompanyNormalName() + " sales support at " +
              Product.current.getProductSalesEmail() + " or " +
              Product.current.getProductSalesPhone() + ".");
          CommonHtml.printNoteBarEnd(out);
          licenseData.addColumn(new DataColumnFormatted("Node ID")); // Make the server node ID fixed width
          licenseData.addColumn(new DataColumn("Company Key"));
          licenseData.addRow(nodeId, companyKey);
        } else {
          licenseData.addColumn(new DataColumn("Product"));
          licenseData.addColumn(new DataColumnHtml("Seats"));
          licenseData.addColumn(new DataColumnHtml("Seats Expire On"));
          licenseData.addColumn(new DataColumnHtml("Upgrades Expire On"));
          licenseData.addColumn(new DataColumnFormatted("Node ID")); // Make the server node ID fixed width
          licenseData.addColumn(new DataColumn("Company Key"));
          licenseData.addColumn(new DataColumn("Users Denied Access"));
          licenseData.addColumn(new DataColumn("Access Attempts Denied"));
          // A fixed-seat count above zero takes priority; the floating count is shown only when
          // fixed is 0 or less. For example, fixed = 10 with 3 users holding fixed seats gives "10
          // fixed-seat licenses purchased.<br>Currently using 3 seats."
          int fixed = displayLicenseCode.getNumFixedUsers();
          int floating = displayLicenseCode.getNumFloatingUsers();
          String seatString;
          // seatString can contain a <br>, and the Seats column is declared as a DataColumnHtml.
          if (fixed > 0) {
            int inUse = LicenseCode.getFixedSeatsInUse(engine).length;
            seatString = fixed + " fixed-seat licenses purchased.<br>Currently using " + inUse +
                " seats.";
          } else {
            // Floating seats in use come from a static count that takes no engine, while fixed
            // seats are counted from the engine's list.
            long inUse = LicenseCode.getSeatsInUse();
            seatString = floating + " floating-seat licenses; currently using " + inUse + ".";
          }
          String expirationDate = formatDate(displayLicenseCode.getExpirationDate());
          // The expiry date passes through two mappings: formatDate handles the 2099-01-01 string,
          // then this line turns exactly "2099-12-31 00:00:00 UTC" into "No expiration date". Both
          // date cells are wrapped in RawRow.
          licenseData.addRow(displayLicenseCode.getProductFeatures().getName(), // product
              seatString, // seats
              new DataTable.RawRow( // license expiry date
                  Objects.equals(expirationDate, "2099-12-31 00:00:00 UTC") ? "No expiration date" : expirationDate), // expiration date
              new DataTable.RawRow( // maintenance expiry date
                  formatDate(displayLicenseCode.getUpgradeExpirationDate())), // upgrade expiration date
              nodeId, // nodeId
              displayLicenseCode.getCompanyKey(), // company key
              engine.getLicenseCountReachedForDaysInterval(30, true) +
                  " users denied access in the last 30 days", // num users denied
              engine.getLicenseCountReachedForDaysInterval(30, false) +
                  " sign in attempts denied in the last 30 days.");    // num access attempts denied
        }
        // The single license row is printed sideways, with each column header paired with its
        // value.
        licenseData.printSideways(out, engine,
            CollabReusable.getDefaultTextDecorator());

        // Print active user list.
        if (systemGlobals.getShowActiveUsers()) {
          DataTable userListData = new DataTable();
          out.println("<center><h2>Active(floating-seat) users list</h2></center>");
          userListData.addColumn(new DataColumn("User ID"));
          userListData.addColumn(new DataColumn("Login"));
          userListData.addColumn(new DataColumn("Name"));
          userListData.addColumn(new DataColumn("Department", true));
          userListData.addColumn(new DataColumn("Source", true));
          userListData.addColumn(new DataColumn("Last Login"));
          userListData.addColumn(new DataColumn("Last Activity"));
          // No time zone is set, so these times use the JVM default zone, unlike the UTC dates in
          // the license table.
          DateFormat dtf = new SimpleDateFormat("MM-dd-yyyy HH:mm:ss");
          // Keys are shown as the User ID column; the login stored in each stamp is used to look
          // up the full user record.
          final Map<Integer, UserActivityStamp> activeUsersMap = ActiveUserCounterSingleton.getInstance().getActiveUsersMap();
          for (Map.Entry<Integer, UserActivityStamp> entry : activeUsersMap.entrySet()) {
            UserActivityStamp userActivityStamp = entry.getValue();
            User user = engine.userByLogin(userActivityStamp.getUserLogin());
            // The source is read before updateUser is called on the stamp, so the displayed source
            // is the value held before that call.
            String source = userActivityStamp.getSource();
            userActivityStamp.updateUser(engine);
            source = convertSourceToValue(source);
            userListData.addRow(entry.getKey(),
                user.getLogin(),
                user.getDisplayName(),
                user.getDepartment(),
                source,
                dtf.format(user.getLastLogin()),
                dtf.format(user.getLastActivity()));
          }
          userListData.print(out, engine, CollabReusable.getDefaultTextDecorator());
        }
        // All done!
        CommonHtml.printTitleBoxEnd(out);
      }else if(CONFIGURATION_TOKEN.equalsIgnoreCase(getTitle())){
        CommonHtml.printTitleBoxStart(out, "Configuration");
        CommonHtml.printTitleBoxStartContent(out);
        // The feature is checked again at print time. When licensing is locked, a note is printed
        // instead of the forms.
        if (Product.getFeatures().canConfigureLicensing()) {
          // Print out the license info form
          formLicense.printAsLongForm(controller, out);

          // Print out the node id form
          if (formResetNodeId != null) {
            out.println("<br><br>");
            // The Node ID form comes after the license form, separated by two line breaks.
            formResetNodeId.printAsLongForm(controller, out);
          }
        } else {
          out.println("<p>The license configuration for this server installation " +
              "has been hard-coded.</p>");
        }
        CommonHtml.printTitleBoxEnd(out);
      }
    }


  }

  /**
   * Matching is case-insensitive and uses substrings. For example, "/x/RpcGwtServlet" becomes
   * "WebUI login", and any source containing "saml" becomes "SAML". Other values come back
   * lowercased, not unchanged. source must not be null because it is lowercased first.
   */
  private static String convertSourceToValue(String source) {
    source = source.toLowerCase();
    if (source.contains("rpcgwtservlet")) {
      source = "WebUI login";
    } else if (source.contains("saml")) {
      source = "SAML";
    }
    return source;
  }

}
