/* Stand-in for the Kingdee Cosmic platform class kd.bos.servicehelper.DispatchServiceHelper: calls a micro-service of
   another app. Here the call stays in process: the service is looked up in a registry and its method invoked.
   Registry: every class-path resource "kd-dispatch-services.properties" (all of them, merged; a later file does not
   replace a key an earlier one set), one line per service:
       <appId>.<serviceName>=<fully qualified class name>
   e.g. "eb.MemberQuoteService=kd.epm.eb.business.quote.MemberQuoteServiceImpl". The cloud id is not part of the key.
   The service object is taken from a public static getInstance() when the class has one, else made with its public
   no-argument constructor (once, then reused). The public method of that name whose parameter count and types fit the
   arguments is invoked and its result returned; an exception thrown by the service reaches the caller unchanged. */
package kd.bos.servicehelper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.exception.ErrorCode;
import kd.bos.exception.KDException;

public class DispatchServiceHelper {

    public static final String REGISTRY_RESOURCE = "kd-dispatch-services.properties";

    private static final Map<String, Object> SERVICES = new ConcurrentHashMap<>();
    private static volatile Properties registry;

    private DispatchServiceHelper() {
    }

    public static Object invokeBizService(String cloudId, String appId, String serviceName, String methodName, Object... args) {
        Object service = getService(appId, serviceName);
        Object[] callArgs = args == null ? new Object[0] : args;
        Method method = findMethod(service.getClass(), methodName, callArgs);
        if (method == null) {
            throw new KDException(new ErrorCode("dispatch.noMethod", "Service %s.%s has no public method %s taking %s arguments"),
                    appId, serviceName, methodName, callArgs.length);
        }
        try {
            return method.invoke(service, callArgs);
        } catch (InvocationTargetException e) {
            Throwable cause = e.getCause();
            if (cause instanceof RuntimeException) {
                throw (RuntimeException) cause;
            }
            if (cause instanceof Error) {
                throw (Error) cause;
            }
            throw new KDException(cause, new ErrorCode("dispatch.failed", "Service %s.%s.%s failed: %s"),
                    appId, serviceName, methodName, String.valueOf(cause));
        } catch (IllegalAccessException e) {
            throw new KDException(e, new ErrorCode("dispatch.failed", "Service %s.%s.%s failed: %s"),
                    appId, serviceName, methodName, String.valueOf(e));
        }
    }

    private static Object getService(String appId, String serviceName) {
        String key = appId + "." + serviceName;
        Object service = SERVICES.get(key);
        if (service != null) {
            return service;
        }
        String className = loadRegistry().getProperty(key);
        if (className == null) {
            throw new KDException(new ErrorCode("dispatch.noService", "No service %s registered in %s"), key, REGISTRY_RESOURCE);
        }
        service = create(className.trim());
        Object prev = SERVICES.putIfAbsent(key, service);
        return prev == null ? service : prev;
    }

    private static Object create(String className) {
        try {
            ClassLoader cl = Thread.currentThread().getContextClassLoader();
            Class<?> cls = Class.forName(className, true, cl == null ? DispatchServiceHelper.class.getClassLoader() : cl);
            try {
                Method getInstance = cls.getMethod("getInstance");
                if (Modifier.isStatic(getInstance.getModifiers()) && getInstance.getParameterCount() == 0) {
                    return getInstance.invoke(null);
                }
            } catch (NoSuchMethodException ignore) {
                // no singleton accessor: use the constructor
            }
            return cls.getConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new KDException(e, new ErrorCode("dispatch.noService", "Service class %s cannot be made: %s"), className,
                    String.valueOf(e));
        }
    }

    private static Properties loadRegistry() {
        Properties p = registry;
        if (p != null) {
            return p;
        }
        synchronized (DispatchServiceHelper.class) {
            if (registry != null) {
                return registry;
            }
            p = new Properties();
            try {
                ClassLoader cl = Thread.currentThread().getContextClassLoader();
                if (cl == null) {
                    cl = DispatchServiceHelper.class.getClassLoader();
                }
                Enumeration<URL> urls = cl.getResources(REGISTRY_RESOURCE);
                while (urls.hasMoreElements()) {
                    Properties one = new Properties();
                    try (InputStream in = urls.nextElement().openStream()) {
                        one.load(in);
                    }
                    for (String name : one.stringPropertyNames()) {
                        if (!p.containsKey(name)) {
                            p.setProperty(name, one.getProperty(name));
                        }
                    }
                }
            } catch (IOException e) {
                throw new KDException(e, new ErrorCode("dispatch.registry", "Cannot read %s: %s"), REGISTRY_RESOURCE,
                        String.valueOf(e));
            }
            registry = p;
            return p;
        }
    }

    /** The public method of that name whose parameters fit the arguments best (exact classes first). */
    private static Method findMethod(Class<?> cls, String name, Object[] args) {
        Method best = null;
        int bestScore = -1;
        for (Method m : cls.getMethods()) {
            if (!m.getName().equals(name) || m.getParameterCount() != args.length) {
                continue;
            }
            int score = 0;
            Class<?>[] types = m.getParameterTypes();
            boolean fits = true;
            for (int i = 0; i < types.length && fits; i++) {
                Class<?> t = box(types[i]);
                if (args[i] == null) {
                    fits = !types[i].isPrimitive();
                } else if (t == args[i].getClass()) {
                    score += 2;
                } else if (t.isInstance(args[i])) {
                    score += 1;
                } else {
                    fits = false;
                }
            }
            if (fits && score > bestScore) {
                best = m;
                bestScore = score;
            }
        }
        return best;
    }

    private static Class<?> box(Class<?> t) {
        if (!t.isPrimitive()) {
            return t;
        }
        if (t == int.class) {
            return Integer.class;
        }
        if (t == long.class) {
            return Long.class;
        }
        if (t == boolean.class) {
            return Boolean.class;
        }
        if (t == double.class) {
            return Double.class;
        }
        if (t == float.class) {
            return Float.class;
        }
        if (t == short.class) {
            return Short.class;
        }
        if (t == byte.class) {
            return Byte.class;
        }
        return Character.class;
    }
}
