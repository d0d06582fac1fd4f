/*
 * Holds what a diff view needs to render one review file: the file, its after and before versions,
 * diff layout options, an optional change-type override and viewer options. One object serves as
 * the model for the single-scroll text, paged image, URL, binary and single-file text diffs. Every
 * field but the selected locator is final. To change one, the package-private Builder copies an
 * existing model, replaces chosen fields and builds a new model with toModel.
 */
package com.welvitro.ccollab.webclient.reviewfile;

import com.welvitro.ccollab.datamodel.client.ChangeType;
import com.welvitro.ccollab.datamodel.client.IDiffViewerOptions;
import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedReviewFile;
import com.welvitro.ccollab.datamodel.client.unversioned.QualifiedLocator;
import com.welvitro.ccollab.webclient.reviewfile.diff.binary.IBinaryDiffModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.pagedimage.IPagedImageDiffModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.singlefile.ISingleFileTextDiffModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.text.singlescroll.ISingleScrollTextDiffModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.url.IUrlDiffModel;
import com.welvitro.util.ToStringBuilder;

public class ReviewFileModel implements
    ISingleScrollTextDiffModel,
    IPagedImageDiffModel,
    IUrlDiffModel,
    IBinaryDiffModel,
    ISingleFileTextDiffModel {
  private final IUnversionedReviewFile file;
  private final IVersion version;
  private final IVersion beforeVersion;
  private final DiffOrientation diffOrientation;
  private final DisplayOrder displayOrder;
  private final boolean wrapLines;
  private final ChangeType singleFileChangeType;
  private final IDiffViewerOptions diffViewerOptions;
  /**
   * The only mutable field, replaced in place through setSelectedLocator rather than through the
   * Builder.
   */
  private QualifiedLocator selectedLocator;

  public ReviewFileModel(IUnversionedReviewFile file, IVersion version, IVersion beforeVersion, QualifiedLocator selectedLocator, DiffOrientation diffOrientation, DisplayOrder displayOrder, boolean wrapLines, ChangeType singleFileChangeType, IDiffViewerOptions diffViewerOptions) {
    this.file = file;
    this.version = version;
    this.beforeVersion = beforeVersion;
    this.selectedLocator = selectedLocator;
    this.diffOrientation = diffOrientation;
    this.displayOrder = displayOrder;
    this.wrapLines = wrapLines;
    this.singleFileChangeType = singleFileChangeType;
    this.diffViewerOptions = diffViewerOptions;
  }

  @Override
  public IUnversionedReviewFile getFile() {
    return file;
  }

  @Override
  public IVersion getVersion() {
    return version;
  }

  @Override
  public IVersion getBeforeVersion() {
    return beforeVersion;
  }

  /**
   * Walks the file's changed versions in list order and reports which of the two versions comes
   * first. With ids 3, 5, 8 listed, version 3 against before-version 5 gives true, and version 8
   * against before-version 5 gives false. The current version is checked first at each entry, so
   * equal ids give true. An empty list, or one holding neither id, also gives true.
   */
  @Override
  public boolean isOrdered() {
    for (IVersion version : file.getChangedVersions()) {
      if (version.getId() == this.getVersion().getId()) {
        return true;
      }
      if (version.getId() == this.getBeforeVersion().getId()) {
        return false;
      }
    }

    // if neither version is found then return true
    return true;
  }

  @Override
  public QualifiedLocator getSelectedLocator() {
    return selectedLocator;
  }

  @Override
  public void setSelectedLocator(QualifiedLocator selectedLocator) {
    this.selectedLocator = selectedLocator;
  }

  @Override
  public DiffOrientation getDiffOrientation() {
    return diffOrientation;
  }

  @Override
  public DisplayOrder getDisplayOrder() {
    return displayOrder;
  }

  @Override
  public boolean getWrapLines() {
    return wrapLines;
  }

  /**
   * When no override is set, version must be non-null, because its change type is read.
   */
  @Override
  public ChangeType getSingleFileChangeType() {
    // an explicit change type overrides the version's own change type
    return singleFileChangeType != null ? singleFileChangeType : version.getChangeType();
  }

  @Override
  public IDiffViewerOptions getDiffViewerOptions() {
    return diffViewerOptions;
  }

  /**
   * The change-type override and the viewer options are left out, so two models that differ only
   * there print alike.
   */
  @Override
  public String toString() {
    ToStringBuilder builder = new ToStringBuilder(this);
    builder.append("file", file);
    builder.append("version", version);
    builder.append("beforeVersion", beforeVersion);
    builder.append("selectedLocator", selectedLocator);
    builder.append("diffOrientation", diffOrientation);
    builder.append("displayOrder", displayOrder);
    builder.append("wrapLines", wrapLines);
    return builder.toString();
  }

  /**
   * Starts as a copy of an existing model, including its selected locator and override, and only
   * the with methods change fields. Each with method returns the builder so calls chain. For
   * example, new Builder(model).withVersion(v).toModel() gives a new model that matches the old
   * one except for its version, and the old model is left unchanged.
   */
  public static class Builder {
    private IUnversionedReviewFile file;
    private IVersion version;
    private IVersion beforeVersion;
    private DiffOrientation diffOrientation;
    private DisplayOrder displayOrder;
    private boolean wrapLines;
    private ChangeType singleFileChangeType;
    private IDiffViewerOptions diffViewerOptions;
    private QualifiedLocator selectedLocator;

    /* package */ Builder(ReviewFileModel model) {
      file = model.file;
      version = model.version;
      beforeVersion = model.beforeVersion;
      diffOrientation = model.diffOrientation;
      displayOrder = model.displayOrder;
      wrapLines = model.wrapLines;
      selectedLocator = model.selectedLocator;
      singleFileChangeType = model.singleFileChangeType;
      diffViewerOptions = model.diffViewerOptions;
    }

    /**
     * Passing null clears the override, so getSingleFileChangeType falls back to the version's own
     * change type.
     */
    Builder withFileChangeType(ChangeType singleFileChangeType) {
      this.singleFileChangeType = singleFileChangeType;
      return this;
    }

    Builder withVersion(IVersion version) {
      this.version = version;
      return this;
    }

    Builder withBeforeVersion(IVersion beforeVersion) {
      this.beforeVersion = beforeVersion;
      return this;
    }

    /**
     * Orientation, display order and line wrapping can only be set together, so each caller
     * supplies all three.
     */
    Builder withDiffOptions(DiffOrientation diffOrientation, DisplayOrder displayOrder, boolean wrapLines) {
      this.diffOrientation = diffOrientation;
      this.displayOrder = displayOrder;
      this.wrapLines = wrapLines;
      return this;
    }

    Builder withDiffViewerOptions(IDiffViewerOptions diffViewerOptions) {
      this.diffViewerOptions = diffViewerOptions;
      return this;
    }

    ReviewFileModel toModel() {
      return new ReviewFileModel(file, version, beforeVersion, selectedLocator, diffOrientation, displayOrder, wrapLines, singleFileChangeType, diffViewerOptions);
    }
  }
}
