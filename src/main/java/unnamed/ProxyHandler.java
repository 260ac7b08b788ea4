package unnamed;

/**
 * Forwards every proxied call to the adapter. It invokes the same-named method taken from the
 * interface as the adapter's class loader sees it.
 */
public final class ProxyHandler implements java.lang.reflect.InvocationHandler {
    public final WebViewFactoryAdapter target;

    public ProxyHandler(WebViewFactoryAdapter adapter) {
        this.target = adapter;
    }

    @Override // java.lang.reflect.InvocationHandler
    public final java.lang.Object invoke(java.lang.Object proxy, java.lang.reflect.Method method, java.lang.Object[] args) throws java.lang.Throwable {
        java.lang.ClassLoader loader = WebViewFactoryAdapter.class.getClassLoader();
        try {
            // The interface is reloaded through the adapter's loader, so the invoked method
            // belongs to a class the adapter actually implements.
            java.lang.Class<?> clazz = java.lang.Class.forName(method.getDeclaringClass().getName(), true, loader);
            // getDeclaredMethod finds only methods declared on that interface itself, not
            // inherited ones.
            java.lang.reflect.Method m = clazz.getDeclaredMethod(method.getName(), method.getParameterTypes());
            return m.invoke(target, args);
        } catch (java.lang.reflect.InvocationTargetException e) {
            // Unwraps the exception so callers see the adapter's own exception.
            throw e.getTargetException();
        } catch (java.lang.ReflectiveOperationException e2) {
            throw new java.lang.RuntimeException("Reflection failed for method " + method, e2);
        }
    }
}
