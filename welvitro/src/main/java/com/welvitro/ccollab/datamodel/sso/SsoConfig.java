package com.welvitro.ccollab.datamodel.sso;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;

/**
 * The settings of one single sign-on system. The admin page edits them through the bean's
 * ValidateBean properties and stores them as JSON in the system settings, one text a system.
 */
public abstract class SsoConfig implements ValidateBean
{
	/**
	 * @return the system these settings belong to; it is known from the class, so it is not stored.
	 */
	@JsonIgnore
	public abstract SsoToken getToken();
}
