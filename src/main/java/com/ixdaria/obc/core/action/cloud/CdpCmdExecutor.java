package com.ixdaria.obc.core.action.cloud;

import java.util.HashMap;

/**
 * Runs the CDP backup commands; commands of the same name run one after another.
 */
public class CdpCmdExecutor {
    private final HashMap lastThreads = new HashMap();

    /** Runs cmd in-line when wait, else on a new thread of the given name once the previous one of that name ended. */
    public void execute(final CloudBackupSetCmd cmd, String name, boolean wait) {
        if (wait) {
            cmd.run();
            return;
        }
        synchronized (this.lastThreads) {
            final Thread previous = (Thread) this.lastThreads.get(name);
            Thread thread = new Thread(RunCDPCmd.threadGroup, new Runnable() {
                public void run() {
                    try {
                        if (previous != null) {
                            previous.join();
                        }
                    } catch (InterruptedException e) {
                        return;
                    }
                    cmd.run();
                }
            }, name);
            this.lastThreads.put(name, thread);
            thread.start();
        }
    }
}
