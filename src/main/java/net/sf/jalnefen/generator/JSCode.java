package net.sf.jalnefen.generator;

import java.util.ArrayList;

/**
 * Class for generating JavaScript code.
 */

class JSCode {
    
    private ArrayList<JSClass> jsClasses;

    /**
	 * JSCode constructor.
	 */

    public JSCode() {
        this.jsClasses = new ArrayList<JSClass>();
    }

    /**
	 * Add class.
	 * 
	 * @param name
	 * @param baseClass
	 */

    public JSClass addClass(String name, String baseClass) {
        // Goes through the four-argument form, which calls addParams, so the new class's function
        // list is ready for addFunction.
        return addClass(name, baseClass, "", "");
    }

    /**
	 * Add class with parameter list
	 * 
	 * @param name
	 * @param baseClass
	 * @param paramList
	 */

    public JSClass addClass(String name, String baseClass, String paramList) {
        return addClass(name, baseClass, paramList, "");
    }

    /**
	 * Add class with parameter list and code block
	 * 
	 * @param name
	 * @param baseClass
	 * @param paramList
	 * @param code
	 */
    public JSClass addClass(String name, String baseClass, String paramList, String code) {
        JSClass jsClass = new JSClass();
        jsClass.setName(name);
        jsClass.setBaseClass(baseClass);
        jsClass.addParams(paramList);
        jsClass.addConstructorCode(code);
        this.jsClasses.add(jsClass);
        
        return jsClass;
    }
    
    public JSClass getCurrentClass()
    {
    	// Last added class; throws IndexOutOfBoundsException if there is none.
    	return this.jsClasses.get(this.jsClasses.size() - 1);
    }

    public String generateCode() {
    	String result="";
    	// Classes are emitted in the order added. A base class added first has its prototype set
    	// before a subclass builds its own with new Base().
    	for (JSClass jsClass: jsClasses) {
    		result+=jsClass.generateCode();
    	}
    	return result;
    }
}
