package com.sytetix.protocol.util;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.logging.Logger;

/**
 * Utility class for reflection
 */
public class ReflectionUtil {

    private static Logger log = Logger.getLogger(ReflectionUtil.class.getName());


    /**
     * Update fields on an object with any values from an identical object of the same type; any
     * default values (zero for numbers, null for objects, false for booleans) will leave the
     * original field in tact
     */
    public static <T> void overlay(T orig, T mods) {
        applyUpdate(orig, mods, false);
    }

    /**
     * Overwrite fields on an object with any values from an identical object of the same type; any
     * default values (zero for numbers, null for objects, false for booleans) WILL overwrite the
     * original field
     */
    public static <T> void overwrite(T orig, T mods) {
        applyUpdate(orig, mods, true);
    }

    /**
     * Update fields on an object with any values from a similar or identical object.
     * Will use overwrite or, if not, overlay behavior (see overwrite and overlay)
     */
    public static <T> void applyUpdate(T orig, T mods, boolean overwrite) {
        applyUpdate(orig, mods, overwrite, null);
    }

    /**
     * Update fields on an object with any values from an extender (or identical) object.
     * Will use overwrite or, if not, overlay behavior (see overwrite and overlay)
     *
     * The fourth parameter (optional) indicates the ancestor prototype (or this same class) to
     * apply iteration on; if given, only its getters are used, and nothing is done when mods
     * is not an instance of it.
     */
    public static <T> void applyUpdate(T orig, T mods, boolean overwrite, Class<?> ancestor) {

        // Only public methods are considered, including inherited ones.
        Method methods[];

        if (ancestor != null) {
            // Returns without changes when mods is not an instance of ancestor. With no ancestor,
            // a null mods throws NullPointerException.
            if (!ancestor.isInstance(mods)) return;
            methods = ancestor.getMethods();
        }
        else {
            methods = mods.getClass().getMethods();
        }


        for (Method m : methods) {

            // Going to copy over possible getters not methods with other purposes
            Method setter = getSetter(m);
            // A method is copied only when a public setter exists whose single parameter type
            // equals the getter's return type exactly.
            if (setter == null) {
                continue;
            }

            // A getter or setter that throws stops the update with an exception. A null value is
            // skipped in overlay mode; in overwrite mode null is passed to the setter.
            final Object retVal = invokeMethod(m, mods);
            Class retType = m.getReturnType();
            if (overwrite || isGetterReturnValueValidSetterArg(retVal, retType)) {
                invokeMethod(setter, orig, retVal);
            }
        }
    }

    /**
     * Access errors and exceptions thrown by the target are rethrown as unchecked exceptions with
     * the method name. Argument mismatches are rethrown with the method name.
     */
    public static Object invokeMethod(Method method, Object target, Object... args) {
        try {
            return method.invoke(target, args);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException("On method " + method.getDeclaringClass() + "#" + method.getName()
                    + ", " + e.getMessage(), e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException("On method " + method.getDeclaringClass() + "#" + method.getName()
                    + ", " + e.getCause(), e.getCause());
        }
        catch (IllegalArgumentException e) {
            throw new IllegalArgumentException("On method " + method.getDeclaringClass() + "#" + method.getName()
                    + ", " + e.getMessage(), e);
        }
    }


    /**
     * Returns null when no public method matches. Parameter types must match exactly, with no
     * boxing.
     */
    public static Method getMethod(Class<?> containingClass, String methodName, Class<?>... unboxedParams) {
        Method method = null;
        try {
            method = containingClass.getMethod(methodName, unboxedParams);
        }
        catch (NoSuchMethodException e) { }
        return method;
    }

    public static Method getSetter(Method instanceGetter) {
        String setterName = getSetterName(instanceGetter);
        if (setterName != null) {
            // The setter is looked up from the getter's declaring class, so a setter declared only
            // in a subclass is not found.
            return getMethod(instanceGetter.getDeclaringClass(), setterName, instanceGetter.getReturnType());
        }
        else {
            return null;
        }
    }

    public static String getSetterName(Method getterMethod) {
        String name = getterMethod.getName();

        String setterName = null;
        // Any name starting with "get" qualifies, even "get" alone, which maps to "set".
        if (name.startsWith("get") && !name.equals("getClass")) {
            setterName = "set" + name.substring(3);
        }
        else if (name.startsWith("is")) {
            if (getterMethod.getReturnType().equals(boolean.class) ||
                    getterMethod.getReturnType().equals(Boolean.class)) {
                setterName = "set" + name.substring(2);
            }
        }

        return setterName;
    }

    /**
     * Return true if passed in instance value can be providing as valid arg to passed in setter type
     * i.e. non-null as null is default for all object types, and zero-values for primitives
     * @param retVal
     * @param retType
     */
    public static boolean isGetterReturnValueValidSetterArg(final Object retVal, Class<?> retType) {
        // Special treatment for primitive types so we don't set defaults in alternate object
        return retVal != null &&
                (!retType.isPrimitive() ||
                        (retType.equals(boolean.class) && (Boolean) retVal == true) ||
                        (retType.equals(char.class) && ((Character) retVal).charValue() != '\0') ||
                        (retType.equals(short.class) && ((Short) retVal).shortValue() != 0) ||
                        (retType.equals(long.class) && ((Long) retVal).longValue() != 0) ||
                        (retType.equals(byte.class) && ((Byte) retVal).byteValue() != 0) ||
                        (retType.equals(int.class) && ((Integer) retVal).intValue() != 0) ||
                        (retType.equals(float.class) && ((Float) retVal).floatValue() != 0) ||
                        (retType.equals(double.class) && ((Double) retVal).doubleValue() != 0)
                );
    }


    /**
     * Instantiate an object at runtime, uses generic type to avoid need for cast after return
     * @param resultType
     * @param classCanonicalName
     * @param <T>
     */
    @SuppressWarnings("unchecked")
    public static <T > T instantiate(Class<T> resultType, String classCanonicalName) {
        try {
            // resultType is not checked. A mismatch surfaces as a ClassCastException where the
            // caller assigns the result. The class needs an accessible no-arg constructor.
            return (T) Class.forName(classCanonicalName).getDeclaredConstructor().newInstance();
        }
        catch (ClassNotFoundException e) {
            throw new RuntimeException("Unable to instantiate " + classCanonicalName, e);
        }
        catch (NoSuchMethodException e) {
            throw new RuntimeException("Unable to instantiate " + classCanonicalName, e);
        }
        catch (IllegalAccessException e) {
            throw new RuntimeException("Unable to instantiate " + classCanonicalName, e);
        }
        catch (InvocationTargetException e) {
            throw new RuntimeException("Unable to instantiate " + classCanonicalName, e);
        }
        catch (InstantiationException e) {
            throw new RuntimeException("Unable to instantiate " + classCanonicalName, e);
        }
    }

}
