package net.sf.jalnefen.generator;

/**
 * Class for generating one JavaScript function, a member of the object literal a JSClass mixes
 * into its prototype.
 */
class JSFunction {
    private String name;
    private String argumentList = "";
    private String code = "";

    /**
	 * Set name of function.
	 * 
	 * @param name
	 */
    public void setName(String name) {
        this.name = name;
    }

    /**
	 * Set formal parameters.
	 * 
	 * @param argumentList
	 */
    public void setArgumentList(String argumentList) {
        this.argumentList = argumentList;
    }

    /**
	 * Add code to function body.
	 * 
	 * @param code
	 */
    public JSFunction addCode(String code) {
        this.code += code;
        return this;
    }

    public String generateCode() {
        return name + ": function (" + argumentList + "){\n" + code + "\n}";
    }
}
