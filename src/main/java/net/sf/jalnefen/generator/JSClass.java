package net.sf.jalnefen.generator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Class for generating JavaScript classes.
 */
class JSClass {
    private String name;
    private String baseClass;
    private String argumentList;
    private String constructorCode = "";

    /**
     * Null until addParams runs; addFunction, getCurrentFunction and generateCode all need it set
     * first.
     */
    private ArrayList<JSFunction> functionList;
    private HashMap<String, String> staticMembers = new HashMap<String, String>();
    
    /**
	 * JSClass constructor.
	 */

    public JSClass() {
    	this.argumentList="";
        staticMembers = new HashMap<String, String>();
    }

    /**
	 * Set name of class.
	 * 
	 * @param name
	 */

    public void setName(String name) {
        this.name = name;
    }

    /**
	 * Set base (super) class.
	 * 
	 * @param baseClass
	 */

    public void setBaseClass(String baseClass) {
        this.baseClass = baseClass;
    }

    /**
	 * Add formal parameters. Also starts a new, empty function list.
	 * 
	 * @param paramList
	 */

    public JSClass addParams(String paramList) {
    	// Appends with a comma to a non-empty list: "a" then "b,c" gives "a,b,c".
    	if ((this.argumentList!=null)&&(this.argumentList.length()>=1)){
    		this.argumentList+=","+paramList;
    	} else {
    		this.argumentList = paramList;
    	}
        // Every call replaces the function list, so functions added before a later addParams are
        // dropped.
        this.functionList = new ArrayList<JSFunction>();
        return this;
    }

    /**
	 * Add code to constructor.
	 * 
	 * @param code
	 */
    public JSClass addConstructorCode(String code) {
        this.constructorCode += code;
        return this;
    }

    /**
	 * Set function list.
	 * 
	 * @param fnList
	 */
    public void setFunctionList(ArrayList<JSFunction> fnList) {
        this.functionList = fnList;
    }

    /**
	 * Add function.
	 * 
	 * @param name
	 */
    public JSClass addFunction(String name) {
        return addFunction(name, "");
    }

    /**
	 * Add function with parameters.
	 * 
	 * @param name
	 * @param paramList
	 */
    public JSClass addFunction(String name, String paramList) {
        return addFunction(name, paramList, "");
    }

    /**
	 * Add function with parameters and code block.
	 * 
	 * @param name
	 * @param paramList
	 * @param code
	 */
    public JSClass addFunction(String name, String paramList, String code) {
        JSFunction function = new JSFunction();
        function.setName(name);
        function.setArgumentList(paramList);
        function.addCode(code);
        this.functionList.add(function);
        return this;
    }
    
    /**
	 * Add static member.
	 * 
	 * @param name
	 * @param value
	 */

    public JSClass addStaticMember(String name, String value)
    {
    	staticMembers.put(name,value);
    	return this;
    }
    
    public JSFunction getCurrentFunction()
    {
    	// Returns the most recently added function; an empty list throws
    	// IndexOutOfBoundsException.
    	return this.functionList.get(this.functionList.size() - 1);
    }

    public String getBaseClass()
    {
    	return this.baseClass;
    }

    public String generateCode() {
    	// Constructor
        String classStr = "function " + name + " ("+argumentList+"){\n";
        if (this.baseClass != null && this.baseClass.length() > 0) {
            // The base constructor runs on the new object with the same arguments. A null or empty
            // baseClass means no base.
            classStr += baseClass+".apply(this,arguments);\n";
        }
    	classStr += constructorCode;
    	classStr+="\n}\n";
    	// Class
    	
    	classStr+="\n"+name+".prototype=State.mixin("; //prepare for inheritorship
    	if (this.baseClass != null && this.baseClass.length() > 0) {
            classStr += "new "+baseClass+"()"; //mixin of base for inheritorship
        } else {
            classStr += "{}";
        }
    	classStr+=",{\n"; //mixin of object for class
        String sep="";
        for (JSFunction function: functionList) {
            classStr += sep + function.generateCode() + "\n";
            sep = ",";
        }
        classStr += "\n});\n";
        // HashMap order, not insertion order, decides the order of the static assignments, each
        // emitted as Name.key=value.
        for (Map.Entry<String,String> entry : staticMembers.entrySet()) {
	        String name=entry.getKey();
	        String value=entry.getValue();
	        classStr+=this.name+"."+name+"="+value+";\n";
        }             	
        return classStr;
    }
}
