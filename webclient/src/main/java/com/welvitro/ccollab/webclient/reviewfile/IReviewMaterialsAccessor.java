package com.welvitro.ccollab.webclient.reviewfile;

import com.google.gwt.user.client.rpc.AsyncCallback;

import java.util.List;

/**
 * Abstracts access to a review: its id and the ids of its file versions,
 * which are loaded asynchronously.
 */
public interface IReviewMaterialsAccessor {
  int getReviewId();
  /**
   * File version ids arrive only through the callback, possibly after this method has returned.
   */
  void loadFileVersions(AsyncCallback<List<Integer>> cb);
}
