package com.solrator.toolkit.credentials;

import java.util.Comparator;

/**
 * Orders MSCAPI key containers canonically: by key container name, then oldest certificate first.
 */
class KeyContainerComparator implements Comparator {

    public int compare(Object left, Object right) {
        MscapiKeyContainer leftContainer = (MscapiKeyContainer) left;
        MscapiKeyContainer rightContainer = (MscapiKeyContainer) right;

        int byName = leftContainer.getKeyContainerName().compareTo(rightContainer.getKeyContainerName());
        if (byName != 0) {
            return byName;
        }
        return leftContainer.getCert().getNotBefore().compareTo(rightContainer.getCert().getNotBefore());
    }
}
