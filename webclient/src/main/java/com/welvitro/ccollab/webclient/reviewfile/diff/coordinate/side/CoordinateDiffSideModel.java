/*
 * A side model holds the version shown on one side of a coordinate diff and the after version, and
 * forwards file and selection lookups to the shared diff model. Both sides therefore read the same
 * selected locator, while each compares its own version with the after version.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side;

import com.welvitro.ccollab.datamodel.client.IReviewFile;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.ICoordinateDiffModel;
import com.welvitro.util.ToStringBuilder;

public abstract class CoordinateDiffSideModel
    implements ICoordinateDiffSideModel
{
    private final ICoordinateDiffModel diffModel;
    private final IVersion version;
    /**
     * The activity compares this with version to tell whether this side shows the after version.
     */
    private final IVersion afterVersion;

    public CoordinateDiffSideModel(ICoordinateDiffModel diffModel, IVersion version, IVersion afterVersion)
    {
        this.diffModel = diffModel;
        this.version = version;
        this.afterVersion = afterVersion;
    }

    public IReviewFile getFile()
    {
        return diffModel.getFile();
    }

    public IVersion getVersion()
    {
        return version;
    }

    public QualifiedLocator getSelectedLocator()
    {
        return diffModel.getSelectedLocator();
    }

    protected ICoordinateDiffModel getDiffModel()
    {
        return diffModel;
    }

    public IVersion getAfterVersion(){ return afterVersion; }

    @Override
    public String toString()
    {
        // Only diffModel and version appear in the string; afterVersion is left out.
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("diffModel", getDiffModel());
        builder.append("version", getVersion());
        return builder.toString();
    }
}
