/* Stand-in for the platform's local method caller: runs a portable method call by reflection. */
package com.peldelia.ext.system.method;

import com.allavan.system.method.IPortableInput;
import com.allavan.system.method.IPortableResult;
import com.allavan.system.method.PortableResult;

import java.lang.invoke.MethodType;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

public class LocalMethodCaller implements IMethodCaller {

	private static final LocalMethodCaller INSTANCE = new LocalMethodCaller();

	private volatile ClassLoader loader;

	public static LocalMethodCaller getInstance() {
		return INSTANCE;
	}

	/** The loader of the target classes; unset, the thread's context loader. */
	public void setLoader(ClassLoader loader) {
		this.loader = loader;
	}

	/** Never throws: a failure, or what the target method threw, becomes the result's exception. */
	public IPortableResult call(IPortableInput input) {
		PortableResult result = new PortableResult();
		try {
			Object[] args = input.getArgs() == null ? new Object[0] : input.getArgs();
			Class<?> type = Class.forName(input.getTargetName(), true, loader());
			Method method = findMethod(type, input.getMethodName(), args);
			Object target = Modifier.isStatic(method.getModifiers()) ? null : type.getConstructor().newInstance();
			result.setResult(method.invoke(target, args));
		} catch (InvocationTargetException e) {
			result.setException(e.getTargetException());
		} catch (Throwable e) {
			result.setException(e);
		}
		return result;
	}

	private ClassLoader loader() {
		ClassLoader l = loader;
		if (l == null) {
			l = Thread.currentThread().getContextClassLoader();
		}
		return l != null ? l : LocalMethodCaller.class.getClassLoader();
	}

	// the public method of that name and argument count whose parameters take the arguments
	private static Method findMethod(Class<?> type, String name, Object[] args) throws NoSuchMethodException {
		for (Method m : type.getMethods()) {
			if (m.getName().equals(name) && m.getParameterTypes().length == args.length && accepts(m.getParameterTypes(), args)) {
				return m;
			}
		}
		throw new NoSuchMethodException(type.getName() + "." + name + " with " + args.length + " argument(s)");
	}

	private static boolean accepts(Class<?>[] types, Object[] args) {
		for (int i = 0; i < types.length; i++) {
			if (args[i] == null ? types[i].isPrimitive() : !wrap(types[i]).isInstance(args[i])) {
				return false;
			}
		}
		return true;
	}

	private static Class<?> wrap(Class<?> t) {
		return MethodType.methodType(t).wrap().returnType();
	}
}
