package com.fentalix;

import com.fentalix.compile.AgentConfig;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.FieldNode;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import static com.fentalix.Classes.*;
import static org.junit.Assert.*;

/** Each branch of AgentTransformer.createVisitorChain, through ReWriter.visitClassBytes. */
public class TransformerChainTest {
    private static final String VIEW = "android/view/View";

    @Before
    public void reset() {
        System.clearProperty("bonree_white_list");
        ReWriter.agentmain(null, new HashMap());
    }

    @After
    public void clear() {
        AgentConfig.applicationClassName = "";
    }

    private static ClassNode rewritten(String name, String superName, String[] interfaces, String... methods) throws Exception {
        byte[] out = rewrite(make(name, superName, interfaces, methods), name);
        return verified(out);
    }

    @Test
    public void agentClassIsStamped() throws Exception {
        ReWriter.agentmain(null, bundleOf(ReWriter.COMPILE_EXCLUDE, new String[] {"click"}));
        ClassNode node = rewritten("com/openrum/sdk/agent/Agent", "java/lang/Object", null, "start()V");
        AnnotationNode stamp = node.visibleAnnotations.get(0);
        assertEquals("Lcom/openrum/sdk/agent/engine/external/ClassRewriter;", stamp.desc);
        assertEquals(Arrays.asList("version", AgentConfig.getVersion(), "activity", true, "click", false,
                "webview", true), stamp.values);
    }

    @Test
    public void applicationGetsStartHooks() throws Exception {
        ClassNode node = rewritten("com/app/App", "android/app/Application", null, "onCreate()V");
        assertCalls(node, "onCreate", "AppStateInfo.onCreateAppBegin", "AppStateInfo.onCreateAppEnd");
        assertCalls(node, "attachBaseContext", "AppStateInfo.attachBaseContextBegin", "AppStateInfo.attachBaseContextEnd");
        assertTrue(tagged(node, INSTRUMENTED));
        // the configured Application class, whatever its super class, and a listener too
        AgentConfig.applicationClassName = "com/app/OwnApp";
        node = rewritten("com/app/OwnApp", "com/app/Base", new String[] {"android/view/View$OnClickListener"},
                "onClick(Landroid/view/View;)V");
        assertCalls(node, "onCreate", "AppStateInfo.onCreateAppBegin", "AppStateInfo.onCreateAppEnd");
        assertCalls(node, "onClick", "MethodInfo.onClickEventEnter", "MethodInfo.onClickEventEnd");
    }

    @Test
    public void activityAndFragmentGetLifecycleHooks() throws Exception {
        ClassNode node = rewritten("com/app/Main", "android/app/Activity", new String[] {"android/view/View$OnClickListener"},
                "onCreate(Landroid/os/Bundle;)V", "onOptionsItemSelected(Landroid/view/MenuItem;)Z", "onClick(Landroid/view/View;)V");
        assertCalls(node, "onCreate", "ActivityInfo.startTraceActivity", "ActivityInfo.endTraceActivity");
        assertCalls(node, "onStart", "ActivityInfo.onStartTrace", "ActivityInfo.endStartTrace");
        assertCalls(node, "onRestart", "ActivityInfo.onReStartTrace", "ActivityInfo.endReStartTrace");
        assertCalls(node, "onResume", "ActivityInfo.resumeActivity", "ActivityInfo.endResumeTrace");
        assertCalls(node, "onPause", "ActivityInfo.pauseActivity", "ActivityInfo.endPauseActivity");
        assertCalls(node, "onStop", "ActivityInfo.stopActivity");
        assertCalls(node, "finish", "ActivityInfo.finishActivity");
        assertCalls(node, "onOptionsItemSelected", "MethodInfo.onOptionsItemSelectedEnter", "MethodInfo.onOptionsItemSelectedEnd");
        assertCalls(node, "onClick", "MethodInfo.onClickEventEnter", "MethodInfo.onClickEventEnd");
        assertTrue(tagged(node, INSTRUMENTED));

        node = rewritten("com/app/Page", "androidx/fragment/app/Fragment", null,
                "onCreateView(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;");
        assertFalse(calls(node, "onCreateView").isEmpty());
        for (String method : new String[] {"onResume", "onPause", "setUserVisibleHint", "onHiddenChanged"}) {
            assertFalse(method, calls(node, method).isEmpty());
        }
    }

    @Test
    public void whiteListedActivityIsInstrumented() throws Exception {
        System.setProperty("bonree_white_list", "com.app.Base;com.app.Screen;com.app.Sealed;com.app.Leaf");
        ReWriter.agentmain(null, new HashMap());
        rewritten("com/app/Base", "android/app/Activity", null, "onCreate(Landroid/os/Bundle;)V");
        ClassNode node = rewritten("com/app/Screen", "com/app/Base", null, "onResume()V");
        assertCalls(node, "onResume", "ActivityInfo.resumeActivity", "ActivityInfo.endResumeTrace");
        assertTrue(tagged(node, INSTRUMENTED));
        // a final onCreate of the super class, visited before, is not overridden
        rewritten("com/app/Sealed", "android/app/Activity", null, "final onCreate(Landroid/os/Bundle;)V");
        node = rewritten("com/app/Leaf", "com/app/Sealed", null, "onResume()V");
        assertCalls(node, "onResume", "ActivityInfo.resumeActivity");
        assertTrue(calls(node, "onCreate").isEmpty());
    }

    @Test
    public void listenersAndViewPagerGetEventHooks() throws Exception {
        ClassNode node = rewritten("com/app/Listener", "java/lang/Object",
                new String[] {"android/widget/AdapterView$OnItemClickListener", "androidx/viewpager/widget/ViewPager$OnPageChangeListener"},
                "onItemClick(Landroid/widget/AdapterView;Landroid/view/View;IJ)V", "onPageSelected(I)V", "onPageScrollStateChanged(I)V");
        assertCalls(node, "onItemClick", "MethodInfo.onItemClickEnter", "MethodInfo.onItemClickEnd");
        assertCalls(node, "onPageSelected", "MethodInfo.onPageSelectedEnter", "MethodInfo.onPageSelectedEnd");
        assertCalls(node, "onPageScrollStateChanged", "MethodInfo.onPageScrollStateChanged");
        assertTrue(tagged(node, INSTRUMENTED));

        node = rewritten("androidx/viewpager/widget/ViewPager", "android/view/ViewGroup", null,
                "dispatchOnPageSelected(I)V", "dispatchOnScrollStateChanged(I)V");
        assertCalls(node, "dispatchOnPageSelected", "MethodInfo.onPageSelectedEnter", "MethodInfo.onPageSelectedEnd");
        assertCalls(node, "dispatchOnScrollStateChanged", "MethodInfo.onPageScrollStateChanged");
    }

    @Test
    public void androidWebClientsGetWebHooks() throws Exception {
        ClassNode node = rewritten("com/app/Client", "android/webkit/WebViewClient", null,
                "onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V");
        assertCalls(node, "onPageFinished", "WebViewInstrumentation.webViewPageFinished");
        assertCalls(node, "onReceivedSslError", "WebViewInstrumentation.onReceivedSslError");
        assertEquals(2, calls(node, "onReceivedError").size());
        assertCalls(node, "onReceivedHttpError", "WebViewInstrumentation.onReceivedHttpError");
        assertTrue(tagged(node, INSTRUMENTED));

        node = rewritten("com/app/Chrome", "android/webkit/WebChromeClient", null,
                "onJsPrompt(Landroid/webkit/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Landroid/webkit/JsPromptResult;)Z");
        assertCalls(node, "onProgressChanged", "WebViewInstrumentation.setProgressChanged");
        assertCalls(node, "onJsPrompt", "WebViewInstrumentation.setJsPrompt");
    }

    @Test
    public void otherWebClientsGetTheirHooks() throws Exception {
        ClassNode node = rewritten("com/app/UcChrome", "com/uc/webview/export/WebChromeClient", null,
                "onJsPrompt(Lcom/uc/webview/export/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/uc/webview/export/JsPromptResult;)Z");
        assertCalls(node, "onProgressChanged", "UCWebViewInstrumentation.setProgressChanged");
        assertCalls(node, "onJsPrompt", "UCWebViewInstrumentation.setJsPrompt");
        node = rewritten("com/app/UcClient", "com/uc/webview/export/WebViewClient", null);
        assertFalse(calls(node, "onPageFinished").isEmpty());
        node = rewritten("com/app/ApClient", "com/alipay/mobile/nebula/webview/APWebViewClient", null,
                "onReceivedError(Lcom/alipay/mobile/nebula/webview/APWebView;Landroid/webkit/WebResourceRequest;Landroid/webkit/WebResourceError;)V");
        assertCalls(node, "onPageFinished", "UCWebViewInstrumentation.webViewPageFinished");
        assertEquals(2, calls(node, "onReceivedError").size());
        node = rewritten("com/app/ApChrome", "java/lang/Object", new String[] {"com/alipay/mobile/nebula/webview/APWebChromeClient"},
                "onJsPrompt(Lcom/alipay/mobile/nebula/webview/APWebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Landroid/webkit/JsPromptResult;)Z");
        assertCalls(node, "onProgressChanged", "UCWebViewInstrumentation.setProgressChanged");
        assertCalls(node, "onJsPrompt", "UCWebViewInstrumentation.setJsPrompt");
        node = rewritten("com/app/X5Chrome", "com/tencent/smtt/sdk/WebChromeClient", null);
        assertCalls(node, "onProgressChanged", "X5WebViewInstrumentation.setProgressChanged");
        node = rewritten("com/app/X5Client", "com/tencent/smtt/sdk/WebViewClient", null);
        assertCalls(node, "onPageFinished", "X5WebViewInstrumentation.webViewPageFinished");
        node = rewritten("com/app/XwalkUi", "org/xwalk/core/XWalkUIClient", null);
        assertFalse(calls(node, "onPageLoadStarted").isEmpty());
        assertTrue(tagged(node, INSTRUMENTED));
    }

    @Test
    public void addedCallbacksCallSuperWithinTheirLimits() throws Exception {
        ReWriter.agentmain(null, bundleOf(ReWriter.WRITER_FLAG, "0"));
        for (String superName : new String[] {"android/webkit/WebViewClient", "com/tencent/smtt/sdk/WebViewClient",
                "com/alipay/mobile/nebula/webview/APWebViewClient", "com/alipay/mobile/nebula/webview/APWebChromeClient",
                "androidx/fragment/app/Fragment"}) {
            ClassNode node = rewritten("com/app/Added", superName, null);
            assertFalse(superName, node.methods.isEmpty());
            assertCallsSuper(node, superName);
        }
    }

    @Test
    public void webViewCallsGoThroughTheAgent() throws Exception {
        for (String superName : new String[] {"android/webkit/WebView", "com/tencent/smtt/sdk/WebView"}) {
            ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
            cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/app/Web", null, superName, null);
            MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "init", "(Landroid/webkit/WebView;Landroid/webkit/WebViewClient;)V", null, null);
            mv.visitCode();
            mv.visitVarInsn(Opcodes.ALOAD, 1);
            mv.visitVarInsn(Opcodes.ALOAD, 2);
            mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "android/webkit/WebView", "setWebViewClient", "(Landroid/webkit/WebViewClient;)V", false);
            mv.visitInsn(Opcodes.RETURN);
            mv.visitMaxs(0, 0);
            cw.visitEnd();
            ClassNode node = verified(rewrite(cw.toByteArray(), "com/app/Web"));
            assertTrue(superName, tagged(node, INSTRUMENTED));
            if (superName.equals("android/webkit/WebView")) {
                assertCalls(node, "init", "WebViewInstrumentation.setsetWebViewClient");
            } else {
                assertFalse(calls(node, "loadUrl").isEmpty());
            }
        }
    }

    @Test
    public void protobufHandlerTradeAndReactGetTheirHooks() throws Exception {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/app/Msg", null, "com/google/protobuf/GeneratedMessageV3", null);
        cw.visitField(Opcodes.ACC_PUBLIC | Opcodes.ACC_STATIC, "PARSER", "Lcom/google/protobuf/Parser;", null, null).visitEnd();
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_STATIC, "<clinit>", "()V", null, null);
        mv.visitCode();
        mv.visitInsn(Opcodes.ACONST_NULL);
        mv.visitFieldInsn(Opcodes.PUTSTATIC, "com/app/Msg", "PARSER", "Lcom/google/protobuf/Parser;");
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        cw.visitEnd();
        ClassNode node = verified(rewrite(cw.toByteArray(), "com/app/Msg"));
        boolean real = false;
        for (FieldNode field : node.fields) {
            real |= field.name.equals("PARSER_REAL");
        }
        assertTrue(real);
        assertCalls(node, "toByteArray", "ProtoBufInstrumentation.toByteArrayEnter", "ProtoBufInstrumentation.toByteArrayExit");

        node = rewritten("com/app/H", "android/os/Handler", null, "handleMessage(Landroid/os/Message;)V");
        assertCalls(node, "handleMessage", "AsynchronousInstrumentation.handlerMessageBegin", "AsynchronousInstrumentation.handlerMessageEnd");
        node = rewritten("javaclient/TradeClient", "java/lang/Object", null, "CtrlNotify(II)I",
                "Request(Ljavaclient/TradeHeader;[BI)V", "SetConnect([Ljavaclient/ConnectItem;I)V", "DataNotify(J)V", "Start()V", "Stop()V");
        assertCalls(node, "CtrlNotify", "TradeInstrumentation.CtrlNotify");
        assertEquals(Arrays.asList("TradeInstrumentation.Request", "TradeInstrumentation.RequestEnd"), calls(node, "Request"));
        assertEquals(Arrays.asList("TradeInstrumentation.SetConnect", "TradeInstrumentation.SetConnectEnd"), calls(node, "SetConnect"));
        assertCalls(node, "DataNotify", "TradeInstrumentation.DataNotify");
        assertCalls(node, "Start", "TradeInstrumentation.StartEnd");
        assertCalls(node, "Stop", "TradeInstrumentation.StopEnd");
        node = rewritten("com/facebook/react/ReactRootView", "android/widget/FrameLayout", null, "runApplication()V", "onViewAdded(Landroid/view/View;)V");
        assertCalls(node, "runApplication", "ReactNativeInstrumentation.runApplicationBegin", "ReactNativeInstrumentation.runApplicationEnd");
        assertCalls(node, "onViewAdded", "ReactNativeInstrumentation.onViewAddedBegin", "ReactNativeInstrumentation.onViewAddedEnd");
        assertTrue(tagged(node, INSTRUMENTED));
    }

    @Test
    public void switchesTurnTheirBranchesOff() throws Exception {
        ReWriter.agentmain(null, bundleOf(ReWriter.COMPILE_EXCLUDE, new String[] {"webview", "activity", "click", "application"}));
        String[][] classes = {
            {"com/app/Client", "android/webkit/WebViewClient", "onPageFinished(Landroid/webkit/WebView;Ljava/lang/String;)V"},
            {"com/app/Main", "android/app/Activity", "onCreate(Landroid/os/Bundle;)V"},
            {"com/app/App", "android/app/Application", "onCreate()V"},
        };
        for (String[] c : classes) {
            byte[] input = make(c[0], c[1], null, c[2]);
            assertArrayEquals(c[0], input, rewrite(input, c[0]));
        }
        byte[] listener = make("com/app/L", "java/lang/Object", new String[] {"android/view/View$OnClickListener"}, "onClick(Landroid/view/View;)V");
        assertArrayEquals(listener, rewrite(listener, "com/app/L"));
    }

    private static Map bundleOf(Object key, Object value) {
        Map bundle = new HashMap();
        bundle.put(key, value);
        return bundle;
    }
}
