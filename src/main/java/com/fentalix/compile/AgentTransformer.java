/*
 * Picks, from a class's name, direct superclass and declared interfaces, a chain of ASM class
 * visitors to wrap around a ClassWriter, then runs the class bytes through that chain. Both entry
 * points, transform through acceptReader and transformStream through instrumentBytes, first read
 * the class with TransformVisitor to fill a ClassInfo, then ask createVisitorChain for a chain,
 * then read the class again into it. Rewritten bytes come back only when classInfo is marked done
 * after that second pass; otherwise the result is null, and transformStream falls back to the
 * bytes it read. The static name lists and the static logger are shared by all instances, and the
 * logger stays null until the constructor runs, so the static helpers that log need an instance
 * made first. readWhiteList and readSystemWhiteList turn semicolon-separated dotted class names
 * into slash-separated internal names.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

/**
 * Picks the chain of class visitors that instruments a class and applies it to the class bytes.
 */
public class AgentTransformer{

    /**
     * Read once when the class loads; createVisitorChain only checks it for null or empty, and in
     * that case logs the working directory.
     */
    public static final String agentVersion = AgentConfig.getVersion();

    /**
     * Internal slash-form name; createVisitorChain gives this class AgentClassAdapter before any
     * other test, including the already-instrumented annotation test.
     */
    public static final String agentClassName = "com/openrum/sdk/agent/Agent";

    /**
     * Matched by exact equality against the direct superclass only, so a class whose parent is
     * itself a subclass of one of these does not count as an application here.
     */
    public static final ArrayList<String> appBaseClasses = new ArrayList<String>(Arrays.asList("android/app/Application", "android/support/multidex/MultiDexApplication", "com/alipay/mobile/quinox/LauncherApplication", "androidx/multidex/MultiDexApplication", "io/flutter/app/FlutterApplication"));

    /**
     * Activity and fragment base types, compared by isActivityClass with exact equality against
     * the direct superclass only.
     */
    public static final ArrayList<String> activityClasses = new ArrayList<String>(Arrays.asList("android/app/Activity", "android/app/Fragment", "android/accounts/AccountAuthenticatorActivity", "android/app/ActivityGroup", "android/app/TabActivity", "android/app/AliasActivity", "android/app/ExpandableListActivity", "android/app/ListActivity", "android/app/LauncherActivity", "android/preference/PreferenceActivity", "android/app/NativeActivity", "android/support/v4/app/FragmentActivity", "android/support/v4/app/Fragment", "android/support/v4/app/DialogFragment", "android/support/v4/app/ListFragment", "android/support/v7/app/ActionBarActivity", "android/support/v7/app/AppCompatActivity", "android/support/v7/app/AppCompatDialogFragment", "org/apache/cordova/CordovaActivity", "com/qihoo360/replugin/loader/a/PluginAppCompatActivity", "com/qihoo360/replugin/loader/a/PluginFragmentActivity", "com/alipay/mobile/framework/app/ui/BaseFragmentActivity", "com/alipay/mobile/framework/app/ui/BaseActivity", "androidx/appcompat/app/AppCompatActivity", "androidx/appcompat/app/AppCompatDialogFragment", "androidx/fragment/app/ListFragment", "androidx/fragment/app/Fragment", "androidx/fragment/app/FragmentActivity", "androidx/fragment/app/DialogFragment", "com/facebook/react/ReactActivity", "io/flutter/embedding/android/FlutterActivity"));

    /**
     * Nested interfaces use the $ form of internal names; a class counts as a listener when any
     * interface it declares directly appears here.
     */
    public static final ArrayList<String> listenerClasses = new ArrayList<String>(Arrays.asList("android/support/v4/view/ViewPager$OnPageChangeListener", "android/widget/AdapterView$OnItemClickListener", "android/widget/AdapterView$OnItemSelectedListener", "android/view/View$OnClickListener", "android/support/v7/widget/Toolbar$OnMenuItemClickListener", "android/view/MenuItem$OnMenuItemClickListener" ,"androidx/viewpager/widget/ViewPager$OnPageChangeListener", "androidx/appcompat/widget/Toolbar$OnMenuItemClickListener"));

    /**
     * Matched against the class's own name, not its superclass, and only used when
     * javaClientEnabled is set.
     */
    public static final ArrayList<String> tradeClientClasses = new ArrayList<String>(Arrays.asList("javaclient/TradeClient", "javaclient/MsgClient", "javaclient/BSClient", "javaclient/Callback", "javaclient/TradeCallback"));

    /**
     * Static and shared, so each new AgentTransformer replaces the logger every other instance and
     * the static helpers use.
     */
    public static AbstractLogger logger = null;

    /**
     * Returns the list object itself, so changes made by a caller also change what isActivityClass
     * matches.
     */
    public static ArrayList getActivityClasses() {
        return activityClasses;
    }

    public AgentTransformer(AbstractLogger logger) {
        AgentTransformer.logger = logger;
    }

    /**
     * Linear scan over activityClasses; a null name logs a warning and yields false, and only an
     * exact match yields true.
     */
    public static boolean isActivityClass(String superName) {
        for (String activity : activityClasses) {
            if(superName == null) {
                logger.warn("the name of packageName is null");
                return false;
            }
            if(superName.equals(activity)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Same scan as isActivityClass, but over appBaseClasses.
     */
    public static boolean isApplicationClass(String superName) {
        for (String appClass : AgentTransformer.appBaseClasses) {
            if(superName == null) {
                logger.warn("the name of packageName is null");
                return false;
            }
            if(superName.equals(appClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * SDKConfig.properties is looked for next to the jar or directory BytecodeHooker was loaded
     * from. If the file is missing, the bonree_white_list system property is used instead. If the
     * file exists but has no white_list key, the result is an empty list.
     */
    public static ArrayList readWhiteList() {
        String path = "";
        File file = null;
        final ArrayList<String> whiteList = new ArrayList<String>();
        try {
            // The code source location is turned into a URI before taking its path, so escaped
            // characters such as spaces come back decoded.
            path = BytecodeHooker.class.getProtectionDomain().getCodeSource().getLocation()
                    .toURI().getPath().toString();
            file = new File(path);
            // The parent is the directory holding the jar, or the parent of the class directory.
            path = file.getParent() + File.separator + "SDKConfig.properties";
            file = new File(path);
            if (file.exists()) {
                try {
                    BufferedInputStream is = new BufferedInputStream(new FileInputStream(file));
                    final Properties props = new Properties();
                    try {
                        props.load(is);
                    } finally {
                        is.close();
                    }
                    if (props.containsKey("white_list")) {
                        String property = props.getProperty("white_list").trim();
                        // Example: "com.a.B; com.c.D;" splits into "com.a.B" and " com.c.D", each
                        // is trimmed, and the list becomes com/a/B and com/c/D; empty pieces are
                        // dropped.
                        if (property.contains(";")) {
                            for (String className : property.split(";")) {
                                className = className.trim();
                                if (className.length() > 0) {
                                    whiteList.add(className.replace(".", "/"));
                                }
                            }
                        } else {
                            // With no semicolon the whole trimmed value becomes one entry, so a
                            // blank value still adds one empty string.
                            whiteList.add(property.replace(".", "/"));
                        }
                    }
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } else {
                // The system property is consulted only when the file is missing, not when it
                // lacks the key.
                return readSystemWhiteList();
            }
        } catch (Exception e) {
            // Failures while locating the code source land here too, and the list built so far,
            // usually empty, is returned.
            e.printStackTrace();
        }
        return whiteList;
    }

    /**
     * Same splitting as the file variant, but any entry containing # is skipped; "a.B;#c.D;e.F"
     * gives a/B and e/F. A single value without a semicolon is added untrimmed.
     */
    public static ArrayList readSystemWhiteList() {
        String whiteListString = System.getProperty("bonree_white_list");
        ArrayList<String> whiteList = new ArrayList<String>();
        if (whiteListString != null) {
            if (whiteListString.contains(";")) {
                for (String className : whiteListString.split(";")) {
                    className = className.trim();
                    if (className.length() > 0 && !className.contains("#")) {
                        whiteList.add(className.replace(".", "/"));
                    }
                }
            } else {
                if (!whiteListString.contains("#")) {
                    whiteList.add(whiteListString.replace(".", "/"));
                }
            }
        }
        return whiteList;
    }

    public byte[] transform(byte[] input) {
        byte[] result = null;

        try {
            // Handing the reader to the ClassWriter lets ASM reuse its constant pool and copy
            // unchanged methods directly.
            ClassReader reader = new ClassReader(input, 0, input.length);
            // acceptReader returns null when the class is left unchanged. Any Throwable is
            // printed, and null is returned.
            result = this.acceptReader(reader, new ClassWriter(reader, ClassWriter.COMPUTE_MAXS), 7);
        } catch (Throwable e) {
            e.printStackTrace();
        }

        return result;
    }


    /**
     * The first pass only fills classInfo through TransformVisitor; the class is written by the
     * second pass, which uses AgentConfig.readFlags instead of the caller's flags.
     */
    public byte[] acceptReader(ClassReader reader, ClassWriter writer, int flags) throws IOException {
        ClassInfo classInfo = new ClassInfo(ClassInfoFactory.getDefault());
        // The first pass reads with flags; SKIP_CODE must not reach the rewriting pass.
        reader.accept(new TransformVisitor(classInfo, logger), flags);
        ClassVisitor classVisitor = createVisitorChain(writer, classInfo);
        // No chain means the class is not to be instrumented, so nothing is read into the writer.
        if (classVisitor == null) {
            return null;
        }
        reader.accept(classVisitor, AgentConfig.readFlags);
        // Some visitor in the chain must mark classInfo done during the second pass, or the
        // written bytes are dropped.
        return classInfo.isDone() ? writer.toByteArray() : null;
    }



    /**
     * Reads the whole stream in 1 KB chunks without closing it, so the caller keeps ownership.
     * Returns null only when reading fails; otherwise either the instrumented bytes or the bytes
     * as read.
     */
    public byte[] transformStream(InputStream inputStream, String fileName){
        byte[] bt = null;
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            while (true) {
                int i = inputStream.read(buffer);
                if (-1 == i) {
                    break;
                }
                out.write(buffer, 0, i);
            }
            out.flush();
            bt = out.toByteArray();
        } catch (Throwable e) {
            logger.error(fileName + " read stream:",e);
            return null;
        }
        byte[] instrumentedResult = null;
        try {
            instrumentedResult = instrumentBytes(bt);
            if (instrumentedResult == null) {
                return bt;
            }
            // A class file starts with a four-byte magic number, so a result of four bytes or
            // fewer cannot be a class and the original bytes are kept.
            if (instrumentedResult.length > 4) {
                return instrumentedResult;
            } else {
                return bt;
            }
        } catch (Throwable e) {
            // Errors while instrumenting are logged at debug level only, and the unmodified class
            // is returned so one class cannot stop the run.
            logger.debug(fileName + " visit err:" + e);
            return bt;
        }
    }

    public final byte[] instrumentBytes(byte[] bytes) {
        ClassReader reader = new ClassReader(bytes, 0, bytes.length);
        ClassWriter writer = new ClassWriter(reader, AgentConfig.writerFlags);
        ClassInfo classInfo = new ClassInfo(ClassInfoFactory.getDefault());
        TransformVisitor visitAdapter = new TransformVisitor(classInfo, logger);
        // This pass skips method bodies, because choosing a chain needs only the class header and
        // annotations.
        reader.accept(visitAdapter, new Attribute[0], ClassReader.SKIP_CODE);
        ClassVisitor classVisitor = createVisitorChain(writer, classInfo);
        if (classVisitor == null){
            return null;
        }
        int readFlags = AgentConfig.readFlags;

        try {
            reader.accept(classVisitor, new Attribute[0], readFlags);
        } catch (Throwable e){
            // A failure while the writer computes frames gets one retry with a fresh writer that
            // computes only max stack and locals; the chain must be rebuilt because the old
            // adapters write into the discarded writer. With any other writer flags the error is
            // rethrown.
            if(AgentConfig.writerFlags == ClassWriter.COMPUTE_FRAMES) {
                // retry once with writer flags 1
                writer = new ClassWriter(reader, ClassWriter.COMPUTE_MAXS);
                // The same classInfo is reused, so whatever the failed pass recorded in it stays,
                // and an error from the retry propagates to the caller.
                ClassVisitor retryVisitor = createVisitorChain(writer, classInfo);
                reader.accept(retryVisitor, new Attribute[0], readFlags);
            } else {
                throw e;
            }
        }
        if (!classInfo.isDone()) {
            return null;
        }

        return writer.toByteArray();
    }

    /**
     * Tests run in a fixed order and the first match wins: the agent class, then
     * already-instrumented classes, then the isInstrumentable gate, then the superclass, name and
     * interface checks. Chains are built inside out, so the returned visitor sees events first;
     * for a listener activity with both flags set that is CompatAdapter, ActivityClassVisitor,
     * HookAdapter, ContextClassAdapter, then the writer.
     */
    public final ClassVisitor createVisitorChain(ClassVisitor classVisitor, ClassInfo classInfo) {
        String superName = classInfo.getSuperType();
        String[] interfaces = classInfo.getInterfaces();
        String className = classInfo.getClassName();
        boolean listenerClass = false;
        // Only directly declared interfaces are checked; interfaces inherited from a superclass
        // are not seen here.
        for (String interfaceName : interfaces) {
            if (listenerClasses.contains(interfaceName)) {
                listenerClass = true;
                break;
            }
        }
        List<String> interfaceList = null;
        // The list form is needed for the contains checks in the Alipay web view branches further
        // down.
        if(interfaces.length == 0){
            interfaceList = new ArrayList<String>();
        } else {
            interfaceList = new ArrayList<String>(Arrays.asList(interfaces));
        }

        // The agent class is given its own adapter even when it carries the instrumented
        // annotation, because this test comes first.
        if (agentClassName.equals(className)) {
            AgentClassAdapter agentClassAdapter = new AgentClassAdapter(classVisitor, classInfo, logger);
            String agentVer = agentVersion;
            // A missing version only adds a log line; the adapter is returned either way.
            if(agentVer == null || agentVer.length() <= 0) {
                String usrDir = System.getProperty("user.dir");
                logger.info("BRRSP " + usrDir);
            }
            return agentClassAdapter;
        }

        // Returning null keeps a class that already carries the instrumented annotation from being
        // rewritten a second time.
        if (classInfo.hasAnnotation(AgentAnnotations.INSTRUMENTED_DESC)) {
            return null;
        }

        // Only the direct superclass is passed, wrapped as a one-element array.
        if (AgentConfig.isInstrumentable(className, new String[] {superName})) {
            // Application subclasses get TraceAdapter when enabled, and never CompatAdapter, even
            // when they also implement a listener interface.
            if (isApplicationClass(superName)) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                HookAdapter hookAdapter = new HookAdapter(contextAdapter, classInfo, logger);
                if (AgentConfig.applicationEnabled) {
                    return new TraceAdapter(hookAdapter, classInfo, logger);
                }
                return hookAdapter;
            } else if(isActivityClass(superName)) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                HookAdapter hookAdapter = new HookAdapter(contextAdapter, classInfo, logger);
                if(AgentConfig.activityEnabled) {
                    ClassVisitor activityAdapter = new ActivityClassVisitor(hookAdapter, classInfo, logger, true);
                    if (listenerClass && AgentConfig.clickEnabled) {
                        return new CompatAdapter(activityAdapter, classInfo, logger);
                    }
                    return activityAdapter;
                } else if(listenerClass && AgentConfig.clickEnabled){
                    return new CompatAdapter(hookAdapter, classInfo, logger);
                }
                return hookAdapter;
            } else if (AgentConfig.activityWhiteList.contains(className)) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                HookAdapter hookAdapter = new HookAdapter(contextAdapter, classInfo, logger);
                if(AgentConfig.activityEnabled) {
                    ClassVisitor activityAdapter = new ActivityClassVisitor(hookAdapter, classInfo, logger, true);
                    if (listenerClass && AgentConfig.clickEnabled) {
                        return new CompatAdapter(activityAdapter, classInfo, logger);
                    }
                    return activityAdapter;
                } else if(listenerClass && AgentConfig.clickEnabled){
                    return new CompatAdapter(hookAdapter, classInfo, logger);
                }
                return hookAdapter;
            } else if(AgentConfig.applicationClassName.equals(className)) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                HookAdapter hookAdapter = new HookAdapter(contextAdapter, classInfo, logger);
                if (AgentConfig.applicationEnabled) {
                    ClassVisitor traceAdapter = new TraceAdapter(hookAdapter, classInfo, logger);
                    if (listenerClass && AgentConfig.clickEnabled) {
                        return new CompatAdapter(traceAdapter, classInfo, logger);
                    }
                    return traceAdapter;
                } else if(listenerClass && AgentConfig.clickEnabled){
                    return new CompatAdapter(hookAdapter, classInfo, logger);
                }
                return hookAdapter;
            } else if (listenerClass) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                ClassVisitor eventAdapter;
                HookAdapter hookAdapter;
                // With clicks disabled a listener class still gets the context and hook adapters,
                // just without EventHookClassAdapter.
                if(AgentConfig.clickEnabled) {
                    hookAdapter = new HookAdapter(contextAdapter, classInfo,  logger);
                    eventAdapter = new EventHookClassAdapter(hookAdapter, classInfo, logger);
                    return eventAdapter;
                } else {
                    hookAdapter = new HookAdapter(contextAdapter, classInfo,  logger);
                    return hookAdapter;
                }
            } else if (AgentConfig.clickEnabled && (className.equals("android/support/v4/view/ViewPager") || className.equals("androidx/viewpager/widget/ViewPager"))) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                ClassVisitor eventAdapter;
                eventAdapter = new ViewPagerHookVisitor(contextAdapter, classInfo, logger);
                return eventAdapter;
            } else if (AgentConfig.webViewEnabled && superName.equals("android/webkit/WebViewClient")) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                ClassVisitor hookAdapter = new HookAdapter(contextAdapter, classInfo,  logger);
                if (AgentConfig.webViewEnabled) {
                    return new WebViewClientAdapter(hookAdapter, classInfo, logger);
                }
                return hookAdapter;
            } else if (superName.equals("android/webkit/WebChromeClient") && AgentConfig.webViewEnabled) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                ClassVisitor hookAdapter = new HookAdapter(contextAdapter, classInfo,  logger);
                if (AgentConfig.webViewEnabled) {
                    return new WebChromeClientAdapter(hookAdapter, classInfo, logger);
                }
                return hookAdapter;
            } else if(superName.equals("com/uc/webview/export/WebChromeClient") && AgentConfig.webViewEnabled) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                ClassVisitor hookAdapter = new HookAdapter(contextAdapter, classInfo,  logger);
                return new UcChromeClientAdapter(hookAdapter, classInfo, logger);
            } else if(superName.equals("com/uc/webview/export/WebViewClient") && AgentConfig.webViewEnabled) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                ClassVisitor hookAdapter = new HookAdapter(contextAdapter, classInfo,  logger);
                return new UcViewClientAdapter(hookAdapter, classInfo, logger);
            } else if((superName.equals("com/alipay/mobile/nebula/webview/APWebViewClient") || interfaceList.contains("com/alipay/mobile/nebula/webview/APWebViewClient")) && AgentConfig.webViewEnabled) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                HookAdapter hookAdapter = new HookAdapter(contextAdapter, classInfo,  logger);
                return new APWebViewClientAdapter(hookAdapter, classInfo, logger);
            } else if((superName.equals("com/alipay/mobile/nebula/webview/APWebChromeClient") || interfaceList.contains("com/alipay/mobile/nebula/webview/APWebChromeClient")) && AgentConfig.webViewEnabled) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                HookAdapter hookAdapter = new HookAdapter(contextAdapter, classInfo,  logger);
                return new NebulaWebChromeClientVisitor(hookAdapter, classInfo, logger);
            } else if(superName.equals("com/tencent/smtt/sdk/WebChromeClient") && AgentConfig.webViewEnabled) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                HookAdapter hookAdapter = new HookAdapter(contextAdapter, classInfo,  logger);
                return new WebChromeClientRewriter(hookAdapter, classInfo, logger);
            } else if(superName.equals("com/tencent/smtt/sdk/WebViewClient") && AgentConfig.webViewEnabled) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                HookAdapter hookAdapter = new HookAdapter(contextAdapter, classInfo,  logger);
                return new TbsViewClientAdapter(hookAdapter, classInfo, logger);
            } else if(superName.equals("org/xwalk/core/XWalkUIClient") && AgentConfig.webViewEnabled) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                HookAdapter hookAdapter = new HookAdapter(contextAdapter, classInfo,  logger);
                return new XWalkUIClientInstrumenter(hookAdapter, classInfo, logger);
            } else if(superName.equals("com/google/protobuf/GeneratedMessageV3") && AgentConfig.protobufEnabled) {
                return new ProtoBufClassAdapter(classVisitor, classInfo, logger);
            } else if(superName.equals("android/os/Handler")) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                HandlerAdapter handlerAdapter = new HandlerAdapter(contextAdapter, classInfo, logger);
                return new HookAdapter(handlerAdapter, classInfo, logger);
            } else if(superName.equals("com/tencent/smtt/sdk/WebView") && AgentConfig.webViewEnabled) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                return new TbsWebViewAdapter(contextAdapter, classInfo, logger);
            } else if(superName.equals("android/webkit/WebView") && AgentConfig.webViewEnabled) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                return new WebViewClassVisitor(contextAdapter, classInfo, logger);
            } else if(tradeClientClasses.contains(className) && AgentConfig.javaClientEnabled) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                TradeClassVisitor tradeAdapter = new TradeClassVisitor(contextAdapter, classInfo, logger);
                return new HookAdapter(tradeAdapter, classInfo,  logger);
            } else if ("com/facebook/react/ReactRootView".equals(className)) {
                ContextClassAdapter contextAdapter = new ContextClassAdapter(classVisitor, classInfo, logger);
                ReactRootViewAdapter reactRootViewAdapter = new ReactRootViewAdapter(contextAdapter, classInfo, logger);
                return new HookAdapter(reactRootViewAdapter, classInfo, logger);
            }
            // Every instrumentable class that matched no branch lands here, and unlike the
            // branches above ContextClassAdapter sits outside HookAdapter.
            HookAdapter hookAdapter = new HookAdapter(classVisitor, classInfo, logger);
            return new ContextClassAdapter(hookAdapter, classInfo, logger);
        }
        // Null tells both callers to leave the class unchanged.
        return null;
    }


}
