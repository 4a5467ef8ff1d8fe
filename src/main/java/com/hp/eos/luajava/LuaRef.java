/*
 * Ties a registry reference to a LuaState, raising the state's count on construction. unref frees
 * the registry slot if set and lowers the count at most once, guarded by decrRefed. If unref never
 * ran, finalize queues the same two steps on ThreadPool.executeBack rather than running them
 * inline.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.utils.ThreadPool;

class LuaRef {
	protected final LuaState state;
	public Integer ref;
	boolean decrRefed = false;

	LuaRef(LuaState state) {
		this.state = state;
		this.state.incrRef();
		decrRefed = false;
		ref = LuaState.LUA_NOREF;
	}

	public LuaState getState() {
		return state;
	}

	public void unref() {
		if (ref != LuaState.LUA_NOREF) {
			state.LunRef(LuaState.LUA_REGISTRYINDEX, ref);
			ref = LuaState.LUA_NOREF;
		}
		if (!decrRefed) {
			decrRefed = true;
			state.decrRef();
		}
	}

	public boolean isValid() {
		return ref != LuaState.LUA_NOREF;
	}

	@Override
	protected void finalize() throws Throwable {

		final boolean needUnref = ref != LuaState.LUA_NOREF;
		final boolean needDeref = !decrRefed;

		final LuaState luaState = state;

		ThreadPool.executeBack(new Runnable() {
			@Override
			public void run() {

				if (needUnref) {
					luaState.LunRef(LuaState.LUA_REGISTRYINDEX, ref);
				}

				if (needDeref) {
					luaState.decrRef();
				}
			}
		});

		super.finalize();
	}

}
