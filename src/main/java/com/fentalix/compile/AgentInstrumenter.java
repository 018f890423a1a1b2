/*
 * Rewrites compiled class bytes by passing each class through ASM twice. A ClassAnalyzer pass
 * fills a ClassInfo that later supplies the class name, supertypes, interfaces and annotations. A
 * second pass sends the class into a ClassWriter through a chain of adapters that wrapWithAdapters
 * picks by comparing those values against the static lists here and the AgentConfig switches. The
 * bytes are returned only when some adapter marked the ClassInfo done, and readAndInstrument falls
 * back to the input bytes otherwise. All instances share one static logger, set by the
 * constructor.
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
import java.net.URL;
import java.security.CodeSource;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import org.objectweb.asm.ClassVisitor;

public class AgentInstrumenter
{
	public static final String agentVersion = AgentConfig.getVersion();
	/**
	 * Internal (slash-separated) name compared to the class name in wrapWithAdapters; the matching
	 * class gets only ClassRewriterAdapter, whatever its annotations or the AgentConfig switches
	 * say.
	 */
	public static final String agentClassName = "com/openrum/sdk/agent/Agent";
	/**
	 * Direct superclass names that make isApplicationClass true; a class reaches the application
	 * chain only by extending one of these exactly or by having the name in
	 * AgentConfig.applicationClassName.
	 */
	public static final ArrayList<String> applicationBaseClasses = new ArrayList<String>(
			Arrays.asList(
					"android/app/Application",
					"android/support/multidex/MultiDexApplication",
					"com/alipay/mobile/quinox/LauncherApplication",
                    "androidx/multidex/MultiDexApplication",
                    "io/flutter/app/FlutterApplication"
					));

	/**
	 * Direct superclass names that make isActivity true; fragment types are listed too, so
	 * fragment subclasses take the activity branch. An indirect subclass, such as one extending an
	 * app's own base activity, does not match and needs the activity white list.
	 */
	public static final ArrayList<String> activityClasses = new ArrayList<String>(
			Arrays.asList(
					"android/app/Activity",
					"android/app/Fragment",
					"android/accounts/AccountAuthenticatorActivity",
					"android/app/ActivityGroup",
					"android/app/TabActivity",
					"android/app/AliasActivity",
					"android/app/ExpandableListActivity",
					"android/app/ListActivity",
					"android/app/LauncherActivity",
					"android/preference/PreferenceActivity",
					"android/app/NativeActivity",
					"android/support/v4/app/FragmentActivity",
					"android/support/v4/app/Fragment",
					"android/support/v4/app/DialogFragment",
					"android/support/v4/app/ListFragment",
					"android/support/v7/app/ActionBarActivity",
					"android/support/v7/app/AppCompatActivity",
					"android/support/v7/app/AppCompatDialogFragment",
					"org/apache/cordova/CordovaActivity",
					"com/qihoo360/replugin/loader/a/PluginAppCompatActivity",
					"com/qihoo360/replugin/loader/a/PluginFragmentActivity",
					"com/alipay/mobile/framework/app/ui/BaseFragmentActivity",
					"com/alipay/mobile/framework/app/ui/BaseActivity",
					"androidx/appcompat/app/AppCompatActivity",
                    "androidx/appcompat/app/AppCompatDialogFragment",
                    "androidx/fragment/app/ListFragment",
                    "androidx/fragment/app/Fragment",
                    "androidx/fragment/app/FragmentActivity",
                    "androidx/fragment/app/DialogFragment",
                    "com/facebook/react/ReactActivity",
                    "io/flutter/embedding/android/FlutterActivity"
			));

	/**
	 * Interface names in binary form with '$' for nested types; a class that directly implements
	 * any of them counts as a listener in wrapWithAdapters.
	 */
	public static final ArrayList<String> listenerClasses =new ArrayList<String>(
			Arrays.asList(
					"android/support/v4/view/ViewPager$OnPageChangeListener",
					"android/widget/AdapterView$OnItemClickListener",
					"android/widget/AdapterView$OnItemSelectedListener",
					"android/view/View$OnClickListener",
					"android/support/v7/widget/Toolbar$OnMenuItemClickListener",
					"android/view/MenuItem$OnMenuItemClickListener",
                    "androidx/viewpager/widget/ViewPager$OnPageChangeListener",
                    "androidx/appcompat/widget/Toolbar$OnMenuItemClickListener"
			));

	/**
	 * Exact class names, not superclasses, that get TradeClassVisitor when
	 * AgentConfig.javaClientEnabled is set.
	 */
	public static final ArrayList<String> javaClientClasses = new ArrayList<String>(
			Arrays.asList(
					"javaclient/TradeClient",
					"javaclient/MsgClient",
					"javaclient/BSClient",
					"javaclient/Callback",
					"javaclient/TradeCallback"
					)
			);


	/**
	 * Returns the shared list itself, so entries a caller adds change what isActivity accepts.
	 */
	public static ArrayList<String> getActivityClasses() {
		return activityClasses;
	}

	/**
	 * Shared by every static method here; each new instance replaces it, and it stays null until
	 * the first instance is built.
	 */
	public static AbstractLogger logger = null;

	public AgentInstrumenter(AbstractLogger logger)
	{
		AgentInstrumenter.logger = logger;
	}

	/**
	 * Tests the direct superclass name for exact equality with each entry. A null name is logged
	 * through the static logger and gives false on the first pass of the loop.
	 */
	public static boolean isActivity(String superName) {
		for (String activity : activityClasses) {
			if (superName == null) {
				logger.warn("the name of packageName is null");
				return false;
			}
			if (superName.equals(activity)) return true;
		}
		return false;
	}

	/**
	 * Same exact-match test as isActivity, against applicationBaseClasses:
	 * 'android/app/Application' matches, but a class whose direct superclass is an app's own
	 * Application subclass does not.
	 */
	public static boolean isApplicationClass(String superName)
	{
		for (String appClass : applicationBaseClasses) {
			if (superName == null) {
				logger.warn("the name of packageName is null");
				return false;
			}
			if (superName.equals(appClass)) return true;
		}
		return false;
	}

	/**
	 * Builds the white list from SDKConfig.properties in the directory holding the code source of
	 * BytecodeHooker, which is the jar's folder when run from a jar. The white_list value is split
	 * on ';', each piece is trimmed, blanks are dropped and dots become slashes: 'com.a.Main;
	 * com.b.Home;' gives [com/a/Main, com/b/Home]. Without a ';' the whole trimmed value is one
	 * entry. If the file is absent, the system property form is used instead.
	 */
	public static ArrayList<String> loadWhiteList(){
		ArrayList<String> temp = new ArrayList<String>();
		try {
			CodeSource cs = BytecodeHooker.class.getProtectionDomain().getCodeSource();
			URL url=cs.getLocation();
			// toURI decodes escapes such as %20, so a location with spaces still maps to a real
			// file path.
			String path = url.toURI().getPath().toString();
			File file = new File(path);
			String dir = file.getParent();
			String config = dir + File.separator + "SDKConfig.properties";
			File propertyFile = new File(config);
			if(propertyFile.exists()){
				try {
					InputStream in = new BufferedInputStream(new FileInputStream(propertyFile));
					Properties p = new Properties();
					p.load(in);
					in.close();
					if (p.containsKey("white_list")) {
						String propertyTemp = p.getProperty("white_list").trim();
						if(propertyTemp.contains(";")){
						  String[] propertyArray = propertyTemp.split(";");
							for(String s : propertyArray){
								s = s.trim();
								if(s.length() > 0){
									temp.add(s.replace(".","/"));
								}
							}
						}else{
							temp.add(propertyTemp.replace(".","/"));
						}
					}
				}catch (FileNotFoundException e) {
					e.printStackTrace();
				}catch (IOException e) {
					e.printStackTrace();
				}
			}else{
				temp = loadWhiteListFromProperty();
			}

		}catch (Exception e) {
			// Any failure, such as a null code source or a malformed URI, is printed and the
			// entries gathered so far are returned, so the result can be empty but is never null.
			e.printStackTrace();
		}
		return temp;
	}
	/**
	 * Reads the same list from a system property. Pieces are split on ';' and trimmed as in the
	 * file form, but any piece containing '#' is dropped, so '#com.a.X;com.b.Y' yields only
	 * com/b/Y. A value without ';' is taken untrimmed and is dropped whole if it contains '#'. An
	 * unset property gives an empty list.
	 */
	public static ArrayList<String> loadWhiteListFromProperty(){
		ArrayList<String> temp = new ArrayList<String>();
		String propertyTemp = System.getProperty("bonree_white_list");
		String[] propertyArray = null;
		if(propertyTemp != null){
			if(propertyTemp.contains(";")) {
				propertyArray = propertyTemp.split(";");
				for (String s : propertyArray) {
					s = s.trim();
					if (s.length() > 0 && !s.contains("#")) {
						temp.add(s.replace(".", "/"));
					}
				}
			} else if(!propertyTemp.contains("#")){
				temp.add(propertyTemp.replace(".", "/"));
			}

		}
		return temp;
	}

	/**
	 * Returns the rewritten bytes, or null when parsing or rewriting throws or when no adapter
	 * marked the class done; unlike readAndInstrument, it never falls back to the input.
	 */
	public byte[] instrument(byte[] bytes)
	{
		try {
			ClassReader  reader =	new ClassReader(bytes, 0, bytes.length);
			// The writer's flags and the read flags 7 go straight to
			// doInstrument; 7 only reaches the first pass.
			return doInstrument(reader, new ClassWriter(reader, ClassWriter.COMPUTE_MAXS), 7);
		} catch (Throwable e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * Builds a chain for a class already analysed into classInfo. The ClassVisitorAdapter, named
	 * after the class, sits next to the given visitor, and the adapters from wrapWithAdapters wrap
	 * around it, so they see each event before it does.
	 */
	public ClassVisitor createClassVisitor(ClassInfo classInfo, ClassVisitor classVisitor)
  {
		ClassVisitorAdapter adapter = new ClassVisitorAdapter(Opcodes.ASM9, classVisitor, classInfo.getClassName());
		return wrapWithAdapters(adapter, classInfo);
  }

	/**
	 * Reads the whole stream into memory in 1024-byte chunks and tries instrumentBytes. The
	 * original bytes come back when the result is null, when it is 4 bytes or shorter, or when
	 * instrumenting throws, which is only logged at debug level. Null is returned only when
	 * reading itself fails. The stream is left open for the caller to close.
	 */
	public byte[] readAndInstrument(InputStream inputStream)
	{
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();

			byte[] data;
			byte[] buffer = new byte[1024];

			int i;
			while (-1 != (i = inputStream.read(buffer)))
				out.write(buffer, 0, i);

			out.flush();

			data = out.toByteArray();

			try {
				byte[] instrumented = instrumentBytes(data);
				if (instrumented == null) {
					return data;
				}
				// A class file needs more than its 4-byte magic number, so a result that short is
				// not used and the input is returned instead.
				if (instrumented.length > 4) {
					return instrumented;
				}
			} catch (Throwable t) {
				logger.debug("visit err :" + t);
			}
			return data;
		} catch (Throwable e) {
			logger.error("read stream :", e);
		}
		return null;
	}

	/**
	 * Overridable step between instrument and instrumentClass; the base version only forwards, so
	 * a subclass can change the passes without touching instrument.
	 */
	public byte[] doInstrument(ClassReader reader,ClassWriter writer, int flags) throws IOException {

		return instrumentClass(reader, writer, flags);
	}

	/**
	 * Analyses with ClassReader.SKIP_CODE, so the first pass sees declarations and annotations but
	 * no method bodies; the rewriting pass still reads full code.
	 */
	public final byte[] instrumentBytes(byte[] bytes)
	{
		ClassReader reader =	new ClassReader(bytes, 0, bytes.length);

		return instrumentClass(reader, new ClassWriter(reader, ClassWriter.COMPUTE_MAXS), ClassReader.SKIP_CODE);
	}

	/**
	 * Calls reader.accept twice on the same reader. Analysis must come first because
	 * wrapWithAdapters reads the supertype, interfaces, name and annotations from classInfo. A
	 * class that no adapter marks done yields null even though writer holds a full copy.
	 */
	public final byte[] instrumentClass(ClassReader reader,ClassWriter writer,int flags) {
		ClassInfo classInfo = new ClassInfo(ClassInfoFactory.getDefault());
		reader.accept(new ClassAnalyzer(classInfo, logger), flags );
		// Passing writer to wrapWithAdapters makes it the innermost visitor, so every adapter's
		// output ends up in its bytes.
		reader.accept(wrapWithAdapters(writer, classInfo), ClassReader.SKIP_FRAMES);

		return classInfo.isDone() ? writer.toByteArray() : null;
	}

	/**
	 * Tests the class name, the direct superclass and the direct interfaces in a fixed order, and
	 * the first matching branch wins. Each new adapter wraps the one before it, so the one created
	 * last receives ASM events first and passes them inward toward classVisitor. In the
	 * application branch, for example, InstrumentedAppClassVisitor sees each event first, then
	 * MethodTracingAdapter, then ContextClassAdapter. An instrumentable, unannotated class that
	 * matches no branch still gets MethodTracingAdapter and ContextClassAdapter.
	 */
	public final ClassVisitor wrapWithAdapters(ClassVisitor classVisitor, ClassInfo classInfo)
	{

		String superName = classInfo.getSuperType();
		String[] superInterfaces=classInfo.getInterfaces();
		String className=classInfo.getClassName();
		boolean isListener=false;

		// Only interfaces declared directly on this class count; one inherited through a
		// superclass or super-interface does not make it a listener.
		for(String target:superInterfaces){
			if(listenerClasses.contains(target)) {
				isListener = true;
				break;
			}
		}


		// List form of the interfaces, used only for the contains checks in the web view client
		// branches below.
		List<String> interfaceList = null;
		if(superInterfaces.length == 0){
			interfaceList = new ArrayList<String>();
		} else{
			interfaceList = new ArrayList<String>(Arrays.asList(superInterfaces));
		}

		//直接写入到 com/openrum/sdk/agent/Agent
		if (agentClassName.equals(className)) {
			// This test runs before the annotation test, so the agent class is rewritten even if
			// it already carries the instrumented annotation.
			classVisitor = new ClassRewriterAdapter(classVisitor, classInfo, logger);
		} //已带 Instrumented 标记或不需要埋点的类跳过
		else if ((!classInfo.hasAnnotation(AgentAnnotations.INSTRUMENTED_DESC)) && (AgentConfig.isInstrumentable(className, classInfo.getSuperTypes() ))) {
            // application基类 例如application activity基类 例如activity 一些listener基类 例如 onclick
			if (isApplicationClass(superName)) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				if (AgentConfig.applicationEnabled) {
					classVisitor = new InstrumentedAppClassVisitor(classVisitor, classInfo, logger);
				}
			}else if (isActivity(superName)) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				if (AgentConfig.activityEnabled) {
					classVisitor = new FragmentAdapter(classVisitor, classInfo, logger,true);
				}
				if(isListener && AgentConfig.clickEnabled) {
					classVisitor = new ListenerMethodVisitor(classVisitor, classInfo, logger);
				}
			}else if((AgentConfig.activityWhiteList).contains(className)){
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				if (AgentConfig.activityEnabled) {
					classVisitor = new FragmentAdapter(classVisitor, classInfo, logger,true);
				}
				if(isListener && AgentConfig.clickEnabled) {
					classVisitor = new ListenerMethodVisitor(classVisitor, classInfo, logger);
				}
			}else if ((AgentConfig.applicationClassName).equals(className)) {
				classVisitor =  new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				if (AgentConfig.applicationEnabled) {
					classVisitor = new InstrumentedAppClassVisitor(classVisitor, classInfo, logger);
				}
				if(isListener && AgentConfig.clickEnabled) {
					classVisitor = new ListenerMethodVisitor(classVisitor, classInfo, logger);
				}
			} else if(isListener){
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				if (AgentConfig.clickEnabled) {
					classVisitor = new EventHookClassAdapter(classVisitor, classInfo, logger);
				}
			} else if (AgentConfig.clickEnabled && (className.equals("android/support/v4/view/ViewPager") || className.equals("androidx/viewpager/widget/ViewPager"))){
			    classVisitor = new ContextClassAdapter(classVisitor,classInfo,logger);
			    classVisitor = new ViewPagerHookVisitor(classVisitor,classInfo,logger);
            } else if (AgentConfig.webViewEnabled && superName.equals("android/webkit/WebViewClient")) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				if (AgentConfig.webViewEnabled) {
					classVisitor = new WebViewClientAdapter(classVisitor, classInfo, logger);
				}
			} else if (superName.equals("android/webkit/WebChromeClient") && AgentConfig.webViewEnabled) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				if (AgentConfig.webViewEnabled) {
					classVisitor = new WebChromeClientAdapter(classVisitor, classInfo, logger);
				}
			} else if(superName.equals("com/uc/webview/export/WebChromeClient") && AgentConfig.webViewEnabled) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				classVisitor =	new UcWebViewClassVisitor(classVisitor, classInfo, logger);
			} else if(superName.equals("com/uc/webview/export/WebViewClient") && AgentConfig.webViewEnabled) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				classVisitor = new UcViewClientAdapter(classVisitor, classInfo, logger);
			}else if( (superName.equals("com/alipay/mobile/nebula/webview/APWebViewClient") || interfaceList.contains("com/alipay/mobile/nebula/webview/APWebViewClient"))&& AgentConfig.webViewEnabled) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				classVisitor = new WebViewHookVisitor(classVisitor, classInfo, logger);
			}else if( (superName.equals("com/alipay/mobile/nebula/webview/APWebChromeClient") || interfaceList.contains("com/alipay/mobile/nebula/webview/APWebChromeClient"))&& AgentConfig.webViewEnabled) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				classVisitor = new NebulaWebChromeClientVisitor(classVisitor, classInfo, logger);
			} else if (superName.equals("com/tencent/smtt/sdk/WebChromeClient") && AgentConfig.webViewEnabled) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				classVisitor = new WebChromeClientRewriter(classVisitor, classInfo, logger);
			} else if (superName.equals("com/tencent/smtt/sdk/WebViewClient") && AgentConfig.webViewEnabled) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				classVisitor = new TbsWebViewClientAdapter(classVisitor, classInfo, logger);
			} else if (superName.equals("org/xwalk/core/XWalkResourceClient") && AgentConfig.webViewEnabled) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				classVisitor = new XWalkViewClientInstrumenter(classVisitor, classInfo, logger);
			} else if (superName.equals("com/google/protobuf/GeneratedMessageV3")
					&& AgentConfig.protobufEnabled) {
				// Protobuf message subclasses get only ProtoBufClassAdapter, with neither
				// ContextClassAdapter nor MethodTracingAdapter.
				classVisitor = new ProtoBufClassAdapter(classVisitor, classInfo, logger);
			} else if(superName.equals("android/os/Handler")){
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new HandlerAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
			} else if(superName.equals("com/tencent/smtt/sdk/WebView") && AgentConfig.webViewEnabled) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new TbsWebViewAdapter(classVisitor, classInfo, logger);
			}else if(superName.equals("android/webkit/WebView")  && AgentConfig.webViewEnabled) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new WebViewClassVisitorAlt(classVisitor, classInfo, logger);
			}
			else if (javaClientClasses.contains(className) && AgentConfig.javaClientEnabled) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new TradeClassVisitor(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
			}
			else if ("com/facebook/react/ReactRootView".equals(className)) {
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
				classVisitor = new ReactRootViewAdapter(classVisitor, classInfo, logger);
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
			}
			else {
				// Default for instrumentable classes. The order is reversed from the other
				// branches, so ContextClassAdapter is outermost and sees events before
				// MethodTracingAdapter.
				classVisitor = new MethodTracingAdapter(classVisitor, classInfo, logger);
				classVisitor = new ContextClassAdapter(classVisitor, classInfo, logger);
			}
		}

		// For an annotated or non-instrumentable class the given visitor is returned as is, so the
		// second pass copies the class unchanged.
		return classVisitor;
	}
}
