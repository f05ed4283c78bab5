/*
 * Checks JSCode's exact output for a base class and a subclass: constructor functions, prototypes
 * built with State.mixin, comma-joined member functions and a static assignment.
 */
package net.sf.jalnefen.generator;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class JSCodeTest {

    @Test
    public void generatesConstructorPrototypeMixinAndStatics() {
        JSCode code = new JSCode();
        code.addClass("Base", "");
        code.addClass("Door", "Base", "a", "this.a=a;")
            .addFunction("open", "x,y", "return x;")
            .addFunction("close")
            .addStaticMember("KIND", "'door'");

        // Door's constructor calls Base.apply(this,arguments) before its own body, and its
        // prototype mixes into new Base(). close, given no parameters, gets an empty parameter
        // list and body.
        assertEquals("function Base (){\n\n}\n"
                + "\nBase.prototype=State.mixin({},{\n\n});\n"
                + "function Door (a){\nBase.apply(this,arguments);\nthis.a=a;\n}\n"
                + "\nDoor.prototype=State.mixin(new Base(),{\n"
                + "open: function (x,y){\nreturn x;\n}\n"
                + ",close: function (){\n\n}\n"
                + "\n});\n"
                + "Door.KIND='door';\n", code.generateCode());
    }
}
