/*
 * Chooses and builds a LicenseService for one license server, talking either CORBA or HTTPS.
 * getLicenseService looks up a process-wide cache keyed by "host:port". On a miss it tries one
 * protocol picked from the port, falls back to the other on exception, and records whichever
 * succeeded, so later adapters for the same server skip probing. The CORBA path stores its
 * connector, factory, server and info on the instance so disconnect can close the connector later.
 * The HTTPS path shares one static HTTP client across all adapters.
 */
package com.sap.businessone.license.server;

import com.sap.businessone.license.LicenseServerInfo;
import com.sap.businessone.license.corba.LicenseClientUTFType;
import com.sap.businessone.license.corba.LicenseInfo;
import com.sap.businessone.license.corba.LicenseServer;
import com.sap.businessone.license.corba.LicenseServerFactory;
import com.sap.businessone.license.api.Enums;
import com.sap.businessone.license.Utils;

import java.security.SecureRandom;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.X509TrustManager;

import org.apache.http.client.config.RequestConfig;
import org.apache.http.conn.ssl.SSLConnectionSocketFactory;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseServerAdapter {

    private static Logger logger = LoggerFactory.getLogger(LicenseServerAdapter.class);

    private LicenseCorbaServerConnector connector;
    private LicenseServer licenseServer;
    private LicenseInfo licenseInfo;
    private LicenseServerFactory licenseServerFactory;
    private LicenseServerInfo info;
    private static CloseableHttpClient client ;

    /**
     * Static and concurrent, so entries are shared by every adapter instance for the life of the
     * class; values are only "https" or "corba", and nothing here ever removes an entry.
     */
    private static Map<String,String> cachedProtocols = new ConcurrentHashMap<>();

    /**
     * Builds a client with a 2 s connect timeout and 5 s socket and connection-lease timeouts,
     * plus its own cookie store so cookies set by a server are replayed on later requests through
     * this client; its only caller passes true.
     */
    private static CloseableHttpClient initHttpClient(boolean ishttps){
        HttpClientBuilder customBuilder = HttpClientBuilder.create();

        RequestConfig reqConfig = RequestConfig.custom().setConnectTimeout(2000).setSocketTimeout(5000).setConnectionRequestTimeout(5000).build();

        customBuilder.setDefaultRequestConfig(reqConfig);

        customBuilder.setDefaultCookieStore(new BasicCookieStore());

        if(ishttps){
            configSSL(customBuilder);
        }

        return customBuilder.build();

    }

    /**
     * If building the SSL context throws, the error is logged and swallowed and the builder keeps
     * its default socket factory, so initHttpClient still returns a client.
     */
    private static void configSSL(HttpClientBuilder customBuilder){
        SSLContext sslContext;
        try {
            sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new X509TrustManager[] { new X509TrustManager() {
                @Override
                public void checkClientTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {

                }

                @Override
                public void checkServerTrusted(X509Certificate[] arg0, String arg1) throws CertificateException {

                }

                @Override
                public X509Certificate[] getAcceptedIssuers() {
                    return null;
                }
            } }, new SecureRandom());

            final SSLConnectionSocketFactory sslsf = new SSLConnectionSocketFactory(sslContext,
                    new String[] { "TLSv1", "TLSv1.1", "TLSv1.2" }, null,
                    new HostnameVerifier() {
                        public boolean verify(String hostname, SSLSession session) {
                            return true;
                        }
                    });
            customBuilder.setSSLSocketFactory(sslsf);
        } catch (Exception e) {
            logger.error("SSL configration is failed",e);
        }

    }

    public LicenseServerAdapter(LicenseServerInfo info) {
        this.info = info;
    }

    /**
     * Picks the string encoding for the CORBA server object: UTF-32 on Linux, UTF-16 everywhere
     * else. It requires licenseServerFactory to be set first, which getCorbaLicenseService does
     * just before calling this.
     */
    protected LicenseServer getLicenseServer() {
        if (Utils.getOs() == Enums.OS.Linux) {
            return licenseServerFactory.GetLicenseServer(LicenseClientUTFType.LIC_UTF32);
        }

        return licenseServerFactory.GetLicenseServer(LicenseClientUTFType.LIC_UTF16);
    }

    /**
     * Reports the cached protocol without probing and returns null until some adapter's
     * getLicenseService has resolved that host and port; the key format must match
     * getLicenseService, e.g. host "srv", port 40000 gives "srv:40000".
     */
    public static String getProtocolByName(String host, int port){
        String key = new StringBuffer(host).append(":").append(port).toString();
        return cachedProtocols.get(key);
    }


    public LicenseService getLicenseService(){
        String key = info.getHost() + ":" + info.getPort();

        if(logger.isDebugEnabled()){
            logger.debug("License server: " + key);

        }
        String protocol = cachedProtocols.get(key);
        LicenseService service = null;

        // Port 40000 with nothing cached tries HTTPS first, using getHardwareKey as the probe
        // call; any exception from building or probing sends control to CORBA instead.
        if( null == protocol && info.getPort() == 40000) {
            try {
                service = getHttpsLicenseService();

                service.getHardwareKey();

                cachedProtocols.put(key, "https");
            } catch (Exception e) {
                logger.info(
                        "::LicenseServerAdapter::getLicenseService::" + "::Assuming protocol to be https failed, will use corba instead",
                        e);

                // If CORBA also fails here, its exception escapes and nothing is cached, so the
                // next call probes again from scratch.
                service = getCorbaLicenseService();

                cachedProtocols.put(key, "corba");
            }
        }else if(null == protocol && info.getPort() == 30000) {
            try {
                service = getCorbaLicenseService();

                cachedProtocols.put(key, "corba");
            } catch (Exception e) {
                logger.info(
                        "::LicenseServerAdapter::getLicenseService::" + "::Assuming protocol to be https failed, will use corba instead",
                        e);

                service = getHttpsLicenseService();

                service.getHardwareKey();
                cachedProtocols.put(key, "https");
            }
        }else if(null != protocol){
            if(protocol.startsWith("h")){
                service = getHttpsLicenseService();
            }else{
                service = getCorbaLicenseService();
            }
        }else{
            // Any other port with nothing cached behaves like port 30000: CORBA first, then HTTPS
            // with a getHardwareKey probe as the fallback.
            try {
                service = getCorbaLicenseService();

                cachedProtocols.put(key, "corba");
            } catch (Exception e) {

                logger.info(
                        "::LicenseServerAdapter::getLicenseService::" + "::Can't connect to license server with corba, will use https instead",
                        e);

                service = getHttpsLicenseService();
                service.getHardwareKey();
                cachedProtocols.put(key, "https");
            }
        }

        // Never null here: every branch either assigns a service or lets an exception escape.
        return service;
    }

    /**
     * Only the CORBA path sets connector, so this does nothing for an adapter that has used only
     * HTTPS; only the most recently created connector is closed.
     */
    public void disconnect() {
        if (null != connector) {
            connector.disconnect();
        }

    }

    /**
     * The factory must be obtained before getLicenseServer, which reads licenseServerFactory. Each
     * call replaces connector and the other fields, so an earlier connector is no longer reachable
     * through disconnect.
     */
    private LicenseService getCorbaLicenseService(){
        connector = new LicenseCorbaServerConnector(info);
        licenseServerFactory = connector.getLicenseServerFactory(true);
        licenseServer = getLicenseServer();
        licenseInfo = connector.getLicenseInfo();

        return new LicenseServiceCorba(licenseServer,licenseInfo);
    }

    /**
     * Creates the static client lazily on first use and then reuses it for every server; requests
     * go to the "/license/" path under this adapter's host and port.
     */
    private LicenseService getHttpsLicenseService(){
        if(client == null){
            client = initHttpClient(true);
        }

        return new LicenseServiceHttps(client, "https://"+info.getHost()+":"+info.getPort()+"/license/");
    }
}
