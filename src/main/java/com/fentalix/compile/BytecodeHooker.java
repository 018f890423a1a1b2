/*
 * Instruments compiled Android output in place by passing class bytes through AgentTransformer and
 * writing the result back over the source file. The entry points hookFiles, hookFile,
 * hookDirectory and hookAntJar send each path either to hookJar, which rebuilds a whole archive in
 * memory, or to hookClassFiles and hookClassFile, which rewrite a folder's class files one at a
 * time. hookFiles, hookAntJar and shouldProcess share the static processedPaths list, so a path
 * they have seen is skipped later. Several methods reassign the static logger before use, and the
 * static classFiles list is filled by collectClassFiles and cleared by hookClassFiles.
 */
package com.fentalix.compile;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Properties;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class BytecodeHooker {
    public static final String workDir = AgentConfig.getWorkDir();
    public static final String binDir;
    /**
     * Accumulator that collectClassFiles fills across its recursive calls; it must be cleared
     * before each new collection, as hookClassFiles does, or files from an earlier folder would be
     * hooked again.
     */
    public static ArrayList<File> classFiles;
    public static AbstractLogger logger;
    public static String[] hookMethodNames;
    /**
     * Absolute, slash-normalized paths already handled; it is a list, so each lookup is linear,
     * and the code shown only ever adds to it.
     */
    public static ArrayList<String> processedPaths;

    static {
        // binDir is derived once, from the work dir read at class load; for example, a work dir of
        // /w gives /w/bin on Unix.
        binDir = workDir + File.separator + "bin";
        classFiles = new ArrayList<File>();
        logger = new MapHookLogger(new HashMap());
        hookMethodNames = new String[]{"onCreate"};
        processedPaths = new ArrayList<String>();
    }

    /**
     * Accepts only a regular file that has not been seen before and whose path lies under a bin,
     * build or ant-build folder; accepting it records the path, so a second call for the same file
     * returns false.
     */
    public static boolean shouldProcess(File file, AbstractLogger logger) {
        String p = file.getAbsolutePath();
        // Backslashes become forward slashes so that the folder checks and the seen-list work the
        // same on Windows; for example, C:\app\build\A.class becomes C:/app/build/A.class.
        if (p.contains("\\")) {
            p = p.replace("\\", "/");
        }
        if (file.isDirectory()) {
            return false;
        }
        if (processedPaths.contains(p)) {
            return false;
        }
        // The path is recorded only after every check passes, so a directory or a path outside
        // those folders is rejected each time without growing the list.
        if (!(p.contains("/bin/") || p.contains("/build/") || p.contains("/ant-build/"))) {
            return false;
        }
        processedPaths.add(p);
        return true;
    }

    /**
     * Overwrites dest with the bytes of src; FileOutputStream creates dest or truncates it first.
     */
    public static void copyFile(File src, File dest) throws Exception {
        try (FileInputStream fi = new FileInputStream(src);
             FileOutputStream fo = new FileOutputStream(dest)) {
            FileChannel in = fi.getChannel();
            FileChannel out = fo.getChannel();
            // A single transferTo call copies the whole file; closing the streams closes their
            // channels, also when an exception is thrown.
            in.transferTo(0, in.size(), out);
        }
    }

    /**
     * Each element is cast to File; each normalized path is handled once, then routed by whether
     * it lies under a bin folder.
     */
    public static void hookFiles(Collection files) {
        logger = AgentConfig.getLogger();
        Iterator iterator = files.iterator();
        while (iterator.hasNext()) {
            File file;
            String p = (file = (File) iterator.next()).getAbsolutePath();
            if (p.contains("\\")) {
                p = p.replace("\\", "/");
            }
            // The normalized path is both checked and stored, so a repeat call is caught.
            if (processedPaths.contains(p)) continue;
            processedPaths.add(p);
            // Under bin, a .jar is hooked as an ordinary jar, and any other path is treated as a
            // class folder; a non-directory there only logs, because collectClassFiles returns
            // null for it.
            if (p.contains("/bin/")) {
                if (p.endsWith(".jar")) {
                    BytecodeHooker.hookJar(file, logger, false);
                    continue;
                }
                BytecodeHooker.hookClassFiles(file, logger);
                continue;
            }
            // Paths outside a bin folder go to hookJar as the SDK jar, which transforms only the
            // agent class entry and leaves the file untouched when that entry is absent.
            BytecodeHooker.hookJar(file, logger, true);
        }
    }

    /**
     * Returns the jar the caller should use: src unchanged when this is not an Ant build or the
     * path was already seen, otherwise a hooked copy written near tempPathAntCompile, leaving src
     * itself unmodified. If an exception occurs, the original src is returned.
     */
    public static File hookAntJar(File src, String tempPathAntCompile) {
        String path = src.getAbsolutePath();
        if (!AgentConfig.isAntCompile() || processedPaths.contains(path)) {
            if (!AgentConfig.silent) {
                // The static logger is replaced by one over an empty map, and later users of the
                // field get that logger until another method reassigns it.
                BytecodeHooker.logger = new MapHookLogger(Collections.emptyMap());
                BytecodeHooker.logger.info("BRC Not Ant Compile");
            }
            return src;
        }
        processedPaths.add(path);
        BytecodeHooker.logger = AgentConfig.sharedLogger;
        // The temp name is made unique with the hash of the current millisecond time: every ".jar"
        // in the temp path is replaced by the hash text and ".jar" is appended, so /t/lib.jar
        // becomes /t/lib followed by the hash, then .jar.
        String strHashID = String.valueOf(String.valueOf(System.currentTimeMillis()).hashCode());
        String antTempFilePath = tempPathAntCompile.replace(".jar", strHashID) + ".jar";
        File antTempJarFile = new File(antTempFilePath);
        try {
            // An existing file with that name is recreated empty; copyFile would truncate it
            // anyway.
            if (antTempJarFile.exists()) {
                antTempJarFile.delete();
                antTempJarFile.createNewFile();
            }
            BytecodeHooker.copyFile(src, antTempJarFile);
            BytecodeHooker.hookJar(antTempJarFile, logger, false);
            // src switches to the copy once hookJar returns, whatever that call's result.
            src = antTempJarFile;
        } catch (Exception e) {
            logger.error("BRA Exception", e);
        }
        return src;
    }

    /**
     * Hooks every class file under the folder without consulting processedPaths.
     */
    public static void hookDirectory(File pathClassFile) {
        BytecodeHooker.logger = AgentConfig.getLogger();
        BytecodeHooker.hookClassFiles(pathClassFile, logger);
    }

    /**
     * Once shouldProcess accepts the file, an Ant build hooks it as a jar whatever its extension;
     * otherwise the extension chooses class or jar hooking, and any other file is only logged.
     */
    public static void hookFile(File file, AbstractLogger logger) {
        if (!BytecodeHooker.shouldProcess(file, logger)) {
            return;
        }
        String path = file.getAbsolutePath().trim();
        if (AgentConfig.isAntCompile()) {
            if (BytecodeHooker.hookJar(file, logger, false)) {
                logger.debug("Ant --  Finish : " + path);
            } else {
                logger.info("Ant --  Hook exception : " + path);
            }
        } else if (path.endsWith(".class")) {
            if (!BytecodeHooker.hookClassFile(file, logger)) {
                logger.info("Gradle --  Hook exception : " + path);
            }
        } else if (path.endsWith(".jar")) {
            if (!BytecodeHooker.hookJar(file, logger, false)) {
                logger.info("Gradle --  Hook exception : " + path);
            } else {
                logger.debug("Gradle --  Finish : " + path);
            }
        } else {
            logger.debug("Gradle -- Other file:" + path);
        }
    }

    /**
     * Reads ignore_third_jar from SDKConfig.properties in the folder that holds this class's code
     * source. The result defaults to true when the file or the key is missing or any exception
     * occurs; a trimmed value of "true", in any case, gives true, and any other value gives false.
     */
    public static boolean isThirdJarIgnored() {
        boolean isThirdJarIgnored = true;
        try {
            File jarFile = new File(BytecodeHooker.class.getProtectionDomain().getCodeSource().getLocation().toURI().getPath().toString());
            String sdkConfigurationPath = jarFile.getParent() + File.separator + "SDKConfig.properties";
            File file = new File(sdkConfigurationPath);
            if (file.exists()) {
                BufferedInputStream inputStream = new BufferedInputStream(new FileInputStream(file));
                Properties properties = new Properties();
                properties.load(inputStream);
                inputStream.close();
                if (properties.containsKey("ignore_third_jar")) {
                    isThirdJarIgnored = Boolean.parseBoolean(properties.getProperty("ignore_third_jar").trim());
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isThirdJarIgnored;
    }

    /**
     * Copies every entry into an in-memory jar, then deletes the file and writes the buffer to the
     * same path. It returns false when the delete does not take effect or an exception is thrown.
     * For the SDK jar, only the agent class entry is transformed. Otherwise every .class entry
     * outside the SDK package and android/support is transformed, and the agent class inside that
     * package is transformed as well.
     */
    public static boolean hookJar(File file, AbstractLogger logger, boolean isRumSDKJar) {
        logger.info("BHJ : " + file.getAbsolutePath());
        ByteArrayOutputStream outbuffer = new ByteArrayOutputStream();
        boolean agentEntry = false;
        ZipFile zipFile = null;
        try {
            JarOutputStream jaroutput = new JarOutputStream(outbuffer);
            zipFile = new ZipFile(file);
            Enumeration enumeration = zipFile.entries();
            while (enumeration.hasMoreElements()) {
                ZipEntry entry = (ZipEntry) enumeration.nextElement();
                InputStream zipInputStream = zipFile.getInputStream(entry);
                String name = entry.getName();
                // Each entry is re-added with only its name, so the source entry's times and
                // compression settings are not carried over; directory entries read no bytes and
                // stay empty.
                jaroutput.putNextEntry(new JarEntry(name));
                BufferedInputStream inputStream = new BufferedInputStream(zipInputStream);
                ByteArrayOutputStream output = new ByteArrayOutputStream();
                // The whole entry is buffered first, because the transformer takes a complete byte
                // array.
                byte[] buf = new byte[1024];
                int count = 0;
                while ((count = inputStream.read(buf)) != -1) {
                    output.write(buf, 0, count);
                }
                byte[] classdata = null;
                if (isRumSDKJar) {
                    if (name.equals("com/openrum/sdk/agent/Agent.class")) {
                        agentEntry = true;
                        classdata = new AgentTransformer(logger).transform(output.toByteArray());
                    }
                } else if (!name.startsWith("com/openrum/")) {
                    boolean isIgnore = name.startsWith("android/support/");
                    if (!isIgnore && name.endsWith(".class")) {
                        classdata = new AgentTransformer(logger).transform(output.toByteArray());
                    }
                } else if (name.equals("com/openrum/sdk/agent/Agent.class")) {
                    agentEntry = true;
                    classdata = new AgentTransformer(logger).transform(output.toByteArray());
                }
                inputStream.close();
                zipInputStream.close();
                // A null or empty transform result falls back to the original bytes, so an entry
                // the transformer declines is copied unchanged.
                if (classdata != null && classdata.length > 0) {
                    jaroutput.write(classdata);
                    jaroutput.flush();
                } else {
                    logger.debug("No need to hook:" + name);
                    jaroutput.write(output.toByteArray());
                }
                output.flush();
                output.close();
            }
            if (isRumSDKJar && !agentEntry) {
                logger.info("RUMSDK Fail : CNFA");
            }
            jaroutput.flush();
            jaroutput.close();
            zipFile.close();
            // This reduces to "not the SDK jar, or the agent entry was found", so an SDK jar
            // without that entry is left on disk as it was.
            if (!isRumSDKJar || isRumSDKJar && agentEntry) {
                // The file is made writable first so that the delete can succeed; if the file
                // still exists afterwards, the method returns false without writing.
                file.setWritable(true);
                file.delete();
                if (file.exists()) {
                    logger.info("CND " + file.getAbsolutePath());
                    return false;
                }
                FileOutputStream outStream = new FileOutputStream(file.getAbsolutePath());
                outStream.write(outbuffer.toByteArray());
                outStream.flush();
                outStream.close();
            }
            outbuffer.close();
            return true;
        } catch (Exception ex) {
            logger.error("RUMSDK -- Fail", ex);
            ex.printStackTrace();
            // Closing the zip file closes its entry streams too; the jar writer only holds memory.
            try {
                if (zipFile != null) zipFile.close();
            } catch (IOException closeEx) {
                closeEx.printStackTrace();
            }
            return false;
        }
    }

    /**
     * Reads the whole class file, transforms it, and replaces the file only when the transformer
     * returns non-null; a null result still counts as success. The transformer logs to a fresh
     * map-backed logger stored in the static field, while errors go to the logger passed in.
     */
    public static boolean hookClassFile(File file, AbstractLogger logger) {
        BytecodeHooker.logger = logger;
        HashMap map = new HashMap();
        BytecodeHooker.logger = new MapHookLogger(map);
        try {
            InputStream fileInputStream = new FileInputStream(file);
            BufferedInputStream in = new BufferedInputStream(fileInputStream);
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int count = 0;
            try {
                while ((count = in.read(buf)) != -1) {
                    output.write(buf, 0, count);
                    output.flush();
                }
            } finally {
                in.close();
            }
            fileInputStream.close();
            AgentTransformer transformer = new AgentTransformer(BytecodeHooker.logger);
            byte[] hookedClassContent = transformer.transform(output.toByteArray());
            output.close();
            if (hookedClassContent != null) {
                // The file is deleted before rewriting; if it survives the delete, the original
                // stays and the method returns false.
                file.delete();
                if (file.exists()) {
                    logger.info("CND " + file.getAbsolutePath());
                    return false;
                }
                FileOutputStream fo = new FileOutputStream(file);
                try {
                    fo.write(hookedClassContent);
                    fo.flush();
                } finally {
                    fo.close();
                }
            }
            return true;
        } catch (FileNotFoundException ex) {
            logger.error("BE", ex);
        } catch (IOException ex) {
            logger.error("BE", ex);
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Recursively adds .class files to the shared classFiles list and returns that same list, so
     * nested calls' return values can be ignored. Because of the contains check, R$string.class
     * and also FooR$1.class are skipped, while Foo.class is kept; a non-directory argument gives
     * null.
     */
    public static ArrayList<File> collectClassFiles(File folder, AbstractLogger logger) {
        if (!folder.isDirectory()) {
            logger.info("RUMSDK CPE");
            return null;
        }
        File[] subFiles = folder.listFiles();
        for (File file : subFiles) {
            if (file.isDirectory()) {
                BytecodeHooker.collectClassFiles(file, logger);
                continue;
            }
            String fileName = file.getName();
            if (!fileName.endsWith(".class") || fileName.equals("R.class") || fileName.contains("R$")) continue;
            classFiles.add(file.getAbsoluteFile());
        }
        return classFiles;
    }

    /**
     * Hooks the collected files in order and stops at the first failure, so hooked holds the last
     * result and is true only when every file succeeded. The final log names the failed file, or
     * the folder on success.
     */
    public static void hookClassFiles(File pathClassFile, AbstractLogger logger) {
        classFiles.clear();
        ArrayList<File> targetClassFiles = BytecodeHooker.collectClassFiles(pathClassFile, logger);
        boolean hooked = false;
        if (targetClassFiles != null && targetClassFiles.size() > 0) {
            Iterator<File> it = targetClassFiles.iterator();
            while (it.hasNext()) {
                File cf = it.next();
                boolean hookResult = BytecodeHooker.hookClassFile(cf, logger);
                hooked = hookResult;
                if (hookResult) continue;
                // report the file that failed instead of the folder
                pathClassFile = cf;
                break;
            }
            if (!hooked) {
                logger.info("RUMSDK hook exception : " + pathClassFile.getAbsolutePath());
            } else {
                logger.info("RUMSDK finish : " + pathClassFile.getAbsolutePath());
            }
        } else {
            logger.info("RUMSDK FCFE");
        }
    }

    /**
     * Writes content under a fixed root folder joined with className, creating parent folders
     * first; I/O errors are printed, not rethrown.
     */
    public static void writeClassFile(String className, byte[] content) {
        String path = "/root/class/" + className;
        try {
            File file = new File(path);
            File file_dir = new File(file.getParent());
            file_dir.mkdirs();
            FileOutputStream fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(content);
            fileOutputStream.flush();
            fileOutputStream.close();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
