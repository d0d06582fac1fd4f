/*
 * Wraps a list of DefectInfo records, each carrying its own review id; setter and getter pass the
 * same list object through.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.DefectInfo;
import java.util.List;

public class ReviewDefectsResponse {
    private List<DefectInfo> defects;

    public List<DefectInfo> getDefects() {
        return defects;
    }

    public void setDefects(List<DefectInfo> defects) {
        this.defects = defects;
    }
}
