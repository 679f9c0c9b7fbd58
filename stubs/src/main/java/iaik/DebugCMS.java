// Stand-in for the outside iaik library's iaik.DebugCMS: the global debug switch of the CMS/S-MIME classes.
package iaik;

/** Global debug mode of the CMS and S/MIME classes: off. */
public final class DebugCMS {

    private DebugCMS() {
    }

    public static boolean getDebugMode() {
        return false;
    }
}
