/*
 * Exports every function import of the v2 OData service to functionList.csv in the working
 * directory. exportCsv points the service configuration property at oDataPath and creates the
 * entity manager factory for the persistence unit. It then starts the Spring context named by the
 * odata4j.spring.conf setting and passes the service from its ConfigHandler to
 * writeFunctionImport.
 */
package com.sap.businessone.odata4j.tools;

import com.sap.businessone.odata4j.config.ConfigHandler;
import com.sap.businessone.odata4j.config.FunImportInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.config.ParamInfo;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.odataframework.Settings;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;

import org.springframework.context.support.ClassPathXmlApplicationContext;

public class FunctionExporter {

    /**
     * The no-argument constructor and main keep these defaults; the setters only take effect if
     * called before exportCsv.
     */
    private String persistenceUnitName = "sldservice";
    private String oDataPath = "/odata.xml";
    private static final String EXPORT_CSV = "functionList.csv";

    public FunctionExporter(String persistenceUnitName, String oDataPath) {
        this.persistenceUnitName = persistenceUnitName;
        this.oDataPath = oDataPath;
    }

    public FunctionExporter() {

    }

    public void setPersistenceUnitName(String persistenceUnitName) {
        this.persistenceUnitName = persistenceUnitName;
    }

    public void setODataPath(String oDataPath) {
        this.oDataPath = oDataPath;
    }

    public void exportCsv() throws IOException {
        System.setProperty("odata4j.service.conf", oDataPath);
        JPASession.createEntityManagerFactory(persistenceUnitName);
        ClassPathXmlApplicationContext context = new ClassPathXmlApplicationContext(Settings.get("odata4j.spring.conf"));
        ConfigHandler configHandler = context.getBean(ConfigHandler.class);
        Writer writer = new OutputStreamWriter(new FileOutputStream(EXPORT_CSV), "UTF-8");
        ODataService oDataService = configHandler.getODataService("v2");
        // write to csv
        writeFunctionImport(oDataService, writer);
        writer.close();

    }

    private void writeFunctionImport(ODataService oDataService, Writer writer) throws IOException {
        // Rows are numbered from 1. A function with two parameters yields 1,Name, followed by
        // ,,String a and ,,int b on their own lines.
        int i = 1;
        for (FunImportInfo funImportInfo : oDataService.getFunImportInfos()) {
            writer.write(String.valueOf(i++));
            writer.write(',');
            writer.write(funImportInfo.getServiceName());
            int index = 0;
            for (ParamInfo paramInfo : funImportInfo.getParamInfos()) {
                writer.write('\n');
                writer.write(',');
                writer.write(',');
                // Types are taken by position from the service method, so the i-th ParamInfo must
                // match the method's i-th parameter. More ParamInfos than parameters throws
                // ArrayIndexOutOfBoundsException.
                Class<?> type = funImportInfo.getServiceMethod().getParameterTypes()[index++];
                writer.write(type.getSimpleName());
                writer.write((' '));
                writer.write(paramInfo.getServiceName());
            }
            writer.write('\n');
        }
    }

    public static void main(String[] argus) throws IOException {
        new FunctionExporter().exportCsv();
    }

}
