// Stand-in for the host platform's ZK execution, in which the host calls clients from ZK events.
package com.fenterix.clerk.web;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import org.zkoss.zk.ui.Desktop;
import org.zkoss.zk.ui.Execution;
import org.zkoss.zk.ui.WebApp;
import org.zkoss.zk.ui.sys.ExecutionsCtrl;

public final class HostExecution {

    private HostExecution() {
    }

    /** Makes a minimal execution on the web app current for this thread. */
    public static void enter(WebApp webApp) {
        Object[] holder = new Object[2];
        Desktop desktop = proxy(Desktop.class, (p, m, a) -> switch (m.getName()) {
            case "getWebApp" -> webApp;
            case "getExecution" -> holder[0];
            default -> fallback(p, m, a);
        });
        Execution execution = proxy(Execution.class, (p, m, a) ->
                "getDesktop".equals(m.getName()) ? desktop : fallback(p, m, a));
        holder[0] = execution;
        ExecutionsCtrl.setCurrent(execution);
    }

    /** Clears the current execution of this thread. */
    public static void leave() {
        ExecutionsCtrl.setCurrent(null);
    }

    /** A web app whose "pico" attribute is the given container. */
    public static WebApp webApp(Object pico) {
        return proxy(WebApp.class, (p, m, a) ->
                "getAttribute".equals(m.getName()) && a != null && a.length == 1
                        ? ("pico".equals(a[0]) ? pico : null)
                        : fallback(p, m, a));
    }

    private static <T> T proxy(Class<T> type, InvocationHandler handler) {
        return type.cast(Proxy.newProxyInstance(HostExecution.class.getClassLoader(),
                new Class<?>[] {type}, handler));
    }

    /** Object methods by identity; everything else the default value of its return type. */
    private static Object fallback(Object proxy, Method m, Object[] args) {
        switch (m.getName()) {
            case "equals":
                return args != null && args.length == 1 && proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            case "toString":
                return "HostExecution " + proxy.getClass().getInterfaces()[0].getSimpleName();
            default:
                break;
        }
        Class<?> r = m.getReturnType();
        if (!r.isPrimitive() || r == void.class) {
            return null;
        }
        if (r == boolean.class) {
            return false;
        }
        if (r == char.class) {
            return '\0';
        }
        if (r == long.class) {
            return 0L;
        }
        if (r == float.class) {
            return 0f;
        }
        if (r == double.class) {
            return 0d;
        }
        if (r == byte.class) {
            return (byte) 0;
        }
        if (r == short.class) {
            return (short) 0;
        }
        return 0;
    }
}
