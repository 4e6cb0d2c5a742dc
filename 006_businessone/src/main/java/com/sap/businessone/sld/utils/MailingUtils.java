/*
 * Sends HTML e-mail built from file-system templates through the SMTP server taken from the first
 * stored mail server entity. sendTemplateMail loads a body template and a subject template for a
 * locale, renders them, wraps the body in a "related" MIME multipart and hands it to sendMail.
 * sendMail reads the server settings through getMailServerInfo, builds a Session with
 * createSession and a message with createMimeMessage, and transmits it with sendMessage. The
 * template location is derived from the META-INF directory under the classpath root. No state is
 * kept between calls: each send re-reads the server entity and creates a new loader and session.
 */
package com.sap.businessone.sld.utils;

import com.sap.businessone.license.api.Enums;
import com.sap.businessone.license.Utils;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.sld.dao.impl.MailServerDaoImpl;
import com.sap.businessone.sld.mailer.TemplatePlaceholders;
import com.sap.businessone.sld.model.MailServer;
import com.sap.businessone.sld.utils.templates.FileSystemTemplateLoader;
import com.sap.businessone.sld.utils.templates.GroupTemplateLoader;
import com.sap.businessone.sld.utils.templates.Template;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.mail.BodyPart;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Multipart;
import javax.mail.Session;
import javax.mail.Transport;
import javax.mail.internet.InternetAddress;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMessage;
import javax.mail.internet.MimeMultipart;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class MailingUtils {
    
    private static Logger logger = LoggerFactory.getLogger(MailingUtils.class);

    public static Path getMailTemplatesPath() {
        // For example, a classpath root of "/opt/app/classes/" loses its first character in
        // getMetaInfPath, so on Linux the separator is put back, giving
        // "/opt/app/classes/META-INF/emails".
        String classpath = getMetaInfPath().toString();

        if (Utils.getOs() == Enums.OS.Linux && !org.apache.commons.lang.StringUtils.startsWith(classpath, File.separator)) {
            classpath = File.separator + classpath;
        }
        return Paths.get(classpath, "emails");
    }
    
    private static Path getMetaInfPath(){
        // The file part of the classpath root URL is percent-decoded as UTF-8, so "%20" becomes a
        // space. If decoding fails, the error is logged and the raw string is used.
        URL url = MailingUtils.class.getResource("/");
        String strURL = url.getFile();
        try{
            strURL = URLDecoder.decode(strURL, "UTF-8");
        }catch(Exception ex){
            logger.error(LogUtils.getCurMethod()+"error decoding url: "+strURL+"::",ex);
        }
        // Drops the first character, which is the leading '/' of URL paths such as
        // "/C:/app/classes/", where it would otherwise precede a Windows drive letter.
        strURL = strURL.substring(1);
        
        return Paths.get(strURL,    "META-INF");
    }
    
    public static void sendTemplateMail(String templateName,
            Map<String, String> placeholderValues, Set<String> recipients, Locale locale) {

        GroupTemplateLoader templateLoader = templateLoader();
        Template bodytext = templateLoader.load(templateName, "template.html", locale);
        Template subject = templateLoader.load(templateName, "subject.txt", locale);

        // This writes into the caller's map, so the map must be mutable, and the caller sees the
        // extra entry afterwards.
        placeholderValues.put(TemplatePlaceholders._IMAGE_CONTAINER_URL.toString(), "/imgs/xx.jpg");
        String body = bodytext.render(placeholderValues);
        
        Multipart multipart = null;
        try {
            // A MessagingException while building the part is logged and leaves multipart null, so
            // nothing is sent.
            multipart = new MimeMultipart("related");

            BodyPart htmlPart = new MimeBodyPart();
            htmlPart.setContent(body, "text/html; charset=UTF-8");

            multipart.addBodyPart(htmlPart);
        } catch (MessagingException e) {
            logger.error(LogUtils.getCurMethod()
                    + "Error during creating email message::", e);
            multipart = null;
        }
        if (multipart != null) {
            // The subject is rendered without placeholders. Delivery errors are only logged inside
            // sendMail, but missing mail server settings surface as ODataServiceException.
            sendMail(multipart, subject.renderWithoutContext(), recipients);
        }
    }
    
    private static void sendMail(Multipart content, String emailSubject, Set<String> emailTo) throws ODataServiceException {
        // Passing a null sender address and name keeps the stored defaults, and the priority is
        // Normal.
        sendMail(content,emailSubject,emailTo,null,null,MailPriority.Normal);
    }
    
    /**
     * Holds settings copied from the mail server entity, with the port already resolved between
     * the plain and SSL values.
     */
    private static class  MailServerInfo{
        String host;
        Integer port;
        String security;
        String username;
        String password;
        
        String fromAddress;
        String fromName;
    }
    
    public static MailServerInfo getMailServerInfo() {
        MailServer ms = null;
        try {
            // Only the first entity returned is used. DAO failures are logged and treated the same
            // as having no entity.
            for(MailServer msLoop: new MailServerDaoImpl().getMailServers() )
            {
                ms=msLoop;
                if(true) break;//we want to get here one and only mail server entity, if it's null or there's no settings - return null 
            }
            
        }catch(ODataServiceException e) {
            logger.error(LogUtils.getCurMethod() + "sendMail() error getting mail server entity",e);
        }catch(Exception e) {
            logger.error(LogUtils.getCurMethod() + "sendMail() error getting mail server entity",e);
        }
        
        if(ms==null)
            return null;

        
        try {
            
            boolean doSet=false;
            MailServerInfo msi = new MailServerInfo();
            if( ms.getSmtpHost()!=null && org.apache.commons.lang.StringUtils.isNotEmpty(ms.getSmtpHost().getHostname()))
            {
                // Without a hostname and at least one port, doSet stays false and null is
                // returned, even though the from fields are filled in.
                if(ms.getSmtpPort() !=null || ms.getSmtpSslPort()!=null)
                {
                    msi.host=ms.getSmtpHost().getHostname();
                    // For example, with port 25 and SSL port 465, security "SSL" gives 465 and
                    // "TLS" gives 25. With no plain port and SSL port 465, the result is 465. A
                    // returned object therefore always has a non-null port.
                    msi.port=ms.getSmtpPort();
                    msi.security=ms.getSmtpSecurity();
                    // The SSL port replaces the plain one when security is exactly "SSL" or no plain port is set.
                    if(("SSL".equals(msi.security) || msi.port==null) && ms.getSmtpSslPort()!=null)
                        msi.port = ms.getSmtpSslPort();
                    
                    msi.username=ms.getSmtpUsername();
                    msi.password=ms.getSmtpPassword();
                    doSet=true;
                }
            }
            
            msi.fromAddress=ms.getDefaultFromEmailAddress();
            msi.fromName=ms.getDefaultFromEmailName();
            
            if(doSet==false)
                msi=null;
            
            return msi;
            
        }catch(ODataServiceException e) {
            logger.error(LogUtils.getCurMethod() + "setMailServerInfo() error getting mail server entity::",e);
            return null;
        }catch(Exception e) {
            logger.error(LogUtils.getCurMethod() + "setMailServerInfo() error getting values from mail server entity::",e);
            return null;
        }
    }
    
    private static boolean sendMail(Multipart content, String emailSubject, Set<String> emailTo, String emailFrom,String nameFrom, MailPriority priority)
            throws ODataServiceException {

        
        // A null result, from having no entity or incomplete settings, aborts with code 14003
        // before any session is built.
        MailServerInfo msi = getMailServerInfo();
        
        if(msi==null){
            throw new ODataServiceException(14003,
                    new ODataServiceExceptionData("no mail server info provided"));
        }
        
        // A non-empty explicit sender address and name override the stored defaults for this call
        // only.
        if(org.apache.commons.lang.StringUtils.isNotEmpty(emailFrom))
            msi.fromAddress=emailFrom;
        if(org.apache.commons.lang.StringUtils.isNotEmpty(nameFrom))
            msi.fromName=nameFrom;
       
        
        Session session = createSession(msi);
        MimeMessage msg = null;
        try {
            //create common msg         
            msg = createMimeMessage(content, session, msi, emailSubject, emailTo, priority);

            sendMessage(msg, session, msi);
            
            return true;
        } catch (MessagingException | UnsupportedEncodingException e) {
            logger.error(LogUtils.getCurMethod()
                    + "Exception occured during sending email to "
                    + org.apache.commons.lang.StringUtils.join(emailTo, ", ")
                    + "::", e);
        }
        return false;
    }
    
    public static void sendMessage(MimeMessage msg, Session session, MailServerInfo msi) throws MessagingException
    {
        // Without a username, the static Transport.send is used, with the message's own session
        // and no login. Otherwise an SMTP transport logs in with the stored credentials and sends
        // to every recipient.
        if (org.apache.commons.lang.StringUtils.isEmpty(msi.username)) {
            Transport.send(msg);
        } else {
            Transport transport = session.getTransport("smtp");
            transport.connect(msi.username, msi.password);
            transport.sendMessage(msg, msg.getAllRecipients());
            transport.close();
        }
    }
    public static MimeMessage createMimeMessage(Multipart content,Session session, MailServerInfo msi, String emailSubject, Set<String> emailTo,MailPriority priority ) throws MessagingException, UnsupportedEncodingException{
        MimeMessage msg= new MimeMessage(session);
        // InternetAddress parses the address, so a malformed sender or recipient throws
        // AddressException, which is a MessagingException. setPersonal can throw
        // UnsupportedEncodingException.
        InternetAddress fromAddr = new InternetAddress(msi.fromAddress);
        if(org.apache.commons.lang.StringUtils.isNotEmpty(msi.fromName) )
            fromAddr.setPersonal(msi.fromName);
        msg.setFrom(fromAddr);

        List<InternetAddress> addressList = new ArrayList<InternetAddress>();
        for (String email : emailTo) {
            addressList.add(new InternetAddress(email));
        }
        InternetAddress[] array = addressList.toArray(new InternetAddress[0]);

        msg.setRecipients(Message.RecipientType.TO, array);

        // X-Priority carries the MailPriority index: 1 for High, 3 for Normal, 5 for Low.
        msg.setHeader("X-Priority", Integer.toString(priority.getIndex()));
        msg.setSubject(emailSubject, "UTF-8");
        
        msg.setSentDate(new Date());
        msg.setContent(content);
        return msg;
    }
    
    public static Session createSession(MailServerInfo msi)
    {
        Properties props;
        props = new Properties();
        props.put("mail.smtp.host", msi.host);
        // The port is non-null here because getMailServerInfo only returns settings with a
        // resolved port.
        props.put("mail.smtp.port", msi.port.toString());
        props.put("mail.debug", "false");

        // Authentication is switched on only when a username exists, matching the login branch in
        // sendMessage.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(msi.username)) {
            props.put("mail.smtp.auth", "true");
        }

        // getInstance builds a new session from these properties on each call instead of sharing
        // the default session.
        return Session.getInstance(props);
    }

    private static GroupTemplateLoader templateLoader() {
        return new GroupTemplateLoader(new FileSystemTemplateLoader(getMailTemplatesPath()));
    }

    public enum MailPriority {
        High(1),
        Normal(3),
        Low(5);

        private final int index;

        public int getIndex() {
            return this.index;
        }

        MailPriority(int index) {
            this.index = index;
        }
    }

}
