/*
 * Sets the static feature flags and package prefix lists on AgentConfig from one of three sources,
 * checked in order: an exclude string array in the config map, a properties file whose path is in
 * the map, or a file named after the module under the compile path. configure resets every value
 * to its default first. The first source that is present wins and ends the call. loadFile reads
 * the properties format, where each switch key holds a boolean and the prefix keys hold
 * semicolon-separated lists. All state lives in AgentConfig's static fields, so each call
 * overwrites what the previous call left there.
 */
package com.fentalix.compile;

import com.fentalix.ReWriter;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;

/**
 * Maps the build's exclude settings onto the static AgentConfig flags. Every flag defaults
 * to enabled, so a feature is only switched off by naming it.
 */
public class CompileConfig {
    /**
     * These names serve two roles: as exact entries in the exclude array, and as property keys in
     * loadFile.
     */
    public static final String WEBVIEW = "webview";
    public static final String URL_CONNECTION = "urlconnection";
    public static final String HTTP_CLIENT = "http/client";
    public static final String OKHTTP = "okhttp";
    public static final String RETROFIT2 = "retrofit2";
    public static final String ACTIVITY = "activity";
    public static final String CLICK = "click";
    public static final String JSON = "json";
    public static final String BITMAP = "bitmap";
    public static final String SHARED_PREFERENCES = "sharedPreferences";
    public static final String SQLITE = "sqlite";
    public static final String APPLICATION = "application";
    public static final String PACKAGES_PREFIX = "packages:";
    public static final String WHITELIST_PREFIX = "whitelist:";

    /**
     * compileConfig is a raw map keyed by ReWriter constants. The exclude entry must be a String[]
     * and the path entry must be a String; the casts below rely on this.
     */
    public static void configure(Map compileConfig, String javaCompilePath,
                                 String moduleName, AbstractLogger logger) {
        try {
            // Resetting first means a switch that the current source does not mention ends up
            // enabled, even if an earlier call had disabled it.
            resetDefaults();

            if (compileConfig != null && compileConfig.get(ReWriter.COMPILE_EXCLUDE) != null) {
                // A value of any other type fails this cast with ClassCastException, which the
                // outer catch turns into IllegalAccessError.
                String[] compileExclude = (String[]) compileConfig.get(ReWriter.COMPILE_EXCLUDE);
                if (compileExclude != null) {
                    logger.log("Exclude these at compile time.. " + Arrays.toString(compileExclude));

                    String packagesExclude = null;
                    String whitelistExclude = null;

                    // Any entry that is not a known switch must be a packages: or whitelist: list
                    for (String item : compileExclude) {
                        // Null and empty entries match no case and are skipped silently. Known
                        // switch names also pass through here and are handled by the exact-match
                        // lookups below.
                        if (item != null && item.length() > 0
                                && !WEBVIEW.equals(item)
                                && !URL_CONNECTION.equals(item)
                                && !HTTP_CLIENT.equals(item)
                                && !OKHTTP.equals(item)
                                && !RETROFIT2.equals(item)
                                && !ACTIVITY.equals(item)
                                && !CLICK.equals(item)
                                && !JSON.equals(item)
                                && !BITMAP.equals(item)
                                && !SHARED_PREFERENCES.equals(item)
                                && !SQLITE.equals(item)
                                && !APPLICATION.equals(item)) {
                            // If several packages: or whitelist: entries appear, the last one seen
                            // wins.
                            if (item.startsWith(PACKAGES_PREFIX)) {
                                packagesExclude = item;
                                continue;
                            }
                            if (item.startsWith(WHITELIST_PREFIX)) {
                                whitelistExclude = item;
                                continue;
                            }
                            // Any other entry stops configuration. For example "okhttp3" is not an
                            // exact match for "okhttp", so it throws here, and the catch rethrows
                            // it as IllegalAccessError.
                            throw new NoSuchFieldError(item + " not found!");
                        }
                    }

                    // Each flag is off only if its name appears verbatim. For example ["okhttp",
                    // "packages:com.a"] gives okHttpEnabled false and leaves the other eleven
                    // flags true.
                    AgentConfig.webViewEnabled = !Arrays.asList(compileExclude).contains(WEBVIEW);
                    AgentConfig.urlConnectionEnabled = !Arrays.asList(compileExclude).contains(URL_CONNECTION);
                    AgentConfig.httpClientEnabled = !Arrays.asList(compileExclude).contains(HTTP_CLIENT);
                    AgentConfig.okHttpEnabled = !Arrays.asList(compileExclude).contains(OKHTTP);
                    AgentConfig.retrofitEnabled = !Arrays.asList(compileExclude).contains(RETROFIT2);
                    AgentConfig.activityEnabled = !Arrays.asList(compileExclude).contains(ACTIVITY);
                    AgentConfig.clickEnabled = !Arrays.asList(compileExclude).contains(CLICK);
                    AgentConfig.jsonEnabled = !Arrays.asList(compileExclude).contains(JSON);
                    AgentConfig.bitmapEnabled = !Arrays.asList(compileExclude).contains(BITMAP);
                    AgentConfig.sqliteEnabled = !Arrays.asList(compileExclude).contains(SQLITE);
                    AgentConfig.sharedPreferencesEnabled = !Arrays.asList(compileExclude).contains(SHARED_PREFERENCES);
                    AgentConfig.applicationEnabled = !Arrays.asList(compileExclude).contains(APPLICATION);

                    if (packagesExclude != null) {
                        // Strips the leading prefix and splits the rest on semicolons, so
                        // "packages:com.a;com.b" becomes ["com.a", "com.b"].
                        AgentConfig.excludePrefixes = packagesExclude.replaceFirst(PACKAGES_PREFIX, "").split(";");
                    } else {
                        AgentConfig.excludePrefixes = null;
                    }

                    if (whitelistExclude != null) {
                        AgentConfig.whitelistPrefixes = whitelistExclude.replaceFirst(WHITELIST_PREFIX, "").split(";");
                    } else {
                        AgentConfig.whitelistPrefixes = null;
                    }
                    // Returning here means the file sources are never read when an exclude array
                    // is given.
                    return;
                }
            }

            // The empty branch falls through to the module-file lookup after the try block.
            if (compileConfig == null || compileConfig.get(ReWriter.COMPILE_EXCLUDE_FILE_PATH) == null) {
            } else {
                String file = (String) compileConfig.get(ReWriter.COMPILE_EXCLUDE_FILE_PATH);
                if (file != null) {
                    File gradlePropertiesFile = new File(file);

                    // An explicitly named file must exist and be a regular file. A module file
                    // that is missing, by contrast, is simply skipped.
                    if (!gradlePropertiesFile.exists() || !gradlePropertiesFile.isFile()) {
                        throw new IllegalAccessError("Config file open failed ! "
                                + gradlePropertiesFile.getAbsolutePath());
                    }
                    logger.log("RUMSDK find config file success: " + gradlePropertiesFile.getAbsolutePath());
                    loadFile(gradlePropertiesFile);
                    return;
                }
            }
        } catch (Throwable throwable) {
            // Every failure inside the try is wrapped again, including the NoSuchFieldError and
            // IllegalAccessError thrown above. The final message therefore carries this prefix
            // followed by the inner exception's text.
            throw new IllegalAccessError("RUM parse config file: " + throwable.toString());
        }

        // This point is reached only when the map supplied neither an exclude array nor a file
        // path. With a blank path or module name, the defaults set by resetDefaults stay in force.
        if (javaCompilePath == null || "".equals(javaCompilePath)
                || moduleName == null || "".equals(moduleName)) {

        } else {
            // Resolves moduleName as a child of javaCompilePath, for example "build/cfg" and "app"
            // give "build/cfg/app". The log line prints only the parent directory.
            File gradlePropertiesFile = new File(javaCompilePath, moduleName);
            logger.log(gradlePropertiesFile.getParentFile().getAbsolutePath());

            // A missing module file is not an error. This part sits outside the try, so exceptions
            // from loadFile reach the caller as loadFile raised them.
            if (!gradlePropertiesFile.exists()) {
                return;
            }
            logger.log("File is exists ! ");
            loadFile(gradlePropertiesFile);
        }
    }

    /**
     * Sets all twelve boolean flags to true and both prefix arrays to null. A null prefix array
     * stands for "no list given".
     */
    public static void resetDefaults() {
        AgentConfig.webViewEnabled = true;
        AgentConfig.urlConnectionEnabled = true;
        AgentConfig.httpClientEnabled = true;
        AgentConfig.okHttpEnabled = true;
        AgentConfig.retrofitEnabled = true;
        AgentConfig.activityEnabled = true;
        AgentConfig.clickEnabled = true;
        AgentConfig.jsonEnabled = true;
        AgentConfig.bitmapEnabled = true;
        AgentConfig.sqliteEnabled = true;
        AgentConfig.sharedPreferencesEnabled = true;
        AgentConfig.applicationEnabled = true;
        AgentConfig.excludePrefixes = null;
        AgentConfig.whitelistPrefixes = null;
    }

    /**
     * Unlike the exclude array, where naming a switch turns it off, here each key carries its own
     * value. An absent key means true, and a present key is true only if its value equals "true"
     * ignoring case. So "okhttp=no" or "okhttp=1" disables OkHttp.
     */
    public static void loadFile(File configFile) {
        InputStream inputStream = null;
        try {
            // The stream is opened before the try body can fail, and the finally block closes it
            // whatever happens during parsing.
            inputStream = new BufferedInputStream(new FileInputStream(configFile));
            Properties properties = new Properties();
            properties.load(inputStream);

            if (properties.containsKey(WEBVIEW)) {
                AgentConfig.webViewEnabled = Boolean.parseBoolean(properties.getProperty(WEBVIEW));
            } else {
                // Each branch sets an explicit default, so loadFile yields complete state even
                // when called without resetDefaults.
                AgentConfig.webViewEnabled = true;
            }

            if (properties.containsKey(JSON)) {
                AgentConfig.jsonEnabled = Boolean.parseBoolean(properties.getProperty(JSON));
            } else {
                AgentConfig.jsonEnabled = true;
            }

            if (properties.containsKey(BITMAP)) {
                AgentConfig.bitmapEnabled = Boolean.parseBoolean(properties.getProperty(BITMAP));
            } else {
                AgentConfig.bitmapEnabled = true;
            }

            if (properties.containsKey(SQLITE)) {
                AgentConfig.sqliteEnabled = Boolean.parseBoolean(properties.getProperty(SQLITE));
            } else {
                AgentConfig.sqliteEnabled = true;
            }

            if (properties.containsKey(SHARED_PREFERENCES)) {
                AgentConfig.sharedPreferencesEnabled = Boolean.parseBoolean(properties.getProperty(SHARED_PREFERENCES));
            } else {
                AgentConfig.sharedPreferencesEnabled = true;
            }

            if (properties.containsKey(URL_CONNECTION)) {
                AgentConfig.urlConnectionEnabled = Boolean.parseBoolean(properties.getProperty(URL_CONNECTION));
            } else {
                AgentConfig.urlConnectionEnabled = true;
            }

            if (properties.containsKey(HTTP_CLIENT)) {
                AgentConfig.httpClientEnabled = Boolean.parseBoolean(properties.getProperty(HTTP_CLIENT));
            } else {
                AgentConfig.httpClientEnabled = true;
            }

            if (properties.containsKey(OKHTTP)) {
                AgentConfig.okHttpEnabled = Boolean.parseBoolean(properties.getProperty(OKHTTP));
            } else {
                AgentConfig.okHttpEnabled = true;
            }

            if (properties.containsKey(RETROFIT2)) {
                AgentConfig.retrofitEnabled = Boolean.parseBoolean(properties.getProperty(RETROFIT2));
            } else {
                AgentConfig.retrofitEnabled = true;
            }

            if (properties.containsKey(ACTIVITY)) {
                AgentConfig.activityEnabled = Boolean.parseBoolean(properties.getProperty(ACTIVITY));
            } else {
                AgentConfig.activityEnabled = true;
            }

            if (properties.containsKey(CLICK)) {
                AgentConfig.clickEnabled = Boolean.parseBoolean(properties.getProperty(CLICK));
            } else {
                AgentConfig.clickEnabled = true;
            }

            if (properties.containsKey(APPLICATION)) {
                AgentConfig.applicationEnabled = Boolean.parseBoolean(properties.getProperty(APPLICATION));
            } else {
                AgentConfig.applicationEnabled = true;
            }

            // The lookup uses the key spelled exactly as PACKAGES_PREFIX, colon included. Its
            // value is split on semicolons, so "com.a;com.b" yields two prefixes.
            if (properties.containsKey(PACKAGES_PREFIX)) {
                String packagesExclude = properties.getProperty(PACKAGES_PREFIX);
                if (packagesExclude != null) {
                    AgentConfig.excludePrefixes = packagesExclude.split(";");
                } else {
                    AgentConfig.excludePrefixes = null;
                }
            } else {
                AgentConfig.excludePrefixes = null;
            }

            // Works like the packages key, but fills whitelistPrefixes from the key spelled
            // exactly as WHITELIST_PREFIX.
            if (properties.containsKey(WHITELIST_PREFIX)) {
                String whitelistExclude = properties.getProperty(WHITELIST_PREFIX);
                if (whitelistExclude != null) {
                    AgentConfig.whitelistPrefixes = whitelistExclude.split(";");
                } else {
                    AgentConfig.whitelistPrefixes = null;
                }
            } else {
                AgentConfig.whitelistPrefixes = null;
            }
        } catch (Throwable throwable) {
            // Any read or parse failure, such as a missing file or malformed escapes, surfaces as
            // IllegalAccessError with the cause's text appended.
            throw new IllegalAccessError("RUM parse config file: " + throwable.toString());
        } finally {
            try {
                if (inputStream != null) {
                    inputStream.close();
                }
            } catch (Throwable throwable) {
                // Because this is thrown from finally, a close failure takes the place of any
                // exception already propagating from the try.
                throw new IllegalAccessError("RUM close config file: " + throwable.toString());
            }
        }
    }
}
