// Stand-in for Windchill's API (the host, not rebuilt): only what the plug-in and the stand-in method server use.
package wt.preference;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import wt.method.MethodContext;
import wt.util.WTException;

/**
 * Preferences come from a Java properties file, keyed by the full preference names, that the
 * system property wt.preferences.file names. The file is read on each call, so a change shows at
 * the next read.
 */
public final class PreferenceHelper {
    public static final String FILE_PROPERTY = "wt.preferences.file";
    public static final PreferenceHelper service = new PreferenceHelper();

    /**
     * @return the value, or null when the preference or the file is not set
     * @throws IllegalStateException on a thread without a MethodContext, as in Windchill
     */
    public Object getValue(String definitionName, String client) throws WTException {
        MethodContext.getContext();
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null) {
            return null;
        }
        Properties values = new Properties();
        try (Reader reader = Files.newBufferedReader(Path.of(file))) {
            values.load(reader);
        } catch (IOException e) {
            throw new WTException("Cannot read preferences file " + file, e);
        }
        return values.getProperty(definitionName);
    }
}
