/*
 * Runs a Lua function on a daemon java.util.Timer. The first run comes after sec seconds, and it
 * repeats every sec seconds until repeat runs have happened. clear stops the timer and releases
 * the function reference only once, because the stop flag guards it. clear is reached from __gc,
 * from the task when the function's sandbox is gone, or when the count hits zero.
 */
package com.hp.eos.luajava;

import com.hp.eos.android.utils.OSUtils;

import java.util.Date;
import java.util.Timer;
import java.util.TimerTask;

public class EOSTimer implements LuaTableCompatibleGC {
    private final LuaFunction func;
    private Timer timer;
    private long repeat;
    private boolean stop;
    public void __gc(){
        clear();
    }


    public EOSTimer(final LuaFunction func, double sec, long repeat){
        this.func = func;
        this.repeat = repeat;
        this.stop = false;
        timer = new Timer(true);
        final TimerTask real = new TimerTask() {
            @Override
            public void run() {
                if(OSUtils.getSandbox(func.state)==null){
                    clear();
                    return;
                }
                if(stop==false){
                    System.out.println("EOSTimer fire");
                    func.executeWithoutReturnValue();
                }
                // The count drops on every run. For example, repeat 3 fires three times and then
                // clears, and a repeat of 0 or less clears after the first run.
                if(--EOSTimer.this.repeat<=0) {
                    clear();
                }
            }
        };
        // Seconds become whole milliseconds, so 0.25 gives 250. A delay under 1 ms still gets a 1
        // ms period, because Timer.schedule rejects a period that is not positive.
        long m = (long)(sec*1000);
        timer.schedule(real, new Date(System.currentTimeMillis()+m), Math.max(1L, m));
    }

    public void clear() {
        if(!stop) {
            stop = true;
            timer.cancel();
            func.unref();
        }
    }
}
