/*
 * Bridges calls from Lua into Java: each public static method gets a raw Lua state pointer, wraps
 * it in a LuaState, reads its arguments from the stack and mostly returns how many results it
 * pushed. Table reads and writes on Java objects go to handler interfaces, and JSON and timer
 * helpers are exposed to Lua. invoke picks a method by name and argument count through reflection.
 * Objects implementing LuaTableCompatibleState receive the current state only while a call runs.
 * Work queued by async and by coroutine-style invoke shares one thread pool.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.utils.JSONUtil;
import com.hp.eos.android.utils.OSUtils;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class LuaJavaAPI {

	/**
	 * Shared by async and coroutine invokes; with three threads, a fourth queued task waits until
	 * one finishes.
	 */
	private static final Executor asyncExecutor = Executors.newFixedThreadPool(3);

	private LuaJavaAPI() {
	}

	/**
	 * Looks up key arg0 through the handler and pushes the answer as one result; a null handler or
	 * an IGNORE_VALUE answer gives 0 results.
	 */
	public static int index(long statePointer, LuaTableCompatibleIndex index, Object arg0) {
		if (index == null)
			return 0;

		LuaState L = new LuaState(statePointer);

		boolean isLuaTableCompatibleState = index instanceof LuaTableCompatibleState ? true : false;

		// The state is attached only for the duration of index and cleared right after, so the
		// handler must not keep using it.
		if (isLuaTableCompatibleState) {
			((LuaTableCompatibleState) index).setCurrentState(L);
		}

		Object value = index.index(arg0);

		if (isLuaTableCompatibleState) {
			((LuaTableCompatibleState) index).setCurrentState(null);
		}

		if (value == LuaTableCompatibleIndex.IGNORE_VALUE) {
			return 0;
		}

		L.pushObject(value);

		return 1;

	}

	/**
	 * Runs the handler's __gc and always returns 0 without pushing; a null handler is skipped.
	 */
	public static int gc(long statePointer, LuaTableCompatibleGC index) {
		if (index == null) {
			return 0;
		}
		index.__gc();
		return 0;

	}

	/**
	 * Numeric-key twin of the method above; the double is boxed, so the handler sees a Double key.
	 */
	public static int index(long statePointer, LuaTableCompatibleIndex index, double arg0) {
		if (index == null)
			return 0;
		LuaState L = new LuaState(statePointer);
		boolean isLuaTableCompatibleState = index instanceof LuaTableCompatibleState ? true : false;

		if (isLuaTableCompatibleState) {
			((LuaTableCompatibleState) index).setCurrentState(L);
		}

		Object value = index.index(arg0);

		if (isLuaTableCompatibleState) {
			((LuaTableCompatibleState) index).setCurrentState(null);
		}

		if (value == LuaTableCompatibleIndex.IGNORE_VALUE) {
			return 0;
		}

		L.pushObject(value);

		return 1;

	}

	/**
	 * The new value is read from the stack top (-1) and passed with the key; nothing is pushed,
	 * and the handler's true or false becomes 1 or 0.
	 */
	public static int newindex(long statePointer, LuaTableCompatibleNewIndex index, Object arg0) {
		if (index == null)
			return 0;
		LuaState L = new LuaState(statePointer);
		boolean isLuaTableCompatible = index instanceof LuaTableCompatibleState ? true : false;

		if (isLuaTableCompatible) {
			((LuaTableCompatibleState) index).setCurrentState(L);
		}

		int ignore = index.newindex(arg0, L.toObject(-1)) ? 1 : 0;

		if (isLuaTableCompatible) {
			((LuaTableCompatibleState) index).setCurrentState(null);
		}

		return ignore;

	}

	public static int newindex(long statePointer, LuaTableCompatibleNewIndex index, double arg0) {
		if (index == null) {
			return 0;
		}
		LuaState L = new LuaState(statePointer);
		boolean isLuaTableCompatible = index instanceof LuaTableCompatibleState ? true : false;

		if (isLuaTableCompatible) {
			((LuaTableCompatibleState) index).setCurrentState(L);
		}

		int ignore = index.newindex(arg0, L.toObject(-1)) ? 1 : 0;

		if (isLuaTableCompatible) {
			((LuaTableCompatibleState) index).setCurrentState(null);
		}

		return ignore;

	}

	/**
	 * Expects (function, interval [, maxTime]); missing arguments, a nil first argument or an
	 * interval not above zero give 0 results, a non-function gives a message and false.
	 */
	public static int setInterval(long statePointer) {
		LuaState L = new LuaState(statePointer);

		if (L.getTop() < 2)
			return 0;

		Object func = L.toObject(1);

		if (func == null) {
			return 0;
		}

		if (!(func instanceof LuaFunction)) {
			L.pushString("setInterval requires function as the first parameter.");
			L.pushBoolean(false);
			return 2;
		}

		double interval = L.toNumber(2);
		if (interval > 0) {
			// An optional third argument is truncated to a long, so 2.9 becomes 2; absent,
			// Long.MAX_VALUE is used, e.g. setInterval(f, 0.5, 3) makes EOSTimer(f, 0.5, 3).
			long maxTime = L.getTop() > 2 ? (long) L.LcheckNumber(3) : Long.MAX_VALUE;
			L.pushObject(new EOSTimer((LuaFunction) func, interval, maxTime));
			return 1;
		}
		return 0;
	}

	/**
	 * Maps and lists become JSON text through JSONUtil, a string becomes a quoted JSON string (hi
	 * turns into "hi" with quotes), nil stays nil, and a Double is pushed back as a number, not
	 * text; any other type or a JSONException gives a message and false.
	 */
	public static int jsonEncode(long statePointer) {
		LuaState L = new LuaState(statePointer);

		if (L.getTop() < 1)
			return 0;

		Object param = L.toObject(1);

		try {
			if (param == null) {
				L.pushNil();
				return 1;
			} else if (param instanceof Map) {
				L.pushString(JSONUtil.fromJavaMap((Map<?, ?>) param).toString());
				return 1;
			} else if (param instanceof List) {
				L.pushString(JSONUtil.fromJavaList((List<?>) param).toString());
				return 1;
			} else if (param instanceof String) {
				L.pushString(JSONObject.quote((String) param));
				return 1;
			} else if (param instanceof Double) {
				L.pushNumber((Double) param);
				return 1;
			} else {
				L.pushString("unsupported encode type");
				L.pushBoolean(false);
				return 2;
			}
		} catch (JSONException e) {
			L.pushString(e.getLocalizedMessage());
			L.pushBoolean(false);
			return 2;
		}
	}

	public static int jsonDecode(long statePointer) {
		LuaState L = new LuaState(statePointer);

		if (L.getTop() < 1)
			return 0;

		Object param = L.toString(1);

		// A null from toString(1) gives 0 results.
		if (param == null)
			return 0;
		String temp = (String) param;

		// A leading U+FEFF byte-order mark is dropped before trimming, or the prefix checks below
		// would never match.
		if (temp.startsWith("\uFEFF")) {
			temp = temp.substring(1);
		}

		temp = temp.trim();

		try {

			// Only text starting with { or [ is decoded, so a bare scalar such as 42 gives nil and
			// "invalid json format. - 42".
			if (temp.startsWith("{")) {
				L.pushObject(JSONUtil.toHashMap(new JSONObject(temp)));
				return 1;
			} else if (temp.startsWith("[")) {
				L.pushObject(JSONUtil.toArrayList(new JSONArray(temp)));
				return 1;
			} else {
				L.pushNil();
				L.pushString("invalid json format. - " + temp);
				return 2;
			}

		} catch (Exception e) {
			// Parse failures also give nil, then the message with the input appended.
			L.pushNil();
			L.pushString(e.getLocalizedMessage() + " - " + temp);
			return 2;
		}
	}

	/**
	 * Returns 0 at once, so the caller gets no result and never sees the function's outcome.
	 */
	public static int async(long statePointer) {
		LuaState L = new LuaState(statePointer);

		if (L.getTop() < 1)
			return 0;

		Object function = L.toObject(1);

		if (function == null) {
			return 0;
		}

		if (!(function instanceof LuaFunction)) {
			L.pushString("async requires function as the first parameter.");
			L.pushBoolean(false);
			return 2;
		}

		int paramsSize = L.getTop() - 1;

		if (paramsSize < 0)
			return 0;
		Object[] params = new Object[paramsSize];
		// Arguments are copied off the stack on the calling thread before queuing; stack index i
		// lands in params[i - 2], so async(f, 1, "a") gives [1, "a"].
		if (L.getTop() > 1) {
			for (int i = 2; i <= L.getTop(); i++) {
				params[i - 2] = L.toObject(i);
			}
		}
		asyncExecutor.execute(new Runnable() {
			@Override
			public void run() {
				((LuaFunction) function).executeWithoutReturnValue(params);
				OSUtils.unref(function);
			}
		});
		return 0;
	}

	/**
	 * Stops an EOSTimer via clear and returns 0 results; a non-timer gives a message and false.
	 */
	public static int clearInterval(long statePointer) {
		LuaState L = new LuaState(statePointer);

		if (L.getTop() < 1) {
			return 0;
		}

		Object timer = L.toObject(1);

		if (timer == null) {
			return 0;
		}

		if (!(timer instanceof EOSTimer)) {
			L.pushString("clearInterval requires timer as the first parameter.");
			L.pushBoolean(false);
			return 2;
		}

		((EOSTimer) timer).clear();
		return 0;
	}

	/**
	 * Calls a method on obj with stack values 2 to top as arguments (index 1 is the target),
	 * pushing the results then true, or an error text then false; a LuaJavaClosure skips this and
	 * manages the stack itself.
	 */
	public static int invoke(final long statePointer, final Object obj, final String name) {
		final LuaState L = new LuaState(statePointer);
		final LuaState root = L.rootState();

		if (obj instanceof LuaJavaClosure) {
			return ((LuaJavaClosure) obj).closeure(L);
		}

		Method method = null;

		int argv = L.getTop();

		// argv counts the target too, so args has argv - 1 slots, filled by getMethod on a match.
		final Object[] args = new Object[argv - 1]; // except first param.

		boolean coroutine = false;

		// Tried in order: _COROUTINE_name, _LUA_name, for names with underscores _LUA_ plus the
		// camelCase form and the bare camelCase form, then name.
		List<String> methodNames = new ArrayList<String>();

		methodNames.add("_COROUTINE_" + name);
		methodNames.add("_LUA_" + name);

		if (name.contains("_")) {
			StringBuilder sb = new StringBuilder(name);
			int position = 0;
			// Each underscore with a following character is replaced by that character
			// upper-cased, so get_user_name becomes getUserName; an underscore at position 0 or at
			// the end stops the loop, leaving it and any later ones.
			while ((position = sb.indexOf("_", position)) > 0 && sb.length() > position + 1) {
				String up = sb.substring(position + 1, position + 2);
				sb.replace(position, position + 2, up.toUpperCase(Locale.US));
			}
			methodNames.add("_LUA_" + sb.toString());
			methodNames.add(sb.toString());
		}

		methodNames.add(name);

		Class<?> clazz = obj.getClass();

		for (int methodIndex = 0; methodIndex < methodNames.size(); methodIndex++) {
			method = getMethod(L, clazz, methodNames.get(methodIndex), args, argv);
			if (method != null) {
				// Only a _COROUTINE_ match on a state that allows coroutines runs asynchronously;
				// otherwise it is called synchronously like the rest.
				if (methodIndex == 0 && L.canCoroutine()) {
					coroutine = true;
				}
				break;
			}
		}

		if (method == null) { // method not found
			L.pushString("Invalid method '" + methodNames + "' on " + getDescription(obj));
			L.pushBoolean(false);
			return 2;
		}

		try {

			// getMethods yields only public methods; setAccessible lets them be called even when
			// the declaring class is not public.
			if (Modifier.isPublic(method.getModifiers())) {
				method.setAccessible(true);
			}

			// Static methods are refused even after a match.
			if (Modifier.isStatic(method.getModifiers())) {
				L.pushString("Forbidden static method '" + name + "' on " + getDescription(obj));
				L.pushBoolean(false);
				return 2;
			}

			int ignore = 0;

			boolean finalCoroutine = coroutine;

			final Object objFinal = obj;
			final Method methodFinal = method;

			// The root count is raised and the running thread is stored in the registry under refT
			// until the task resumes it; 0 is returned now and results arrive through
			// resumeForCoroutine.
			if (finalCoroutine) {

				root.incrRef();
				L.pushThread();

				final int refT = L.Lref(LuaState.LUA_REGISTRYINDEX);

				final LuaState state = L;

				asyncExecutor.execute(new Runnable() {
					@Override
					public void run() {
						try {
							Thread.sleep(10);
						} catch (InterruptedException e) {
							// proceed even if interrupted
						}
						state.lock();
						int ret = 2;
						try {
							try {

								if (objFinal instanceof LuaTableCompatibleState) {
									((LuaTableCompatibleState) objFinal).setCurrentState(state);
								}

								// The method may block, so the state is held only around the pushes
								// and the resume.
								state.unlock();
								Object value;
								try {
									value = methodFinal.invoke(objFinal, args);
								} finally {
									state.lock();
								}

								if (objFinal instanceof LuaTableCompatibleState) {
									((LuaTableCompatibleState) objFinal).setCurrentState(null);
								}

								if (value instanceof PackedArray) {
									Object[] objs = ((PackedArray) value).array;
									for (Object o : objs) {
										state.pushObject(o);
									}
									// ret counts pushed values plus the trailing true: a
									// PackedArray of two gives 3 (a, b, true), a single value 2; a
									// caught exception keeps ret at 2 for its trace text and
									// false.
									ret = objs.length + 1;
									state.pushBoolean(true);
								} else {
									state.pushObject(value);
									ret = 2;
									state.pushBoolean(true);
								}
							} catch (Exception e) {
								ByteArrayOutputStream s = new ByteArrayOutputStream();
								e.printStackTrace(new PrintStream(s));
								state.pushString(s.toString());
								state.pushBoolean(false);
							}
						} catch (Throwable t) {
							// A Throwable escaping the inner catch still resumes the coroutine
							// with 0 results and unlocks before being rethrown.
							state.resumeForCoroutine(null, 0);
							state.unlock();
							throw t;
						}
						// Normal end: resume with ret results, drop the registry reference,
						// unlock, then lower the root count raised before queuing.
						state.resumeForCoroutine(null, ret);
						state.LunRef(LuaState.LUA_REGISTRYINDEX, refT);
						state.unlock();
						root.decrRef();
					}
				});
				return 0;
			} else {
				try {
					// Unlike the coroutine path, the lock is held through the method call itself.
					L.lock();

					if (objFinal instanceof LuaTableCompatibleState) {
						((LuaTableCompatibleState) objFinal).setCurrentState(L);
					}

					Object value = methodFinal.invoke(objFinal, args);

					if (objFinal instanceof LuaTableCompatibleState) {
						((LuaTableCompatibleState) objFinal).setCurrentState(null);
					}

					if (value instanceof PackedArray) {
						Object[] objs = ((PackedArray) value).array;
						for (Object o : objs) {
							L.pushObject(o);
						}
						// The return adds one for the trailing true, so a PackedArray of three
						// gives 4.
						ignore = objs.length;
						L.pushBoolean(true);
					} else {
						L.pushObject(value);
						ignore = 1;
						L.pushBoolean(true);
					}
				} finally {
					L.unlock();
				}
			}

			return ignore + 1;

		} catch (Exception e) {

			// Reflection failures, including exceptions thrown by the method, are printed and
			// returned as stack-trace text followed by false.
			e.printStackTrace();

			ByteArrayOutputStream s = new ByteArrayOutputStream();
			e.printStackTrace(new PrintStream(s));

			L.pushString(s.toString());

			L.pushBoolean(false);

			return 2;
		}

	}

	/**
	 * Error messages show a Delegate's target rather than the wrapper.
	 */
	private static Object getDescription(Object obj) {
		if (obj instanceof Delegate) {
			return ((Delegate) obj).getTarget();
		}
		return obj;
	}

	/**
	 * Booleans always become Boolean and nil null; a string is kept only when paramType can hold a
	 * String, numbers go through convertLuaNumber with the raw Double as fallback, other values
	 * use toObject.
	 */
	private static Object compareTypes(LuaState L, Class<?> paramType, int index) {

		Object value = null;

		if (L.isBoolean(index)) {
			value = L.toBoolean(index);
		} else if (L.type(index) == LuaState.LUA_TSTRING) {
			if (paramType.isAssignableFrom(String.class)) {
				value = L.toString(index);
			}
		} else if (L.type(index) == LuaState.LUA_TNUMBER) {
			Double doubleValue = L.toNumber(index);
			Number number = LuaState.convertLuaNumber(doubleValue, paramType);

			if (number == null && paramType instanceof Object) {
				number = doubleValue;
			}

			value = number;
		} else if (L.type(index) == LuaState.LUA_TTABLE) {
			value = L.toObject(index);
		} else if (!L.isNil(index)) {
			value = L.toObject(index);
		}

		return value;
	}

	/**
	 * Returns the first public method, inherited ones included, named name with exactly argv - 1
	 * parameters; same-count overloads follow getMethods order, which Java leaves unspecified.
	 * Values fill tempArgs and reach args only after all converted; a failure is printed and the
	 * next method tried.
	 */
	private static Method getMethod(LuaState L, Class<?> clazz, String name, Object[] args, int argv) {
		int argc = argv - 1;
		Object[] tempArgs = new Object[argc];
		Method[] methods = clazz.getMethods();
		for (Method method : methods) {
			if (method.getName().equals(name)) {
				Class<?>[] types = method.getParameterTypes();
				if (types.length == argc) {
					try {
						int i;
						for (i = 0; i < types.length; i++) {
							tempArgs[i] = compareTypes(L, types[i], i + 2);
						}

						for (i = 0; i < argc; i++) {
							args[i] = tempArgs[i];
						}

						return method;
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}
		return null;
	}

}
