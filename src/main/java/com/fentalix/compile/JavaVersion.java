/*
 * Reads the running Java major version from the java.version property, accepting both the old 1.x
 * scheme and the newer one, and falls back to 6 when neither parser finds a number.
 */
package com.fentalix.compile;

public final class JavaVersion {
   /**
    * Computed once when the class loads; getMajorVersion reads the property again on each call
    * instead.
    */
   public static final int MAJOR_VERSION = parseMajorVersion(System.getProperty("java.version"));

   public static int getMajorVersion() {
      return parseMajorVersion(System.getProperty("java.version"));
   }

   public static int parseMajorVersion(String javaVersion) {
      int version = parseVersionPrefix(javaVersion);
      if (version == -1) {
         // Covers forms like "17-ea", where the split leaves "17-ea" whole and parseInt fails,
         // while the digit scan yields 17.
         version = parseLeadingDigits(javaVersion);
      }

      if (version == -1) {
         version = 6;
      }

      return version;
   }

   // "1.8.0_292" gives 8, "11.0.2" gives 11
   public static int parseVersionPrefix(String javaVersion) {
      try {
         String[] parts = javaVersion.split("[._]");
         int firstVer = Integer.parseInt(parts[0]);
         return firstVer == 1 && parts.length > 1 ? Integer.parseInt(parts[1]) : firstVer;
      } catch (NumberFormatException e) {
         return -1;
      }
   }

   public static int parseLeadingDigits(String str) {
      try {
         StringBuilder strNum = new StringBuilder();

         for(int i = 0; i < str.length(); ++i) {
            char ch = str.charAt(i);
            if (!Character.isDigit(ch)) {
               break;
            }

            strNum.append(ch);
         }

         // An input that is empty or starts with a non-digit leaves the builder empty, so parseInt
         // throws and -1 is returned.
         return Integer.parseInt(strNum.toString());
      } catch (NumberFormatException e) {
         return -1;
      }
   }

   public static int getCachedMajorVersion() {
      return MAJOR_VERSION;
   }

   public static boolean isAtLeastJava9() {
      return MAJOR_VERSION >= 9;
   }
}
