/*
 * Answers, for a chosen project and issue type of an outside tracker, which issue types exist and
 * which fields must be filled. Issue types are looked up by project name, and required fields by a
 * composite key joined with '|'. getField searches those required fields by id. Each lookup gives
 * an empty list or null instead of failing when nothing is stored.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import com.welvitro.ccollab.datamodel.client.IExternalIssueFieldInfo;
import com.welvitro.ccollab.datamodel.client.IExternalIssueInfo;

/**
 * What creating an issue in an outside tracker needs: its projects, the issue types of each
 * project, and the fields each issue type requires (keyed by "project|issue type").
 */
public class DMExternalIssueInfo implements IExternalIssueInfo, Serializable
{
	private static final long serialVersionUID = 1L;

	private DMRemoteSystem remoteSystem;
	private String defaultProject;
	private ArrayList<String> projectNames;
	private HashMap<String, ArrayList<String>> issueTypesByProject;
	private HashMap<String, ArrayList<IExternalIssueFieldInfo>> requiredFieldsByProjectAndType;

	/** For GWT-RPC. */
	protected DMExternalIssueInfo()
	{
	}

	public DMExternalIssueInfo(DMRemoteSystem remoteSystem, String defaultProject, ArrayList<String> projectNames,
			HashMap<String, ArrayList<String>> issueTypesByProject,
			HashMap<String, ArrayList<IExternalIssueFieldInfo>> requiredFieldsByProjectAndType)
	{
		this.remoteSystem = remoteSystem;
		this.defaultProject = defaultProject;
		this.projectNames = projectNames;
		this.issueTypesByProject = issueTypesByProject;
		this.requiredFieldsByProjectAndType = requiredFieldsByProjectAndType;
	}

	@Override
	public List<String> getIssueTypes(String project)
	{
		// When the project is present, the stored list itself is returned, so a caller that edits
		// it edits this object. A missing project gives a new empty list that is not stored.
		ArrayList<String> issueTypes = issueTypesByProject.get(project);
		return issueTypes == null ? new ArrayList<String>() : issueTypes;
	}

	@Override
	public List<IExternalIssueFieldInfo> getRequiredFields(String project, String issueType)
	{
		// The map's keys must have this form: project "CORE" with issue type "Bug" gives the key
		// "CORE|Bug". A null argument becomes the text "null" inside the key.
		ArrayList<IExternalIssueFieldInfo> fields = requiredFieldsByProjectAndType.get(project + "|" + issueType);
		return fields == null ? new ArrayList<IExternalIssueFieldInfo>() : fields;
	}

	@Override
	public IExternalIssueFieldInfo getField(String project, String issueType, String fieldId)
	{
		// Returns the first field whose id matches. Returns null when the pair has no required
		// fields or none of them matches.
		for (IExternalIssueFieldInfo field : getRequiredFields(project, issueType))
			if (field.getId().equals(fieldId))
				return field;
		return null;
	}

	@Override
	public DMRemoteSystem getRemoteSystem()
	{
		return remoteSystem;
	}

	@Override
	public String getDefaultProject()
	{
		return defaultProject;
	}

	@Override
	public ArrayList<String> getProjectNames()
	{
		return projectNames;
	}
}
