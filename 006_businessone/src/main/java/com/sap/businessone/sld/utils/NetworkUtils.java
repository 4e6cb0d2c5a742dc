/*
 * Host-name, address and input-validation helpers. They look up local and reverse host names with
 * the domain suffix stripped, check reachability, and check the syntax of ports, component ids,
 * host names, socket addresses and e-mail addresses. Lookup failures are logged and turned into
 * false, null or the input value instead of being thrown. isIPV4 decides whether a name gets
 * shortened, and isValidHostname is reused by the socket-address and e-mail checks.
 */
package com.sap.businessone.sld.utils;

import java.io.IOException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class NetworkUtils {

    private static final Logger logger = LoggerFactory.getLogger(NetworkUtils.class);

    public static boolean isMachineReachable(String hostName) {
        try {
            InetAddress address = InetAddress.getByName(hostName);
            // Waits up to 2000 ms. Unknown hosts and I/O errors are logged and give false.
            return address.isReachable(2000);
        } catch (UnknownHostException e) {
            logger.error("Unable to lookup " + hostName, e);
        } catch (IOException e) {
            logger.error("Unable to reach " + hostName, e);
        }
        return false;
    }

    public static String getLocalHostName() {
        String hostname = null;
        try{
            hostname = InetAddress.getLocalHost().getHostName();
        } catch (Exception e) {
            logger.error("getting localhost host name failed::", e);
        }
        // Keeps only the part before the first dot, so "host1.domain.local" becomes "host1". A
        // name that is an IPv4 address is kept whole, and null comes back when the lookup fails.
        if (hostname != null && !isIPV4(hostname)) {
            hostname = hostname.split("\\.")[0];
        }
        return hostname;
    }
    public static String getCanonicalHostName(){
        String hostname = null;
        try{
            hostname = InetAddress.getLocalHost().getCanonicalHostName();
        } catch (Exception e) {
            logger.error("getting localhost canonical host name failed::", e);
        }
        return hostname;
    }
    public static boolean isValidPort( int port )
    {
        // The accepted range is 1 to 65535, so 0 is rejected.
        return (port>0 && port < 65536);
    }
    public static boolean isValidPort( Integer port )
    {
        if(port==null)
            return false;
        return isValidPort(port.intValue());
    }
    public static boolean isValidComponentId( int id )
    {
        return (id>0);
    }
    public static boolean isValidComponentId( Integer id )
    {
        if( id==null )
            return false;
        return isValidComponentId(id.intValue());
    }
    public static boolean isValidHostname(String hostname)
    {
        //check for ipV4
        Pattern ipv4pattern = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|\\d{1,2})\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|\\d{1,2})");
        Matcher matcher = ipv4pattern.matcher(hostname);
        if(matcher.matches())
            return true;
        //check for DNS pattern
        Pattern dnsPattern = Pattern.compile("[a-zA-Z]([\\da-zA-Z\\.\\-]?){0,61}[\\da-zA-Z]");
        // The name must start with a letter, end with a letter or digit, and be 2 to 63 characters
        // long including dots. So "a" and "1host" fail while "mail.local" passes.
        matcher = dnsPattern.matcher(hostname);
        if(matcher.matches())
            return true;

        return false;
    }
    public static boolean isValidSocketAddress(String hostname,Integer port )
    {
        if( isValidPort(port)==false)
            return false;
        return isValidHostname(hostname);
    }
    public static boolean isValidEmail(String email)
    {
        if(org.apache.commons.lang.StringUtils.isBlank(email))//simple check
            return false;

        // check that @ sign exist
        int idxOfAt=email.indexOf("@");
        if(idxOfAt<0)
            return false;
        // check the hostname
        if(isValidHostname(email.substring(idxOfAt+1))==false)
            return false;

        // check that login is set and includes word characters only (dash, dot and underscore)
        Pattern emailUserPattern = Pattern.compile("\\w+[\\w\\._-]*\\w+");
        Matcher matcher = emailUserPattern.matcher(email.substring(0,idxOfAt));
        if(!matcher.matches())
            return false;
        
        return true;
    }


 public static boolean isLocalHost(String host) {
     // Only these two literal forms are matched, ignoring case; other loopback addresses are not
     // recognized.
     host = host.toLowerCase();
     return host.equals("127.0.0.1") || host.equals("localhost");
 }

 /**
  * Extracts a valid IPv4 address from HttpServletRequest
  * 
  */
 public static String getAddressFromHttpRequest(HttpServletRequest httpRequest) {
     String address = httpRequest.getLocalAddr();
     // A ':' after the first character marks an IPv6 local address. That case and loopback are
     // replaced by the local host's address, and a lookup failure keeps the original.
     if (isLocalHost(address) || address.indexOf(':') > 0) {
         try {
             address = Inet4Address.getLocalHost().getHostAddress();
         } catch (UnknownHostException e) {
             logger.warn("error getting localhost address::", e);
         }
     }
     return address;
 }
 
 
 public  static String getHostName(String ip) 
 {
      String hostName=ip;
      try 
      {
          // Only IPv4 input is reverse-looked up; any other string is returned unchanged. If the
          // lookup gives back an address, that is returned as is; otherwise the short name before
          // the first dot is returned, so "host1.domain.local" gives "host1". On any exception the
          // input is returned.
          if(!isIPV4(hostName))
          {
              return hostName;
          }
          InetAddress addr = null; 
           addr = InetAddress.getByName(hostName); 
           String name=addr.getHostName(); 
           if(isIPV4(name))
           {
               return name;
           }
           else
           {
               return name.split("\\.")[0];
           }
          
        
      } 
      catch (Exception e) {
          logger.error("get hostname for IP: " + ip + "failed::", e);
          return hostName;
      } 
} 
 
  public static boolean isIPV4(String name)
  {
      // Requires exactly four dot-separated parts, each made only of digits and at most 255.
      String[] sub=name.split("\\.");
      if(sub.length!=4)
      {
          return false;
      }
      for(String s:sub)
      {
          if(!isNumeric(s))
          {
              return false;
          }
          int i=Integer.parseInt(s);
          if(i<0||i>255)
          {
              return false;
          }
      }
      return true;
  }
  private static boolean isNumeric(String str)
  {
      // Requires one or more ASCII digits, so an empty string fails.
      Pattern pattern=Pattern.compile("[0-9]+");
      return pattern.matcher(str).matches();
}
}
