/*
 * Makes each new log4j logger that is created by name a CustomEsapiLogger.
 */
package com.welvitro.ccollab.logging;

import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggerFactory;

public class CustomEsapiLoggerFactory implements LoggerFactory {
    @Override
    public Logger makeNewLoggerInstance(String name) {
        return new CustomEsapiLogger(name);
    }
}
