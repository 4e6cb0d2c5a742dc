/*
 * Exposes OData functions that switch timed debug logging on or off, report whether it is running,
 * and download the current log file or report its size. Debug state lives in the LoggerTimer
 * field, while LoggerUtils locates the log file, which is streamed straight into the HTTP
 * response.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.WebContext;
import com.sap.businessone.sld.utils.LoggerTimer;
import com.sap.businessone.sld.utils.LoggerUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.Channels;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.util.Date;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("LoggerWebService")
public class LoggerWebService {
    private final Logger logger = LoggerFactory.getLogger(LoggerWebService.class);
	@Autowired(required=false)
	HttpServletRequest request;
	
	/**
	 * If no LoggerTimer bean is injected, the instance created by the field initializer stays in
	 * use, so debug state is held by this service's own timer.
	 */
	@Autowired(required=false)
	LoggerTimer loggerTimer = new LoggerTimer();
	
	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "EnableDebugMode", isBindable = true,  isSideEffecting = true, parameters = { "Enable", "DebugTime" })
	public boolean enableDebugMode(Boolean enable, Integer debugTime)
	{
		logger.debug("LoggerWebService::enableDebugMode::Enable:"+enable + "DebugTime:"+debugTime+"::");
		
		// Enable true starts debug logging for DebugTime, and false stops it; the call always
		// reports true.
		if(enable){
			loggerTimer.StartDebugLogging(debugTime);
		}
		else{
			loggerTimer.StopDebugLogging();
		}
		return true;
	}

	@WebInvoke(method = HttpMethod.GET)
	@WebMethod(name = "IsDebugModeEnabled", isBindable = true,  isSideEffecting = true)
	public boolean isDebugModeEnabled()
	{
		logger.debug("LoggerWebService::isDebugModeEnabled::::");
		return loggerTimer.IsDebugStarted();
	}
	
	@WebInvoke(method = HttpMethod.GET)
	@WebMethod(name = "GetLogFileSize", isBindable = true,  isSideEffecting = true)
	public long getLogFileSize()
	{
		return LoggerUtils.getLogFileSize();
	}
	
	@WebInvoke(method = HttpMethod.GET)
	@WebMethod(name = "GetLogFile", isBindable = true,  isSideEffecting = true)
	public void getLogFileContent()
	{
		// Builds the download name from the log file's base name, the current date and the file's
		// extension. Example: /var/log/sld.log gives fIndex 8 and eIndex 12, so name is sld, ext
		// is .log, and the header reads attachment;filename=sld_ followed by the date and .log.
		try {
			File file = LoggerUtils.getLogFile();
			String fName = file.getAbsolutePath();
			// Backslash separators are tried first, then forward slashes.
			int fIndex = fName.lastIndexOf("\\");
			if (fIndex == -1) {
				fIndex = fName.lastIndexOf("/");
			}
			if (fIndex == -1) {
				fIndex = 0;
			}

			int eIndex = fName.lastIndexOf(".");
			String ext = (eIndex == -1) ? "" : fName.substring(eIndex);
			String name = (eIndex == -1) ? fName.substring(fIndex) : fName.substring(fIndex + 1, eIndex);

			StringBuffer fileName = new StringBuffer();
			fileName.append("attachment;filename=");
			Date today = new Date(System.currentTimeMillis());

			fileName.append(name);
			fileName.append("_");
			fileName.append(today);
			fileName.append(ext);

			HttpServletResponse response = WebContext.getHttpServletResponse();
			response.setContentType("APPLICATION/OCTET-STREAM");
			response.setHeader("Cache-Control","must-revalidate, post-check=0, pre-check=0");
			response.setHeader("X-Download-Options", "noopen");
			response.setHeader("X-Content-Type-Options", "nosniff");
			response.setHeader("Pragma", "public");
			// Spaces, including those in the date text, are replaced by underscores so that the
			// filename needs no quoting.
			response.setHeader("Content-Disposition", fileName.toString().replaceAll(" ", "_"));

			FileInputStream inputStream = new FileInputStream(file);
			OutputStream outputStream = response.getOutputStream();
			ReadableByteChannel inputChannel = Channels.newChannel(inputStream);
			WritableByteChannel outputChannel = Channels.newChannel(outputStream);
			// Copies the file through a 10 KB direct buffer. flip exposes the bytes just read for
			// writing, clear resets the buffer for the next read, and size adds up the bytes
			// written.
			ByteBuffer buffer = ByteBuffer.allocateDirect(10 * 1024);
			int size = 0;

			while (inputChannel.read(buffer) != -1) {
				buffer.flip();
				size += outputChannel.write(buffer);
				buffer.clear();
			}

			response.setContentLength(size);
			inputStream.close();
			outputStream.close();

		} catch (Exception e) {
			// Any failure while locating, reading or sending the file is reported as code 1501.
			throw new ODataServiceException(1501);
		}
	}
}
