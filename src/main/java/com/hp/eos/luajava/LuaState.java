/*
 * Wraps one native Lua state pointer, kept in luaState, and forwards nearly every instance method
 * to a static native call that takes that pointer as its first argument. On top of this raw stack
 * API it adds conversion both ways between Java and Lua values. pushObject turns Java values into
 * Lua values and recurses into maps and lists. toObject walks the value at a stack index back into
 * Java objects and recurses into tables. runData and runFileAtPath load a chunk into a fresh
 * thread, fill its first upvalue from a registry slot and resume it. They hold this state's lock
 * and a registry reference to the thread while doing so. The static initializer loads the native
 * library, so no native method can be reached before it has run.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.delegate.Delegate;
import com.hp.eos.android.delegate.DelegateFactory;

import java.io.File;
import java.lang.reflect.Proxy;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import org.apache.commons.io.FilenameUtils;

public class LuaState {
    private static final String LUA_JAVA_OBJECT_RW = "__LUA_JAVA_OBJECT_RW";
    private static final String LUAJAVA_LIB = "LuaJavaLib";
    private static final String LUA_JAVA_OBJECT_R = "__LUA_JAVA_OBJECT_R";
    private static final String LUA_JAVA_OBJECT_KEY = "__id__";
    /**
     * Status codes returned by the load, pcall and resume natives, with the same values as the
     * standard Lua C API. runData compares its load result against LUA_OK, and runFileAtPath
     * compares against the literal 0, which is the same value.
     */
    public static final int LUA_OK = 0;
    public static final int LUA_ERRRUN = 2;
    public static final int LUA_ERRMEM = 4;
    public static final int LUA_ERRERR = 6;
    public static final int LUA_ERRSYNTAX = 3;
    public static final int LUA_ERRGCMM = 5;
    /**
     * Type tags returned by type(), with the same values as the standard Lua C API. toObject
     * switches on them to choose the Java type to build.
     */
    public static final int LUA_TNONE = -1;
    public static final int LUA_TLIGHTUSERDATA = 2;
    public static final int LUA_TFUNCTION = 6;
    public static final int LUA_TNIL = 0;
    public static final int LUA_TNUMBER = 3;
    public static final int LUA_TTHREAD = 8;
    public static final int LUA_TSTRING = 4;
    public static final int LUA_TBOOLEAN = 1;
    public static final int LUA_TUSERDATA = 7;
    public static final int LUA_TTABLE = 5;
    public static final int LUA_NUMTAGS = 9;
    public static final int LUA_YIELD = 1;
    public static final int LUA_MULTRET = -1;
    /**
     * Means the stack will guarantee at least this number of extra places.
     */
    public static final int LUA_MINSTACK = 20;
    /**
     * Sentinel meaning that no reference has been made. pushObject tests ILuaReference.getRef()
     * and LuaRef.ref against it before reading a registry or environment slot.
     */
    public static final int LUA_NOREF = -2;
    public static final int LUA_REFNIL = -1;
    /**
     * Integer keys into the registry table. LUA_RIDX_GLOBALS is the default funcRegisterKey for
     * runData and runFileAtPath, so a chunk loaded without another key gets the globals table as
     * its first upvalue.
     */
    public static final int LUA_RIDX_MAINTHREAD = 1;
    public static final int LUA_RIDX_GLOBALS = 2;
    public static final int LUA_RIDX_LAST = LUA_RIDX_GLOBALS;
    public static final int LUAI_MAXSTACK = 1000000;
    /**
     * Pseudo-index placed below every real stack index: -1000000 - 1000 = -1001000. Lref, LunRef,
     * rawGetI and getTable use it to reach the registry.
     */
    public static final int LUA_REGISTRYINDEX = -LUAI_MAXSTACK - 1000;
    public static final int LUAI_FIRSTPSEUDOIDX = LUA_REGISTRYINDEX;

    /**
     * Upvalue pseudo-indices sit just below the registry index, for example upvalueindex(1) =
     * -1001000 - 1 = -1001001. toJavaObject and toObject use upvalueindex(1) as the lower bound
     * when they decide whether a negative index counts from the top of the stack.
     */
    public static final int upvalueindex(int i) {
        return LUA_REGISTRYINDEX - i;
    }

    /**
     * Raw native pointer used by every forwarded call. close() sets it to 0, which is what
     * isClosed() tests. newThread and rootState wrap other pointers in this same class, and equals
     * and hashCode compare only this field.
     */
    protected long luaState;

    /**
     * Set to true by both constructors and set to false by close() and invalidate(). Only incrRef
     * and decrRef read it, and they throw a RuntimeException instead of calling native code when
     * it is false.
     */
    protected boolean validate = false;

    static {
        // Load jnilib
        System.loadLibrary(LUAJAVA_LIB);
    }

    /**
     * Called by the public constructor right after _open, so each state created that way is
     * prepared once. States wrapped through the protected constructor skip this call.
     */
    private static native void luajava_open(long lS);

    /**
     * Returns the constant 0 and never asks the native side. For a real figure, use memoryUsage()
     * on a given state.
     */
    public static int allMemoryUsage() {
        return 0;
    }

    public static void hello() {
    }

    /**
     * Host and port most recently forwarded to _setProxy. setProxy compares against them so that a
     * repeated call does not reach native code.
     */
    private static String recentProxyHost = null;

    private static long recentProxyPort = 0;

    private static native void _setProxy(String host, long port);

    /**
     * Passes the proxy to the native side, skipping the call when the host and
     * port are the same as the last ones set.
     */
    public static void setProxy(String host, long port) {

        // The first call always forwards, because the cached host starts as null. The host is
        // compared without regard to case. For example, after setProxy("Host", 80), a call to
        // setProxy("host", 80) is skipped, but setProxy("host", 81) is forwarded. A null host
        // stores null, so the call after it forwards again.
        if (recentProxyHost == null || !recentProxyHost.equalsIgnoreCase(host) || port != recentProxyPort) {
            _setProxy(host, port);
            recentProxyHost = host;
            recentProxyPort = port;
        }
    }

    private static native void _setGlobalVerbose(long lS);

    public static void setGlobalVerbose(boolean verbose) {
        // The boolean travels to the native side as a long, 1 for true and 0 for false, through a
        // parameter that elsewhere carries a state pointer.
        _setGlobalVerbose(verbose ? 1 : 0);
    }

    private static native void _setDNSServers(String host);

    public static void setDNSServers(String host) {
        _setDNSServers(host);
    }

    /**
     * Runs all the commands packed in the buffer. If no name is given, the
     * contents are used as the chunk name.
     *
     * @param contents The string with the Lua code
     */
    public void runBuffer(String contents, String name) {
        // When no name is given, the whole source text becomes the chunk name. runBuffer("x=1",
        // null) loads with the name "x=1". getBytes() encodes with the platform default charset.
        name = name != null ? name : contents;
        runData(contents.getBytes(), name);
    }

    public void runBuffer(String contents, String name, int funcRegisterKey) {
        name = name != null ? name : contents;
        runData(contents.getBytes(), name, funcRegisterKey);
    }

    /**
     * Runs all the commands packed in the byte array, using the globals table as
     * the environment.
     *
     * @param data The Lua code
     */
    private void runData(byte[] data, String name) {
        // Fixes the registry key to LUA_RIDX_GLOBALS, so the chunk's first upvalue becomes the
        // globals table.
        runData(data, name, LUA_RIDX_GLOBALS);
    }

    public void runData(byte[] data, String name, int funcRegisterKey) {
        // Null or empty data does nothing at all: no lock is taken and no thread is created.
        if (data != null && data.length != 0) {
            // The lock is held from thread creation until the registry reference is released.
            // Other users of this native state that take the same lock wait until the chunk has
            // been loaded and resumed.
            this.lock();
            LuaState L = newThread();
            // Lref pops the top of this state's stack, which holds the thread pushed by newThread,
            // and stores it in the registry. This keeps the thread reachable while it runs. The
            // matching LunRef below releases it, and after that the thread is open to collection.
            int refThread = this.Lref(LUA_REGISTRYINDEX);
            // On a load failure the error message sits on top of the thread's stack. It is printed
            // to standard error and not thrown, so the caller gets no sign of the failure.
            if (L.LloadBuffer(data, name) != LUA_OK) {
                System.err.println("lua error:" + L.toString(-1));
                L.unbindThreadTable();
            } else {
                // Pushes registry[funcRegisterKey] above the loaded chunk, which moves the chunk
                // to -2. setUpValue(-2, 1) then pops that value into the chunk's first upvalue,
                // which for a main chunk is its _ENV. The chunk therefore runs with that value as
                // its environment.
                L.rawGetI(LUA_REGISTRYINDEX, funcRegisterKey);
                L.setUpValue(-2, 1);
                // Resumes the chunk with 0 arguments. The native return code is discarded, so
                // runtime errors and yields are not reported to the caller.
                L.resumeForCoroutine(this, 0);
            }
            this.LunRef(LUA_REGISTRYINDEX, refThread);
            this.unlock();
        }
    }

    /**
     * Runs all the commands packed in the file indicated by the filepath argument.
     *
     * @param filepath location of the file with Lua code
     */
    public void runFileAtPath(String filepath) {
        runFileAtPath(filepath, LUA_RIDX_GLOBALS);
    }

    public void runFileAtPath(String filepath, int funcRegisterKey) {

        // Only a path with a .lua extension (any case) is redirected, and only to a sibling .hyd
        // file that exists. For example, a/b.lua becomes a/b.hyd. If neither file exists and the
        // path ends in initialize_default.lua or initialize.lua, the method returns silently. Any
        // other missing path goes on to LloadFile, whose error is printed below.
        if ("lua".equalsIgnoreCase(FilenameUtils.getExtension(filepath))) {
            String hydFilePath = FilenameUtils.removeExtension(filepath) + ".hyd";
            if (new File(hydFilePath).exists()) {
                filepath = hydFilePath;
            }
            if (!new File(filepath).exists()) {
                if (filepath.endsWith("initialize_default.lua") || filepath.endsWith("initialize.lua")) {
                    return;
                }
            }
        }
        // Same sequence as runData: lock, anchor a new thread in the registry, load, set the first
        // upvalue from the registry slot, resume, release the reference, unlock.
        this.lock();
        LuaState L = newThread();
        int refThread = this.Lref(LUA_REGISTRYINDEX);
        if (L.LloadFile(filepath) != 0) {
            System.err.println("lua error:" + L.toString(-1));
            L.unbindThreadTable();
        } else {
            L.rawGetI(LUA_REGISTRYINDEX, funcRegisterKey);
            L.setUpValue(-2, 1);
            L.resumeForCoroutine(this, 0);
        }
        this.LunRef(LUA_REGISTRYINDEX, refThread);
        this.unlock();
    }

    private static native void _unzip(String zipFilePath, String dstPath);

    public static void unzip(String zipFilePath, String dstPath) {
        _unzip(zipFilePath, dstPath);
    }

    /**
     * Raw native entry points. Each takes a state pointer first, and the public instance methods
     * below only pass this.luaState, or another wrapper's pointer, through to them.
     */
    private static native long _open();

    private static native void _close(long L);

    private static native void _lock(long L);

    private static native void _unlock(long L);

    private static native int _getTop(long L);

    private static native void _setTop(long L, int nIndex);

    private static native void _pushValue(long L, int nIndex);

    private static native void _remove(long L, int nIndex);

    private static native void _insert(long L, int nIndex);

    private static native void _replace(long L, int nIndex);

    private static native int _checkStack(long L, int nIndex);

    /**
     * Native side of xmove. The pointers come from two wrappers, and n values move from the first
     * stack to the second.
     */
    private static native void _xmove(long from, long to, int n);

    private static native int _isJavaObject(long L, int nIndex);

    private static native int _isNumber(long L, int nIndex);

    private static native int _isString(long L, int nIndex);

    private static native int _isFunction(long L, int nIndex);

    private static native int _isCFunction(long L, int nIndex);

    private static native int _isUserdata(long L, int nIndex);

    private static native int _isTable(long L, int nIndex);

    private static native int _isBoolean(long L, int nIndex);

    private static native int _isNil(long L, int nIndex);

    private static native int _canCoroutine(long L);

    private static native int _isThread(long L, int nIndex);

    private static native int _isNone(long L, int nIndex);

    private static native int _isNoneOrNil(long L, int nIndex);

    private static native void _getupvalue(long L, int funcindex, int n);

    private static native void _setupvalue(long L, int funcindex, int n);

    private static native int _type(long L, int nIndex);

    private static native String _typeName(long L, int nIndex);

    private static native int _equal(long L, int idx1, int idx2);

    private static native int _rawequal(long L, int idx1, int idx2);

    private static native int _lessthan(long L, int idx1, int idx2);

    private static native double _toNumber(long L, int nIndex);

    private static native int _toInteger(long L, int nIndex);

    private static native int _toBoolean(long L, int nIndex);

    private static native String _toString(long L, int nIndex);

    private static native byte[] _toBytes(long L, int nIndex);

    private static native int _strlen(long L, int nIndex);

    private static native int _objlen(long L, int nIndex);

    private static native void _pushNil(long L);

    private static native void _pushNumber(long L, double number);

    private static native void _pushInteger(long L, int number);

    private static native void _pushString(long L, String text);

    private static native void _pushString(long L, byte[] bytes, int count);

    private static native void _pushBoolean(long L, int bool);

    private static native void _pushJavaClosure(long L, LuaJavaClosure fn);

    private static native void _getTable(long L, int nIndex);

    private static native void _getField(long L, int nIndex, String field);

    private static native void _rawGet(long L, int nIndex);

    private static native void _rawGetI(long L, int nIndex, int n);

    private static native void _createTable(long L, int narr, int nrec);

    private static native void _newTable(long L);

    private static native long _newThread(long L);

    private static native void _pushThread(long L);

    /**
     * Takes two state pointers. resumeForCoroutine passes this wrapper's pointer first and its
     * argument's pointer second.
     */
    private static native int _resumeForCoroutine(long from, long to, int nargs);

    private static native void _bindThreadTable(long from, long to, int i);

    private static native void _unbindThreadTable(long from);

    private static native int _getMetaTable(long L, int nIndex);

    private static native void _setTable(long L, int nIndex);

    private static native void _setField(long L, int nIndex, String field);

    private static native void _rawSet(long L, int nIndex);

    private static native void _rawSetI(long L, int nIndex, int n);

    private static native int _setMetaTable(long L, int nIndex);

    private static native void _call(long L, int nArgs, int nResults);

    private static native int _pcall(long L, int nArgs, int Results, int errFunc);

    private static native int _resume(long from, long to, int nargs);

    private static native int _status(long L);

    private static native int _gc(long L, int what, int data);

    private static native int _next(long L, int nIndex);

    private static native int _error(long L);

    private static native void _concat(long L, int n);

    private static native int _LdoFile(long L, String fileName);

    private static native int _LdoString(long L, String str);

    private static native int _LgetMetaField(long L, int obj, String field);

    private static native int _LcallMeta(long L, int obj, String field);

    private static native int _Ltyperror(long L, int nArg, String extraMsg);

    private static native int _LargError(long L, int numArg, String extraMsg);

    private static native String _LcheckString(long L, int numArg);

    private static native String _LoptString(long L, int numArg, String def);

    private static native double _LcheckNumber(long L, int numArg);

    private static native double _LoptNumber(long L, int nArg, double def);

    private static native int _LcheckInteger(long L, int numArg);

    private static native int _LoptInteger(long L, int nArg, int def);

    private static native void _LcheckStack(long L, int sz, String msg);

    private static native void _LcheckType(long L, int nArg, int t);

    private static native void _LcheckAny(long L, int nArg);

    private static native int _LnewMetatable(long L, String t);

    private static native void _LgetMetatable(long L, String tname);

    private static native void _Lwhere(long L, int lvl);

    private static native int _Lref(long L, int t);

    private static native void _LunRef(long L, int t, int ref);

    private static native int _LloadFile(long L, String fileName);

    private static native int _LloadString(long L, String s);

    private static native int _LloadBuffer(long L, byte[] buff, long sz, String name);

    private static native String _Lgsub(long L, String s, String p, String r);

    private static native void _pop(long L, int n);

    private static native void _getGlobal(long L, String name);

    private static native void _setGlobal(long L, String name);

    private static native void _openBase(long L);

    private static native void _openTable(long L);

    private static native void _openIo(long L);

    private static native void _openOs(long L);

    private static native void _openString(long L);

    private static native void _openMath(long L);

    private static native void _openDebug(long L);

    private static native void _openPackage(long L);

    private static native void _openLibs(long L);

    private static native void _bindJavaObjectR(long L, Object o);

    private static native void _bindJavaObjectRW(long L, Object o);

    private static native Object _toJavaObject(long L, int nIndex);

    private static native void _incrRef(long L);

    private static native void _decrRef(long L);

    private static native long _rootState(long L);

    private static native long _toLightUserdata(long L, int nIndex);

    private static native void _pushLightUserdata(long L, long point);

    /**
     * Constructor of LuaState.
     */
    public LuaState() {
        // Opens a new native state, prepares it with luajava_open, and only then marks the wrapper
        // valid.
        this.luaState = LuaState._open();
        luajava_open(luaState);
        validate = true;
    }

    public int memoryUsage() {
        // Runs a full collection before counting, so the figure reflects live memory rather than
        // garbage not yet collected. In standard Lua, the count returned for LUA_GCCOUNT is in
        // kilobytes.
        gc(LUA_GC.LUA_GCCOLLECT, 0);
        return this.gc(LUA_GC.LUA_GCCOUNT, 0);
    }
    /* proxy methods */

    protected LuaState(long luaState) {
        // Wraps an existing pointer without opening or preparing anything. newThread and rootState
        // use this constructor, so several wrappers can hold the same pointer, and equals treats
        // them as equal.
        this.luaState = luaState;
        this.validate = true;
    }

    public void close() {
        // Zeroes only this wrapper's pointer. Other wrappers holding the same pointer keep their
        // copy and still report isClosed() as false.
        LuaState._close(this.luaState);
        this.luaState = 0;
        this.validate = false;
    }

    public void invalidate() {
        // Clears only the flag. The pointer stays set, so isClosed() still returns false and the
        // forwarding methods still reach native code. Only incrRef and decrRef start throwing.
        this.validate = false;
    }

    public boolean isValid() {
        return this.validate;
    }

    public void lock() {
        LuaState._lock(this.luaState);
    }

    public void unlock() {
        LuaState._unlock(this.luaState);
    }

    public boolean isClosed() {
        return this.luaState == 0;
    }

    public int getTop() {
        return LuaState._getTop(this.luaState);
    }

    public void setTop(int nIndex) {
        LuaState._setTop(this.luaState, nIndex);
    }

    public void setUpValue(int funcindex, int n) {
        LuaState._setupvalue(this.luaState, funcindex, n);
    }

    public void getUpValue(int funcindex, int n) {
        LuaState._getupvalue(this.luaState, funcindex, n);
    }

    public void pushValue(int nIndex) {
        LuaState._pushValue(this.luaState, nIndex);
    }

    public void remove(int nIndex) {
        LuaState._remove(this.luaState, nIndex);
    }


    public void insert(int nIndex) {
        LuaState._insert(this.luaState, nIndex);
    }

    public void replace(int nIndex) {
        LuaState._replace(this.luaState, nIndex);
    }

    public int checkStack(int nIndex) {
        return LuaState._checkStack(this.luaState, nIndex);
    }

    public void xmove(LuaState to, int n) {
        // Moves n values from this state's stack to the stack of to. Both wrappers must hold live
        // pointers.
        LuaState._xmove(this.luaState, to.luaState, n);
    }

    public boolean isJavaObject(int nIndex) {
        // Each is* native returns an int, and these wrappers turn any nonzero result into true.
        return LuaState._isJavaObject(this.luaState, nIndex) != 0;
    }

    public boolean isNumber(int nIndex) {
        return LuaState._isNumber(this.luaState, nIndex) != 0;
    }

    public boolean isString(int nIndex) {
        return LuaState._isString(this.luaState, nIndex) != 0;
    }

    public boolean isFunction(int nIndex) {
        return LuaState._isFunction(this.luaState, nIndex) != 0;
    }

    public boolean isCFunction(int nIndex) {
        return LuaState._isCFunction(this.luaState, nIndex) != 0;
    }

    public boolean isUserdata(int nIndex) {
        return LuaState._isUserdata(this.luaState, nIndex) != 0;
    }

    public boolean isTable(int nIndex) {
        return LuaState._isTable(this.luaState, nIndex) != 0;
    }

    public boolean isBoolean(int nIndex) {
        return LuaState._isBoolean(this.luaState, nIndex) != 0;
    }

    public boolean isNil(int nIndex) {
        return LuaState._isNil(this.luaState, nIndex) != 0;
    }

    public boolean canCoroutine() {
        return LuaState._canCoroutine(this.luaState) != 0;
    }

    public boolean isThread(int nIndex) {
        return LuaState._isThread(this.luaState, nIndex) != 0;
    }

    public boolean isNone(int nIndex) {
        return LuaState._isNone(this.luaState, nIndex) != 0;
    }

    public boolean isNoneOrNil(int nIndex) {
        return LuaState._isNoneOrNil(this.luaState, nIndex) != 0;
    }

    /**
     * Returns the type of the value in the given valid index.
     *
     * @param nIndex Stack position of the object
     * @return Constant that represents the type
     */
    public int type(int nIndex) {
        return LuaState._type(this.luaState, nIndex);
    }

    /**
     * Returns the name of a type.
     *
     * @return Type name
     */
    public String typeName(int nIndex) {
        return LuaState._typeName(this.luaState, nIndex);
    }

    public int equal(int idx1, int idx2) {
        return LuaState._equal(this.luaState, idx1, idx2);
    }

    public int rawequal(int idx1, int idx2) {
        return LuaState._rawequal(this.luaState, idx1, idx2);
    }

    public int lessthan(int idx1, int idx2) {
        return LuaState._lessthan(this.luaState, idx1, idx2);
    }

    public double toNumber(int nIndex) {
        return LuaState._toNumber(this.luaState, nIndex);
    }

    public int toInteger(int nIndex) {
        return LuaState._toInteger(this.luaState, nIndex);
    }

    public long toLightUserdata(int nIndex) {
        return LuaState._toLightUserdata(this.luaState, nIndex);
    }

    public boolean toBoolean(int nIndex) {
        return LuaState._toBoolean(this.luaState, nIndex) != 0;
    }

    /**
     * @param nIndex Stack position
     * @return Correspondent string
     */
    public String toString(int nIndex) {
        // Decodes the native bytes with the platform default charset and returns null when the
        // native call yields no byte array. This takes a stack index; Object.toString() is a
        // separate, inherited method.
        byte[] bytes = LuaState._toBytes(this.luaState, nIndex);
        if (bytes != null) {
            String str = new String(bytes);
            return str;
        }

        return null;
    }

    public byte[] toBytes(int nIndex) {
        return LuaState._toBytes(this.luaState, nIndex);
    }

    public int strLen(int nIndex) {
        return LuaState._strlen(this.luaState, nIndex);
    }

    public int objLen(int nIndex) {
        return LuaState._objlen(this.luaState, nIndex);
    }

    public void pushNil() {
        LuaState._pushNil(this.luaState);
    }

    public void pushNumber(double number) {
        LuaState._pushNumber(this.luaState, number);
    }

    public void pushLightUserdata(long point) {
        LuaState._pushLightUserdata(this.luaState, point);
    }

    public void pushInteger(int number) {
        LuaState._pushInteger(this.luaState, number);
    }

    public void pushString(String text) {
        // A null Java string is pushed as nil, so the stack always grows by exactly one slot.
        if (text == null)
            LuaState._pushNil(this.luaState);
        else
            LuaState._pushString(this.luaState, text);
    }

    public void pushString(byte[] bytes) {
        // A null array is pushed as nil. Otherwise the whole array length is passed as the byte
        // count, so the native side is told exactly how many bytes to copy.
        if (bytes == null)
            LuaState._pushNil(this.luaState);
        else
            LuaState._pushString(this.luaState, bytes, bytes.length);
    }

    public void pushBoolean(boolean bool) {
        LuaState._pushBoolean(this.luaState, bool ? 1 : 0);
    }

    public void pushJavaClosure(LuaJavaClosure fn) {
        LuaState._pushJavaClosure(this.luaState, fn);
    }

    public void getTable(int nIndex) {
        LuaState._getTable(this.luaState, nIndex);
    }

    public void getField(int nIndex, String field) {
        LuaState._getField(this.luaState, nIndex, field);
    }


    public void rawGet(int nIndex) {
        LuaState._rawGet(this.luaState, nIndex);
    }

    public void rawGetI(int nIndex, int n) {
        LuaState._rawGetI(this.luaState, nIndex, n);
    }

    public void createTable(int narr, int nrec) {
        LuaState._createTable(this.luaState, narr, nrec);
    }

    public void newTable() {
        LuaState._newTable(this.luaState);
    }

    public void pushThread() {
        LuaState._pushThread(this.luaState);
    }

    public LuaState newThread() {
        // Wraps the new thread's pointer through the protected constructor. The wrapper starts
        // valid, and luajava_open is not run on it. runData relies on the thread also being left
        // on this state's stack, where its Lref picks it up.
        return new LuaState(LuaState._newThread(this.luaState));
    }

    public LuaState rootState() {
        // Builds a new wrapper on every call. Code comparing roots must use equals(), as
        // pushObject does, and not ==.
        return new LuaState(LuaState._rootState(this.luaState));
    }

    public int resumeForCoroutine(LuaState L, int nargs) {
        // This wrapper's pointer goes first and L's pointer second, with 0 standing in for a null
        // L. runData calls this on the new thread and passes the state that created it as L.
        return LuaState._resumeForCoroutine(this.luaState, L == null ? 0 : L.luaState, nargs);
    }

    public void bindThreadTable(LuaState to, int i) {
        LuaState._bindThreadTable(this.luaState, to.luaState, i);
    }

    public void unbindThreadTable() {
        LuaState._unbindThreadTable(this.luaState);
    }

    public int getMetaTable(int nIndex) {
        return LuaState._getMetaTable(this.luaState, nIndex);
    }

    public void setTable(int nIndex) {
        LuaState._setTable(this.luaState, nIndex);
    }

    public void setField(int nIndex, String field) {
        LuaState._setField(this.luaState, nIndex, field);
    }


    public void rawSet(int nIndex) {
        LuaState._rawSet(this.luaState, nIndex);
    }

    public void rawSetI(int nIndex, int n) {
        LuaState._rawSetI(this.luaState, nIndex, n);
    }

    public int setMetaTable(int nIndex) {
        return LuaState._setMetaTable(this.luaState, nIndex);
    }

    public void call(int nArgs, int nResults) {
        LuaState._call(this.luaState, nArgs, nResults);
    }

    public int pcall(int nArgs, int Results, int errFunc) {
        return LuaState._pcall(this.luaState, nArgs, Results, errFunc);
    }


    public int resume(LuaState from, int nargs) {
        // Here this wrapper is the coroutine being resumed and from is the caller. A null from
        // becomes pointer 0.
        return LuaState._resume(this.luaState, from == null ? 0 : from.luaState, nargs);
    }

    public int status() {
        return LuaState._status(this.luaState);
    }

    public int gc(LuaState.LUA_GC what, int data) {
        // Sends the enum's numeric code to the native collector together with data, and returns
        // whatever that call returns.
        return LuaState._gc(this.luaState, what.value, data);
    }

    /**
     * Pops a key from the stack, and pushes a key-value pair from the table at the
     * given index.
     *
     * @param nIndex Stack position of the table
     * @return Returns 0 if there are no more elements, or an integer different of
     * 0 otherwise.
     */
    public int next(int nIndex) {
        return LuaState._next(this.luaState, nIndex);
    }

    /**
     * Generates a Lua error. The error message (which can actually be a Lua value
     * of any type) must be on the stack top.
     *
     * @return result of the native call
     */
    public int error() {
        return LuaState._error(this.luaState);
    }

    /**
     * Concatenates the n values onto the Lua stack and remove them.
     *
     * @param n amount
     */
    public void concat(int n) {
        LuaState._concat(this.luaState, n);
    }

    public int LdoFile(String fileName) {
        return LuaState._LdoFile(this.luaState, fileName);
    }

    /**
     * Runs the lua code packed in the string.
     *
     * @param str Lua code
     * @return Runs the code
     */
    private int LdoString(String str) {
        return LuaState._LdoString(this.luaState, str);
    }

    public int LgetMetaField(int obj, String field) {
        return LuaState._LgetMetaField(this.luaState, obj, field);
    }

    public int LcallMeta(int obj, String field) {
        return LuaState._LcallMeta(this.luaState, obj, field);
    }

    public int Ltyperror(int nArg, String extraMsg) {
        return LuaState._Ltyperror(this.luaState, nArg, extraMsg);
    }

    public int LargError(int numArg, String extraMsg) {
        return LuaState._LargError(this.luaState, numArg, extraMsg);
    }

    public String LcheckString(int numArg) {
        return LuaState._LcheckString(this.luaState, numArg);
    }

    public String LoptString(int nArg, String def) {
        return LuaState._LoptString(this.luaState, nArg, def);
    }

    public double LcheckNumber(int numArg) {
        return LuaState._LcheckNumber(this.luaState, numArg);
    }

    public double LoptNumber(int nArg, double def) {
        return LuaState._LoptNumber(this.luaState, nArg, def);
    }

    public int LcheckInteger(int numArg) {
        return LuaState._LcheckInteger(this.luaState, numArg);
    }

    public int LoptInteger(int nArg, int def) {
        return LuaState._LoptInteger(this.luaState, nArg, def);
    }

    public void LcheckStack(int sz, String msg) {
        LuaState._LcheckStack(this.luaState, sz, msg);
    }

    public void LcheckType(int nArg, int t) {
        LuaState._LcheckType(this.luaState, nArg, t);
    }

    public void LcheckAny(int nArg) {
        LuaState._LcheckAny(this.luaState, nArg);
    }

    public int LnewMetatable(String t) {
        return LuaState._LnewMetatable(this.luaState, t);
    }

    public void LgetMetatable(String tname) {
        LuaState._LgetMetatable(this.luaState, tname);
    }

    public void Lwhere(int lvl) {
        LuaState._Lwhere(this.luaState, lvl);
    }

    /**
     * Creates and returns a reference, in the table at index t, for the object at
     * the top of the stack (and pops the object).
     *
     * @return reference
     */
    public int Lref(int t) {
        return LuaState._Lref(this.luaState, t);
    }

    /**
     * Releases the reference in the table at index t.
     *
     * @param ref reference
     */
    public void LunRef(int t, int ref) {
        LuaState._LunRef(this.luaState, t, ref);
    }

    public int LloadFile(String fileName) {
        return LuaState._LloadFile(this.luaState, fileName);
    }

    public int LloadString(String s) {
        return LuaState._LloadString(this.luaState, s);
    }

    public int LloadBuffer(byte[] buff, String name) {
        // The array length is sent as the chunk size, so a null buff throws NullPointerException
        // before any native call is made.
        return LuaState._LloadBuffer(this.luaState, buff, buff.length, name);
    }

    public String Lgsub(String s, String p, String r) {
        return LuaState._Lgsub(this.luaState, s, p, r);
    }

    public void pop(int n) {
        LuaState._pop(this.luaState, n);
    }

    /**
     * Pushes onto the stack the value of a global variable.
     *
     * @param name Variable name
     */
    public void getGlobal(String name) {
        LuaState._getGlobal(this.luaState, name);
    }

    /**
     * Pops a value from the stack, setting it as the new value of a global
     * variable.
     *
     * @param name Variable name
     */
    public void setGlobal(String name) {
        LuaState._setGlobal(this.luaState, name);
    }

    public void pushGlobalObject(String name, Object obj) {
        // pushObject leaves one value on top, and setGlobal pops it into the global name. The
        // stack ends the same height as it started.
        this.pushObject(obj);
        this.setGlobal(name);
    }

    public void getRegisty(String key) {
        // Pushes the key, and getTable replaces it with registry[key]. The net effect is one value
        // added to the stack.
        this.pushString(key);
        this.getTable(LUA_REGISTRYINDEX);
    }

    public void setRegisty(String key) {
        // Expects the value already on top. The key is pushed and then moved beneath it, which is
        // the order setTable needs. The stack goes from [v] to [v, key], then [key, v], then [].
        // The call therefore pops the value.
        this.pushString(key);
        this.insert(-2);
        this.setTable(LUA_REGISTRYINDEX);
    }

    public void pushRegistyObject(String key, Object obj) {
        // Converts obj with pushObject and stores it under key in the registry. The stack ends the
        // same height as it started.
        this.pushObject(obj);
        this.setRegisty(key);
    }

    public void openBase() {
        LuaState._openBase(this.luaState);
    }

    public void openTable() {
        LuaState._openTable(this.luaState);
    }

    public void openIo() {
        LuaState._openIo(this.luaState);
    }

    public void openOs() {
        LuaState._openOs(this.luaState);
    }

    public void openString() {
        LuaState._openString(this.luaState);
    }

    public void openMath() {
        LuaState._openMath(this.luaState);
    }

    public void openDebug() {
        LuaState._openDebug(this.luaState);
    }

    public void openPackage() {
        LuaState._openPackage(this.luaState);
    }

    public void openLibs() {
        LuaState._openLibs(this.luaState);
    }

    /**
     * Pushes a table for the java object and binds the object to it, read-write
     * for LuaTableCompatibleNewIndex objects and read-only otherwise.
     *
     * @param object Java object to push in the stack
     */
    public void pushJavaObject(Object object) {

        if (object == null) {
            this.pushNil();
        } else {

            boolean forKeyQueryAttribute = false;
            // A Delegate that is also a dynamic Proxy is replaced by its target first, so the
            // LuaTableCompatible and LuaTableCompatibleNewIndex tests below check the target
            // object.
            if (object instanceof Proxy && (object instanceof Delegate)) {
                Object rawTarget = ((Delegate) object).getTarget();
                object = rawTarget;
            }

            // A non-empty map wins over the list. For example, a LuaTable with map {a=1} and list
            // [x] is pushed only as {a=1}. A non-empty list alone becomes an array table. A null
            // LuaTable, or one where both are empty, becomes an empty table.
            if (object instanceof LuaTableCompatible) {
                LuaTable table = ((LuaTableCompatible) object).toLuaTable();
                if (table != null) {
                    if (table.map.size() > 0) {
                        this.pushObject(table.map);
                    } else if (table.list.size() > 0) {
                        this.pushObject(table.list);
                    } else {
                        LuaState._newTable(this.luaState);
                    }
                } else {
                    LuaState._newTable(this.luaState);
                }
            } else {
                // Every other object gets a fresh empty table. The bind call below attaches the
                // Java object to it.
                LuaState._newTable(this.luaState);
            }

            // Only LuaTableCompatibleNewIndex objects get the read-write binding. Every other
            // object is bound read-only.
            if (object instanceof LuaTableCompatibleNewIndex) {
                forKeyQueryAttribute = true;
            }

            // An object that is still a Delegate at this point, such as a non-Proxy delegate or a
            // target that is itself a Delegate, is rebuilt through DelegateFactory.create. The
            // table pushed above was built from the object before this step.
            if (object instanceof Delegate) {
                object = DelegateFactory.create((Delegate) object);
            }

            // Binds the object to the table now on top of the stack. That table is the only value
            // this method leaves pushed.
            if (forKeyQueryAttribute) {
                LuaState._bindJavaObjectRW(this.luaState, object);
            } else {
                LuaState._bindJavaObjectR(this.luaState, object);
            }
        }
    }

    /**
     * Returns a Java Object from the Lua stack
     *
     * @param idx Stack position of the object
     * @return Java Object or null if the position is not a Java Object
     */
    public Object toJavaObject(int idx) {
        // Turns a negative index counted from the top into an absolute one. With top = 5, -1
        // becomes -1 + 1 + 5 = 5 and -2 becomes 4. Indices at or below upvalueindex(1) pass
        // through unchanged.
        if (idx < 0 && idx > upvalueindex(1)) {
            int top = getTop();
            idx = idx + 1;
            idx = idx + top;
        }
        Object obj = _toJavaObject(this.luaState, idx);
        // A proxied Delegate coming back from Lua is unwrapped to its target, the same way
        // pushJavaObject unwraps one going out.
        if (obj instanceof Proxy && obj instanceof Delegate) {
            Object rawTarget = ((Delegate) obj).getTarget();
            return rawTarget;
        } else {
            return obj;
        }

    }

    public void pushObject(Object object) {

        // The checks run in order and the first match wins. Every Number is pushed as a double, so
        // a long beyond 2^53 loses precision. A byte[] becomes a Lua string, not a table.
        if (object == null || object instanceof Void)
            this.pushNil();
        else if (object instanceof LuaLightUserdata)
            this.pushLightUserdata(((LuaLightUserdata) object).point);
        else if (object instanceof Number)
            this.pushNumber(((Number) object).doubleValue());
        else if (object instanceof Boolean)
            this.pushBoolean(((Boolean) object).booleanValue());
        else if (object instanceof String)
            this.pushString((String) object);
        else if (object instanceof byte[]) {
            this.pushString((byte[]) object);
        } else if (object instanceof Map<?, ?>) {
            // tableIndex is taken as an absolute index, so the key and value pushes that follow do
            // not move it. Entries with a null key or a null value are skipped. Keys and values
            // are converted recursively, and rawSet stores them without calling metamethods.
            this.newTable();
            int tableIndex = this.getTop();
            Iterator<?> iterator = ((Map<?, ?>) object).keySet().iterator();
            while (iterator.hasNext()) {
                Object key = iterator.next();
                Object value = ((Map<?, ?>) object).get(key);
                if (key != null && value != null) {
                    this.pushObject(key);
                    this.pushObject(value);
                    this.rawSet(tableIndex);
                }
            }
        } else if (object instanceof List<?>) {
            this.newTable();
            int tableIndex = this.getTop();
            // Element i lands at Lua index i + 1, so a Java list [a, b] becomes {a, b}. A null
            // element pushes nil, and storing nil leaves that slot empty in the table.
            for (int i = 0; i < ((List<?>) object).size(); i++) {
                Object value = ((List<?>) object).get(i);
                this.pushObject(value);
                this.rawSetI(tableIndex, i + 1);
            }
        } else if (object instanceof ILuaReference) {
            ILuaReference ref = (ILuaReference) object;
            LuaState refState = ref.getRefState();
            // A reference whose recorded state has a different root is pushed as an ordinary bound
            // Java object, without touching its registry slots.
            if (refState != null && !this.rootState().equals(refState)) {
                System.out.println("Detect Cross VM ILuaReference, ignore ref.");
                this.pushJavaObject(object);
            } else if (ref.getEnvRef() > 0) {
                // Pushes the environment table held in the registry. If the reference already has
                // a key, env[ref] is read. If not, the object is bound, duplicated, and the copy
                // is popped into the environment table by Lref(-3); the new key is then recorded
                // on the reference with this root. The stack goes from [env] to [env, obj], then
                // [env, obj, obj], then [env, obj], and remove(-2) leaves [obj].
                this.rawGetI(LUA_REGISTRYINDEX, ref.getEnvRef());
                if (ref.getRef() != LUA_NOREF) {
                    this.rawGetI(-1, ref.getRef());
                } else {
                    this.pushJavaObject(object);
                    this.pushValue(-1);
                    Integer envRef = this.Lref(-3);
                    ref.setRef(envRef, this.rootState());
                }
                this.remove(-2);
            } else {
                // An envRef of 0 or less pushes nil, so the stack still grows by exactly one
                // value.
                System.out.println("envRef empty.");
                this.pushNil();
            }
        } else if (object instanceof LuaRef) {
            LuaRef ref = (LuaRef) object;
            LuaState refState = ref.getState();
            // A LuaRef from this root pushes registry[ref], or nil when no reference was made. One
            // from another root is pushed as a bound Java object.
            if (refState.equals(this.rootState())) {
                if (ref.ref != LUA_NOREF) {
                    this.rawGetI(LUA_REGISTRYINDEX, ref.ref);
                } else {
                    this.pushNil();
                }
            } else {
                System.out.println("Detect Cross VM LuaRef, ignore ref.");
                this.pushJavaObject(object);
            }
        } else
            this.pushJavaObject(object);
    }

    public Object toObject(int idx) {
        // Each call, including the recursive calls made for table keys and values, takes the lock
        // and releases it at the end.
        this.lock();
        // The index is made absolute before any push. Inside the table loop, pushNil and next add
        // values above the table, so a relative index such as -1 would stop pointing at the table.
        if (idx < 0 && idx > upvalueindex(1)) {
            int top = getTop();
            idx = idx + 1;
            idx = idx + top;
        }

        Object object = null;
        // Every Lua number comes back as a Double, even a whole one: 3 becomes 3.0. Types with no
        // case here, such as threads, give null.
        int type = this.type(idx);
        switch (type) {
            case LUA_TNIL:
                break;
            case LUA_TBOOLEAN:
                object = this.toBoolean(idx) ? Boolean.TRUE : Boolean.FALSE;
                break;
            case LUA_TLIGHTUSERDATA:
                object = new LuaLightUserdata(this.toLightUserdata(idx));
                break;
            case LUA_TNUMBER:
                object = Double.valueOf(this.toNumber(idx));
                break;
            case LUA_TSTRING:
                object = this.toString(idx);
                break;
            case LUA_TTABLE: {
                // A table bound to a Java object by pushJavaObject returns that object instead of
                // being copied entry by entry.
                if (this.isJavaObject(idx)) {
                    Object obj1 = this.toJavaObject(idx);
                    object = obj1;
                } else {
                    LuaTable tab = new LuaTable();
                    int i = 0;

                    // objLen gives the table's border length. The list is pre-filled with that
                    // many nulls, so set() can fill slots in whatever order next visits them.
                    int len = this.objLen(idx);
                    for (i = 0; i < len; i += 1) {
                        tab.list.add(null);
                    }

                    // Standard traversal. A nil is pushed as the first key, each next pops the key
                    // and pushes the following key and value, and pop(1) removes only the value so
                    // the key stays for the next call. When next returns 0 it has pushed nothing,
                    // and the stack is back where it started.
                    this.pushNil();
                    while (this.next(idx) != 0) {
                        // An entry whose value converts to null, such as a thread value, is
                        // dropped entirely. Its key does not appear in either the list or the map.
                        Object value = this.toObject(-1);
                        if (value != null) {
                            // A whole number key from 1 to the border length fills list slot
                            // key-1. Every other key, string or other number, goes to the map.
                            // Nil values never reach here, so those slots stay null.
                            if (this.type(-2) == LUA_TNUMBER && this.toNumber(-2) >= 1 && this.toNumber(-2) <= len
                                    && this.toNumber(-2) == Math.floor(this.toNumber(-2))) {
                                tab.list.set((int) this.toNumber(-2) - 1, value);
                            } else {
                                // Keys outside the list range are converted with toObject, so
                                // numeric keys become Double, for example 0 or 2.5. String keys
                                // become String.
                                Object key = this.toObject(-2);
                                tab.map.put(key, value);
                            }
                        }
                        this.pop(1);
                    }

                    // A table with only array entries gives a List, for example {10, 20} becomes
                    // [10.0, 20.0]. A table with array entries plus other keys gives the LuaTable
                    // itself. A table with no array entries, including {}, gives its map.
                    if (tab.list.size() > 0) {
                        if (tab.map.size() > 0) {
                            object = tab;
                        } else {
                            object = tab.list;
                        }
                    } else {
                        object = tab.map;
                    }
                }

            }
            break;
            case LUA_TFUNCTION: {
                // pushValue copies the function, and Lref pops that copy into the registry. The
                // key is kept in a LuaFunction tied to the root state. This method never releases
                // that reference.
                LuaFunction func = new LuaFunction(this.rootState());
                this.pushValue(idx);
                func.ref = this.Lref(LUA_REGISTRYINDEX);
                object = func;
                break;
            }
            case LUA_TUSERDATA:
                // Full userdata yields whatever toInteger returns for it, boxed as an Integer.
                object = this.toInteger(idx);
                break;
            default:
                break;
        }
        this.unlock();
        return object;
    }

    /**
     * Lua numbers arrive as doubles; this converts them to the requested java
     * number type.
     */
    public static Number convertLuaNumber(Double number, Class<?> returnType) {

        // Primitive targets are checked first. int and long truncate toward zero, so 3.9 becomes 3
        // and -3.9 becomes -3. byte and short narrow through int, so 300.0 becomes the byte 44.
        // Primitive targets not listed here, such as boolean and char, fall through to the final
        // return of null.
        if (returnType.isPrimitive()) {
            if (returnType == Integer.TYPE) {
                return number.intValue();
            } else if (returnType == Long.TYPE) {
                return number.longValue();
            } else if (returnType == Float.TYPE) {
                return number.floatValue();
            } else if (returnType == Double.TYPE) {
                return number.doubleValue();
            } else if (returnType == Byte.TYPE) {
                return new Byte(number.byteValue());
            } else if (returnType == Short.TYPE) {
                return new Short(number.shortValue());
            }
        } else {
            // Any target that Double can be assigned to matches this first test and gets a Double.
            // That includes Double itself, Number and Object. Classes unrelated to numbers, such
            // as String, match none of the tests and get null.
            if (returnType.isAssignableFrom(Double.class)) {
                return number.doubleValue();
            } else if (returnType.isAssignableFrom(Float.class)) {
                return number.floatValue();
            } else if (returnType.isAssignableFrom(Long.class)) {
                return number.longValue();
            } else if (returnType.isAssignableFrom(Integer.class)) {
                return number.intValue();
            } else if (returnType.isAssignableFrom(Byte.class)) {
                return Byte.valueOf(number.byteValue());
            } else if (returnType.isAssignableFrom(Short.class)) {
                return Short.valueOf(number.shortValue());
            } else if (returnType.isAssignableFrom(Number.class)) {
                if (returnType.getSimpleName().equals("Double")) {
                    return number.doubleValue();
                } else if (returnType.getSimpleName().equals("Float")) {
                    return number.floatValue();
                } else if (returnType.getSimpleName().equals("Long")) {
                    return number.longValue();
                } else if (returnType.getSimpleName().equals("Integer")) {
                    return number.intValue();
                } else if (returnType.getSimpleName().equals("Byte")) {
                    return new Byte(number.byteValue());
                } else if (returnType.getSimpleName().equals("Short")) {
                    return new Short(number.shortValue());
                } else if (returnType.getSimpleName().equals("Object")) {
                    long longValue = number.longValue();
                    if (number.doubleValue() > longValue) {
                        return number.doubleValue();
                    } else if (number.doubleValue() == longValue) {
                        return longValue;
                    }
                }
            }
        }

        return null;
    }

    public static boolean isInteger(String str) {
        if (str == null) {
            return false;
        } else if (!str.contains(".")) {
            // Without a dot, the string matches an optional sign followed by any number of digits.
            // The digit run may be empty, so "" and "+" match as well, and "-42" matches.
            return Pattern.compile("^[-\\+]?[\\d]*$").matcher(str).matches();
        } else {
            // With a dot, only the piece right after the first dot is checked, and it must consist
            // of one or more zeros. "12.00" gives true and "12.5" gives false. The part before the
            // dot is not examined.
            String[] multiValue = str.split("\\.");

            if (LuaState.isZero(multiValue[1])) {
                return true;
            } else {
                return false;
            }
        }
    }

    public static boolean isZero(String str) {
        // True only for one or more '0' characters. An empty string gives false.
        return Pattern.compile("^[0]+$").matcher(str).matches();
    }

    public void incrRef() {
        // incrRef and decrRef are the only methods that check validate. After close() or
        // invalidate(), they throw before reaching native code.
        if (this.validate) {
            LuaState._incrRef(this.luaState);
        } else {
            throw new RuntimeException("state invalid");
        }
    }

    public void decrRef() {
        if (this.validate) {
            LuaState._decrRef(this.luaState);
        } else {
            throw new RuntimeException("state invalid");
        }
    }

    /**
     * Operation codes for the native collector, with the same values as the standard Lua C API.
     * gc() sends the value field of the constant it is given.
     */
    public enum LUA_GC {
        LUA_GCSTOP(0),
        LUA_GCRESTART(1),
        LUA_GCCOLLECT(2),
        LUA_GCCOUNT(3),
        LUA_GCCOUNTB(4),
        LUA_GCSTEP(5),
        LUA_GCSETPAUSE(6),
        LUA_GCSETSTEPMUL(7);
        final int value;

        LUA_GC(int value) {
            this.value = value;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o)
            return true;
        if (o == null || getClass() != o.getClass())
            return false;

        LuaState luaState = (LuaState) o;

        // Wrappers are equal when they hold the same native pointer. So separate objects returned
        // by rootState() for one state compare equal, which pushObject relies on when it checks
        // the root of a reference.
        return this.luaState == luaState.luaState;
    }

    @Override
    public int hashCode() {
        // Folds the 64-bit pointer into 32 bits in the same way as Long.hashCode, so wrappers that
        // are equal produce the same hash.
        return (int) (this.luaState ^ (this.luaState >>> 32));
    }
}
