/*
 * Loads the build version, time, host and user once, when the class is initialized, from a
 * properties resource on the class path, and serves them through static getters. A missing
 * resource, a read failure or a missing key leaves the value as "Unknown".
 */
package com.obnefen.p4.runtime.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
* Read system information that was recorded during the build phase from the build
* version.properties in the META-INF directory.
*
*/
public class BuildInfo {
    private static String version = "Unknown";
    private static String buildTime = "Unknown";
    private static String buildHost = "Unknown";
    private static String buildUser = "Unknown";

    static {
        InputStream in = BuildInfo.class.getResourceAsStream("/META-INF/version.properties");

        if (in != null) {
            Properties properties = new Properties();

            try {
                properties.load(in);

                // Each lookup falls back to the current value, so only keys present in the file
                // change anything.
                version = properties.getProperty("obnefen.p4.build.version", version);
                buildTime = properties.getProperty("obnefen.p4.build.time", buildTime);
                buildHost = properties.getProperty("obnefen.p4.build.host", buildHost);
                buildUser = properties.getProperty("obnefen.p4.build.user", buildUser);
            } catch (IOException ex) {
                //Ignore
            } finally {
                // Runs in finally, so the stream is closed whether or not loading succeeded. A
                // failure to close is ignored as well.
                try {
                    in.close();
                } catch (IOException ex) {
                    //Ignore
                }
            }
        }
    }

    public static String getVersion() {
        return version;
    }

    public static String getTime() {
        return buildTime;
    }

    public static String getHost() {
        return buildHost;
    }

    public static String getUser() {
        return buildUser;
    }
}
