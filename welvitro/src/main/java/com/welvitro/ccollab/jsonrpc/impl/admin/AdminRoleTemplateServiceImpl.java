/*
 * Serves the admin JSON-RPC operations that list, read, create and edit role templates, where a
 * template is the group of roles sharing one template name (moderator, author, reviewer and
 * observer) and is identified to clients by its moderator role's id. Each public method first
 * calls checkAllowedToModifyRoles. Create and edit pass every incoming per-role configuration
 * through default filling, clamping and code validation, then apply template-wide rules before
 * writing roles through the engine. Both finish by re-reading the template so the response shows
 * the stored state. A configuration whose name is the empty string stands for a disabled role.
 */
package com.welvitro.ccollab.jsonrpc.impl.admin;

import com.google.common.base.Objects;
import com.welvitro.ccollab.datamodel.EngineObjectBase;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.jsonrpc.impl.common.ConvertUtilityAdmin;
import com.welvitro.ccollab.jsonrpc.impl.common.ServiceImpl;
import com.welvitro.collaborator.json.interfaces.roletemplate.AdminRoleConfigurationBase;
import com.welvitro.collaborator.json.interfaces.roletemplate.AdminRoleConfigurationWithId;
import com.welvitro.collaborator.json.interfaces.roletemplate.request.AdminRoleTemplateRequest;
import com.welvitro.collaborator.json.interfaces.roletemplate.request.CreateAdminRoleTemplateRequest;
import com.welvitro.collaborator.json.interfaces.roletemplate.request.EditAdminRoleTemplateRequest;
import com.welvitro.collaborator.json.interfaces.roletemplate.response.AdminRoleTemplate;
import com.welvitro.collaborator.json.interfaces.roletemplate.response.AdminRoleTemplatesResponse;
import com.welvitro.collaborator.json.interfaces.roletemplate.response.CodeDescription;
import com.welvitro.collaborator.json.interfaces.roletemplate.response.CodeDescriptionResponse;
import com.welvitro.collaborator.json.services.admin.AdminRoleTemplateService;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.util.Strings;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.stream.Collectors;

public class AdminRoleTemplateServiceImpl extends ServiceImpl implements AdminRoleTemplateService {
   /**
    * Default finish code given by fillMissingData when none is supplied; createRole and copyData
    * map it to neither allowed nor required to finish.
    */
   public static final char NOT_ALLOWED_TO_FINISH_REVIEW_CODE = 'N';
   /**
    * Built once at class load from every DefectPrivilege constant; an enabled role whose own or
    * other privilege code is not in this list is rejected by getValidateOrCreateDisabled.
    */
   private static List<Character> CHANGE_DEFECT_PRIVILEGE_CODES = Arrays.stream(Role.DefectPrivilege.values())
         .map(privilege -> privilege.getCode()).collect(Collectors.toList());
   /**
    * Maps to both allowed and required to finish in createRole and copyData;
    * validateGeneralRolesFunctionality needs at least one enabled role carrying it.
    */
   public static final char REQUIRED_TO_COMPLETE_REVIEW_CODE = 'C';
   /**
    * Maps to allowed but not required to finish.
    */
   public static final char ALLOWED_TO_FINISH_REVIEW_CODE = 'F';
   /**
    * The only finish codes accepted for an enabled role.
    */
   private static List<Character> FINISH_REVIEW_CODE = Arrays.asList(ALLOWED_TO_FINISH_REVIEW_CODE, NOT_ALLOWED_TO_FINISH_REVIEW_CODE, REQUIRED_TO_COMPLETE_REVIEW_CODE);

   @Override
   public AdminRoleTemplatesResponse getRoleTemplates() {
      checkAllowedToModifyRoles();

      //Only templates having a moderator role are considered
      List<Role> roles = getEngine().rolesFind(null, false);
      AdminRoleTemplatesResponse response = JsonUtils.create(AdminRoleTemplatesResponse.class);

      // Each moderator role stands for one template, and its id is handed to getRoleTemplate,
      // which reloads every role of that template; the result therefore holds one entry per
      // moderator role.
      List<AdminRoleTemplate> responseValuesList = roles.stream()
            .filter(Role::isModerator)   //Response should only have moderators rules + their corresponding configs
            .sorted(Comparator.comparingInt(EngineObjectBase::getId))   //So roles are always returned in consistent order
            .map(role -> getRoleTemplate(role.getId(), null)).collect(Collectors.toList());

      response.setRoleTemplates(responseValuesList);
      return response;
   }

   @Override
   public AdminRoleTemplate getRoleTemplate(AdminRoleTemplateRequest request) {
      checkAllowedToModifyRoles();
      // The request may carry an id, a name or both; findRoles uses the id when it is non-null and
      // ignores the name.
      return getRoleTemplate(request.getId(), request.getName());
   }

   @Override
   public CodeDescriptionResponse getCodeDescriptions() {
      checkAllowedToModifyRoles();
      //Iterate through defect privileges and save response
      CodeDescriptionResponse codeDescriptionResponse = JsonUtils.create(CodeDescriptionResponse.class);
      List<CodeDescription> defectPrivileges = new ArrayList<>();

      // The same list object is later set as both the own and the other defect privilege codes,
      // because both fields take the same code set.
      for (Role.DefectPrivilege privilege : Role.DefectPrivilege.values()){
         CodeDescription codeDescription = JsonUtils.create(CodeDescription.class);
         codeDescription.setCode(privilege.getCode());
         codeDescription.setDescription(privilege.getDisplayName());
         defectPrivileges.add(codeDescription);
      }

      //Create finish review codes

      List<CodeDescription> finishReviewPrivileges = new ArrayList<>();
      CodeDescription requiredToFinishReview = JsonUtils.create(CodeDescription.class);
      requiredToFinishReview.setCode(REQUIRED_TO_COMPLETE_REVIEW_CODE);
      requiredToFinishReview.setDescription("Is required to finish review");
      finishReviewPrivileges.add(requiredToFinishReview);
      CodeDescription allowedToFinishReview = JsonUtils.create(CodeDescription.class);
      allowedToFinishReview.setCode(ALLOWED_TO_FINISH_REVIEW_CODE);
      allowedToFinishReview.setDescription("Is allowed to finish review");
      finishReviewPrivileges.add(allowedToFinishReview);
      CodeDescription notAllowedToFinishReview = JsonUtils.create(CodeDescription.class);
      notAllowedToFinishReview.setCode(NOT_ALLOWED_TO_FINISH_REVIEW_CODE);
      notAllowedToFinishReview.setDescription("Is not allowed to finish or complete review");
      finishReviewPrivileges.add(notAllowedToFinishReview);

      codeDescriptionResponse.setFinishReviewCodes(finishReviewPrivileges);
      codeDescriptionResponse.setOtherDefectPrivilegesCodes(defectPrivileges);
      codeDescriptionResponse.setOwnDefectPrivilegesCodes(defectPrivileges);
      return codeDescriptionResponse;
   }

   @Override
   public AdminRoleTemplate createRoleTemplate(CreateAdminRoleTemplateRequest request) {
      checkAllowedToModifyRoles();
      //check there is no role name matching what we want to save 400
      validateTemplateName(request.getName(), Collections.emptyList());

      //Check Author
      AdminRoleConfigurationBase author = getValidateOrCreateDisabled(request.getAuthorRole(),"Author role");
      //Author is always required once in review and to finish it
      author.setMinimumRequiredInReview(1);
      // These two values are set after getValidateOrCreateDisabled, so they replace whatever the
      // request sent and are not re-checked against the range rules.
      author.setMinimumNumberRequiredToFinish(1);
      validateAuthorIsEnabled(author);

      //Check Moderator
      AdminRoleConfigurationBase moderator = getValidateOrCreateDisabled(request.getModeratorRole(), "Moderator role");

      //Check Reviewer
      AdminRoleConfigurationBase reviewer = getValidateOrCreateDisabled(request.getReviewerRole(), "Reviewer role");

      //Check Observer
      AdminRoleConfigurationBase observer = getValidateOrCreateDisabled(request.getObserverRole(),"Observer role");

      List<AdminRoleConfigurationBase> roles = Arrays.asList(author, moderator, reviewer, observer);

      // Disabled roles are ignored here; at least one of the four must be enabled with finish code
      // 'C'.
      validateGeneralRolesFunctionality(roles);

      // Creates the four roles under the new template name, including disabled ones, which are
      // stored with an empty display name.
      createRoles(request.getName(), author, moderator, reviewer, observer);

      //Return newly created configuration as a whole
      return getRoleTemplate(null, request.getName());
   }

   @Override
   public AdminRoleTemplate editRoleTemplate(EditAdminRoleTemplateRequest request) {
      checkAllowedToModifyRoles();

      // The id may belong to any role of the template, because findRoles loads that role and then
      // finds all roles sharing its template name.
      List<Role> roles = findRoles(request.getId(), null);
      //Am I disabling/enabling something wrong? Name not already existing?
      //Check name is not taken by any role except the roles part of this template
      validateConfigurationsForEdit(request, roles);

      // copyData only changes the in-memory roles; they are written together by the single saveAll
      // call after the loop.
      for (Role role : roles) {
         AdminRoleConfigurationBase config = getCorrespondingConfig(request, role);
         //Update values
         copyData(role, config, request.getName());
      }

      //save all roles
      getEngine().saveAll();

      //return updated roles as response
      return getRoleTemplate(request.getId(), request.getName());
   }

   /**
    * Fills one response from every role of the template; the id and name come only from the
    * moderator role, so a template without one is returned with no id or name. Independent ifs
    * mean a role matching several predicates fills each matching slot.
    */
   private AdminRoleTemplate getRoleTemplate(Integer id, String templateName) {
      AdminRoleTemplate response = JsonUtils.create(AdminRoleTemplate.class);

      List<Role> roles = findRoles(id, templateName);
      for (Role role : roles) {
         if(role.isModerator()){
            response.setId(role.getId());
            response.setName(role.getTemplate());
            response.setModeratorRole(ConvertUtilityAdmin.toRoleConfiguration(role));
         }
         if(role.isAuthor()){
            response.setAuthorRole(ConvertUtilityAdmin.toRoleConfiguration(role));
         }
         if(role.isObserver()){
            response.setObserverRole(ConvertUtilityAdmin.toRoleConfiguration(role));
         }
         if(role.isReviewer()){
            response.setReviewerRole(ConvertUtilityAdmin.toRoleConfiguration(role));
         }
      }
      return response;
   }

   /**
    * Reads the template name from the first role, so it needs a non-empty list; true when that
    * name appears in the engine's in-use template list.
    */
   private boolean getUsedInReview(List<Role> editedRoles){
      List<String> templateNames = getEngine().getInUseRoleTemplates();
      return templateNames.contains(editedRoles.get(0).getTemplate());
   }

   /**
    * Picks the request configuration for the role's type, checked in the order reviewer, observer,
    * moderator, author. Missing request fields are taken from the stored role before validation. A
    * role of none of these types gets a disabled default configuration.
    */
   private AdminRoleConfigurationBase getCorrespondingConfig(AdminRoleTemplate giver, Role role){
      if(role.isReviewer()){
         return getValidateOrCreateDisabled(mergeData(role, giver.getReviewerRole()), "Reviewer role");
      }
      else if (role.isObserver()) {
         return getValidateOrCreateDisabled(mergeData(role, giver.getObserverRole()), "Observer role");
      }
      else if (role.isModerator()) {
         return getValidateOrCreateDisabled(mergeData(role, giver.getModeratorRole()), "Moderator role");
      }
      else if(role.isAuthor()) {
         return getValidateOrCreateDisabled(mergeData(role, giver.getAuthorRole()), "Author role");
      }
      else {
         return createEmptyConfigurationForRole();
      }
   }

   /**
    * Fills the gaps in a request configuration from the stored role. A null configuration becomes
    * a blank one whose null name takes the stored display name, so an omitted role keeps its
    * current state. For a disabled configuration (empty name, which is not overwritten) every
    * setting except the description is replaced by the stored value. For example, a request
    * {name:"", minimumRequiredInReview:5} for a role stored with 2 ends with 2.
    */
   private AdminRoleConfigurationBase mergeData(Role role, AdminRoleConfigurationWithId config){
      //No config
      if (config == null) {
         config = JsonUtils.create(AdminRoleConfigurationWithId.class);
      }
      //A config exists - but some of its properties are missing - use old one
      if (config.getName() == null) {
         config.setName(role.getDisplayName());
      }
      if (config.getDescription() == null) {
         config.setDescription(role.getDescription());
      }
      if (config.getFinishReviewCode() == null || isConfigDisabled(config)) {
         config.setFinishReviewCode(role.getFinishReviewCode());
      }
      if (config.getOwnDefectPrivilegesCode() == null || isConfigDisabled(config)) {
         config.setOwnDefectPrivilegesCode(role.getOwnDefectPrivileges().getCode());
      }
      if (config.getOtherDefectPrivilegesCode() == null || isConfigDisabled(config)) {
         config.setOtherDefectPrivilegesCode(role.getOtherDefectPrivileges().getCode());
      }
      if (config.getMinimumRequiredInReview() == null || isConfigDisabled(config)) {
         config.setMinimumRequiredInReview(role.getMinimumRequiredInReview());
      }
      if (config.getMaximumAllowedInReview() == null || isConfigDisabled(config)) {
         config.setMaximumAllowedInReview(role.getMaximumAllowedInReview());
      }
      if (config.getMinimumNumberRequiredToFinish() == null || isConfigDisabled(config)) {
         config.setMinimumNumberRequiredToFinish(role.getMinimumNumberRequiredToFinish());
      }
      if (config.isRequiredElectronicSignature() == null || isConfigDisabled(config)) {
         config.setRequiredElectronicSignature(role.isRequiredElectronicSignature());
      }
      if (config.isAllowedToModifyParticipants() == null || isConfigDisabled(config)) {
         config.setAllowedToModifyParticipants(role.isAllowedToModifyParticipants());
      }
      if (config.isAllowedToModifyChecklist() == null || isConfigDisabled(config)) {
         config.setAllowedToModifyChecklist(role.isAllowedToModifyChecklist());
      }
      if (config.isAllowedToModifyReviewGeneralInfo() == null || isConfigDisabled(config)) {
         config.setAllowedToModifyReviewGeneralInfo(role.isAllowedToModifyReviewGeneralInfo());
      }
      if (config.isForcedToReadAllComments() == null || isConfigDisabled(config)) {
         config.setForcedToReadAllComments(role.forcedToReadAllComments());
      }
      return config;
   }

   /**
    * Creates the roles in the order moderator, author, reviewer, observer.
    */
   private void createRoles(String name, AdminRoleConfigurationBase author, AdminRoleConfigurationBase moderator, AdminRoleConfigurationBase reviewer, AdminRoleConfigurationBase observer){
      createRole(name, moderator);

      createRole(name, author);

      createRole(name, reviewer);

      createRole(name, observer);
   }

   /**
    * The finish code becomes two flags: 'C' gives allowed and required, 'F' gives allowed only,
    * and any other code gives neither. Objects.equal boxes the constant, so a null code yields
    * false rather than failing.
    */
   private void createRole(String templateName, AdminRoleConfigurationBase role){
      getEngine().roleCreate(templateName, role.getName(), role.getDescription(), role.getMinimumRequiredInReview(), role.getMaximumAllowedInReview(),(Objects.equal(REQUIRED_TO_COMPLETE_REVIEW_CODE, role.getFinishReviewCode()) || Objects.equal(ALLOWED_TO_FINISH_REVIEW_CODE, role.getFinishReviewCode())),
            Objects.equal(REQUIRED_TO_COMPLETE_REVIEW_CODE, role.getFinishReviewCode()),Role.DefectPrivilege.fromCode(role.getOwnDefectPrivilegesCode()),Role.DefectPrivilege.fromCode(role.getOtherDefectPrivilegesCode()),role.isForcedToReadAllComments(),
            role.isAllowedToModifyReviewGeneralInfo(), role.isAllowedToModifyChecklist(), role.isAllowedToModifyParticipants(), role.getMinimumNumberRequiredToFinish(), role.isRequiredElectronicSignature());
   }

   /**
    * A null or empty name means disabled, which the author role may never be.
    */
   private void validateAuthorIsEnabled(AdminRoleConfigurationBase author) {
      if(Strings.isNullOrEmpty(author.getName())){
         returnBadRequestError("Author role must be enabled");
      }
   }

   /**
    * If every role is disabled the stream is empty, noneMatch is true and the error is reported.
    */
   private void validateGeneralRolesFunctionality(List<AdminRoleConfigurationBase> roles){
      //Filter to get enabled roles
      List<AdminRoleConfigurationBase> enabledRoles = roles.stream().filter(role -> !Strings.isNullOrEmpty(role.getName())).collect(Collectors.toList());

      //At least one enabled role must be required to finish review (requires at least one enabled role)
      if(enabledRoles.stream().noneMatch(role -> Objects.equal(REQUIRED_TO_COMPLETE_REVIEW_CODE, role.getFinishReviewCode()))){
         returnBadRequestError("At least one enabled role must be required to finish review (finishReviewCode 'C')");
      }

   }

   //Check if roles have valid information (Validate)
   //If disabled, set disabling aspects
   private AdminRoleConfigurationBase getValidateOrCreateDisabled(AdminRoleConfigurationBase role, String systemName){
      if (role == null) {
         return createEmptyConfigurationForRole();
      }
      //Fill defaults for values not supplied
      role = fillMissingData(role);

      //Disabled role
      if (isConfigDisabled(role)) {
         role.setDescription("");
         return role;
      }
      if (!CHANGE_DEFECT_PRIVILEGE_CODES.contains(role.getOtherDefectPrivilegesCode())) {
         returnBadRequestError(systemName + " change other defect privilege code is invalid");
      }
      if (!CHANGE_DEFECT_PRIVILEGE_CODES.contains(role.getOwnDefectPrivilegesCode())) {
         returnBadRequestError(systemName + " change own defect privilege code is invalid");
      }
      if (!FINISH_REVIEW_CODE.contains(role.getFinishReviewCode())) {   //Role is enabled here, disabled ones returned earlier
         returnBadRequestError(systemName + " finish review code is invalid");
      }
      if (role.getMaximumAllowedInReview() < 0 || role.getMaximumAllowedInReview() > 99) {
         returnBadRequestError(systemName + " has negative value for maximum number allowed in review. Use values 0..99");
      }
      if (role.getMaximumAllowedInReview() < 0 || role.getMaximumAllowedInReview() > 99) {
         returnBadRequestError(systemName + " has negative value for minimum number allowed in review. Use values 0..99");
      }
      if (role.getMinimumRequiredInReview() > role.getMaximumAllowedInReview()) {
         returnBadRequestError(systemName + " minimum number of participants in review can't be larger then maximum number of users in review");
      }
      if (role.getMinimumNumberRequiredToFinish() < 0 || (role.getMinimumNumberRequiredToFinish() > 99
            && role.getMinimumNumberRequiredToFinish() > role.getMaximumAllowedInReview())) {
         returnBadRequestError(systemName + " has negative value for minimum number required to finish the review. Use values 0.." + role.getMaximumAllowedInReview());
      }
      return role;
   }

   /**
    * Completes a configuration in place and returns the same object. Ranges are clamped, for
    * example a minimum of -3 becomes 0 and a maximum of 150 becomes 99. A missing maximum defaults
    * to 99, and the permission flags default to true.
    */
   private AdminRoleConfigurationBase fillMissingData(AdminRoleConfigurationBase role){
      //Enabled role without description gets its name as description
      if (Strings.isNullOrEmpty(role.getDescription())) {
         if (!isConfigDisabled(role)) {
            role.setDescription(role.getName());
         }
      }

      //If not set: fill with reasonable default values
      if (role.getFinishReviewCode() == null) {
         role.setFinishReviewCode(NOT_ALLOWED_TO_FINISH_REVIEW_CODE);
      }
      if (role.getOwnDefectPrivilegesCode() == null) {
         role.setOwnDefectPrivilegesCode(Role.DefectPrivilege.NONE.getCode());
      }
      if (role.getOtherDefectPrivilegesCode() == null) {
         role.setOtherDefectPrivilegesCode(Role.DefectPrivilege.NONE.getCode());
      }

      if (role.getMinimumRequiredInReview() == null) {
         role.setMinimumRequiredInReview(0);
      }
      if (role.getMinimumRequiredInReview() < 0) {
         role.setMinimumRequiredInReview(0);
      }
      if (role.getMinimumRequiredInReview() > 99) {
         role.setMinimumRequiredInReview(99);
      }
      if (role.getMaximumAllowedInReview() == null) {
         role.setMaximumAllowedInReview(99);
      }
      if (role.getMaximumAllowedInReview() < 0) {
         role.setMaximumAllowedInReview(0);
      }
      if (role.getMaximumAllowedInReview() > 99) {
         role.setMaximumAllowedInReview(99);
      }
      if (role.getMinimumNumberRequiredToFinish() == null) {
         role.setMinimumNumberRequiredToFinish(0);
      }
      if (role.getMinimumNumberRequiredToFinish() < 0) {
         role.setMinimumNumberRequiredToFinish(0);
      }
      // These run after clamping, so a role with finish code 'C' and a minimum of 0 is raised to 1
      // in both the review count and the count required to finish.
      if (role.getMinimumRequiredInReview() == 0 && role.getFinishReviewCode() == REQUIRED_TO_COMPLETE_REVIEW_CODE) {
         role.setMinimumRequiredInReview(1);
      }
      if (role.getMinimumNumberRequiredToFinish() == 0 && role.getFinishReviewCode() == REQUIRED_TO_COMPLETE_REVIEW_CODE) {
         role.setMinimumNumberRequiredToFinish(1);
      }
      if (role.getMaximumAllowedInReview() > 99) {
         role.setMaximumAllowedInReview(role.getMaximumAllowedInReview());
      }
      if (role.isRequiredElectronicSignature() == null) {
         role.setRequiredElectronicSignature(Boolean.FALSE);
      }
      if (role.isAllowedToModifyParticipants() == null) {
         role.setAllowedToModifyParticipants(Boolean.TRUE);
      }
      if (role.isAllowedToModifyChecklist() == null) {
         role.setAllowedToModifyChecklist(Boolean.TRUE);
      }
      if (role.isAllowedToModifyReviewGeneralInfo() == null) {
         role.setAllowedToModifyReviewGeneralInfo(Boolean.TRUE);
      }
      if (role.isForcedToReadAllComments() == null) {
         role.setForcedToReadAllComments(Boolean.FALSE);
      }
      return role;
   }

   /**
    * Defaults the name, checks it against every role outside this template, then checks each
    * merged configuration for use in reviews and author enablement. Finally it applies the
    * template-wide finish-code rule to the whole set.
    */
   private void validateConfigurationsForEdit(EditAdminRoleTemplateRequest request, List<Role> roles){
      if(!roles.isEmpty() && Strings.isNullOrEmpty(request.getName())){
         request.setName(roles.get(0).getTemplate());   //No new name given - keep the current template name
      }
      validateTemplateName(request.getName(), roles);

      List<AdminRoleConfigurationBase> configList = new ArrayList<>();
      // Computed once for the template, because all its roles share one template name.
      boolean isUsedInReview = getUsedInReview(roles);
      for(Role role : roles) {
         //Pass through each role and check if all is fine

         AdminRoleConfigurationBase config = getCorrespondingConfig(request, role);
         //check config allowed to be edited
         validateAllowedToEdit(role, config, isUsedInReview);

         //check validity of config
         if(role.isAuthor()){
            validateAuthorIsEnabled(config);
         }
         configList.add(config);
      }
      validateGeneralRolesFunctionality(configList);  //Logic functionality (enabling finish code..)
   }

   /**
    * With the template in use by reviews, enabling or disabling a role is rejected, and an enabled
    * role may change only its name and description. A role that is disabled and stays disabled is
    * always accepted. When the template is not in use, every transition passes.
    */
   private void validateAllowedToEdit(Role role, AdminRoleConfigurationBase config, boolean isUsedInReviews){
      if(!role.isEnabled() && isConfigDisabled(config)){
         //Is disabled and should still be disabled: ie no adjustments need to be made
         return;
      }
      if(role.isEnabled() && isConfigDisabled(config) && isUsedInReviews){
         returnBadRequestError("Role " + role.getSystemName() + " can't be disabled because it is used in review");
      }
      if(!role.isEnabled() && !isConfigDisabled(config) && isUsedInReviews){
         returnBadRequestError("Role " + role.getSystemName() + " can't be enabled because it is used in reviews");
      }
      // Each stored setting is compared with the merged configuration; for example, changing the
      // maximum allowed from 10 to 12 on a template in use is rejected.
      if(role.isEnabled() && !isConfigDisabled(config) && isUsedInReviews){
         //Check versus current configuration, if everything fine
         if( Character.compare(role.getFinishReviewCode(), config.getFinishReviewCode()) != 0 || role.forcedToReadAllComments() != config.isForcedToReadAllComments()
               || role.isAllowedToModifyChecklist() != config.isAllowedToModifyChecklist() || role.isAllowedToModifyParticipants() != config.isAllowedToModifyParticipants()
               || role.isAllowedToModifyReviewGeneralInfo() != config.isAllowedToModifyReviewGeneralInfo() || role.isRequiredElectronicSignature() != config.isRequiredElectronicSignature()
               || role.getMaximumAllowedInReview() != config.getMaximumAllowedInReview() || role.getMinimumNumberRequiredToFinish() != config.getMinimumNumberRequiredToFinish()
               || role.getMinimumRequiredInReview() != config.getMinimumRequiredInReview() || role.getOtherDefectPrivileges().getCode() != config.getOtherDefectPrivilegesCode()
               || role.getOwnDefectPrivileges().getCode() != config.getOwnDefectPrivilegesCode())
         {
            returnBadRequestError("Role " + role.getSystemName() + " can be edited only in name and description as soon as it is already used in reviews");
         }
      }
   }

   /**
    * The id takes precedence over the name. When the id is null and the name is null or empty, the
    * list stays empty and a 404 error is reported.
    */
   private List<Role> findRoles(Integer id, String name){
      List<Role> roles = new ArrayList<>();
      if (id != null) {
         Role firstRole = getEngine().loadRoleById(id);
         roles = getEngine().rolesFind(firstRole.getTemplate(), false);
      }
      else if (!Strings.isNullOrEmpty(name)){
         roles = getEngine().rolesFind(name,false);
      }
      if (roles.isEmpty()) {
         returnError("404", "No role templates matching your request were found");
      }
      return roles;
   }

   /**
    * The empty name marks the role as disabled. getValidateOrCreateDisabled returns this
    * configuration without validating it.
    */
   private AdminRoleConfigurationBase createEmptyConfigurationForRole(){
      AdminRoleConfigurationBase role = JsonUtils.create(AdminRoleConfigurationBase.class);
      //Creates a disabled role (empty name) with default values
      role.setAllowedToModifyChecklist(true);
      role.setAllowedToModifyParticipants(true);
      role.setAllowedToModifyReviewGeneralInfo(true);
      role.setDescription("");
      role.setName("");
      role.setFinishReviewCode('N');
      role.setForcedToReadAllComments(false);
      role.setMaximumAllowedInReview(99);
      role.setMinimumNumberRequiredToFinish(0);
      role.setMinimumRequiredInReview(0);
      role.setOtherDefectPrivilegesCode('D');
      role.setOwnDefectPrivilegesCode('D');
      role.setRequiredElectronicSignature(false);
      return role;
   }

   /**
    * The given roles are exempt from the clash check, so an edit that keeps its own name passes.
    * For example, renaming template A to the name of template B finds B's roles, which survive the
    * filter and trigger the error. The exemption relies on Role's equals. An empty name is
    * rejected only when the list is non-empty, that is, on edit.
    */
   private void validateTemplateName(String name, List<Role> roles){
      if(Strings.isNullOrEmpty(name) && !roles.isEmpty()){ returnBadRequestError("Template name should not be null or empty"); }
      List<Role> rolesInDb = getEngine().rolesFind(name, false).stream().filter(role -> !roles.contains(role)).collect(Collectors.toList());
      if(!rolesInDb.isEmpty()){ returnBadRequestError("This template name is already in use");}
   }

   /**
    * The template name is set even on roles that stay disabled, so a rename moves every role of
    * the template. The finish code maps as in createRole: 'F' or 'C' allows finishing, and only
    * 'C' requires it.
    */
   private void copyData(Role role, AdminRoleConfigurationBase config, String templateName){

      role.setTemplate(templateName);
      if(!role.isEnabled() && isConfigDisabled(config)){
         //Role stays disabled: nothing else to update
         return;
      }

      role.setDisplayName(config.getName());
      role.setDescription(config.getDescription());
      role.setAllowedToFinishReviews(('F' == config.getFinishReviewCode() || 'C' == config.getFinishReviewCode()));
      role.setAllowedToModifyChecklist(config.isAllowedToModifyChecklist());
      role.setAllowedToModifyParticipants(config.isAllowedToModifyParticipants());
      role.setAllowedToModifyChecklist(config.isAllowedToModifyChecklist());
      role.setAllowedToModifyReviewGeneralInfo(config.isAllowedToModifyReviewGeneralInfo());
      role.setForcedToReadAllComments(config.isForcedToReadAllComments());
      role.setMaximumAllowedInReview(config.getMaximumAllowedInReview());
      role.setMinimumNumberRequiredToFinish(config.getMinimumNumberRequiredToFinish());
      role.setMinimumRequiredInReview(config.getMinimumRequiredInReview());
      role.setOtherDefectPrivileges(Role.DefectPrivilege.fromCode(config.getOtherDefectPrivilegesCode()));
      role.setOwnDefectPrivileges(Role.DefectPrivilege.fromCode(config.getOwnDefectPrivilegesCode()));
      role.setRequiredElectronicSignature(config.isRequiredElectronicSignature());
      role.setRequiredToFinishReviews(config.getFinishReviewCode() == 'C');
   }

   /**
    * Only an empty-string name means disabled; a null name does not, which lets mergeData fill a
    * null name from the stored role.
    */
   private boolean isConfigDisabled(AdminRoleConfigurationBase config){
      return config.getName() != null && config.getName().isEmpty();
   }

}
