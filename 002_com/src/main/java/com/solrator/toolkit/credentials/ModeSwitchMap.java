/*
 * Maps each CreationMode ordinal to a fixed case number for switch statements: CREATE to 1,
 * RECOVER to 2, AUTO_DETECT to 3; a constant missing at run time raises NoSuchFieldError, which is
 * ignored, leaving its slot 0.
 */
package com.solrator.toolkit.credentials;

class ModeSwitchMap {
    static final int modeOrdinals[];

    static {
        modeOrdinals = new int[CreationMode.values().length];
        try {
            modeOrdinals[CreationMode.CREATE.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeOrdinals[CreationMode.RECOVER.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            modeOrdinals[CreationMode.AUTO_DETECT.ordinal()] = 3;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
