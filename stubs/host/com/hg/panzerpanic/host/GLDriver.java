// Stands in for the GPU driver's GL object (GL10, and GL11 as Android's also is) that the GL
// thread hands to the renderer: every call is accepted, glGenTextures/glGenBuffers hand out
// fresh names, glGetError reports GL_NO_ERROR (0), other queries answer 0, false or "".
package com.hg.panzerpanic.host;

import java.lang.reflect.Array;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.IntBuffer;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL11;

public final class GLDriver implements InvocationHandler {
	private int lastName;

	/** A new GL object, as a new GL context gives, with its own names. */
	public static GL10 create() {
		return (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
				new Class<?>[] {GL10.class, GL11.class}, new GLDriver());
	}

	@Override
	public synchronized Object invoke(Object proxy, Method method, Object[] args) {
		switch (method.getName()) {
			case "glGenTextures":
			case "glGenBuffers":
				int n = (Integer) args[0];
				for (int i = 0; i < n; i++) {
					if (args[1] instanceof int[]) {
						((int[]) args[1])[(Integer) args[2] + i] = ++lastName;
					} else {
						IntBuffer names = (IntBuffer) args[1];
						names.put(names.position() + i, ++lastName);
					}
				}
				return null;
			case "toString":
				return "GL stand-in";
			case "hashCode":
				return System.identityHashCode(proxy);
			case "equals":
				return proxy == args[0];
			// Void queries such as glGetIntegerv write nothing here; a real driver fills the
			// array.
			default:
				Class<?> type = method.getReturnType();
				if (type == String.class) return "";
				if (type.isPrimitive() && type != void.class) return Array.get(Array.newInstance(type, 1), 0);
				return null;
		}
	}
}
