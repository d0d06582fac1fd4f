/*
 * Maps each icon meaning to an image base name. Icon.getUrl builds the file path as base +
 * "/i/icons/" + name + "-" + size + "-" + background + "." + extension. For example, FORM on a
 * white background as a GIF resolves to base + "/i/icons/form_green-" + size + "-white.gif".
 * Constants that share a name resolve to the same image.
 */
package com.welvitro.ccollab.html;

/**
 * Used in the {@code Icon} class to determine which icon to show.
 *
 */
public enum IconImage {
  DEFECT_FIXED("bug_green_checked"),
  DEFECT_OPEN("bug_red"),
  DEFECT_EXTERNAL("bug_green_arrow_blue"),
  DEFECT_CREATE("bug_red_add"),
  REPORTS("chart"),
  NETWORK("client_network"),
  WORKFLOW("branch_element"),
  NEW_REVIEW("form_plus"),
  ADD_DOCUMENT("folder_up"),
  GLOBAL_OPTIONS("earth"),
  FINISHED("exit"),
  SEARCH("find"),
  FORM("form_green"),
  FORM_ADD("form_green_add"),
  FORM_DISABLED("form_red"),
  CUSTOM_FIELDS("copy"),
  ADMIN_OPTIONS("gear"),
  HELP("help"),
  HOME("home"),
  PREFERENCES("id_card"),
  LICENSING("lock"),
  EMAIL("mail"),
  CHAT("message"),
  ADD_CHAT("message_add"),
  ARCHIVE("recycle"),
  REFRESH("refresh"),
  REMOTE_SYSTEM("arrows"),
  USER("user2"),
  USER_ADMIN("policeman_usa"),
  USER_GROUPADMIN("admin_group"),
  USER_ADMINSITE("admin_site"),
  USER_GROUP_SITE("group_site"),
  /**
   * USER_DISABLED and DELETE both resolve to "delete2".
   */
  USER_DISABLED("delete2"),
  USERS("users1"),
  GROUP("users_family"),
  DELETE("delete2"),
  TRIGGERS("scroll"),
  SCMCONFIG("documents"),
  MOVE_UP("nav_up_green"),
  MOVE_UP_DISABLED("nav_up_gray"),
  MOVE_DOWN("nav_down_green"),
  MOVE_DOWN_DISABLED("nav_down_gray"),
  GEAR_RUN("gear_run"),
  GEAR_PAUSE("gear_pause"),
  MARK_ALL_READ("glasses_check"),
  WORK("wrench"),
  LOGGED_IN("flag_redder"),
  EXTERNAL_DIFF("export1"),
  FOLDER("folder"),
  CSV("table"),
  PDF("pdf"),
  PRINT("printer"),
  ARCHIVECOPY("archive"),
  BOOKMARK("bookmark"),
  SQL("data"),
  ARROW_DOWN_BLUE("arrow_down_blue"),
  ARROW_UP_BLUE("arrow_up_blue"),
  BULLET_BALL_BLUE("bullet_ball_blue"),
  BULLET_SQUARE_BLUE("bullet_square_blue"),
  BULLET_SQUARE_GREEN("bullet_square_green"),
  MORE_CONTEXT("text_code_add"),
  /**
   * LOGOFF reuses the same image name as BULLET_SQUARE_GREEN.
   */
  LOGOFF("bullet_square_green"),
  EXTERNAL_LINK("link"),
  EXTERNAL_LINK_ADD("link_add"),
  BULLET_SQUARE_GREEN_CHECKED("bullet_square_green_checked"),
  BULLET_BALL_GLASS_GREEN_CHECKED("bullet_ball_glass_green_checked"),
  DIALOG_CLOSE("dialog_close"),
  /**
   * HIGHLIGHTING and WORK both resolve to "wrench".
   */
  HIGHLIGHTING("wrench");

  /**
   * This becomes the first segment of the icon file name built in Icon.getUrl.
   */
  private final String name;

  private IconImage( String name )
  {
    this.name = name;
  }

  public String getName() {
    return name;
  }
}
