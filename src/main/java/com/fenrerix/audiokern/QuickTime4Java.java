/*
 * Opens a QuickTime session when the class is first initialized, and logs either the QuickTime
 * version or the failure.
 */
package com.fenrerix.audiokern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import quicktime.QTException;
import quicktime.QTSession;

/**
 * Just the init method - to make sure QuickTime4Java class is initialized.
 */
public final class QuickTime4Java {

    private static final Logger logger = LoggerFactory.getLogger(QuickTime4Java.class);

    private QuickTime4Java() {
    }

    /**
     * Has no body: calling it triggers class initialization, so the static block runs once; a
     * failed open is only logged, so this still returns normally.
     */
    public static void init() {
    }

    static {
        try {
            QTSession.open();
            logger.info("Using QuickTime " + QTSession.getMajorVersion() + "." + QTSession.getMinorVersion() + "." + QTSession.getBugFixVersion());
        } catch (QTException e) {
            logger.error("Failed to open QuickTime session: " + e, e);
        }
    }

}
