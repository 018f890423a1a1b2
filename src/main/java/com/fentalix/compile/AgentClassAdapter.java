package com.fentalix.compile;

import org.objectweb.asm.*;
import org.objectweb.asm.commons.*;

public class AgentClassAdapter extends ClassVisitor
{
	public final String simpleName = getClass().getSimpleName();
	public ClassInfo classInfo;
	public AbstractLogger logger;
	public String className;
	public String signature;
	public final String CLINIT_NAME = "<clinit>";
	public final String HAP_MARKER = "IS_HAP";
	
	public AgentClassAdapter(ClassVisitor basevisitor, ClassInfo classInfo, AbstractLogger logger)
	{
		super(Opcodes.ASM9, basevisitor);
		this.classInfo = classInfo;
		this.logger = logger;
	}

	@Override
	public void visit(int mask, int clsFlag, String cName, String bName, String iName, String aName[])
	{
		// Kept so later visitor callbacks can refer to the class being rewritten.
		className = cName;
		signature = iName;
		super.visit(mask, clsFlag, cName, bName, iName, aName);
	}

	// Existing agent marker annotations are dropped; they are written again when the class ends.
	@Override
	public AnnotationVisitor visitAnnotation(String arg, boolean flag)
	{
		AnnotationVisitor visitorbase = null;
		// With no downstream visitor, every annotation yields null.
		if(cv != null)
			if("Lcom/openrum/sdk/agent/engine/external/ClassRewriter;".equals(arg) || "Lcom/openrum/sdk/agent/engine/external/Instrumented;".equals(arg))
				return visitorbase;
			else
				visitorbase = cv.visitAnnotation(arg, flag);
		return visitorbase;
	}

	@Override
	public void visitEnd()
	{
		// Calls cv directly so this marker is written, instead of going through this class's own
		// loadClass, which drops it.
		AnnotationVisitor visitorbase = cv.visitAnnotation("Lcom/openrum/sdk/agent/engine/external/ClassRewriter;", true);
		visitorbase.visit("version", AgentConfig.getVersion());
		visitorbase.visit("activity", Boolean.valueOf(AgentConfig.activityEnabled));
		visitorbase.visit("click", Boolean.valueOf(AgentConfig.clickEnabled));
		visitorbase.visit("webview", Boolean.valueOf(AgentConfig.webViewEnabled));
		visitorbase.visitEnd();
		// Runs only after the marker fields are written.
		classInfo.markDone();
		super.visitEnd();
	}
}
