package com.welvitro.ccollab.forms;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputText;
import com.welvitro.utils.Hashing;

public class NewGroupForm extends Form {

  private final GroupDescription parentGroup;
  private final InputText newGroupTitle;

  /**
   * With no parent, the form creates a top-level group.
   */
  public NewGroupForm(String name){
    this(name, null);
  }


  /**
   * Construct a form to create a new group
   *
   * @param name         the name of the form
   * @param parentGroup  the group under which the new group will be created
   */
  public NewGroupForm(String name, GroupDescription parentGroup) {
    super(name);

    this.parentGroup = parentGroup;

    if (parentGroup != null) {
      setSubmitTitle("Create Child Group");
    } else {
      setSubmitTitle("Create Group");
    }

    setMethod("POST");
    setHasRevert(false);
    setScrollPreserved(false);

    newGroupTitle = new InputText();
    newGroupTitle.setName("newgroup_title");
    newGroupTitle.setTitle("Display Name");
    // The display name must be 1 to 255 characters long.
    newGroupTitle.setMinLength(1);
    newGroupTitle.setMaxLength(255);
    addInput(newGroupTitle);
  }


  public Controller doSubmit(Controller controller) {
    Engine engine = controller.getEngine();
    User currentUser = controller.getCurrentUser();
    String title = newGroupTitle.getValue();

    // create the group
    GroupDescription group = engine.groupCreateAdmin(Hashing.getGuid());
    group.setTitle(title);
    group.save(true);

    // if we're creating a child (vs. a top-level group)
    if (parentGroup != null) {
      // The new group becomes a member of its parent.
      engine.groupMemberAdd(parentGroup, group);
    }

    // ensure current user will have permission to see the new group; don't convert a root-level group admin to
    // a normal group admin as a side effect of this
    if (parentGroup != null && engine.usersGroupAdmins(parentGroup).contains(currentUser) && !currentUser.isAdministrator()) {
      engine.groupMemberAdminAdd(group, currentUser);
    }

    // Always returns null.
    return null;
  }


  public String getGroupTitle() {
    return newGroupTitle.getValue();
  }
}
