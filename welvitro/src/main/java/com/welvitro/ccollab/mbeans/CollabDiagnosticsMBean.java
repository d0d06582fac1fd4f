/*
 * Operations a management client can invoke, each starting one diagnostic; they take no arguments
 * and return nothing, so results come back only as notifications from CollabDiagnostics.
 */
package com.welvitro.ccollab.mbeans;

public interface CollabDiagnosticsMBean {

    public void databaseSchemaDiagnostic();

    public void fixDatabaseDataDiagnostic();

    public void userLoginDifferByCaseDiagnsotic();

    public void addPushPinNumberDiagnostic();

    public void fixPushPinDiagnostic();

    public void databaseIntegrityDiagnostic();

    public void contentCacheDiagnostic();

    public void contentCacheCleanupDiagnostic();

    public void contentCacheCleanupUnusedDiagnostic();

    public void invalidSubscriptionsDiagnostic(); 

    public void updateConversationsDiagnostic();
}
