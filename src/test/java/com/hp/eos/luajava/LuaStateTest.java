/*
 * Drives the native Lua bridge directly, with no activity. setUp builds an app sandbox over
 * temporary folders, creates a LuaState and takes a reference on it, then defines the ThreadTable
 * global and the sandbox object before any script runs; tearDown drops the reference. Tests run
 * chunks with runBuffer and read results through global(), which holds the state's lock while it
 * uses the stack. The tests cover Java calls and properties from Lua, Java closures, coroutine
 * methods resumed from a thread pool, errors in both directions, require and file loading, and
 * ZipUtil's extraction rules.
 */
package com.hp.eos.luajava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.hp.eos.android.event.LuaErrorException;
import com.hp.eos.android.event.notification.PushNotificationEvent;
import com.hp.eos.android.model.Manifest;
import com.hp.eos.android.sandbox.AppSandbox;
import com.hp.eos.android.sandbox.GlobalSandbox;
import com.hp.eos.android.utils.ZipUtil;
import com.hp.eos.luajava.proxy.LuaProxyBuilder;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The JNI library LuaJavaLib, driven through LuaState as the container drives it: an app state
 * whose global "sandbox" is an AppSandbox.
 */
@RunWith(RobolectricTestRunner.class)
public class LuaStateTest {

    /** A Java object with a method that runs on the pool while the calling coroutine waits. */
    public static class Worker {
        /**
         * Lua calls this as echo; the returned text names the thread it ran on, which shows that
         * the call left the calling coroutine.
         */
        public String _COROUTINE_echo(String s) {
            return s + "@" + Thread.currentThread().getName();
        }
    }

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    /**
     * Created fresh for every test in setUp and released in tearDown.
     */
    private LuaState lua;
    private File appPath;

    @Before
    public void setUp() throws IOException {
        GlobalSandbox gs = new GlobalSandbox(RuntimeEnvironment.getApplication(), null);
        Map<String, Object> manifest = new HashMap<>();
        manifest.put("appId", "t");
        appPath = tmp.newFolder("app");
        // The manifest carries only appId, which is what getAppId returns in the first test.
        AppSandbox app = new AppSandbox(gs, new Manifest(manifest), appPath, tmp.newFolder("data"));
        lua = new LuaState();
        // The reference taken here is the one tearDown releases with decrRef.
        lua.incrRef();
        // ThreadTable has to exist before a coroutine method runs; the coroutine test checks that
        // it is empty again afterwards.
        lua.newTable();
        lua.setGlobal("ThreadTable");
        lua.pushGlobalObject("sandbox", app);
    }

    @After
    public void tearDown() {
        lua.decrRef();
    }

    /**
     * Locks, pushes, converts, pops and unlocks. The pop keeps the stack balanced, and the lock
     * stops a pool thread resuming a coroutine from touching the stack meanwhile.
     */
    private Object global(String name) {
        lua.lock();
        lua.getGlobal(name);
        Object value = lua.toObject(-1);
        lua.pop(1);
        lua.unlock();
        return value;
    }

    @Test
    public void scriptCallsJavaMethodsAndProperties() {
        lua.pushGlobalObject("ev", new PushNotificationEvent("hello"));
        // The colon makes getAppId a method call, while the dot reads appPath and body as
        // properties.
        lua.runBuffer("R = sandbox:getAppId() .. ' ' .. sandbox.appPath .. ' ' .. ev.body", "t");
        assertEquals("t " + appPath.getAbsolutePath() + " hello", global("R"));
        assertTrue(global("sandbox") instanceof AppSandbox);
    }

    @Test
    public void globalsCallJavaApi() {
        // t.n is 5 and t.l[2] is 2 (Lua arrays start at 1), so R is "5/2 " followed by the encoded
        // table.
        lua.runBuffer("local t = jsonDecode('{\"n\":5,\"l\":[1,2]}'); R = t.n .. '/' .. t.l[2] .. ' ' .. jsonEncode({x='y'})", "t");
        assertEquals("5/2 {\"x\":\"y\"}", global("R"));
    }

    @Test
    public void javaClosureReceivesArgumentsAndReturnsValues() {
        // Arguments sit at stack slots 1 and 2. The closure pushes two results and returns 2 as
        // the result count; getTop is then 3, the two arguments plus the pushed string.
        lua.pushJavaClosure(state -> {
            state.pushString(state.toString(1) + state.toString(2));
            state.pushNumber(state.getTop());
            return 2;
        });
        lua.setGlobal("join");
        // collectgarbage runs first, and the call still works afterwards while only Lua holds the
        // closure.
        lua.runBuffer("collectgarbage(); A, B = join('a', 'b')", "t");
        assertEquals("ab", global("A"));
        assertEquals(3.0, global("B"));
    }

    @Test
    public void coroutineMethodYieldsAndIsResumedFromThePool() throws Exception {
        lua.pushGlobalObject("worker", new Worker());
        lua.runBuffer("R = worker:echo('x'); DONE = true", "t");
        // runBuffer returns once the coroutine yields, before echo has finished, so DONE is still
        // nil.
        assertEquals(null, global("DONE"));
        // Polls for up to 2000 × 10 ms = 20 s.
        for (int i = 0; i < 2000 && global("DONE") == null; i++) {
            Thread.sleep(10);
        }
        assertEquals(Boolean.TRUE, global("DONE"));
        String r = (String) global("R");
        // The thread name shows that echo ran on an executor pool thread.
        assertTrue(r, r.startsWith("x@pool-"));
        // The finished coroutine has left ThreadTable.
        assertTrue(((Map<?, ?>) global("ThreadTable")).isEmpty());
    }

    @Test
    public void luaErrorsReachTheCaller() {
        lua.runBuffer("function traceException(appId, msg) error(appId .. ':' .. msg) end", "t");
        // The proxy calls the Lua function named like the interface method, and a Lua error comes
        // back as LuaErrorException.
        ILuaError proxy = (ILuaError) LuaProxyBuilder.buildProxy(ILuaError.class, lua, 2);
        try {
            proxy.traceException("t", "boom");
            fail("no error");
        } catch (LuaErrorException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("t:boom"));
        }
        // A failed Java call raises a Lua error that Lua code can catch.
        lua.runBuffer("OK, E = pcall(function() return sandbox:noSuchMethod() end)", "t");
        assertEquals(Boolean.FALSE, global("OK"));
        assertTrue(String.valueOf(global("E")).contains("noSuchMethod"));
    }

    @Test
    public void requireAndRunFileReadThroughLoadFile() throws IOException {
        File lib = new File(appPath, "lua");
        lib.mkdirs();
        // util.lua goes under appPath/lua, which is added to package.path below.
        Files.write(new File(lib, "util.lua").toPath(), "return { twice = function(x) return x * 2 end }".getBytes());
        // A .hyd file is loaded as it is: here Lua bytecode, which runFileAtPath prefers to main.lua.
        Files.write(new File(appPath, "main.lua").toPath(), "MAIN = 'source'".getBytes());
        // string.dump writes the compiled chunk as bytes to main.hyd, beside main.lua.
        lua.runBuffer("local f = io.open('" + appPath + "/main.hyd', 'wb'); f:write(string.dump(load(\"MAIN = 'bytecode'\"))); f:close()", "t");
        lua.runBuffer("package.path = package.path .. ';" + lib + "/?.lua'; R = require('util').twice(21)", "t");
        assertEquals(42.0, global("R"));
        // Asked to run main.lua, the state runs main.hyd; the value of MAIN shows which file ran.
        lua.runFileAtPath(new File(appPath, "main.lua").getAbsolutePath());
        assertEquals("bytecode", global("MAIN"));
    }

    @Test
    public void unzipExtractsAndRefusesPathsOutsideTheFolder() throws IOException {
        File zip = tmp.newFile("a.zip");
        byte[] stored = "stored".getBytes(StandardCharsets.UTF_8);
        // One deflated entry and one STORED entry, so unzip has to read both kinds.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("app/lua/m.lua"));
            out.write("return 1 -- deflated deflated deflated".getBytes(StandardCharsets.UTF_8));
            ZipEntry entry = new ZipEntry("app/s.txt");
            // A STORED entry needs its size and CRC set before it is written, because
            // ZipOutputStream checks them against the data.
            entry.setMethod(ZipEntry.STORED);
            entry.setSize(stored.length);
            CRC32 crc = new CRC32();
            crc.update(stored);
            entry.setCrc(crc.getValue());
            out.putNextEntry(entry);
            out.write(stored);
        }
        File dst = new File(tmp.getRoot(), "out");
        ZipUtil.unzip(zip, dst);
        assertEquals("return 1 -- deflated deflated deflated",
                new String(Files.readAllBytes(new File(dst, "app/lua/m.lua").toPath()), StandardCharsets.UTF_8));
        assertEquals("stored", new String(Files.readAllBytes(new File(dst, "app/s.txt").toPath()), StandardCharsets.UTF_8));

        // Rewrites the archive with one entry that climbs out of the target folder.
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zip))) {
            out.putNextEntry(new ZipEntry("../evil.txt"));
            out.write(1);
        }
        try {
            ZipUtil.unzip(zip, dst);
            fail("entry outside the folder extracted");
        } catch (IOException expected) {
            // Besides the IOException, nothing may have been written one level up.
            assertFalse(new File(tmp.getRoot(), "evil.txt").exists());
        }
    }
}
