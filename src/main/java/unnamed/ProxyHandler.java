/*
 * Forwards each call on a dynamic proxy to the wrapped WebViewFactoryAdapter. The method is looked
 * up by name and parameter types on the interface, which is loaded again through the adapter's
 * class loader.
 */
package unnamed;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public final class ProxyHandler implements InvocationHandler {
    public final WebViewFactoryAdapter target;

    public ProxyHandler(WebViewFactoryAdapter adapter) {
        this.target = adapter;
    }

    @Override // InvocationHandler
    public final Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
        ClassLoader loader = WebViewFactoryAdapter.class.getClassLoader();
        try {
            // The declaring type is resolved by name through the adapter's loader, so the lookup
            // uses that loader's copy of the type.
            Class<?> clazz = Class.forName(method.getDeclaringClass().getName(), true, loader);
            Method m = clazz.getDeclaredMethod(method.getName(), method.getParameterTypes());
            return m.invoke(target, args);
        } catch (InvocationTargetException e) {
            // The adapter's own exception reaches the caller unwrapped.
            throw e.getTargetException();
        } catch (ReflectiveOperationException e2) {
            // Failures in lookup or access become one RuntimeException that names the method.
            throw new RuntimeException("Reflection failed for method " + method, e2);
        }
    }
}
