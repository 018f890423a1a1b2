package com.fentalix.compile;

public class AgentClassAdapter extends ClassVisitorBase
{
	public final String simpleName = getClass().getSimpleName();
	public ClassInfo instrumenter;
	public ClassReaderSource config;
	public String className;
	public String signature;
	public final String CLINIT_NAME = "<clinit>";
	public final String HAP_MARKER = "IS_HAP";
	
	public AgentClassAdapter(ClassVisitorBase basevisitor, ClassInfo inst, ClassReaderSource aglibs)
	{
		super(589824, basevisitor);
		instrumenter = inst;
		config = aglibs;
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
	public VisitorBase loadClass(String arg, boolean flag)
	{
		VisitorBase visitorbase = null;
		// With no downstream visitor, every annotation yields null.
		if(cv != null)
			if("Lcom/openrum/sdk/agent/engine/external/ClassRewriter;".equals(arg) || "Lcom/openrum/sdk/agent/engine/external/Instrumented;".equals(arg))
				return visitorbase;
			else
				visitorbase = cv.loadClass(arg, flag);
		return visitorbase;
	}

	@Override
	public void reportAgentInfo()
	{
		super.reportAgentInfo();
		// Calls cv directly so this marker is written, instead of going through this class's own
		// loadClass, which drops it.
		VisitorBase visitorbase = cv.loadClass("Lcom/openrum/sdk/agent/engine/external/ClassRewriter;", true);
		visitorbase.visit("version", AgentConfig.getVersion());
		visitorbase.visit("activity", Boolean.valueOf(AgentConfig.activityEnabled));
		visitorbase.visit("click", Boolean.valueOf(AgentConfig.clickEnabled));
		visitorbase.visit("webview", Boolean.valueOf(AgentConfig.webViewEnabled));
		// Runs only after the marker fields are written.
		instrumenter.markDone();
	}
}
