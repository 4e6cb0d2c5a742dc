package com.sap.businessone.sld.utils;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class CMDUtils {
    private static final Logger logger = LoggerFactory.getLogger(CMDUtils.class);
    
    //maximum time the process will be hold, dangerous if use it to keep services running.
    private static final int TIMEOUT = 24*60*60*1000;

    private CMDUtils() {
        super();
    }

    /**
     * run command and wait for it to finish, at most TIMEOUT
     * @param id identifier used in log messages and thread names
     * @param args command and its arguments
     * @return trimmed output and error text of the process
     * @throws IOException
     */
    public static String runCmd(int id, String... args) throws IOException {
        StringBuilder tsb = new StringBuilder();
        tsb.append("runCmd ").append(id);
        for (String arg : args)
            tsb.append(" ").append(arg);
        logger.info("begin runCmd " + id);

        final class Flag {
            boolean running = true;  //just close and not wait for process.
            boolean outputfinish = false;
            boolean done = false;
        }
        final Flag flag = new Flag();

        // StringBuffer because two reader threads append to it concurrently.
        final StringBuffer sb = new StringBuffer();

        final ProcessBuilder pb = new ProcessBuilder(args);

        final Process p = pb.start();
        final Object lock = new Object();

        // Both streams are drained continuously; otherwise the child can block once an OS pipe
        // buffer fills.
        new Thread("Error Stream " + id) {
            public void run() {
                byte[] buf = new byte[256];
                while(true) {
                    int len;
                    try {
                        len = p.getErrorStream().read(buf);
                        if (len < 0)
                            return;
                        sb.append(new String(buf, 0, len));
                    } catch (IOException e) {
                        return;
                    }
                }
            }
        }.start();

        new Thread("Output Stream " + id) {
            public void run() {
                byte[] buf = new byte[256];
                int len;
                while(true) {
                    try {
                        len = p.getInputStream().read(buf);
                        if (len < 0)
                            break;
                        sb.append(new String(buf, 0, len));
                    } catch (IOException e) {
                        break;
                    }
                }
                flag.outputfinish = true;
            }
        }.start();

        new Thread("Wait For Process " + id) {
            public void run() {
                try {
                    p.waitFor();
                } catch (InterruptedException e) {
                    //ignore
                }
                // Waits for stdout to reach end of stream before notifying, so the result includes
                // the final output.
                flag.running = false;
                // wait for output close.
                while(!flag.outputfinish){
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }

                synchronized (lock) {
                    flag.done = true;
                    lock.notify();
                }

            }
        }.start();

        synchronized (lock) {
            try {
                if (!flag.done)
                    lock.wait(TIMEOUT);
            } catch (Exception e) {
                
            }
        }
        
        //destroy process if timeout.
        if(flag.running){
            flag.running = false;
            p.destroy();
        }
        String result = sb.toString().trim();
        logger.info("runCmd " + id + " result: \n" + result);
        return result;
    }
}
