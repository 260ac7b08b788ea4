package unnamed;

import java.lang.reflect.Method;

public abstract class ThrowableReflection {
    public static final Method addSuppressedMethod;

    static {
        Method[] allMethods = Throwable.class.getMethods();

        int allMethodsCount = allMethods.length;
        int index = 0;
        Method throwableReflection = null;
        // Find addSuppressed(Throwable)
        while (index < allMethodsCount) {
            Method method = allMethods[index];
            if (VpnHelper.safeEquals(method.getName(), "addSuppressed")) {
                final Class<?>[] parameterTypes = method.getParameterTypes();
                Object parameterType = null;
                // Methods with any other parameter count leave parameterType null and are skipped.
                if (parameterTypes.length == 1) {
                    parameterType = parameterTypes[0];
                }
                if (VpnHelper.safeEquals(parameterType, Throwable.class)) {
                    throwableReflection = method;
                    break;
                }
            }
            index += 1;
        }
        // Stays null when no match was found, so every caller must check it before invoking.
        addSuppressedMethod = throwableReflection;
    }
}
