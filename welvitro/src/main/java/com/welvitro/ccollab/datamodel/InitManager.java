/*
 * Runs the first-run licence step. It refuses once a licence is in force, then hands a free
 * request or typed codes to LicenseManager and turns any refusal into a ServiceException.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.license.LicenseProduct;

/**
 * First-run set-up of a server through the API: the product's licence, as the first-run page
 * installs it.
 */
public class InitManager
{
    private final Engine engine;

    InitManager( Engine engine )
    {
        this.engine = engine;
    }

    /**
     * Installs the licence while the server has none: "free" takes the free edition, any other
     * type (e.g. "trial", or the company key) the given codes, checked as the first-run page
     * checks them.
     *
     * @throws ServiceException when a licence is installed already (the sentence that the starter page turns into its link to
     *         the main screen) or the codes are refused
     */
    public void activateProductFirstRun( String licenseType, String licenseCodes )
    {
        // getStoredLicenseCode also returns null for a stored licence that is invalid or expired,
        // so first run can proceed in that case. It also sets the edition in force as a side
        // effect.
        if ( LicenseManager.getStoredLicenseCode( engine ) != null )
            throw new ServiceException( Product.current.getProductName() + " has already been initialized" );
        // Matched without regard to case, so "Free" also takes the free edition, and licenseCodes
        // is then ignored.
        if ( LicenseCode.FREE_COMPANY_KEY.equalsIgnoreCase( licenseType ) )
        {
            LicenseManager.setNewFreeLicenseCode( engine, LicenseProduct.FREE_FIXED );
            return;
        }
        final String error = LicenseManager.setLicenseCodes( engine, licenseType, licenseCodes );
        if ( error != null )
            throw new ServiceException( error );
    }
}
