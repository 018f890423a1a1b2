package com.fentalix;

import com.fentalix.compile.AgentConfig;

import org.junit.Before;
import org.junit.Test;
import org.objectweb.asm.AnnotationVisitor;
import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.ClassWriter;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.ClassNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import static com.fentalix.Classes.*;
import static org.junit.Assert.*;

/** The branches of AgentInstrumenter.wrapWithAdapters, through ReWriter.createVisitor as a host drives it. */
public class InstrumenterChainTest {
    @Before
    public void reset() {
        ReWriter.agentmain(null, new HashMap());
    }

    static byte[] viaVisitor(byte[] bytes) {
        return viaVisitor(bytes, ClassWriter.COMPUTE_MAXS);
    }

    /** What a host does: its own reader and writer, the chain in between. */
    static byte[] viaVisitor(byte[] bytes, int writerFlags) {
        ClassReader reader = new ClassReader(bytes);
        final List<String> annotations = new ArrayList<>();
        reader.accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public AnnotationVisitor visitAnnotation(String descriptor, boolean visible) {
                annotations.add(descriptor);
                return null;
            }
        }, ClassReader.SKIP_CODE);
        ClassWriter writer = new ClassWriter(reader, writerFlags);
        ClassVisitor chain = (ClassVisitor) ReWriter.createVisitor(writer, reader.getClassName(), reader.getSuperName(),
                reader.getInterfaces(), annotations.toArray(new String[0]));
        reader.accept(chain, ClassReader.SKIP_FRAMES);
        return writer.toByteArray();
    }

    private static ClassNode rewritten(String name, String superName, String[] interfaces, String... methods) throws Exception {
        return verified(viaVisitor(make(name, superName, interfaces, methods)));
    }

    @Test
    public void agentClassIsStamped() throws Exception {
        ClassNode node = rewritten("com/openrum/sdk/agent/Agent", "java/lang/Object", null, "start()V");
        AnnotationNode stamp = node.visibleAnnotations.get(0);
        assertEquals("Lcom/openrum/sdk/agent/engine/external/ClassRewriter;", stamp.desc);
        assertEquals(Arrays.asList("version", AgentConfig.getVersion(), "activity", true, "click", true,
                "webview", true), stamp.values);
    }

    @Test
    public void applicationActivityFragmentAndListeners() throws Exception {
        ClassNode node = rewritten("com/app/App", "android/app/Application", null, "attachBaseContext(Landroid/content/Context;)V");
        assertCalls(node, "attachBaseContext", "AppStateInfo.attachBaseContextBegin", "AppStateInfo.attachBaseContextEnd");
        assertCalls(node, "onCreate", "AppStateInfo.onCreateAppBegin", "AppStateInfo.onCreateAppEnd");
        assertTrue(tagged(node, INSTRUMENTED));

        node = rewritten("com/app/Main", "androidx/appcompat/app/AppCompatActivity",
                new String[] {"android/widget/AdapterView$OnItemSelectedListener"},
                "onCreate(Landroid/os/Bundle;)V", "onStop()V", "onItemSelected(Landroid/widget/AdapterView;Landroid/view/View;IJ)V");
        assertCalls(node, "onCreate", "ActivityInfo.startTraceActivity", "ActivityInfo.endTraceActivity");
        assertCalls(node, "onStop", "ActivityInfo.stopActivity");
        assertCalls(node, "onResume", "ActivityInfo.resumeActivity", "ActivityInfo.endResumeTrace");
        assertCalls(node, "onItemSelected", "MethodInfo.onItemSelectedEnter", "MethodInfo.onItemSelectedEnd");
        assertTrue(tagged(node, INSTRUMENTED));

        node = rewritten("com/app/Page", "android/support/v4/app/Fragment", null, "onResume()V",
                "onCreateView(Landroid/view/LayoutInflater;Landroid/view/ViewGroup;Landroid/os/Bundle;)Landroid/view/View;");
        for (String method : new String[] {"onResume", "onPause", "onCreateView", "setUserVisibleHint", "onHiddenChanged"}) {
            assertFalse(method, calls(node, method).isEmpty());
        }

        node = rewritten("com/app/Menu", "java/lang/Object", new String[] {"android/view/MenuItem$OnMenuItemClickListener"},
                "onMenuItemClick(Landroid/view/MenuItem;)Z");
        assertCalls(node, "onMenuItemClick", "MethodInfo.onMenuItemClickEnter", "MethodInfo.onMenuItemClickEnd");
        assertTrue(tagged(node, INSTRUMENTED));
    }

    @Test
    public void webClientsGetTheirHooks() throws Exception {
        ClassNode node = rewritten("com/app/X5Client", "com/tencent/smtt/sdk/WebViewClient", null,
                "onPageFinished(Lcom/tencent/smtt/sdk/WebView;Ljava/lang/String;)V");
        assertCalls(node, "onPageFinished", "X5WebViewInstrumentation.webViewPageFinished");
        assertCalls(node, "onReceivedSslError", "X5WebViewInstrumentation.onReceivedSslError");
        assertTrue(tagged(node, INSTRUMENTED));
        node = rewritten("com/app/X5Chrome", "com/tencent/smtt/sdk/WebChromeClient", null);
        assertCalls(node, "onProgressChanged", "X5WebViewInstrumentation.setProgressChanged");
        node = rewritten("com/app/UcChrome", "com/uc/webview/export/WebChromeClient", null,
                "onJsPrompt(Lcom/uc/webview/export/WebView;Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;Lcom/uc/webview/export/JsPromptResult;)Z");
        assertCalls(node, "onProgressChanged", "UCWebViewInstrumentation.setProgressChanged");
        assertCalls(node, "onJsPrompt", "UCWebViewInstrumentation.setJsPrompt");
        node = rewritten("com/app/ApChrome", "com/alipay/mobile/nebula/webview/APWebChromeClient", null);
        assertCalls(node, "onProgressChanged", "UCWebViewInstrumentation.setProgressChanged");
        node = rewritten("com/app/Xwalk", "org/xwalk/core/XWalkResourceClient", null);
        assertFalse(calls(node, "onProgressChanged").isEmpty());
        assertTrue(tagged(node, INSTRUMENTED));
    }

    @Test
    public void addedCallbacksCallSuperWithinTheirLimits() throws Exception {
        for (String superName : new String[] {"android/webkit/WebViewClient", "com/tencent/smtt/sdk/WebViewClient",
                "com/alipay/mobile/nebula/webview/APWebViewClient", "com/alipay/mobile/nebula/webview/APWebChromeClient",
                "org/xwalk/core/XWalkResourceClient", "androidx/fragment/app/Fragment"}) {
            // a host writer that keeps the limits each added method declares
            ClassNode node = verified(viaVisitor(make("com/app/Added", superName, null), 0));
            assertFalse(superName, node.methods.isEmpty());
            assertCallsSuper(node, superName);
        }
    }

    @Test
    public void taggedClassIsLeftAlone() throws Exception {
        byte[] once = viaVisitor(make("com/app/Task", "java/lang/Object", null, "run()V"));
        assertTrue(tagged(verified(once), INSTRUMENTED));
        assertArrayEquals(once, viaVisitor(once));
    }

    @Test
    public void webViewCallsGoThroughTheAgent() throws Exception {
        ClassWriter cw = new ClassWriter(ClassWriter.COMPUTE_MAXS);
        cw.visit(Opcodes.V1_8, Opcodes.ACC_PUBLIC, "com/app/Web", null, "android/webkit/WebView", null);
        MethodVisitor mv = cw.visitMethod(Opcodes.ACC_PUBLIC, "init", "(Landroid/webkit/WebViewClient;)V", null, null);
        mv.visitCode();
        mv.visitVarInsn(Opcodes.ALOAD, 0);
        mv.visitVarInsn(Opcodes.ALOAD, 1);
        mv.visitMethodInsn(Opcodes.INVOKEVIRTUAL, "android/webkit/WebView", "setWebViewClient", "(Landroid/webkit/WebViewClient;)V", false);
        mv.visitInsn(Opcodes.RETURN);
        mv.visitMaxs(0, 0);
        cw.visitEnd();
        ClassNode node = verified(viaVisitor(cw.toByteArray()));
        assertCalls(node, "init", "WebViewInstrumentation.setsetWebViewClient");
        assertTrue(tagged(node, INSTRUMENTED));
    }
}
