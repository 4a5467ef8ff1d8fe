/*
 * LuaJavaLib: the JNI side of com.hp.eos.luajava.LuaState, on Lua 5.3.
 *
 * - Every native of LuaState maps onto its Lua C API call.
 * - Java objects are Lua tables: a global reference sits in the table under "__id__", and the
 *   metatables __LUA_JAVA_OBJECT_R / __LUA_JAVA_OBJECT_RW route __index, __newindex and __gc to
 *   LuaJavaAPI.
 * - One recursive mutex and one reference count per root state, reached from any of its threads
 *   through the thread's extra space (copied from the main thread when a thread is created).
 * - Class and method references are taken once, on a path called from Java (luajava_open), so
 *   they come from the class loader of LuaState.
 */
#include <jni.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include <lua.h>
#include <lauxlib.h>
#include <lualib.h>

#define LUA_JAVA_OBJECT_R "__LUA_JAVA_OBJECT_R"
#define LUA_JAVA_OBJECT_RW "__LUA_JAVA_OBJECT_RW"
#define LUA_JAVA_OBJECT_KEY "__id__"
/* Metatable of the full userdata that holds one JNI global reference. */
#define LUA_JAVA_REF "__LUA_JAVA_REF"
#define THREAD_TABLE "ThreadTable"
#define ASSET_PREFIX "/android_assets/"

#define JNAME(n) Java_com_hp_eos_luajava_LuaState__1##n
#define PTR(l) ((lua_State *)(intptr_t)(l))

/* ------------------------------------------------------------------------------------------- */
/* Per root state: lock and reference count                                                     */

typedef struct StateInfo {
    pthread_mutex_t mutex;
    lua_State *main;
    int refcount;
    int closing;
} StateInfo;

static StateInfo *info_of(lua_State *L) {
    return *(StateInfo **)lua_getextraspace(L);
}

static void lock_state(lua_State *L) {
    StateInfo *si = info_of(L);
    if (si) pthread_mutex_lock(&si->mutex);
}

static void unlock_state(lua_State *L) {
    StateInfo *si = info_of(L);
    if (si) pthread_mutex_unlock(&si->mutex);
}

/* Closes the root state; the caller holds its lock, which is released and destroyed here. */
static void close_state(StateInfo *si) {
    si->closing = 1;
    lua_close(si->main);
    pthread_mutex_unlock(&si->mutex);
    pthread_mutex_destroy(&si->mutex);
    free(si);
}

/* ------------------------------------------------------------------------------------------- */
/* Java references                                                                              */

static JavaVM *g_vm;
static pthread_mutex_t g_init_lock = PTHREAD_MUTEX_INITIALIZER;
static int g_initialized;

static jclass c_LuaState, c_LuaJavaAPI, c_LuaAndroidAPI;
static jclass c_Index, c_NewIndex, c_GC, c_Closure;
static jclass c_String, c_Throwable, c_RuntimeException, c_IOException;
static jmethodID m_LuaState_init;
static jmethodID m_index_obj, m_index_num, m_newindex_obj, m_newindex_num, m_gc, m_invoke;
static jmethodID m_closeure, m_loadFile, m_loadAsset;
static jmethodID m_String_init, m_String_getBytes, m_Throwable_toString, m_Throwable_print;
static jobject g_utf8; /* java.nio.charset.StandardCharsets.UTF_8 */

/* The globals that call static methods of LuaJavaAPI and LuaAndroidAPI. */
typedef struct ApiFunction {
    const char *lua_name;
    int android;          /* 0: LuaJavaAPI, 1: LuaAndroidAPI */
    const char *java_name;
    int block;            /* -1: (J)I; 0 or 1: (JI)I with that block value */
    jmethodID mid;
} ApiFunction;

static ApiFunction g_api[] = {
    {"setInterval", 0, "setInterval", -1, NULL},
    {"clearInterval", 0, "clearInterval", -1, NULL},
    {"jsonEncode", 0, "jsonEncode", -1, NULL},
    {"jsonDecode", 0, "jsonDecode", -1, NULL},
    {"async", 0, "async", -1, NULL},
    {"registryGetService", 1, "registryGetService", -1, NULL},
    {"space", 1, "space", -1, NULL},
    {"alert", 1, "alert", 0, NULL},
    {"alertSync", 1, "alert", 1, NULL},
    {"confirm", 1, "confirm", 0, NULL},
    {"confirmSync", 1, "confirm", 1, NULL},
    {"animation", 1, "animation", -1, NULL},
    {"busy", 1, "busy", -1, NULL},
    {"LuaError", 1, "LuaError", -1, NULL},
};

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    (void)reserved;
    g_vm = vm;
    return JNI_VERSION_1_6;
}

static JNIEnv *jenv(void) {
    JNIEnv *env = NULL;
    if ((*g_vm)->GetEnv(g_vm, (void **)&env, JNI_VERSION_1_6) != JNI_OK) {
        (*g_vm)->AttachCurrentThreadAsDaemon(g_vm, (void **)&env, NULL);
    }
    return env;
}

static jclass global_class(JNIEnv *env, const char *name) {
    jclass local = (*env)->FindClass(env, name);
    if (local == NULL) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
        return NULL;
    }
    jclass global = (jclass)(*env)->NewGlobalRef(env, local);
    (*env)->DeleteLocalRef(env, local);
    return global;
}

static jmethodID static_method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    if (cls == NULL) return NULL;
    jmethodID mid = (*env)->GetStaticMethodID(env, cls, name, sig);
    if (mid == NULL) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    return mid;
}

static jmethodID method(JNIEnv *env, jclass cls, const char *name, const char *sig) {
    if (cls == NULL) return NULL;
    jmethodID mid = (*env)->GetMethodID(env, cls, name, sig);
    if (mid == NULL) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
    return mid;
}

/* Called from Java (the LuaState class is given), so FindClass uses LuaState's class loader. */
static void init_java(JNIEnv *env, jclass luaStateClass) {
    pthread_mutex_lock(&g_init_lock);
    if (!g_initialized) {
        c_LuaState = (jclass)(*env)->NewGlobalRef(env, luaStateClass);
        m_LuaState_init = method(env, c_LuaState, "<init>", "(J)V");
        c_String = global_class(env, "java/lang/String");
        m_String_init = method(env, c_String, "<init>", "([BLjava/nio/charset/Charset;)V");
        m_String_getBytes = method(env, c_String, "getBytes", "(Ljava/nio/charset/Charset;)[B");
        jclass charsets = (*env)->FindClass(env, "java/nio/charset/StandardCharsets");
        jfieldID utf8 = (*env)->GetStaticFieldID(env, charsets, "UTF_8", "Ljava/nio/charset/Charset;");
        jobject cs = (*env)->GetStaticObjectField(env, charsets, utf8);
        g_utf8 = (*env)->NewGlobalRef(env, cs);
        (*env)->DeleteLocalRef(env, cs);
        (*env)->DeleteLocalRef(env, charsets);
        c_Throwable = global_class(env, "java/lang/Throwable");
        m_Throwable_toString = method(env, c_Throwable, "toString", "()Ljava/lang/String;");
        m_Throwable_print = method(env, c_Throwable, "printStackTrace", "()V");
        c_RuntimeException = global_class(env, "java/lang/RuntimeException");
        c_IOException = global_class(env, "java/io/IOException");

        c_Index = global_class(env, "com/hp/eos/luajava/LuaTableCompatibleIndex");
        c_NewIndex = global_class(env, "com/hp/eos/luajava/LuaTableCompatibleNewIndex");
        c_GC = global_class(env, "com/hp/eos/luajava/LuaTableCompatibleGC");
        c_Closure = global_class(env, "com/hp/eos/luajava/LuaJavaClosure");
        m_closeure = method(env, c_Closure, "closeure", "(Lcom/hp/eos/luajava/LuaState;)I");

        c_LuaJavaAPI = global_class(env, "com/hp/eos/luajava/LuaJavaAPI");
        m_index_obj = static_method(env, c_LuaJavaAPI, "index",
                "(JLcom/hp/eos/luajava/LuaTableCompatibleIndex;Ljava/lang/Object;)I");
        m_index_num = static_method(env, c_LuaJavaAPI, "index",
                "(JLcom/hp/eos/luajava/LuaTableCompatibleIndex;D)I");
        m_newindex_obj = static_method(env, c_LuaJavaAPI, "newindex",
                "(JLcom/hp/eos/luajava/LuaTableCompatibleNewIndex;Ljava/lang/Object;)I");
        m_newindex_num = static_method(env, c_LuaJavaAPI, "newindex",
                "(JLcom/hp/eos/luajava/LuaTableCompatibleNewIndex;D)I");
        m_gc = static_method(env, c_LuaJavaAPI, "gc",
                "(JLcom/hp/eos/luajava/LuaTableCompatibleGC;)I");
        m_invoke = static_method(env, c_LuaJavaAPI, "invoke",
                "(JLjava/lang/Object;Ljava/lang/String;)I");

        c_LuaAndroidAPI = global_class(env, "com/hp/eos/luajava/LuaAndroidAPI");
        m_loadFile = static_method(env, c_LuaAndroidAPI, "loadFile", "(JLjava/lang/String;)[B");
        m_loadAsset = static_method(env, c_LuaAndroidAPI, "loadAsset", "(JLjava/lang/String;)[B");

        for (size_t i = 0; i < sizeof(g_api) / sizeof(g_api[0]); i++) {
            ApiFunction *f = &g_api[i];
            f->mid = static_method(env, f->android ? c_LuaAndroidAPI : c_LuaJavaAPI, f->java_name,
                    f->block < 0 ? "(J)I" : "(JI)I");
        }
        g_initialized = 1;
    }
    pthread_mutex_unlock(&g_init_lock);
}

static void throw_java(JNIEnv *env, jclass cls, const char *msg) {
    if (cls == NULL) cls = (*env)->FindClass(env, "java/lang/RuntimeException");
    (*env)->ThrowNew(env, cls, msg ? msg : "lua error");
}

/* Throws a RuntimeException carrying the Lua error on top of L, and pops it. */
static void throw_lua_error(JNIEnv *env, lua_State *L) {
    const char *msg = lua_tostring(L, -1);
    throw_java(env, c_RuntimeException, msg ? msg : "error object is not a string");
    lua_pop(L, 1);
}

/*
 * If a Java exception is pending: clears it (printing its stack trace when print is set) and
 * pushes its text onto L. Returns 1 when there was one.
 */
static int take_exception_print(JNIEnv *env, lua_State *L, int print) {
    jthrowable t = (*env)->ExceptionOccurred(env);
    if (t == NULL) return 0;
    (*env)->ExceptionClear(env);
    jstring s = m_Throwable_toString ? (jstring)(*env)->CallObjectMethod(env, t, m_Throwable_toString) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        s = NULL;
    }
    if (s != NULL) {
        const char *c = (*env)->GetStringUTFChars(env, s, NULL);
        lua_pushstring(L, c ? c : "java exception");
        if (c) (*env)->ReleaseStringUTFChars(env, s, c);
        (*env)->DeleteLocalRef(env, s);
    } else {
        lua_pushliteral(L, "java exception");
    }
    if (print && m_Throwable_print) {
        (*env)->CallVoidMethod(env, t, m_Throwable_print);
        if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);
    }
    (*env)->DeleteLocalRef(env, t);
    return 1;
}

static int take_exception(JNIEnv *env, lua_State *L) {
    return take_exception_print(env, L, 1);
}

/* Inside a lua_CFunction: turns a pending Java exception into a Lua error. */
static void raise_exception(JNIEnv *env, lua_State *L) {
    if (take_exception(env, L)) lua_error(L);
}

/* Inside a __gc: a pending Java exception is only printed, since a finalizer must not raise. */
static void drop_exception(JNIEnv *env) {
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
        (*env)->ExceptionClear(env);
    }
}

/* ------------------------------------------------------------------------------------------- */
/* Strings: Lua bytes <-> java.lang.String in UTF-8 (Android's platform charset)                */

static jstring new_jstring(JNIEnv *env, const char *s, size_t len) {
    int ascii = 1;
    for (size_t i = 0; i < len; i++) {
        if ((unsigned char)s[i] >= 0x80 || s[i] == 0) {
            ascii = 0;
            break;
        }
    }
    if (ascii) {
        if (s[len] == 0) return (*env)->NewStringUTF(env, s);
        char *copy = malloc(len + 1);
        if (copy == NULL) return NULL;
        memcpy(copy, s, len);
        copy[len] = 0;
        jstring r = (*env)->NewStringUTF(env, copy);
        free(copy);
        return r;
    }
    jbyteArray bytes = (*env)->NewByteArray(env, (jsize)len);
    if (bytes == NULL) return NULL;
    (*env)->SetByteArrayRegion(env, bytes, 0, (jsize)len, (const jbyte *)s);
    jstring r = (jstring)(*env)->NewObject(env, c_String, m_String_init, bytes, g_utf8);
    (*env)->DeleteLocalRef(env, bytes);
    return r;
}

static jstring lua_jstring(JNIEnv *env, lua_State *L, int idx) {
    size_t len;
    const char *s = lua_tolstring(L, idx, &len);
    return s ? new_jstring(env, s, len) : NULL;
}

/* The bytes of a Java string, malloc'd and NUL-terminated (NULL for a null string). */
static char *jstring_bytes(JNIEnv *env, jstring str, size_t *outLen) {
    if (str == NULL) return NULL;
    jsize n = (*env)->GetStringLength(env, str);
    const jchar *chars = (*env)->GetStringChars(env, str, NULL);
    if (chars == NULL) return NULL;
    int ascii = 1;
    for (jsize i = 0; i < n; i++) {
        if (chars[i] >= 0x80) {
            ascii = 0;
            break;
        }
    }
    char *out = NULL;
    size_t len = 0;
    if (ascii) {
        out = malloc((size_t)n + 1);
        if (out) {
            for (jsize i = 0; i < n; i++) out[i] = (char)chars[i];
            len = (size_t)n;
        }
        (*env)->ReleaseStringChars(env, str, chars);
    } else {
        (*env)->ReleaseStringChars(env, str, chars);
        jbyteArray bytes = (jbyteArray)(*env)->CallObjectMethod(env, str, m_String_getBytes, g_utf8);
        if (bytes == NULL) return NULL;
        len = (size_t)(*env)->GetArrayLength(env, bytes);
        out = malloc(len + 1);
        if (out) (*env)->GetByteArrayRegion(env, bytes, 0, (jsize)len, (jbyte *)out);
        (*env)->DeleteLocalRef(env, bytes);
    }
    if (out) out[len] = 0;
    if (outLen) *outLen = len;
    return out;
}

static void push_jstring(JNIEnv *env, lua_State *L, jstring str) {
    size_t len;
    char *s = jstring_bytes(env, str, &len);
    if (s) {
        lua_pushlstring(L, s, len);
        free(s);
    } else {
        lua_pushnil(L);
    }
}

/* ------------------------------------------------------------------------------------------- */
/* Java objects as Lua tables                                                                   */

static jobject *new_ref(JNIEnv *env, lua_State *L, jobject obj) {
    jobject *ud = (jobject *)lua_newuserdata(L, sizeof(jobject));
    *ud = obj ? (*env)->NewGlobalRef(env, obj) : NULL;
    luaL_setmetatable(L, LUA_JAVA_REF);
    return ud;
}

static int ref_gc(lua_State *L) {
    jobject *ud = (jobject *)luaL_testudata(L, 1, LUA_JAVA_REF);
    if (ud && *ud) {
        JNIEnv *env = jenv();
        (*env)->DeleteGlobalRef(env, *ud);
        *ud = NULL;
    }
    return 0;
}

/* The reference slot of a bound table at absolute index idx, or NULL. */
static jobject *table_ref(lua_State *L, int idx) {
    if (lua_type(L, idx) != LUA_TTABLE) return NULL;
    lua_pushliteral(L, LUA_JAVA_OBJECT_KEY);
    lua_rawget(L, idx);
    jobject *ud = (jobject *)luaL_testudata(L, -1, LUA_JAVA_REF);
    lua_pop(L, 1);
    return (ud && *ud) ? ud : NULL;
}

static jobject table_object(lua_State *L, int idx) {
    jobject *ud = table_ref(L, lua_absindex(L, idx));
    return ud ? *ud : NULL;
}

/* Leaves the n values a Java call returned; "results..., status": false raises the message. */
static int finish_invoke(lua_State *L, int n) {
    int top = lua_gettop(L);
    if (n > top) n = top;
    if (n <= 0) return 0;
    if (lua_toboolean(L, -1)) {
        lua_pop(L, 1);
        return n - 1;
    }
    lua_pop(L, 1);
    if (n < 2) lua_pushliteral(L, "java call failed");
    return lua_error(L);
}

static int method_continue(lua_State *L, int status, lua_KContext base) {
    (void)status;
    return finish_invoke(L, lua_gettop(L) - (int)base);
}

/* A method of a Java object: upvalue 1 is the bound table, upvalue 2 the method name. */
static int method_call(lua_State *L) {
    JNIEnv *env = jenv();
    jobject obj = table_object(L, lua_upvalueindex(1));
    if (obj == NULL) return luaL_error(L, "java object released");
    if (m_invoke == NULL) return luaL_error(L, "LuaJavaAPI.invoke not available");
    int base = lua_gettop(L);
    jstring name = lua_jstring(env, L, lua_upvalueindex(2));
    jint n = (*env)->CallStaticIntMethod(env, c_LuaJavaAPI, m_invoke, (jlong)(intptr_t)L, obj, name);
    if (name) (*env)->DeleteLocalRef(env, name);
    raise_exception(env, L);
    if (c_Closure && (*env)->IsInstanceOf(env, obj, c_Closure)) return n;
    if (n == 0) {
        /* A _COROUTINE_ method: the pool thread resumes this coroutine with results and status. */
        return lua_yieldk(L, 0, (lua_KContext)base, method_continue);
    }
    return finish_invoke(L, n);
}

static int object_index(lua_State *L) {
    JNIEnv *env = jenv();
    jobject obj = table_object(L, 1);
    if (obj == NULL) return 0;
    int kt = lua_type(L, 2);
    if ((kt == LUA_TSTRING || kt == LUA_TNUMBER) && c_Index && (*env)->IsInstanceOf(env, obj, c_Index)) {
        int top = lua_gettop(L);
        jint n;
        if (kt == LUA_TNUMBER) {
            n = (*env)->CallStaticIntMethod(env, c_LuaJavaAPI, m_index_num, (jlong)(intptr_t)L, obj,
                    (jdouble)lua_tonumber(L, 2));
        } else {
            jstring key = lua_jstring(env, L, 2);
            n = (*env)->CallStaticIntMethod(env, c_LuaJavaAPI, m_index_obj, (jlong)(intptr_t)L, obj, key);
            if (key) (*env)->DeleteLocalRef(env, key);
        }
        raise_exception(env, L);
        if (n > 0) {
            int pushed = lua_gettop(L) - top;
            return n < pushed ? n : pushed;
        }
    }
    if (kt != LUA_TSTRING) return 0;
    lua_pushvalue(L, 1);
    lua_pushvalue(L, 2);
    lua_pushcclosure(L, method_call, 2);
    return 1;
}

static int object_newindex(lua_State *L) {
    JNIEnv *env = jenv();
    jobject obj = table_object(L, 1);
    int kt = lua_type(L, 2);
    if (obj && (kt == LUA_TSTRING || kt == LUA_TNUMBER) && c_NewIndex
            && (*env)->IsInstanceOf(env, obj, c_NewIndex)) {
        int top = lua_gettop(L);
        jint handled;
        if (kt == LUA_TNUMBER) {
            handled = (*env)->CallStaticIntMethod(env, c_LuaJavaAPI, m_newindex_num, (jlong)(intptr_t)L,
                    obj, (jdouble)lua_tonumber(L, 2));
        } else {
            jstring key = lua_jstring(env, L, 2);
            handled = (*env)->CallStaticIntMethod(env, c_LuaJavaAPI, m_newindex_obj, (jlong)(intptr_t)L,
                    obj, key);
            if (key) (*env)->DeleteLocalRef(env, key);
        }
        raise_exception(env, L);
        lua_settop(L, top);
        if (handled) return 0;
    }
    lua_settop(L, 3);
    lua_rawset(L, 1);
    return 0;
}

static int object_gc(lua_State *L) {
    jobject *ud = table_ref(L, 1);
    if (ud == NULL) return 0;
    JNIEnv *env = jenv();
    if (c_GC && m_gc && (*env)->IsInstanceOf(env, *ud, c_GC)) {
        int top = lua_gettop(L);
        (*env)->CallStaticIntMethod(env, c_LuaJavaAPI, m_gc, (jlong)(intptr_t)L, *ud);
        drop_exception(env);
        lua_settop(L, top);
    }
    (*env)->DeleteGlobalRef(env, *ud);
    *ud = NULL;
    return 0;
}

/* Binds the table on top of the stack to obj with the named metatable. */
static void bind_object(JNIEnv *env, lua_State *L, jobject obj, const char *mt) {
    int t = lua_gettop(L);
    lua_pushliteral(L, LUA_JAVA_OBJECT_KEY);
    new_ref(env, L, obj);
    lua_rawset(L, t);
    luaL_setmetatable(L, mt);
}

/* A Java closure: upvalue 1 holds the LuaJavaClosure. */
static int closure_call(lua_State *L) {
    JNIEnv *env = jenv();
    jobject *ud = (jobject *)luaL_testudata(L, lua_upvalueindex(1), LUA_JAVA_REF);
    if (ud == NULL || *ud == NULL) return luaL_error(L, "java closure released");
    jobject state = (*env)->NewObject(env, c_LuaState, m_LuaState_init, (jlong)(intptr_t)L);
    raise_exception(env, L);
    jint n = (*env)->CallIntMethod(env, *ud, m_closeure, state);
    (*env)->DeleteLocalRef(env, state);
    raise_exception(env, L);
    if (n > lua_gettop(L)) n = lua_gettop(L);
    return n < 0 ? 0 : n;
}

/* A global calling a static (long)int or (long,int)int method; upvalue 1 is its ApiFunction. */
static int api_call(lua_State *L) {
    ApiFunction *f = (ApiFunction *)lua_touserdata(L, lua_upvalueindex(1));
    if (f == NULL || f->mid == NULL) return luaL_error(L, "%s is not available", f ? f->lua_name : "?");
    JNIEnv *env = jenv();
    jclass cls = f->android ? c_LuaAndroidAPI : c_LuaJavaAPI;
    jint n;
    int block = f->block;
    if (block > 0 && !lua_isyieldable(L)) block = 0;
    if (f->block < 0) {
        n = (*env)->CallStaticIntMethod(env, cls, f->mid, (jlong)(intptr_t)L);
    } else {
        n = (*env)->CallStaticIntMethod(env, cls, f->mid, (jlong)(intptr_t)L, (jint)block);
    }
    raise_exception(env, L);
    if (block > 0 && n == 0) {
        /* Resumed from the dialog's button with its values (none for alert, 1 or 0 for confirm). */
        return lua_yield(L, 0);
    }
    if (n > lua_gettop(L)) n = lua_gettop(L);
    return n < 0 ? 0 : n;
}

/* ------------------------------------------------------------------------------------------- */
/* Coroutines kept alive in the global ThreadTable                                              */

/* Sets ThreadTable[co] to the value on top of co's stack (popped); nothing when there is none. */
static void thread_table_set(lua_State *co) {
    lua_rawgeti(co, LUA_REGISTRYINDEX, LUA_RIDX_GLOBALS);
    lua_pushliteral(co, THREAD_TABLE);
    lua_rawget(co, -2);
    if (lua_istable(co, -1)) {
        lua_pushthread(co);
        lua_pushvalue(co, -4);
        lua_rawset(co, -3);
    }
    lua_pop(co, 3);
}

static void thread_bind(lua_State *co) {
    if (!lua_checkstack(co, 5)) return;
    lua_pushboolean(co, 1);
    thread_table_set(co);
}

static void thread_unbind(lua_State *co) {
    if (!lua_checkstack(co, 5)) return;
    lua_pushnil(co);
    thread_table_set(co);
}

static void report_error(lua_State *co, int status) {
    if (!lua_checkstack(co, 3)) return;
    const char *msg = lua_tostring(co, -1);
    luaL_traceback(co, co, msg ? msg : "(error object is not a string)", 0);
    fprintf(stderr, "lua error (%d): %s\n", status, lua_tostring(co, -1));
    fflush(stderr);
    lua_pop(co, 1);
    /* The framework app's traceException hears of it through LuaAndroidAPI.LuaError (message on top). */
    for (size_t i = 0; i < sizeof(g_api) / sizeof(g_api[0]); i++) {
        if (strcmp(g_api[i].lua_name, "LuaError") != 0 || g_api[i].mid == NULL) continue;
        JNIEnv *env = jenv();
        (*env)->CallStaticIntMethod(env, c_LuaAndroidAPI, g_api[i].mid, (jlong)(intptr_t)co);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
    }
}

/* ------------------------------------------------------------------------------------------- */
/* Loading files and assets through LuaAndroidAPI.loadFile / loadAsset                         */

/*
 * Reads path through Java into a malloc'd buffer. Returns NULL when the file is not there; on a
 * Java exception its text is pushed onto L and *failed is set.
 */
static char *read_through_java(lua_State *L, const char *path, size_t *len, int *failed) {
    JNIEnv *env = jenv();
    int asset = strncmp(path, ASSET_PREFIX, strlen(ASSET_PREFIX)) == 0;
    jmethodID mid = asset ? m_loadAsset : m_loadFile;
    *failed = 0;
    if (mid == NULL) {
        lua_pushfstring(L, "LuaAndroidAPI.%s not available", asset ? "loadAsset" : "loadFile");
        *failed = 1;
        return NULL;
    }
    const char *name = asset ? path + strlen(ASSET_PREFIX) : path;
    jstring jname = new_jstring(env, name, strlen(name));
    jbyteArray data = (jbyteArray)(*env)->CallStaticObjectMethod(env, c_LuaAndroidAPI, mid,
            (jlong)(intptr_t)L, jname);
    if (jname) (*env)->DeleteLocalRef(env, jname);
    if (take_exception_print(env, L, 0)) {
        *failed = 1;
        return NULL;
    }
    if (data == NULL) return NULL;
    *len = (size_t)(*env)->GetArrayLength(env, data);
    char *buf = malloc(*len + 1);
    if (buf) (*env)->GetByteArrayRegion(env, data, 0, (jsize)*len, (jbyte *)buf);
    (*env)->DeleteLocalRef(env, data);
    return buf;
}

/* luaL_loadfile through Java: a .hyd file is Lua source or bytecode and loads as it is. */
static int load_file(lua_State *L, const char *path) {
    size_t len = 0;
    int failed;
    char *buf = read_through_java(L, path, &len, &failed);
    if (buf == NULL) {
        if (failed) {
            lua_pushfstring(L, "cannot read %s: %s", path, lua_tostring(L, -1));
            lua_remove(L, -2);
        } else {
            lua_pushfstring(L, "cannot open %s", path);
        }
        return LUA_ERRFILE;
    }
    lua_pushfstring(L, "@%s", path);
    int status = luaL_loadbufferx(L, buf, len, lua_tostring(L, -1), NULL);
    lua_remove(L, -2);
    free(buf);
    return status;
}

/* package.searchers[2]: the templates of package.path, read through Java. Upvalue 1: package. */
static int searcher_lua(lua_State *L) {
    const char *name = luaL_checkstring(L, 1);
    lua_getfield(L, lua_upvalueindex(1), "path");
    const char *path = lua_tostring(L, -1);
    if (path == NULL) luaL_error(L, "'package.path' must be a string");
    const char *modpath = luaL_gsub(L, name, ".", LUA_DIRSEP);
    luaL_Buffer msg;
    luaL_buffinit(L, &msg);
    const char *p = path;
    while (*p) {
        while (*p == ';') p++;
        if (*p == 0) break;
        const char *e = strchr(p, ';');
        if (e == NULL) e = p + strlen(p);
        lua_pushlstring(L, p, (size_t)(e - p));
        const char *filename = luaL_gsub(L, lua_tostring(L, -1), LUA_PATH_MARK, modpath);
        lua_remove(L, -2);
        size_t len = 0;
        int failed;
        char *buf = read_through_java(L, filename, &len, &failed);
        if (buf != NULL) {
            lua_pushfstring(L, "@%s", filename);
            int status = luaL_loadbufferx(L, buf, len, lua_tostring(L, -1), NULL);
            free(buf);
            lua_remove(L, -2);
            if (status != LUA_OK) {
                return luaL_error(L, "error loading module '%s' from file '%s':\n\t%s",
                        lua_tostring(L, 1), filename, lua_tostring(L, -1));
            }
            lua_pushstring(L, filename);
            return 2;
        }
        if (failed) {
            lua_pushfstring(L, "\n\tno file '%s' (%s)", filename, lua_tostring(L, -1));
            lua_remove(L, -2);
        } else {
            lua_pushfstring(L, "\n\tno file '%s'", filename);
        }
        lua_remove(L, -2); /* filename */
        luaL_addvalue(&msg);
        p = e;
    }
    luaL_pushresult(&msg);
    return 1;
}

/* ------------------------------------------------------------------------------------------- */
/* Settings kept for the native side                                                            */

static pthread_mutex_t g_settings_lock = PTHREAD_MUTEX_INITIALIZER;
static char *g_proxy_host;
static long g_proxy_port;
static char *g_dns_servers;
static int g_verbose;

static void keep_string(JNIEnv *env, char **slot, jstring s) {
    char *copy = jstring_bytes(env, s, NULL);
    pthread_mutex_lock(&g_settings_lock);
    free(*slot);
    *slot = copy;
    pthread_mutex_unlock(&g_settings_lock);
}

JNIEXPORT void JNICALL JNAME(setProxy)(JNIEnv *env, jclass cls, jstring host, jlong port) {
    (void)cls;
    keep_string(env, &g_proxy_host, host);
    pthread_mutex_lock(&g_settings_lock);
    g_proxy_port = (long)port;
    pthread_mutex_unlock(&g_settings_lock);
}

JNIEXPORT void JNICALL JNAME(setDNSServers)(JNIEnv *env, jclass cls, jstring servers) {
    (void)cls;
    keep_string(env, &g_dns_servers, servers);
}

JNIEXPORT void JNICALL JNAME(setGlobalVerbose)(JNIEnv *env, jclass cls, jlong verbose) {
    (void)env; (void)cls;
    pthread_mutex_lock(&g_settings_lock);
    g_verbose = verbose != 0;
    pthread_mutex_unlock(&g_settings_lock);
}

/* ------------------------------------------------------------------------------------------- */
/* Opening and closing                                                                          */

JNIEXPORT jlong JNICALL JNAME(open)(JNIEnv *env, jclass cls) {
    init_java(env, cls);
    lua_State *L = luaL_newstate();
    if (L == NULL) return 0;
    StateInfo *si = calloc(1, sizeof(StateInfo));
    pthread_mutexattr_t attr;
    pthread_mutexattr_init(&attr);
    pthread_mutexattr_settype(&attr, PTHREAD_MUTEX_RECURSIVE);
    pthread_mutex_init(&si->mutex, &attr);
    pthread_mutexattr_destroy(&attr);
    si->main = L;
    /* Set before any thread exists: new threads copy the main thread's extra space. */
    *(StateInfo **)lua_getextraspace(L) = si;
    luaL_openlibs(L);
    return (jlong)(intptr_t)L;
}

JNIEXPORT void JNICALL Java_com_hp_eos_luajava_LuaState_luajava_1open(JNIEnv *env, jclass cls, jlong l) {
    lua_State *L = PTR(l);
    init_java(env, cls);
    lock_state(L);

    luaL_newmetatable(L, LUA_JAVA_REF);
    lua_pushcfunction(L, ref_gc);
    lua_setfield(L, -2, "__gc");
    lua_pop(L, 1);

    luaL_newmetatable(L, LUA_JAVA_OBJECT_R);
    lua_pushcfunction(L, object_index);
    lua_setfield(L, -2, "__index");
    lua_pushcfunction(L, object_gc);
    lua_setfield(L, -2, "__gc");
    lua_pop(L, 1);

    luaL_newmetatable(L, LUA_JAVA_OBJECT_RW);
    lua_pushcfunction(L, object_index);
    lua_setfield(L, -2, "__index");
    lua_pushcfunction(L, object_newindex);
    lua_setfield(L, -2, "__newindex");
    lua_pushcfunction(L, object_gc);
    lua_setfield(L, -2, "__gc");
    lua_pop(L, 1);

    for (size_t i = 0; i < sizeof(g_api) / sizeof(g_api[0]); i++) {
        lua_pushlightuserdata(L, &g_api[i]);
        lua_pushcclosure(L, api_call, 1);
        lua_setglobal(L, g_api[i].lua_name);
    }

    /* require reads Lua files through LuaAndroidAPI: replace the file searcher. */
    lua_getglobal(L, "package");
    if (lua_istable(L, -1)) {
        lua_getfield(L, -1, "searchers");
        if (lua_istable(L, -1)) {
            lua_pushvalue(L, -2);
            lua_pushcclosure(L, searcher_lua, 1);
            lua_rawseti(L, -2, 2);
        }
        lua_pop(L, 1);
    }
    lua_pop(L, 1);
    unlock_state(L);
}

JNIEXPORT void JNICALL JNAME(close)(JNIEnv *env, jclass cls, jlong l) {
    (void)env; (void)cls;
    StateInfo *si = info_of(PTR(l));
    if (si == NULL || si->closing) return;
    pthread_mutex_lock(&si->mutex);
    close_state(si);
}

JNIEXPORT void JNICALL JNAME(lock)(JNIEnv *env, jclass cls, jlong l) {
    (void)env; (void)cls;
    lock_state(PTR(l));
}

JNIEXPORT void JNICALL JNAME(unlock)(JNIEnv *env, jclass cls, jlong l) {
    (void)env; (void)cls;
    unlock_state(PTR(l));
}

JNIEXPORT void JNICALL JNAME(incrRef)(JNIEnv *env, jclass cls, jlong l) {
    (void)env; (void)cls;
    StateInfo *si = info_of(PTR(l));
    pthread_mutex_lock(&si->mutex);
    if (!si->closing) si->refcount++;
    pthread_mutex_unlock(&si->mutex);
}

/* The state is closed when its count drops back to 0. */
JNIEXPORT void JNICALL JNAME(decrRef)(JNIEnv *env, jclass cls, jlong l) {
    (void)env; (void)cls;
    StateInfo *si = info_of(PTR(l));
    pthread_mutex_lock(&si->mutex);
    if (!si->closing && --si->refcount <= 0) {
        close_state(si);
        return;
    }
    pthread_mutex_unlock(&si->mutex);
}

JNIEXPORT jlong JNICALL JNAME(rootState)(JNIEnv *env, jclass cls, jlong l) {
    (void)env; (void)cls;
    StateInfo *si = info_of(PTR(l));
    return (jlong)(intptr_t)(si ? si->main : PTR(l));
}

/* ------------------------------------------------------------------------------------------- */
/* The plain natives. Each takes the state's lock for its duration.                             */

#define BEGIN(l) lua_State *L = PTR(l); (void)env; (void)cls; lock_state(L)
#define END() unlock_state(L)

/*
 * Runs f in protected mode on the nargs values on top of L, leaving its nres results; on an error
 * throws a RuntimeException and returns 0. A suspended coroutine takes no calls, so there f runs
 * on a helper thread and the values move across.
 */
static int protected_op(JNIEnv *env, lua_State *L, lua_CFunction f, int nargs, int nres) {
    lua_State *T = L;
    if (lua_status(L) != LUA_OK) {
        T = lua_newthread(L);
        lua_insert(L, -(nargs + 1));
        lua_checkstack(T, nargs + 2);
        lua_xmove(L, T, nargs);
    }
    int base = lua_gettop(T) - nargs;
    lua_pushcfunction(T, f);
    lua_insert(T, -(nargs + 1));
    int status = lua_pcall(T, nargs, nres, 0);
    if (T != L) {
        int n = lua_gettop(T) - base;
        lua_checkstack(L, n + 1);
        lua_xmove(T, L, n);
        lua_remove(L, -(n + 1));
    }
    if (status != LUA_OK) {
        throw_lua_error(env, L);
        return 0;
    }
    return 1;
}

static int op_gettable(lua_State *L) { lua_gettable(L, 1); return 1; }
static int op_settable(lua_State *L) { lua_settable(L, 1); return 0; }
static int op_concat(lua_State *L) { lua_concat(L, lua_gettop(L)); return 1; }
static int op_eq(lua_State *L) { lua_pushboolean(L, lua_compare(L, 1, 2, LUA_OPEQ)); return 1; }
static int op_lt(lua_State *L) { lua_pushboolean(L, lua_compare(L, 1, 2, LUA_OPLT)); return 1; }
static int op_next(lua_State *L) { return lua_next(L, 1) ? 2 : 0; }
static int op_call(lua_State *L) { lua_call(L, lua_gettop(L) - 1, 1); return 1; }

JNIEXPORT jint JNICALL JNAME(getTop)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    jint r = lua_gettop(L);
    END();
    return r;
}

JNIEXPORT void JNICALL JNAME(setTop)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    lua_settop(L, idx);
    END();
}

JNIEXPORT void JNICALL JNAME(pushValue)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    lua_checkstack(L, 1);
    lua_pushvalue(L, idx);
    END();
}

JNIEXPORT void JNICALL JNAME(remove)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    lua_remove(L, idx);
    END();
}

JNIEXPORT void JNICALL JNAME(insert)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    lua_insert(L, idx);
    END();
}

JNIEXPORT void JNICALL JNAME(replace)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    lua_replace(L, idx);
    END();
}

JNIEXPORT jint JNICALL JNAME(checkStack)(JNIEnv *env, jclass cls, jlong l, jint n) {
    BEGIN(l);
    jint r = lua_checkstack(L, n);
    END();
    return r;
}

JNIEXPORT void JNICALL JNAME(xmove)(JNIEnv *env, jclass cls, jlong from, jlong to, jint n) {
    BEGIN(from);
    lua_checkstack(PTR(to), n);
    lua_xmove(L, PTR(to), n);
    END();
}

JNIEXPORT jint JNICALL JNAME(isJavaObject)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = table_object(L, idx) != NULL;
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(isNumber)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_isnumber(L, idx);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(isString)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_isstring(L, idx);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(isFunction)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_isfunction(L, idx);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(isCFunction)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_iscfunction(L, idx);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(isUserdata)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_isuserdata(L, idx);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(isTable)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_istable(L, idx);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(isBoolean)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_isboolean(L, idx);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(isNil)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_isnil(L, idx);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(canCoroutine)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    jint r = lua_isyieldable(L);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(isThread)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_isthread(L, idx);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(isNone)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_isnone(L, idx);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(isNoneOrNil)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_isnoneornil(L, idx);
    END();
    return r;
}

JNIEXPORT void JNICALL JNAME(getupvalue)(JNIEnv *env, jclass cls, jlong l, jint f, jint n) {
    BEGIN(l);
    lua_checkstack(L, 1);
    lua_getupvalue(L, f, n);
    END();
}

JNIEXPORT void JNICALL JNAME(setupvalue)(JNIEnv *env, jclass cls, jlong l, jint f, jint n) {
    BEGIN(l);
    lua_setupvalue(L, f, n);
    END();
}

JNIEXPORT jint JNICALL JNAME(type)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_type(L, idx);
    END();
    return r;
}

/* lua_typename: the argument is a type code, as LuaState's only caller passes. */
JNIEXPORT jstring JNICALL JNAME(typeName)(JNIEnv *env, jclass cls, jlong l, jint tp) {
    BEGIN(l);
    const char *name = (tp >= LUA_TNONE && tp < LUA_NUMTAGS) ? lua_typename(L, tp) : "?";
    END();
    return (*env)->NewStringUTF(env, name);
}

static jint compare(JNIEnv *env, lua_State *L, jint a, jint b, lua_CFunction op) {
    a = lua_absindex(L, a);
    b = lua_absindex(L, b);
    lua_checkstack(L, 4);
    lua_pushvalue(L, a);
    lua_pushvalue(L, b);
    jint r = 0;
    if (protected_op(env, L, op, 2, 1)) {
        r = lua_toboolean(L, -1);
        lua_pop(L, 1);
    }
    return r;
}

JNIEXPORT jint JNICALL JNAME(equal)(JNIEnv *env, jclass cls, jlong l, jint a, jint b) {
    BEGIN(l);
    jint r = (lua_isnone(L, a) || lua_isnone(L, b)) ? 0 : compare(env, L, a, b, op_eq);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(rawequal)(JNIEnv *env, jclass cls, jlong l, jint a, jint b) {
    BEGIN(l);
    jint r = lua_rawequal(L, a, b);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(lessthan)(JNIEnv *env, jclass cls, jlong l, jint a, jint b) {
    BEGIN(l);
    jint r = (lua_isnone(L, a) || lua_isnone(L, b)) ? 0 : compare(env, L, a, b, op_lt);
    END();
    return r;
}

JNIEXPORT jdouble JNICALL JNAME(toNumber)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jdouble r = lua_tonumber(L, idx);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(toInteger)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    int isnum;
    lua_Integer i = lua_tointegerx(L, idx, &isnum);
    lua_Number d = lua_tonumber(L, idx);
    jint r = isnum ? (jint)i : (d >= -2147483648.0 && d <= 2147483647.0) ? (jint)d : 0;
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(toBoolean)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_toboolean(L, idx);
    END();
    return r;
}

/* The string bytes at idx; a number is converted on a copy so that table keys stay as they are. */
static const char *string_at(lua_State *L, int idx, size_t *len, int *copied) {
    *copied = 0;
    int t = lua_type(L, idx);
    if (t == LUA_TSTRING) return lua_tolstring(L, idx, len);
    if (t != LUA_TNUMBER) return NULL;
    lua_checkstack(L, 1);
    lua_pushvalue(L, idx);
    *copied = 1;
    return lua_tolstring(L, -1, len);
}

JNIEXPORT jstring JNICALL JNAME(toString)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    size_t len;
    int copied;
    const char *s = string_at(L, idx, &len, &copied);
    jstring r = s ? new_jstring(env, s, len) : NULL;
    if (copied) lua_pop(L, 1);
    END();
    return r;
}

JNIEXPORT jbyteArray JNICALL JNAME(toBytes)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    size_t len;
    int copied;
    const char *s = string_at(L, idx, &len, &copied);
    jbyteArray r = NULL;
    if (s) {
        r = (*env)->NewByteArray(env, (jsize)len);
        if (r) (*env)->SetByteArrayRegion(env, r, 0, (jsize)len, (const jbyte *)s);
    }
    if (copied) lua_pop(L, 1);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(strlen)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    size_t len = 0;
    int copied;
    const char *s = string_at(L, idx, &len, &copied);
    if (copied) lua_pop(L, 1);
    END();
    return s ? (jint)len : 0;
}

/* lua_objlen of 5.1 is lua_rawlen. */
JNIEXPORT jint JNICALL JNAME(objlen)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = (jint)lua_rawlen(L, idx);
    END();
    return r;
}

JNIEXPORT void JNICALL JNAME(pushNil)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    lua_checkstack(L, 1);
    lua_pushnil(L);
    END();
}

/*
 * Java numbers all arrive as doubles: a whole value goes in as a Lua integer, so that it reads
 * "5" and not "5.0" in Lua 5.3 strings.
 */
JNIEXPORT void JNICALL JNAME(pushNumber)(JNIEnv *env, jclass cls, jlong l, jdouble d) {
    BEGIN(l);
    lua_checkstack(L, 1);
    if (d >= -9007199254740992.0 && d <= 9007199254740992.0 && d == (double)(lua_Integer)d) {
        lua_pushinteger(L, (lua_Integer)d);
    } else {
        lua_pushnumber(L, d);
    }
    END();
}

JNIEXPORT void JNICALL JNAME(pushInteger)(JNIEnv *env, jclass cls, jlong l, jint i) {
    BEGIN(l);
    lua_checkstack(L, 1);
    lua_pushinteger(L, i);
    END();
}

JNIEXPORT void JNICALL Java_com_hp_eos_luajava_LuaState__1pushString__JLjava_lang_String_2(
        JNIEnv *env, jclass cls, jlong l, jstring s) {
    BEGIN(l);
    lua_checkstack(L, 1);
    push_jstring(env, L, s);
    END();
}

JNIEXPORT void JNICALL Java_com_hp_eos_luajava_LuaState__1pushString__J_3BI(
        JNIEnv *env, jclass cls, jlong l, jbyteArray bytes, jint count) {
    BEGIN(l);
    lua_checkstack(L, 1);
    if (bytes == NULL) {
        lua_pushnil(L);
    } else {
        jsize n = (*env)->GetArrayLength(env, bytes);
        if (count < n) n = count < 0 ? 0 : count;
        jbyte *b = (*env)->GetByteArrayElements(env, bytes, NULL);
        lua_pushlstring(L, (const char *)b, (size_t)n);
        (*env)->ReleaseByteArrayElements(env, bytes, b, JNI_ABORT);
    }
    END();
}

JNIEXPORT void JNICALL JNAME(pushBoolean)(JNIEnv *env, jclass cls, jlong l, jint b) {
    BEGIN(l);
    lua_checkstack(L, 1);
    lua_pushboolean(L, b);
    END();
}

/* The closure keeps its LuaJavaClosure (a global reference in upvalue 1) while it lives. */
JNIEXPORT void JNICALL JNAME(pushJavaClosure)(JNIEnv *env, jclass cls, jlong l, jobject fn) {
    BEGIN(l);
    lua_checkstack(L, 2);
    if (fn == NULL) {
        lua_pushnil(L);
    } else {
        new_ref(env, L, fn);
        lua_pushcclosure(L, closure_call, 1);
    }
    END();
}

JNIEXPORT void JNICALL JNAME(getTable)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    idx = lua_absindex(L, idx);
    lua_checkstack(L, 3);
    lua_pushvalue(L, idx);
    lua_insert(L, -2);
    protected_op(env, L, op_gettable, 2, 1);
    END();
}

JNIEXPORT void JNICALL JNAME(getField)(JNIEnv *env, jclass cls, jlong l, jint idx, jstring k) {
    BEGIN(l);
    idx = lua_absindex(L, idx);
    lua_checkstack(L, 3);
    lua_pushvalue(L, idx);
    push_jstring(env, L, k);
    protected_op(env, L, op_gettable, 2, 1);
    END();
}

JNIEXPORT void JNICALL JNAME(rawGet)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    lua_rawget(L, idx);
    END();
}

JNIEXPORT void JNICALL JNAME(rawGetI)(JNIEnv *env, jclass cls, jlong l, jint idx, jint n) {
    BEGIN(l);
    lua_checkstack(L, 1);
    lua_rawgeti(L, idx, n);
    END();
}

JNIEXPORT void JNICALL JNAME(createTable)(JNIEnv *env, jclass cls, jlong l, jint narr, jint nrec) {
    BEGIN(l);
    lua_checkstack(L, 1);
    lua_createtable(L, narr, nrec);
    END();
}

JNIEXPORT void JNICALL JNAME(newTable)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    lua_checkstack(L, 1);
    lua_newtable(L);
    END();
}

/* The new thread stays in ThreadTable until it has run to its end or is unbound. */
JNIEXPORT jlong JNICALL JNAME(newThread)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    lua_checkstack(L, 1);
    lua_State *co = lua_newthread(L);
    thread_bind(co);
    END();
    return (jlong)(intptr_t)co;
}

JNIEXPORT void JNICALL JNAME(pushThread)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    lua_checkstack(L, 1);
    lua_pushthread(L);
    END();
}

/*
 * Resumes the coroutine `co` (the first argument) with the nargs values on its stack; `from` is
 * the resumer or 0. A coroutine that ends (or fails) leaves ThreadTable; an error is printed with
 * its traceback and its message stays on top of co.
 */
JNIEXPORT jint JNICALL JNAME(resumeForCoroutine)(JNIEnv *env, jclass cls, jlong l, jlong from, jint nargs) {
    BEGIN(l);
    int status = lua_resume(L, from ? PTR(from) : NULL, nargs);
    if (status != LUA_YIELD) {
        thread_unbind(L);
        if (status != LUA_OK) report_error(L, status);
    }
    END();
    return status;
}

JNIEXPORT void JNICALL JNAME(bindThreadTable)(JNIEnv *env, jclass cls, jlong l, jlong to, jint i) {
    BEGIN(l);
    lua_State *co = PTR(to);
    if (lua_checkstack(co, 5)) {
        lua_pushinteger(co, i);
        thread_table_set(co);
    }
    END();
}

JNIEXPORT void JNICALL JNAME(unbindThreadTable)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    thread_unbind(L);
    END();
}

JNIEXPORT jint JNICALL JNAME(getMetaTable)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    lua_checkstack(L, 1);
    jint r = lua_getmetatable(L, idx);
    END();
    return r;
}

JNIEXPORT void JNICALL JNAME(setTable)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    idx = lua_absindex(L, idx);
    lua_checkstack(L, 3);
    lua_pushvalue(L, idx);
    lua_insert(L, -3);
    protected_op(env, L, op_settable, 3, 0);
    END();
}

JNIEXPORT void JNICALL JNAME(setField)(JNIEnv *env, jclass cls, jlong l, jint idx, jstring k) {
    BEGIN(l);
    idx = lua_absindex(L, idx);
    lua_checkstack(L, 4);
    lua_pushvalue(L, idx);
    push_jstring(env, L, k);
    lua_pushvalue(L, -3);
    protected_op(env, L, op_settable, 3, 0);
    lua_pop(L, 1);
    END();
}

JNIEXPORT void JNICALL JNAME(rawSet)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    lua_rawset(L, idx);
    END();
}

JNIEXPORT void JNICALL JNAME(rawSetI)(JNIEnv *env, jclass cls, jlong l, jint idx, jint n) {
    BEGIN(l);
    lua_rawseti(L, idx, n);
    END();
}

JNIEXPORT jint JNICALL JNAME(setMetaTable)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jint r = lua_setmetatable(L, idx);
    END();
    return r;
}

/* lua_call: an error becomes a RuntimeException (a Lua error cannot unwind Java frames). */
JNIEXPORT void JNICALL JNAME(call)(JNIEnv *env, jclass cls, jlong l, jint nargs, jint nres) {
    BEGIN(l);
    if (lua_pcall(L, nargs, nres, 0) != LUA_OK) throw_lua_error(env, L);
    END();
}

JNIEXPORT jint JNICALL JNAME(pcall)(JNIEnv *env, jclass cls, jlong l, jint nargs, jint nres, jint errfunc) {
    BEGIN(l);
    jint r = lua_pcall(L, nargs, nres, errfunc);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(resume)(JNIEnv *env, jclass cls, jlong l, jlong from, jint nargs) {
    BEGIN(l);
    jint r = lua_resume(L, from ? PTR(from) : NULL, nargs);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(status)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    jint r = lua_status(L);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(gc)(JNIEnv *env, jclass cls, jlong l, jint what, jint data) {
    BEGIN(l);
    jint r = lua_gc(L, what, data);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(next)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    idx = lua_absindex(L, idx);
    lua_checkstack(L, 4);
    lua_pushvalue(L, idx);
    lua_insert(L, -2);
    int base = lua_gettop(L) - 2;
    jint r = 0;
    if (protected_op(env, L, op_next, 2, LUA_MULTRET)) r = lua_gettop(L) > base;
    END();
    return r;
}

/* lua_error: the message on top becomes a RuntimeException, which reaches Lua as an error. */
JNIEXPORT jint JNICALL JNAME(error)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    throw_lua_error(env, L);
    END();
    return 0;
}

JNIEXPORT void JNICALL JNAME(concat)(JNIEnv *env, jclass cls, jlong l, jint n) {
    BEGIN(l);
    lua_checkstack(L, 2);
    protected_op(env, L, op_concat, n, 1);
    END();
}

static jint load_chunk(lua_State *L, const char *chunk, size_t len, const char *name) {
    return luaL_loadbufferx(L, chunk, len, name, NULL);
}

JNIEXPORT jint JNICALL JNAME(LdoFile)(JNIEnv *env, jclass cls, jlong l, jstring file) {
    BEGIN(l);
    char *path = jstring_bytes(env, file, NULL);
    jint r = 1;
    if (path) {
        r = load_file(L, path) || lua_pcall(L, 0, LUA_MULTRET, 0);
        free(path);
    }
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(LdoString)(JNIEnv *env, jclass cls, jlong l, jstring str) {
    BEGIN(l);
    size_t len;
    char *s = jstring_bytes(env, str, &len);
    jint r = 1;
    if (s) {
        r = load_chunk(L, s, len, s) || lua_pcall(L, 0, LUA_MULTRET, 0);
        free(s);
    }
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(LgetMetaField)(JNIEnv *env, jclass cls, jlong l, jint obj, jstring field) {
    BEGIN(l);
    char *f = jstring_bytes(env, field, NULL);
    jint r = f ? luaL_getmetafield(L, obj, f) : LUA_TNIL;
    free(f);
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(LcallMeta)(JNIEnv *env, jclass cls, jlong l, jint obj, jstring field) {
    BEGIN(l);
    obj = lua_absindex(L, obj);
    char *f = jstring_bytes(env, field, NULL);
    jint r = 0;
    if (f && luaL_getmetafield(L, obj, f) != LUA_TNIL) {
        lua_pushvalue(L, obj);
        r = protected_op(env, L, op_call, 2, 1);
    }
    free(f);
    END();
    return r;
}

/* The luaL_check* family: a failed check throws a RuntimeException with Lua's message. */
static void arg_error(JNIEnv *env, int arg, const char *extra) {
    char buf[512];
    snprintf(buf, sizeof buf, "bad argument #%d (%s)", arg, extra ? extra : "");
    throw_java(env, c_RuntimeException, buf);
}

static void type_error(JNIEnv *env, lua_State *L, int arg, const char *expected) {
    char buf[256];
    snprintf(buf, sizeof buf, "%s expected, got %s", expected, luaL_typename(L, arg));
    arg_error(env, arg, buf);
}

JNIEXPORT jint JNICALL JNAME(Ltyperror)(JNIEnv *env, jclass cls, jlong l, jint arg, jstring extra) {
    BEGIN(l);
    char *e = jstring_bytes(env, extra, NULL);
    type_error(env, L, arg, e ? e : "?");
    free(e);
    END();
    return 0;
}

JNIEXPORT jint JNICALL JNAME(LargError)(JNIEnv *env, jclass cls, jlong l, jint arg, jstring extra) {
    BEGIN(l);
    char *e = jstring_bytes(env, extra, NULL);
    arg_error(env, arg, e);
    free(e);
    END();
    return 0;
}

JNIEXPORT jstring JNICALL JNAME(LcheckString)(JNIEnv *env, jclass cls, jlong l, jint arg) {
    BEGIN(l);
    jstring r = NULL;
    if (lua_isstring(L, arg)) {
        size_t len;
        int copied;
        const char *s = string_at(L, arg, &len, &copied);
        r = new_jstring(env, s, len);
        if (copied) lua_pop(L, 1);
    } else {
        type_error(env, L, arg, "string");
    }
    END();
    return r;
}

JNIEXPORT jstring JNICALL JNAME(LoptString)(JNIEnv *env, jclass cls, jlong l, jint arg, jstring def) {
    BEGIN(l);
    int none = lua_isnoneornil(L, arg);
    END();
    if (none) return def;
    return JNAME(LcheckString)(env, cls, l, arg);
}

JNIEXPORT jdouble JNICALL JNAME(LcheckNumber)(JNIEnv *env, jclass cls, jlong l, jint arg) {
    BEGIN(l);
    int isnum;
    jdouble r = lua_tonumberx(L, arg, &isnum);
    if (!isnum) type_error(env, L, arg, "number");
    END();
    return r;
}

JNIEXPORT jdouble JNICALL JNAME(LoptNumber)(JNIEnv *env, jclass cls, jlong l, jint arg, jdouble def) {
    BEGIN(l);
    int none = lua_isnoneornil(L, arg);
    END();
    if (none) return def;
    return JNAME(LcheckNumber)(env, cls, l, arg);
}

JNIEXPORT jint JNICALL JNAME(LcheckInteger)(JNIEnv *env, jclass cls, jlong l, jint arg) {
    BEGIN(l);
    int isnum;
    lua_Integer i = lua_tointegerx(L, arg, &isnum);
    if (!isnum) {
        if (lua_isnumber(L, arg)) arg_error(env, arg, "number has no integer representation");
        else type_error(env, L, arg, "number");
    }
    END();
    return (jint)i;
}

JNIEXPORT jint JNICALL JNAME(LoptInteger)(JNIEnv *env, jclass cls, jlong l, jint arg, jint def) {
    BEGIN(l);
    int none = lua_isnoneornil(L, arg);
    END();
    if (none) return def;
    return JNAME(LcheckInteger)(env, cls, l, arg);
}

JNIEXPORT void JNICALL JNAME(LcheckStack)(JNIEnv *env, jclass cls, jlong l, jint sz, jstring msg) {
    BEGIN(l);
    if (!lua_checkstack(L, sz)) {
        char *m = jstring_bytes(env, msg, NULL);
        char buf[512];
        snprintf(buf, sizeof buf, m ? "stack overflow (%s)" : "stack overflow%s", m ? m : "");
        throw_java(env, c_RuntimeException, buf);
        free(m);
    }
    END();
}

JNIEXPORT void JNICALL JNAME(LcheckType)(JNIEnv *env, jclass cls, jlong l, jint arg, jint t) {
    BEGIN(l);
    if (lua_type(L, arg) != t) type_error(env, L, arg, lua_typename(L, t));
    END();
}

JNIEXPORT void JNICALL JNAME(LcheckAny)(JNIEnv *env, jclass cls, jlong l, jint arg) {
    BEGIN(l);
    if (lua_type(L, arg) == LUA_TNONE) arg_error(env, arg, "value expected");
    END();
}

JNIEXPORT jint JNICALL JNAME(LnewMetatable)(JNIEnv *env, jclass cls, jlong l, jstring name) {
    BEGIN(l);
    char *n = jstring_bytes(env, name, NULL);
    jint r = 0;
    if (n) {
        lua_checkstack(L, 2);
        r = luaL_newmetatable(L, n);
        free(n);
    }
    END();
    return r;
}

JNIEXPORT void JNICALL JNAME(LgetMetatable)(JNIEnv *env, jclass cls, jlong l, jstring name) {
    BEGIN(l);
    char *n = jstring_bytes(env, name, NULL);
    lua_checkstack(L, 1);
    if (n) luaL_getmetatable(L, n);
    else lua_pushnil(L);
    free(n);
    END();
}

JNIEXPORT void JNICALL JNAME(Lwhere)(JNIEnv *env, jclass cls, jlong l, jint lvl) {
    BEGIN(l);
    lua_checkstack(L, 2);
    luaL_where(L, lvl);
    END();
}

JNIEXPORT jint JNICALL JNAME(Lref)(JNIEnv *env, jclass cls, jlong l, jint t) {
    BEGIN(l);
    jint r = luaL_ref(L, t);
    END();
    return r;
}

JNIEXPORT void JNICALL JNAME(LunRef)(JNIEnv *env, jclass cls, jlong l, jint t, jint ref) {
    BEGIN(l);
    luaL_unref(L, t, ref);
    END();
}

JNIEXPORT jint JNICALL JNAME(LloadFile)(JNIEnv *env, jclass cls, jlong l, jstring file) {
    BEGIN(l);
    lua_checkstack(L, 4);
    char *path = jstring_bytes(env, file, NULL);
    jint r;
    if (path) {
        r = load_file(L, path);
        free(path);
    } else {
        lua_pushliteral(L, "cannot open (null)");
        r = LUA_ERRFILE;
    }
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(LloadString)(JNIEnv *env, jclass cls, jlong l, jstring str) {
    BEGIN(l);
    size_t len;
    char *s = jstring_bytes(env, str, &len);
    jint r;
    if (s) {
        r = load_chunk(L, s, len, s);
        free(s);
    } else {
        lua_pushliteral(L, "no chunk");
        r = LUA_ERRSYNTAX;
    }
    END();
    return r;
}

JNIEXPORT jint JNICALL JNAME(LloadBuffer)(JNIEnv *env, jclass cls, jlong l, jbyteArray buff, jlong sz,
        jstring name) {
    BEGIN(l);
    lua_checkstack(L, 2);
    char *n = jstring_bytes(env, name, NULL);
    jsize len = buff ? (*env)->GetArrayLength(env, buff) : 0;
    if (sz >= 0 && sz < len) len = (jsize)sz;
    jbyte *b = buff ? (*env)->GetByteArrayElements(env, buff, NULL) : NULL;
    jint r = load_chunk(L, b ? (const char *)b : "", (size_t)len, n ? n : "?");
    if (b) (*env)->ReleaseByteArrayElements(env, buff, b, JNI_ABORT);
    free(n);
    END();
    return r;
}

JNIEXPORT jstring JNICALL JNAME(Lgsub)(JNIEnv *env, jclass cls, jlong l, jstring s, jstring p, jstring r) {
    BEGIN(l);
    char *cs = jstring_bytes(env, s, NULL), *cp = jstring_bytes(env, p, NULL), *cr = jstring_bytes(env, r, NULL);
    jstring res = NULL;
    if (cs && cp && cr) {
        lua_checkstack(L, 4);
        const char *out = luaL_gsub(L, cs, cp, cr);
        res = new_jstring(env, out, strlen(out));
    }
    free(cs);
    free(cp);
    free(cr);
    END();
    return res;
}

JNIEXPORT void JNICALL JNAME(pop)(JNIEnv *env, jclass cls, jlong l, jint n) {
    BEGIN(l);
    lua_pop(L, n);
    END();
}

JNIEXPORT void JNICALL JNAME(getGlobal)(JNIEnv *env, jclass cls, jlong l, jstring name) {
    BEGIN(l);
    lua_checkstack(L, 3);
    lua_rawgeti(L, LUA_REGISTRYINDEX, LUA_RIDX_GLOBALS);
    push_jstring(env, L, name);
    protected_op(env, L, op_gettable, 2, 1);
    END();
}

JNIEXPORT void JNICALL JNAME(setGlobal)(JNIEnv *env, jclass cls, jlong l, jstring name) {
    BEGIN(l);
    lua_checkstack(L, 4);
    lua_rawgeti(L, LUA_REGISTRYINDEX, LUA_RIDX_GLOBALS);
    push_jstring(env, L, name);
    lua_pushvalue(L, -3);
    protected_op(env, L, op_settable, 3, 0);
    lua_pop(L, 1);
    END();
}

static void open_lib(lua_State *L, const char *name, lua_CFunction f) {
    luaL_requiref(L, name, f, 1);
    lua_pop(L, 1);
}

JNIEXPORT void JNICALL JNAME(openBase)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    open_lib(L, "_G", luaopen_base);
    END();
}

JNIEXPORT void JNICALL JNAME(openTable)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    open_lib(L, LUA_TABLIBNAME, luaopen_table);
    END();
}

JNIEXPORT void JNICALL JNAME(openIo)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    open_lib(L, LUA_IOLIBNAME, luaopen_io);
    END();
}

JNIEXPORT void JNICALL JNAME(openOs)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    open_lib(L, LUA_OSLIBNAME, luaopen_os);
    END();
}

JNIEXPORT void JNICALL JNAME(openString)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    open_lib(L, LUA_STRLIBNAME, luaopen_string);
    END();
}

JNIEXPORT void JNICALL JNAME(openMath)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    open_lib(L, LUA_MATHLIBNAME, luaopen_math);
    END();
}

JNIEXPORT void JNICALL JNAME(openDebug)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    open_lib(L, LUA_DBLIBNAME, luaopen_debug);
    END();
}

JNIEXPORT void JNICALL JNAME(openPackage)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    open_lib(L, LUA_LOADLIBNAME, luaopen_package);
    END();
}

JNIEXPORT void JNICALL JNAME(openLibs)(JNIEnv *env, jclass cls, jlong l) {
    BEGIN(l);
    luaL_openlibs(L);
    END();
}

JNIEXPORT void JNICALL JNAME(bindJavaObjectR)(JNIEnv *env, jclass cls, jlong l, jobject obj) {
    BEGIN(l);
    lua_checkstack(L, 3);
    bind_object(env, L, obj, LUA_JAVA_OBJECT_R);
    END();
}

JNIEXPORT void JNICALL JNAME(bindJavaObjectRW)(JNIEnv *env, jclass cls, jlong l, jobject obj) {
    BEGIN(l);
    lua_checkstack(L, 3);
    bind_object(env, L, obj, LUA_JAVA_OBJECT_RW);
    END();
}

JNIEXPORT jobject JNICALL JNAME(toJavaObject)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    lua_checkstack(L, 1);
    jobject obj = table_object(L, idx);
    jobject r = obj ? (*env)->NewLocalRef(env, obj) : NULL;
    END();
    return r;
}

JNIEXPORT jlong JNICALL JNAME(toLightUserdata)(JNIEnv *env, jclass cls, jlong l, jint idx) {
    BEGIN(l);
    jlong r = (jlong)(intptr_t)lua_touserdata(L, idx);
    END();
    return r;
}

JNIEXPORT void JNICALL JNAME(pushLightUserdata)(JNIEnv *env, jclass cls, jlong l, jlong p) {
    BEGIN(l);
    lua_checkstack(L, 1);
    lua_pushlightuserdata(L, (void *)(intptr_t)p);
    END();
}
