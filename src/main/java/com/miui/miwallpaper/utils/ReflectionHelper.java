package com.miui.miwallpaper.utils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;

/**
 * Reaches constructors and methods that the SDK hides, declared on the class given.
 */
public class ReflectionHelper {

    public static <T> T newInstance(Class<T> clazz, Class<?>[] parameterTypes, Object... args)
            throws ReflectiveOperationException {
        Constructor<T> constructor = clazz.getDeclaredConstructor(parameterTypes);
        constructor.setAccessible(true);
        return constructor.newInstance(args);
    }

    /**
     * Calls the method that clazz itself declares on target (null for a static method) and
     * returns its result.
     */
    public static Object invoke(Class<?> clazz, Object target, String methodName,
            Class<?>[] parameterTypes, Object... args) throws ReflectiveOperationException {
        Method method = clazz.getDeclaredMethod(methodName, parameterTypes);
        method.setAccessible(true);
        return method.invoke(target, args);
    }
}
