/*
 * Base servlet that sends both GET and POST to one handelRequest hook for subclasses, and gives
 * them helpers around it. The helpers read typed parameters either from the query or form
 * parameters or from a map parsed out of a JSON request body. They write JSON responses as UTF-8
 * bytes, pick a locale and stream a file from a download folder. Most helpers return the caller's
 * default on null arguments or unusable values rather than throwing. Read and write failures are
 * logged, not rethrown. The request body can be read only once, so a subclass should choose either
 * the JSON-body helpers or the plain parameter helpers for that body.
 */
package com.sap.businessone.web;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.util.FileUtil;
import com.sap.businessone.util.JSONUtil;
import com.sap.businessone.util.StringUtil;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.URLEncoder;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * <p>
 * Base servlet : parameter retrieve, type process, locale.
 *
 */
public class BaseHttpServlet extends HttpServlet {

    private static final Log logger = LogFactory.getLogger(BaseHttpServlet.class);

    private static final long serialVersionUID = 1L;

    protected static final String DEFAULT_CHAREST = "UTF-8";
    protected static final String ACTION_FLAG = "action";
    protected static final String RESULT_SUCESS = "success";
    protected static final String RESULT_ERROR = "error";
    protected static final String RESULT_UNSTOPPABLE = "unstoppable";
    protected static final String RESULT_TRUE = "true";
    protected static final String RESULT_FALSE = "false";

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        handelRequest(req, resp);
    }

    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException,
            IOException {
        handelRequest(req, resp);
    }

    /**
     * Default hook does nothing, so a subclass that does not override it answers every request
     * with an empty response.
     */
    protected void handelRequest(HttpServletRequest req, HttpServletResponse resp)
            throws ServletException, IOException {

    }

    protected String getActionParameter(HttpServletRequest req,
            Map<String, String> paramMap, String defaultValue) {
        return getRequestParameter(req, ACTION_FLAG, paramMap, defaultValue);
    }


    /**
     * Looks up paraName in a map parsed earlier, for example by getRequestParameterFromSimpleJSON.
     * The request itself is only null-checked here and not read.
     */
    protected String getRequestParameter(HttpServletRequest req, String paraName,
            Map<String, String> paramMap, String defaultValue) {

        if (req == null || paraName == null || paramMap == null) {
            return defaultValue;
        }

        String paramValue = paramMap.get(paraName);

        return paramValue == null ? defaultValue : paramValue;
    }

    /**
     * Matching ignores case: "TRUE" or "Y" gives true, "False" or "n" gives false, and any other
     * text such as "yes" or "1" gives the default.
     */
    protected boolean getRequestParameter(HttpServletRequest req, String paraName,
            Map<String, String> paramMap, boolean defaultValue) {

        if (req == null || paraName == null || paramMap == null) {
            return defaultValue;
        }

        String paramValue = paramMap.get(paraName);

        if(paramValue == null || paramValue.isEmpty()){
            return defaultValue;
        } else if (paramValue.equalsIgnoreCase(RESULT_TRUE) || paramValue.equalsIgnoreCase("y")) {
            return true;
        } else if (paramValue.equalsIgnoreCase(RESULT_FALSE) || paramValue.equalsIgnoreCase("n")) {
            return false;
        } else{
            return defaultValue;
        }
    }

    /**
     * When all arguments are non-null, the result comes from StringUtil.parseInt on the map value.
     */
    protected int getRequestParameter(HttpServletRequest req, String paraName,
            Map<String, String> paramMap, int defaultValue) {

        if (req == null || paraName == null || paramMap == null) {
            return defaultValue;
        }

        String paramValue = paramMap.get(paraName);

        return StringUtil.parseInt(paramValue);
    }

    protected String getActionParameter(HttpServletRequest req, String defaultValue) {
        return getRequestParameter(req, ACTION_FLAG, defaultValue);
    }


    protected String getActionParameter(HttpServletRequest req) {
        return getRequestParameter(req, ACTION_FLAG, "");
    }

    /**
     * Values are trimmed, and the literal words null or undefined, which scripts may send, count
     * as absent. Boolean.parseBoolean is true only for "true" in any case, so "yes" or "1" give
     * false rather than the default.
     */
    protected boolean getRequestParameter(HttpServletRequest req,
            String paraName, boolean defaultValue) {
        if (req == null || paraName == null) {
            return defaultValue;
        }

        if (req.getParameter(paraName) != null) {
            String result = req.getParameter(paraName).trim();
            if (result.equalsIgnoreCase("null")
                    || result.equalsIgnoreCase("undefined")) {
                return defaultValue;
            } else {
                try {
                    return Boolean.parseBoolean(result);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * For example " 42 " becomes 42, while "4.2" or "99999999999" fail to parse, are logged and
     * give the default.
     */
    protected int getRequestParameter(HttpServletRequest req,
            String paraName, int defaultValue) {
        if (req == null || paraName == null) {
            return defaultValue;
        }

        if (req.getParameter(paraName) != null) {
            String result = req.getParameter(paraName).trim();
            if (result.equalsIgnoreCase("null")
                    || result.equalsIgnoreCase("undefined")) {
                return defaultValue;
            } else {
                try {
                    return Integer.parseInt(result);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Same rules as the int version with the long range, so "99999999999" parses here.
     */
    protected long getRequestParameter(HttpServletRequest req,
            String paraName, long defaultValue) {
        if (req == null || paraName == null) {
            return defaultValue;
        }

        if (req.getParameter(paraName) != null) {
            String result = req.getParameter(paraName).trim();
            if (result.equalsIgnoreCase("null")
                    || result.equalsIgnoreCase("undefined")) {
                return defaultValue;
            } else {
                try {
                    return Long.parseLong(result);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }
                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * Double.parseDouble also accepts forms such as "1e3", giving 1000.0, and "NaN", so those are
     * returned rather than the default.
     */
    protected double getRequestParameter(HttpServletRequest req, String paraName, double defaultValue) {
        if (req == null || paraName == null) {
            return defaultValue;
        }

        if (req.getParameter(paraName) != null) {
            String result = req.getParameter(paraName).trim();
            if (result.equalsIgnoreCase("null")
                    || result.equalsIgnoreCase("undefined")) {
                return defaultValue;
            } else {
                try {
                    return Double.parseDouble(result);
                } catch (Exception e) {
                    logger.error(e.getMessage(), e);
                }

                return defaultValue;
            }
        } else {
            return defaultValue;
        }
    }

    /**
     * A null parameter name returns null rather than the default. A present but empty value is
     * returned as "", and "  abc " comes back as "abc".
     */
    protected String getRequestParameter(HttpServletRequest req, String paraName,
            String defaultValue) {
        if (req == null) {
            return defaultValue;
        }

        if (paraName == null) {
            return null;
        }

        String result = null;

        if (req.getParameter(paraName) != null) {
            result = req.getParameter(paraName).trim();
            if (result.equalsIgnoreCase("null")
                    || result.equalsIgnoreCase("undefined")) {
                return defaultValue;
            }
            return result;
        } else {
            return defaultValue;
        }
    }

    /**
     * Returns null when the request or name is null or when the parameter has no values; otherwise
     * it returns the container's array as it is.
     */
    protected String[] getRequestParameterValues(HttpServletRequest req, String paraName,
            String defaultValue) {
        if (req == null) {
            return null;
        }

        if (paraName == null) {
            return null;
        }

        String[] paraValues = req.getParameterValues(paraName);
        if (paraValues != null && paraValues.length > 0) {
            return paraValues;
        } else {
            return null;
        }
    }

    /**
     * Reads the whole body and hands it to JSONUtil.fromSimpleJSON. With no request it returns an
     * immutable empty map, so callers must not add to the result.
     */
    protected Map<String, String> getRequestParameterFromSimpleJSON(HttpServletRequest req) {

        if (req == null) {
            return Collections.emptyMap();
        }

        String jsonReq = readJSONString(req);

        return JSONUtil.fromSimpleJSON(jsonReq);
    }

    protected String getRequestParameterFromSimpleJSON(HttpServletRequest req, String paraName,
            String defaultValue) {
        if (req == null) {
            return defaultValue;
        }

        if (paraName == null) {
            return null;
        }

        String jsonReq = this.readJSONString(req);

        if (jsonReq == null || jsonReq.isEmpty()) {
            return defaultValue;
        }

        StringBuilder sb = new StringBuilder(jsonReq);
        // remove open curly
        sb.deleteCharAt(0);
        // remove closing curly
        sb.deleteCharAt(sb.length() - 1);

        return defaultValue;
    }

    /**
     * readLine drops line breaks, so a body of "a" and "b" on two lines comes back as "ab". On a
     * read failure the error is logged and the text read so far is returned.
     */
    protected String readJSONString(HttpServletRequest req){
        StringBuilder jsReq = new StringBuilder();
        String line = null;
        try {
            BufferedReader reader = req.getReader();
            while ((line = reader.readLine()) != null) {
                jsReq.append(line);
            }
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }

        return jsReq.toString();
    }

    protected void writeJSONString(HttpServletResponse resp, JSONResponse json) {
        if (resp == null || json == null) {
            return;
        }

        writeJSONString(resp, getJSONString(json));
    }

    protected void writeJSONString(HttpServletResponse resp, String json) {
        if (resp == null || json == null) {
            return;
        }

        // The content type must be set before the output stream is written, or the container may
        // already have sent the headers.
        resp.setContentType("application/json;charset=UTF-8");
        try {
            resp.getOutputStream().write(json.getBytes(DEFAULT_CHAREST));
        } catch (IOException e) {
            logger.error(e.getMessage(), e);
        }
    }

    protected void writeJSONString(HttpServletResponse resp, StringBuilder sb) {
        if (sb == null || resp == null) {
            return;
        }

        writeJSONString(resp, sb.toString());
    }

    protected String getJSONString(JSONResponse jsonResponse) {
        if (jsonResponse == null) {
            return "";
        }

        return jsonResponse.toJSON();
    }

    protected String localizeText(HttpServletRequest req, String key, String... param) {
        return key;
    }

    /**
     * A locale stored in the session under "enablement_locale" takes priority over the request's
     * Accept-Language locale. getSession() creates a session when none exists.
     */
    protected Locale getLocale(HttpServletRequest req) {
        Locale locale = (Locale) req.getSession().getAttribute("enablement_locale");
        if (locale == null) {
            locale = req.getLocale();
        }
        return locale;
    }

    /**
     * Streams path + fileName to the response as an attachment. An empty or null name does
     * nothing. Every failure, including a name that resolves outside the base folder, is only
     * logged.
     */
    public void downloadAttachment(String fileName, String path, HttpServletResponse response) {
        BufferedOutputStream bos = null;
        BufferedInputStream bis = null;
        if (fileName != null && !"".equals(fileName)) {
            response.setContentType("application/x-msdownload;charset=UTF-8");
            try {
                // The two strings are joined directly, so path should end with a separator. The
                // canonical form resolves "..", so with path "/data/dl/" the name "../x" becomes
                // "/data/x", which fails the prefix check below.
                File file = new File(path + fileName).getCanonicalFile();
                if (!file.toPath().startsWith(getBaseDirectory(path).toPath())) {
                    throw new FileNotFoundException("Attachment not found in download folder: " + fileName);
                }

                // URLEncoder uses form encoding, so "my file.txt" is sent as "my+file.txt".
                String disposition = "attachment;filename=" + URLEncoder.encode(fileName, "UTF-8");
                response.setHeader("Content-disposition", disposition);

                bis = new BufferedInputStream(new FileInputStream(file));
                bos = new BufferedOutputStream(response.getOutputStream());

                int bytesRead;
                // Copies in 2048-byte chunks, so a file of any size never needs to fit in memory
                // at once.
                byte[] buffer = new byte[2048];
                while (-1 != (bytesRead = bis.read(buffer, 0, buffer.length))) {
                    bos.write(buffer, 0, bytesRead);
                }

            } catch (IOException e) {
                logger.error(e.getMessage(), e);
            } finally {
                // Closing in finally also releases the streams when the copy fails partway.
                FileUtil.close(bis);
                FileUtil.close(bos);
            }
        }
    }

    /**
     * Works out the folder that downloads must stay inside. An empty path means the working
     * directory. A path ending in a separator is itself the base. Otherwise the base is its
     * parent, so for "/data/dl" the base is "/data" and "/data/dla.txt" passes.
     */
    private static File getBaseDirectory(String path) throws IOException {
        if (path == null || path.isEmpty()) {
            return new File(".").getCanonicalFile();
        }
        if (path.endsWith("/") || path.endsWith(File.separator)) {
            return new File(path).getCanonicalFile();
        }
        File parent = new File(path).getAbsoluteFile().getParentFile();
        return parent == null ? new File(path).getCanonicalFile() : parent.getCanonicalFile();
    }


}
