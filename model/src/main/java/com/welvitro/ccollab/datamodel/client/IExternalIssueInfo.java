/*
 * Describes what creating an issue in an outside tracker needs. Callers go down in order: tracker,
 * project, issue type for the project, then the fields that project and type require.
 */
package com.welvitro.ccollab.datamodel.client;

import java.io.Serializable;
import java.util.List;

/**
 * What creating an issue in an outside tracker needs: the tracker, its projects and issue types,
 * and the fields each requires.
 */
public interface IExternalIssueInfo extends Serializable
{
	IRemoteSystem getRemoteSystem();

	String getDefaultProject();

	List<String> getProjectNames();

	/**
	 * The issue types offered in the given project.
	 */
	List<String> getIssueTypes(String project);

	List<IExternalIssueFieldInfo> getRequiredFields(String project, String issueType);

	/** The required field with the given id, or null. */
	IExternalIssueFieldInfo getField(String project, String issueType, String fieldId);
}
