/*
 * Wraps a RemoteSystemToken as a drop-down entry: the constant's name and its title go to
 * DropDownItem, and the token is kept so a selected item gives back the enum directly instead of
 * being parsed from its name.
 */
package com.welvitro.ccollab.controllers.remotesystems;

import com.welvitro.ccollab.datamodel.DropDownItem;
import com.welvitro.ccollab.datamodel.client.IDropDownItem;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;

/**
 * Wrapper for RemoteSystemToken to be better used as items in DropDownList
 */
public class RemoteSystemDropDownItem extends DropDownItem implements IDropDownItem {

  private final RemoteSystemToken remoteSystemToken;

  public RemoteSystemDropDownItem(RemoteSystemToken remoteSystemToken) {
    super(remoteSystemToken.name(), remoteSystemToken.getTitle());
    this.remoteSystemToken = remoteSystemToken;
  }

  public RemoteSystemToken getRemoteSystemToken() {
    return remoteSystemToken;
  }
}
