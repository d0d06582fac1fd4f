/*
 * Returns pin positions as a list of Locators, each of which may carry page, pin number and x and
 * y; the list is stored by reference.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.Locator;
import java.util.List;

public class PinCoordinateResponse {
    private List<Locator> pinCoordinates;

    public List<Locator> getPinCoordinates() {
        return pinCoordinates;
    }

    public void setPinCoordinates(List<Locator> pinCoordinates) {
        this.pinCoordinates = pinCoordinates;
    }
}
