/*
 * Wraps a Lua function that is held as a registry reference and runs it on a new Lua thread made
 * from its state. The public execute methods all lead to executeWithReturnValuesArrayArguments.
 * When return values are wanted, the call uses pcall and collects every result. Otherwise the
 * thread is resumed as a coroutine and its results are discarded.
 */
package com.hp.eos.luajava;

public class LuaFunction extends LuaRef {

	LuaFunction(LuaState state) {
		super(state);
	}

	/**
	 * Execute function and returns one value.
	 * 
	 */
	public Object executeWithReturnValue(Object... arguments) {
		Object[] result = executeWithReturnValues(arguments);
		if (result != null && result.length > 0)
			return result[0];
		return null;
	}

	/**
	 * Execute function and returns multiple values.
	 * 
	 */
	public Object[] executeWithReturnValues(Object... arguments) {
		return executeWithReturnValues(true, arguments);
	}

	/**
	 * Execute function and no value returned.
	 * 
	 */
	public void executeWithoutReturnValue(Object... arguments) {
		executeWithReturnValues(false, arguments);
	}

	public Object[] executeWithReturnValuesArrayArguments(boolean returnValueNeeded, Object[] arguments) {
		// -2 and -1 mark a missing or nil reference
		if (ref == LuaState.LUA_NOREF || ref == LuaState.LUA_REFNIL) {
			return null;
		}
		// refs counts the incrRef calls made so far, so the catch block undoes exactly those.
		// locked tracks whether mainState is held right now.
		Object[] result = null;
		LuaState mainState = state;
		boolean locked = false;
		int refs = 0;
		try {
			int stackTop = mainState.getTop();
			mainState.incrRef();
			refs++;
			mainState.lock();
			locked = true;
			LuaState threadState = mainState.newThread();
			mainState.incrRef();
			refs++;
			// Lref pops the new thread off the main stack into the registry. This keeps it from
			// being collected until the LunRef below.
			int index = mainState.Lref(LuaState.LUA_REGISTRYINDEX);
			mainState.rawGetI(LuaState.LUA_REGISTRYINDEX, ref);
			if (mainState.isFunction(-1)) {
				mainState.xmove(threadState, 1);
				// top is the stack index of the function on the thread, just after xmove.
				int top = threadState.getTop();
				if (!threadState.isNil(-1)) {
					if (arguments != null) {
						for (Object object : arguments) {
							threadState.pushObject(object);
						}
					}
					if (returnValueNeeded) {
						// The main state is unlocked while the Lua code runs and locked again
						// afterwards.
						mainState.unlock();
						locked = false;
						// call fun with 'nargs' arguments and 'nresults' results
						int callResult = threadState.pcall(arguments == null ? 0 : arguments.length, -1, 0);
						mainState.lock();
						locked = true;
						if (callResult == 0) {
							// pcall replaces the function slot with the results, hence the +1. For
							// example, top 1 with two results leaves getTop at 2, so nresults is
							// 2.
							int nresults = threadState.getTop() - top + 1;
							if (nresults > 0) {
								result = new Object[nresults];
								for (int i = 0; i < nresults; i++) {
									result[i] = threadState.toObject(top + i);
								}
							}
							threadState.unbindThreadTable();
						} else {
							System.err.println("Error: " + threadState.toString(-1));
							// On failure the error message is at the top of the thread's stack,
							// and LuaError reports it to the framework app.
							LuaAndroidAPI.LuaError(threadState);
							threadState.unbindThreadTable();
						}
					} else {

						mainState.unlock();
						locked = false;
						// A resume code above 1 is logged with the message at the top of the
						// thread's stack.
						if(threadState.resumeForCoroutine(mainState,arguments == null ? 0 : arguments.length)>1) {
	                        System.err.println("Error: " + threadState.toString(-1));
	                    }
						mainState.lock();
						locked = true;
					}
				}
			} else {
				// A registry value that is not a function is popped and logged, and the result
				// stays null.
				mainState.pop(1);
				System.out.println("==================luafuction error type= "
						+ mainState.typeName(mainState.type(-1)));
			}

			mainState.LunRef(LuaState.LUA_REGISTRYINDEX, index);

			mainState.decrRef();
			refs--;
			mainState.unlock();
			locked = false;

			// A changed main-stack height is only logged, not corrected.
			if (mainState.getTop() != stackTop) {
				System.err.println(String.format("ERROR TOP %d, expect %d", mainState.getTop(), stackTop));
			}

			mainState.decrRef();
			refs--;

			return result;
		} catch (Throwable e) {
			if (locked) {
				mainState.unlock();
			}
			while (refs-- > 0) {
				mainState.decrRef();
			}
			return null;
		}
	}

	public Object[] executeWithReturnValues(boolean returnValueNeeded, Object... arguments) {
		return executeWithReturnValuesArrayArguments(returnValueNeeded, arguments);
	}

}
