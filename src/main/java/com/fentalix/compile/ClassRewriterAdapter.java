package com.fentalix.compile;

/**
 * Forwards the class unchanged, except that it drops incoming ClassRewriter and Instrumented
 * annotations and then adds a fresh ClassRewriter annotation at the end.
 */
public class ClassRewriterAdapter
        extends ClassVisitorBase {
    public final String clinitName;
    public final String MARKER_FLAG;
    public final String simpleName;
    public ClassInfo postProcessor;
    public ClassReaderSource writerFactory;
    public String className;
    public String superName;

    public ClassRewriterAdapter(ClassVisitorBase nextVisitor, ClassInfo postProcessor, ClassReaderSource writerFactory) {
        super(589824, nextVisitor);
        simpleName = this.getClass().getSimpleName();
        clinitName = "<clinit>";
        MARKER_FLAG = "IS_HAP";
        this.postProcessor = postProcessor;
        this.writerFactory = writerFactory;
    }

    @Override
    public void visit(
            int version,
            int access,
            String name,
            String signature,
            String superName,
            String[] interfaces
    ) {
        className = name;
        this.superName = superName;
        super.visit(version, access, name, signature, superName, interfaces);
    }

    @Override
    public AnnotationVisitor visitAnnotation(String desc, boolean visible) {
        // Returning null for the two dropped annotations means their values are never visited or
        // written.
        AnnotationVisitor annotation = null;
        if (super.nextVisitor != null) {
            if (!("Lcom/openrum/sdk/agent/engine/external/ClassRewriter;".equals(desc)
                    || "Lcom/openrum/sdk/agent/engine/external/Instrumented;".equals(desc))) {
                annotation = super.nextVisitor.visitAnnotation(desc, visible);
            }
        }
        return annotation;
    }

    @Override
    public void visitEnd() {
        // The new annotation is requested after super.visitEnd, so nextVisitor must still accept
        // it at that point. This relies on nextVisitor being non-null, unlike visitAnnotation,
        // which checks.
        super.visitEnd();
        AnnotationVisitor annotation = super.nextVisitor.visitAnnotation("Lcom/openrum/sdk/agent/engine/external/ClassRewriter;", true);
        annotation.visit("version", AgentConfig.getVersion());
        annotation.visit("activity", AgentConfig.activityConfig);
        annotation.visit("click", AgentConfig.clickConfig);
        annotation.visit("webview", AgentConfig.webviewConfig);
        // postProcessor runs only after the annotation values have been set.
        postProcessor.onVisitEnd();
    }
}
