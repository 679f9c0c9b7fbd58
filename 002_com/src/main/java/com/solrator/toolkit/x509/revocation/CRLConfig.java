package com.solrator.toolkit.x509.revocation;

import com.solrator.toolkit.x509.ValidationInfo;

/**
 * The CRL checking configuration of {@link CollectionRS}: the revocation stores, given as
 * objects or as class names (each with a public constructor taking a ValidationInfo), and
 * whether a CRL is required.
 */
public class CRLConfig {

    private RevocationStore[] stores;

    private String[] classNames;

    private final boolean requireCRL;

    private boolean enableOfflineLookup;

    public CRLConfig(RevocationStore[] stores, boolean requireCRL) {
        this.stores = stores == null ? new RevocationStore[0] : stores.clone();
        this.classNames = new String[this.stores.length];
        for (int i = 0; i < this.stores.length; i++) {
            classNames[i] = this.stores[i].getClass().getName();
        }
        this.requireCRL = requireCRL;
    }

    public CRLConfig(String[] classNames, boolean requireCRL) {
        this.classNames = classNames == null ? new String[0] : classNames.clone();
        this.requireCRL = requireCRL;
    }

    /**
     * The stores of this configuration; stores given by class name are made for the given
     * validation info, and a class that cannot be made is left out.
     */
    public RevocationStore[] getRevocationStores(ValidationInfo info) {
        if (stores != null) {
            return stores.clone();
        }
        java.util.List made = new java.util.ArrayList();
        for (int i = 0; i < classNames.length; i++) {
            try {
                Class c = Class.forName(classNames[i]);
                made.add(c.getConstructor(new Class[]{ValidationInfo.class}).newInstance(new Object[]{info}));
            } catch (Exception e) {
                RevocationChecker.LOG.trace("CRLConfig: the revocation store '" + classNames[i] + "' could not be made", e);
            }
        }
        return (RevocationStore[]) made.toArray(new RevocationStore[0]);
    }

    public String[] getRevocationStoreClassNames() {
        return classNames.clone();
    }

    public boolean getRequireCRL() {
        return requireCRL;
    }

    public boolean getEnableOfflineLookup() {
        return enableOfflineLookup;
    }

    public void setEnableOfflineLookup(boolean enableOfflineLookup) {
        this.enableOfflineLookup = enableOfflineLookup;
    }
}
