/*
 * Extends the side model with the before version and the two diff options, all fixed at
 * construction. The side activity sends these with each worksheet diff request.
 */
package com.welvitro.ccollab.webclient.reviewfile.diff.spreadsheet.side;

import com.welvitro.ccollab.datamodel.client.IVersion;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.ICoordinateDiffModel;
import com.welvitro.ccollab.webclient.reviewfile.diff.coordinate.side.CoordinateDiffSideModel;

public class SpreadsheetDiffSideModel extends CoordinateDiffSideModel {
   private final IVersion beforeVersion;
   private final boolean ignoreEmptyCells;
   private final boolean evaluateFormulas;

   /**
    * version and afterVersion go to the base model; the activity compares them to decide whether a
    * selected cell locator must be mapped to this side.
    */
   public SpreadsheetDiffSideModel(ICoordinateDiffModel diffModel, IVersion version, IVersion afterVersion, IVersion beforeVersion, boolean ignoreEmptyCells, boolean evaluateFormulas) {
      super(diffModel, version, afterVersion);
      this.beforeVersion = beforeVersion;
      this.ignoreEmptyCells = ignoreEmptyCells;
      this.evaluateFormulas = evaluateFormulas;
   }

   public IVersion getBeforeVersion() {
      return beforeVersion;
   }

   public boolean isIgnoreEmptyCells() {
      return ignoreEmptyCells;
   }

   public boolean isEvaluateFormulas() {
      return evaluateFormulas;
   }
}
