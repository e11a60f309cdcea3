// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.util.version;

import com.ptc.windchill.instassm.ReleaseIdException;

/**
 * Answers the stand-in's own release for its one assembly, "wnc".
 */
public final class WindchillVersion {
    private static final String RELEASE = "stand-in";

    private WindchillVersion() {
    }

    public static Object getInstalledAssemblyReleaseIdFor(String assembly) throws ReleaseIdException {
        if (!"wnc".equals(assembly)) {
            throw new ReleaseIdException("Assembly not installed: " + assembly);
        }
        return RELEASE;
    }

    public static String getWindchillVersionString(String releaseId) {
        return releaseId;
    }
}
