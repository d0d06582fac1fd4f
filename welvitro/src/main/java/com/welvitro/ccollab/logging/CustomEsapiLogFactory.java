/*
 * Supplies ESAPI with a LogFactory whose loggers are obtained from log4j through a
 * CustomEsapiLoggerFactory. As a result, newly created loggers are CustomEsapiLogger instances. A
 * single shared instance is created lazily with double-checked locking.
 */
package com.welvitro.ccollab.logging;

import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggerFactory;
import org.owasp.esapi.LogFactory;

public class CustomEsapiLogFactory implements org.owasp.esapi.LogFactory {
    /**
     * volatile makes the double-checked locking publish a fully constructed instance to other
     * threads.
     */
    private volatile static LogFactory singletonInstance;

    public static LogFactory getInstance() {
        if (singletonInstance == null) {
            synchronized (CustomEsapiLogFactory.class) {
                if (singletonInstance == null) {
                    singletonInstance = new CustomEsapiLogFactory();
                }
            }
        }
        return singletonInstance;
    }

    LoggerFactory factory;

    protected CustomEsapiLogFactory() {
        factory = new CustomEsapiLoggerFactory();
    }

    @SuppressWarnings("rawtypes")
    public org.owasp.esapi.Logger getLogger(Class clazz) {
        // The cast only succeeds when log4j returns a logger that implements the ESAPI Logger
        // interface.
        return (org.owasp.esapi.Logger) LogManager.getLogger(clazz.getName(), factory);
    }

    public org.owasp.esapi.Logger getLogger(String moduleName) {
        return (org.owasp.esapi.Logger) LogManager.getLogger(moduleName, factory);
    }

}
