/*
 * A group of datasource loading settings with no tags of its own. isDefault looks only at members
 * that would be stored. So an options object whose only non-default members are not storable still
 * counts as default, and an empty one is default too.
 */
package inform.agent.mtd.obj;

/**
 * How a datasource loads its data: fetching, caching, blobs, refreshing. The datasource stores each
 * option under its own tag.
 */
public class DDatasourceLoadOptions extends DObject
{
	public DDatasourceLoadOptions(DProperty object, String name)
	{
		super(object, name, 2);
	}

	@Override
	public boolean isDefault()
	{
		// Returns false at the first member that is both storable and not default; otherwise,
		// including when there are no members, returns true.
		for (DProperty p : properties)
			if (!p.isDefault() && p.isStorable())
				return false;
		return true;
	}

	protected final DPropertyInt fetchKind = new DPropertyInt(this, "fetchKind", 32770);
	protected final DPropertyInt fetchLimit = new DPropertyInt(this, "fetchLimit", 32770);
	protected final DPropertyBool isPageFetch = new DPropertyBool(this, "isPageFetch", 32770);
	protected final DPropertyBool isGradualLoading = new DPropertyBool(this, "isGradualLoading", 32770);
	protected final DPropertyBool isAsyncLoading = new DPropertyBool(this, "isAsyncLoading", 32770);
	protected final DPropertyInt dataChunkSize = new DPropertyInt(this, "dataChunkSize", 32770);
	/** 2 caches by aliases (shrinks the table). */
	protected final DPropertyInt recordCache = new DPropertyInt(this, "recordCache", 32770);
	protected final DPropertyBool cursorCache = new DPropertyBool(this, "cursorCache", 32770);
	protected final DPropertyInt blobReceiving = new DPropertyInt(this, "blobReceiving", 32770);
	protected final DPropertyInt geometryFormat = new DPropertyInt(this, "geometryFormat", 32770);
	/**
	 * Kept as raw bytes, so its content is passed through without being read here.
	 */
	protected final DPropertyRaw prefetchOptions = new DPropertyRaw(this, "prefetchOptions", 2);
	protected final DPropertyFields fieldMatch = new DPropertyFields(this, "fieldMatch");
	/** 1 refreshes a virtual datasource when the application activates it. */
	protected final DPropertyInt virtualDatasourceRefreshType = new DPropertyInt(this, "virtualDatasourceRefreshType", 32770);
	protected final DPropertyBool refreshOnServerModification = new DPropertyBool(this, "refreshOnServerModification", 32770);
	protected final DPropertyBool refreshOnExternalChanges = new DPropertyBool(this, "refreshOnExternalChanges", 4098);
	protected final DPropertyInt refreshPeriod = new DPropertyInt(this, "refreshPeriod", 32770);
	protected final DPropertyBool dropBlobCacheOnSave = new DPropertyBool(this, "dropBlobCacheOnSave", 32770);
	protected final DPropertyBool doCompressData = new DPropertyBool(this, "doCompressData", 32770);
	protected final DPropertyInt datasourceExecutionType = new DPropertyInt(this, "datasourceExecutionType", 32770);
}
