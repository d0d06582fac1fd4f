/*
 * Returns two prompt strings, one for signing and one for declining. They are set separately
 * through setters, so either may be null in the response.
 */
package com.welvitro.collaborator.json.interfaces.electronicsignature;

public class ElectronicSignaturePromptsResponse {
    private String declinePrompt;
    private String signPrompt;

    public String getDeclinePrompt() {
        return declinePrompt;
    }

    public void setDeclinePrompt(String declinePrompt) {
        this.declinePrompt = declinePrompt;
    }

    public String getSignPrompt() {
        return signPrompt;
    }

    public void setSignPrompt(String signPrompt) {
        this.signPrompt = signPrompt;
    }
}
