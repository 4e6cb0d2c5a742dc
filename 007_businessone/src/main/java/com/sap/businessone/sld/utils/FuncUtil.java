/*
 * Turns a dotted IPv4 address into a short host name by reverse lookup, and tests whether a string
 * has the dotted IPv4 form; getHostName returns any other input unchanged.
 */
package com.sap.businessone.sld.utils;

import java.net.InetAddress;
import java.util.regex.Pattern;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FuncUtil {
    private static final Logger logger = LoggerFactory.getLogger(FuncUtil.class);

    public static String getHostName(String ip) {
        String hostName = ip;
        try {
            if (!isIPV4(hostName)) {
                return hostName;
            }

            InetAddress addr = null;
            addr = InetAddress.getByName(hostName);
            String name = addr.getHostName();
            if (isIPV4(name)) {
                return name;
            }else{
                return name.split("\\.")[0];
            }

        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return hostName;
    }

    public static boolean isIPV4(String name){
        String[] sub = name.split("\\.");
        if (sub.length != 4) {
            return false;
        }
        for (String s : sub){
            if (!isNumeric(s))
                return false;
            int i = Integer.parseInt(s);
            if (i < 0 || i > 255)
                return false;
        }
        return true;
    }

    private static boolean isNumeric(String str){
        Pattern pattern = Pattern.compile("[0-9]*");
        return pattern.matcher(str).matches();
    }
}
