/*
 * Maps each CapiIdentity.Format ordinal to a fixed case number for switch statements: ENTRUST_V1
 * to 1 and ENTRUST_V2 to 2, other slots 0.
 */
package com.solrator.toolkit.credentials;

class CapiFormatSwitchMap {
    static final int formatOrdinals[];
    static {
        formatOrdinals = new int[CapiIdentity.Format.values().length];

        try {
            formatOrdinals[CapiIdentity.Format.ENTRUST_V1.ordinal()] = 1;
        } catch (NoSuchFieldError ignored) {
        }
        try {
            formatOrdinals[CapiIdentity.Format.ENTRUST_V2.ordinal()] = 2;
        } catch (NoSuchFieldError ignored) {
        }
    }
}
