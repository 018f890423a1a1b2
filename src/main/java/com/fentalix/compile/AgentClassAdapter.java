/*
 * Passes a class through an ASM visitor chain and stamps it with a rewriter marker annotation.
 * visit records the class and super names, and visitAnnotation drops any rewriter or instrumented
 * marker that is already on the class. visitEnd then writes a fresh rewriter annotation carrying
 * the agent version and the activity, click and webview flags from AgentConfig. It marks the
 * ClassInfo done before passing the end event on.
 */
package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class AgentClassAdapter extends ClassVisitor
{
	public final String simpleName = getClass().getSimpleName();
	public ClassInfo classInfo;
	public AbstractLogger logger;
	public String className;
	public String superName;
	public final String CLINIT_NAME = "<clinit>";
	public final String HAP_MARKER = "IS_HAP";
	
	public AgentClassAdapter(ClassVisitor cv, ClassInfo classInfo, AbstractLogger logger)
	{
		super(Opcodes.ASM9, cv);
		this.classInfo = classInfo;
		this.logger = logger;
	}

	@Override
	public void visit(int version, int access, String name, String signature, String superName, String interfaces[])
	{
		className = name;
		this.superName = superName;
		super.visit(version, access, name, signature, superName, interfaces);
	}

	// Existing agent marker annotations are dropped; they are written again when the class ends.
	@Override
	public AnnotationVisitor visitAnnotation(String desc, boolean visible)
	{
		AnnotationVisitor annotation = null;
		// With no next visitor, null is returned. Both marker descriptors also return null, which
		// makes ASM skip that annotation, so only the copy written in visitEnd survives.
		if(cv != null)
			if(AgentAnnotations.REWRITER_DESC.equals(desc) || AgentAnnotations.INSTRUMENTED_DESC.equals(desc))
				return annotation;
			else
				annotation = cv.visitAnnotation(desc, visible);
		return annotation;
	}

	@Override
	public void visitEnd()
	{
		// Calls cv directly so this marker is written, instead of going through this class's own
		// visitAnnotation, which drops it.
		AnnotationVisitor annotation = cv.visitAnnotation(AgentAnnotations.REWRITER_DESC, true);
		annotation.visit("version", AgentConfig.getVersion());
		annotation.visit("activity", Boolean.valueOf(AgentConfig.activityEnabled));
		annotation.visit("click", Boolean.valueOf(AgentConfig.clickEnabled));
		annotation.visit("webview", Boolean.valueOf(AgentConfig.webViewEnabled));
		annotation.visitEnd();
		// The class is marked done only after the marker has been written, and before the end
		// event reaches the next visitor.
		classInfo.markDone();
		super.visitEnd();
	}
}
