/*
 * Both commands are marked @NoAuthRequired; initDatabase takes no input, while initProduct takes
 * an InitProductRequest.
 */
package com.welvitro.collaborator.json.services;

import com.welvitro.collaborator.json.interfaces.session.request.InitProductRequest;

/**
 * First-run commands: create the database and activate the product.
 */
public interface InitializationService {
    @NoAuthRequired
    void initDatabase();

    @NoAuthRequired
    void initProduct(InitProductRequest req);
}
