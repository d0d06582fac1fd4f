/*
 * Statistics event describing a server start, combining license and database facts supplied by a
 * caller with host facts the constructor reads from the JVM. The operating system, Java version,
 * processor count and maximum memory are fixed at construction and have no setters. Product
 * features, seat counts, expiration dates, company key and database server are filled through
 * setters. Each annotated getter exposes one value under the property name in its matching
 * constant.
 */
package com.welvitro.ccollab.statistic;

import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.statistic.StatisticCollectionSystemEventProperty;

import java.util.Date;

public class ServerStartEvent
        extends CollaboratorEvent {

    private static final String EVENT_NAME = "Server Start";
    private static final String PRODUCT_NAME = "Product Name";
    private static final String FIXED_SEATS_COUNT_NAME = "Number of fixed seats";
    private static final String FLOATING_SEATS_COUNT_NAME = "Number of floating seats";
    private static final String SEATS_EXPIRATION_DATE_NAME = "Seats Expiration Date";
    private static final String UPDATE_EXPIRATION_DATE_NAME = "Update Expiration Date";
    private static final String LICENSE_COMPANY_KEY_NAME = "License Company Key";
    private static final String DATABASE_SERVER_NAME = "Database Server";
    private static final String OPERATION_SYSTEM_NAME = "Operation System";
    private static final String OPERATION_SYSTEM_ARCHITECTURE_NAME = "Operation System Architecture";
    private static final String OPERATION_SYSTEM_VERSION_NAME = "Operation System Version";
    private static final String JAVA_VERSION_NAME = "Java Version";
    private static final String AVAILABLE_PROCESSORS_NAME = "Available Processors";
    private static final String MAXIMUM_MEMORY_NAME = "Maximum Memory";


    /**
     * Only the product name is read from this object, so it must be set before getProductName is
     * called.
     */
    private IFeatures productFeatures;
    /**
     * Seat counts default to 0, and the dates, key and database name default to null until set.
     */
    private int fixedSeatsCount;
    private int floatingSeatsCount;
    private Date seatsExpirationDate;
    private Date updatesExpirationDate;
    private String licenseCompanyKey;
    private String databaseServerName;
    private String operationSystemName;
    private String operationSystemArchitecture;
    private String operationSystemVersion;
    private String javaVersion;
    /**
     * Held as strings although they are numeric, matching the other host values.
     */
    private String availableProcessors;
    private String maximumMemory;


    public ServerStartEvent() {
        // Each system property defaults to "" when absent and is lowercased, so "Windows Server"
        // is stored as "windows server"; toLowerCase uses the default locale.
        operationSystemName = System.getProperty("os.name", "").toLowerCase();
        operationSystemArchitecture = System.getProperty("os.arch", "").toLowerCase();
        operationSystemVersion = System.getProperty("os.version", "").toLowerCase();
        javaVersion = System.getProperty("java.version", "").toLowerCase();

        Runtime runtime = Runtime.getRuntime();
        // Both values are kept as decimal strings; maxMemory is the byte count reported by the
        // JVM, or Long.MAX_VALUE when it reports no limit.
        availableProcessors = String.valueOf(runtime.availableProcessors());
        maximumMemory = String.valueOf(runtime.maxMemory());
    }

    @Override
    public String getName() {
        return EVENT_NAME;
    }

    @StatisticCollectionSystemEventProperty(name = PRODUCT_NAME)
    public String getProductName() {
        // Reads the name from productFeatures at call time, so a later setProductFeatures changes
        // the reported name; with no features set this throws NullPointerException.
        return productFeatures.getName();
    }

    public void setProductFeatures(IFeatures productFeatures) {
        this.productFeatures = productFeatures;
    }

    @StatisticCollectionSystemEventProperty(name = FIXED_SEATS_COUNT_NAME)
    public int getFixedSeatsCount() {
        return fixedSeatsCount;
    }

    public void setFixedSeatsCount(int fixedSeatsCount) {
        this.fixedSeatsCount = fixedSeatsCount;
    }

    @StatisticCollectionSystemEventProperty(name = FLOATING_SEATS_COUNT_NAME)
    public int getFloatingSeatsCount() {
        return floatingSeatsCount;
    }

    public void setFloatingSeatsCount(int floatingSeatsCount) {
        this.floatingSeatsCount = floatingSeatsCount;
    }

    @StatisticCollectionSystemEventProperty(name = SEATS_EXPIRATION_DATE_NAME)
    public Date getSeatsExpirationDate() {
        return seatsExpirationDate;
    }

    /**
     * The Date is stored and returned as the same object, so a caller that changes it afterwards
     * changes the reported value.
     */
    public void setSeatsExpirationDate(Date seatsExpirationDate) {
        this.seatsExpirationDate = seatsExpirationDate;
    }

    @StatisticCollectionSystemEventProperty(name = UPDATE_EXPIRATION_DATE_NAME)
    public Date getUpdatesExpirationDate() {
        return updatesExpirationDate;
    }

    public void setUpdatesExpirationDate(Date updatesExpirationDate) {
        this.updatesExpirationDate = updatesExpirationDate;
    }

    @StatisticCollectionSystemEventProperty(name = LICENSE_COMPANY_KEY_NAME)
    public String getLicenseCompanyKey() {
        return licenseCompanyKey;
    }

    public void setLicenseCompanyKey(String licenseCompanyKey) {
        this.licenseCompanyKey = licenseCompanyKey;
    }

    @StatisticCollectionSystemEventProperty(name = DATABASE_SERVER_NAME)
    public String getDatabaseServerName() {
        return databaseServerName;
    }

    public void setDatabaseServerName(String databaseServerName) {
        this.databaseServerName = databaseServerName;
    }

    @StatisticCollectionSystemEventProperty(name = OPERATION_SYSTEM_NAME)
    public String getOperationSystemName() {
        return operationSystemName;
    }

    @StatisticCollectionSystemEventProperty(name = OPERATION_SYSTEM_ARCHITECTURE_NAME)
    public String getOperationSystemArchitecture() {
        return operationSystemArchitecture;
    }

    @StatisticCollectionSystemEventProperty(name = OPERATION_SYSTEM_VERSION_NAME)
    public String getOperationSystemVersion() {
        return operationSystemVersion;
    }

    @StatisticCollectionSystemEventProperty(name = JAVA_VERSION_NAME)
    public String getJavaVersion() {
        return javaVersion;
    }

    @StatisticCollectionSystemEventProperty(name = AVAILABLE_PROCESSORS_NAME)
    public String getAvailableProcessors() {
        return availableProcessors;
    }

    @StatisticCollectionSystemEventProperty(name = MAXIMUM_MEMORY_NAME)
    public String getMaximumMemory() {
        return maximumMemory;
    }
}
