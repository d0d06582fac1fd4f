/*
 * Carries one Date to be echoed back, or null if the input leaves it out.
 */
package com.welvitro.collaborator.json.interfaces.examples.request;

import java.util.Date;

public class DateEchoRequest {
    private Date echo;

    public Date getEcho() {
        return echo;
    }
}
