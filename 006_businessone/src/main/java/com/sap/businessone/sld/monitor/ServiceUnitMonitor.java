/*
 * Computes the status of a service unit by checking its sub-components concurrently and rolling
 * their results up into one MonitoringStatusParam. It also exposes web GET operations that select
 * units by name or ID. checkMonitoringStatus sorts components into four MonitorCommand lists and
 * submits each list as a MonitorMultOperationThread to the ExecutionManager executor. It then
 * waits on a shared CountDownLatch, reads every Future and keeps the highest status code that is
 * not UNKNOWN. When several units are requested, each unit is checked in its own parallel task
 * whose command targets this monitor.
 */
package com.sap.businessone.sld.monitor;

import com.sap.businessone.odata4j.annotation.WebGet;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.enhance.ODataServiceExceptionData;
import com.sap.businessone.sld.constants.ComponentStatus;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.dao.impl.SUnitDaoImpl;
import com.sap.businessone.sld.model.B1ServiceLayer;
import com.sap.businessone.sld.model.B1WebServer;
import com.sap.businessone.sld.model.MobileService;
import com.sap.businessone.sld.model.PresentationServer;
import com.sap.businessone.sld.model.SUnit;
import com.sap.businessone.sld.model.WorkflowServer;
import com.sap.businessone.sld.monitor.utils.MonitorCommand;
import com.sap.businessone.sld.monitor.utils.MonitorMultOperationThread;
import com.sap.businessone.sld.monitor.utils.MonitorOperationThread;
import com.sap.businessone.sld.utils.ExecutionManager;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("ServiceUnitMonitor")
public class ServiceUnitMonitor extends AbstractMonitor {
    
    private static final Logger logger = LoggerFactory.getLogger(ServiceUnitMonitor.class);
    
    @Autowired
    private SUnitDaoImpl suDao;
    
    /**
     * Component monitors, one per component kind, injected by Spring; each serves as the target of
     * the MonitorCommand built for that kind of component in checkMonitoringStatus.
     */
    @Autowired
    private LicenseServerMonitor licenseMonitor;
    
    @Autowired
    private CommonDatabaseMonitor commonDBMonitor;
    
    @Autowired
    private DatabaseInstanceMonitor dbInstMonitor;
    
    @Autowired
    private StorageMonitor storageMonitor;
    
    @Autowired
    private PresentationServerMonitor psMonitor;
    
    @Autowired
    private BrowserAccessServerMonitor baMonitor;
    
    @Autowired
    private B1iServerMonitor b1iServerMonitor;
    
    @Autowired
    private B1ahServerMonitor b1ahServerMonitor;
    
    @Autowired
    private XAppServiceMonitor xappServiceMonitor;
    
    @Autowired
    private ServiceLayerMonitor serviceLayerMonitor;
    
    @Autowired
    private MobileMonitor mobileMonitor;
    
    @Autowired
    private WorkflowServerMonitor workflowServerMonitor;
    
    @Autowired
    private MailerMonitor mailerMonitor;
    
    /**
     * Codes 12600 and 12601 label an available or an offline unit; the offline code is merged with
     * a warning status, not a failure.
     */
    @Override
    protected Integer getMessageCode4Available() {
        return new Integer(12600);
    }

    @Override
    protected Integer getMessageCode4Offline() {
        return new Integer(12601);
    }

    @Override
    public MonitoringStatusParam checkMonitoringStatus(Monitorable entity, MonitoringCacheMode cacheMode) {
        if (entity == null) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        // Entities that are not service units yield null rather than an error.
        if (!(entity instanceof SUnit)) {
            return null;
        }
        SUnit su = (SUnit) entity;
        MonitoringStatusParam statusParam = new MonitoringStatusParam();
        statusParam.setId(su.getId());
        statusParam.setName(su.getName());
        
        // an offline service unit is reported without checking its components
        if (ComponentStatus.OFFLINE.toString().equalsIgnoreCase(su.getStatus())) {
            // Nothing is submitted for an offline unit, so its result carries no component
            // statuses.
            statusParam.merge(MonitoringStatus.AVAILABLE_WITH_WARNING, this.getMessageCode4Offline());
            
            return statusParam;
        }
        
        // The latch count of 4 equals the four grouped tasks submitted below, all sharing this
        // latch; adding or removing a group means changing this number to match. The queue keeps
        // the futures in submission order for the collection loop.
        final CountDownLatch counter = new CountDownLatch(4);
        final ConcurrentLinkedQueue<Future<List<MonitoringStatusParam>>> futureList = new ConcurrentLinkedQueue<Future<List<MonitoringStatusParam>>>();
        // start tasks for license server, common db and db server instance
        List<MonitorCommand> cmdList = new ArrayList<MonitorCommand>();
        // The first group always holds these three commands, taken from the unit's license server
        // and its common database together with that database's server instance.
        cmdList.add(new MonitorCommand(licenseMonitor, su.getLicenseServer(), cacheMode));
        cmdList.add(new MonitorCommand(dbInstMonitor, su.getCommonDB().getDbSvrInstance(), cacheMode));
        cmdList.add(new MonitorCommand(commonDBMonitor, su.getCommonDB(), cacheMode));
        Future<List<MonitoringStatusParam>> future = ExecutionManager.getInstance()
                .submit(new MonitorMultOperationThread(counter, cmdList));
        futureList.add(future);
        
        // start tasks for all kinds of storages
        cmdList = new ArrayList<MonitorCommand>();
        // Storage entries are added only when set. If none are set, the group is still submitted
        // with an empty list, so four tasks are always submitted.
        if (su.getCompanyTemplateRepository() != null) {
            cmdList.add(new MonitorCommand(this.storageMonitor, su.getCompanyTemplateRepository(), cacheMode));
        }
        if (su.getImplementationRepository() != null) {
            cmdList.add(new MonitorCommand(this.storageMonitor, su.getImplementationRepository(), cacheMode));
        }
        if (su.getInstallationPackageRepository() != null) {
            cmdList.add(new MonitorCommand(this.storageMonitor, su.getInstallationPackageRepository(), cacheMode));
        }
        if (su.getSharedFolder() != null) {
            cmdList.add(new MonitorCommand(this.storageMonitor, su.getSharedFolder(), cacheMode));
        }
        if (su.getTenantsStorage() != null) {
            cmdList.add(new MonitorCommand(this.storageMonitor, su.getTenantsStorage(), cacheMode));
        }
        future = ExecutionManager.getInstance().submit(new MonitorMultOperationThread(counter, cmdList));
        futureList.add(future);
        
        // start tasks for legacy components as well as mailer service
        cmdList = new ArrayList<MonitorCommand>();
        // Same optional pattern for the legacy components and the mailer service; this group is
        // also submitted even when empty.
        if (su.getB1iServer() != null) {
            cmdList.add(new MonitorCommand(this.b1iServerMonitor, su.getB1iServer(), cacheMode));
        }
        if (su.getB1ahServer() != null) {
            cmdList.add(new MonitorCommand(this.b1ahServerMonitor, su.getB1ahServer(), cacheMode));
        }
        if (su.getXappService() != null) {
            cmdList.add(new MonitorCommand(this.xappServiceMonitor, su.getXappService(), cacheMode));
        }
        if (su.getMailerService() != null) {
            cmdList.add(new MonitorCommand(this.mailerMonitor, su.getMailerService(), cacheMode));
        }
        
        future = ExecutionManager.getInstance().submit(new MonitorMultOperationThread(counter, cmdList));
        futureList.add(future);
        
        // start task for presentation servers, browser access, service layers, mobile services and workflow servers
        cmdList = new ArrayList<MonitorCommand>();
        // Null lists are skipped, and every element of a non-null list gets its own command. The
        // group grows with the number of servers: for example, two presentation servers and one
        // service layer give three commands in one task.
        List<PresentationServer> psList = su.getPresentationServers();
        if (psList != null) {
            for (PresentationServer ps : psList) {
                cmdList.add(new MonitorCommand(this.psMonitor, ps, cacheMode));
            }
        }
        List<B1WebServer> bsList = su.getB1WebServers();
        if (bsList != null) {
            for (B1WebServer bs : bsList) {
                cmdList.add(new MonitorCommand(this.baMonitor, bs, cacheMode));
            }
        }
        List<B1ServiceLayer> slList = su.getB1ServiceLayers();
        if (slList != null) {
            for (B1ServiceLayer sl : slList) {
                cmdList.add(new MonitorCommand(this.serviceLayerMonitor, sl, cacheMode));
            }
        }
        List<MobileService> mbList = su.getMobileServices();
        if (mbList != null) {
            for (MobileService mb : mbList) {
                cmdList.add(new MonitorCommand(this.mobileMonitor, mb, cacheMode));
            }
        }
        List<WorkflowServer> wsList = su.getWorkflowServers();
        if (wsList != null) {
            for (WorkflowServer ws : wsList) {
                cmdList.add(new MonitorCommand(this.workflowServerMonitor, ws, cacheMode));
            }
        }
        future = ExecutionManager.getInstance().submit(new MonitorMultOperationThread(counter, cmdList));
        futureList.add(future);
        
        try {
            // Waits for all four groups. An interruption is logged, and the method still goes on
            // to read the futures, each bounded by its own timeout below.
            counter.await();
        } catch (InterruptedException interruptedException) {
            logger.error(interruptedException.getMessage(), interruptedException);
        }
        if (logger.isDebugEnabled()) {
            logger.debug(String.format("Monitoring tasks of sub components of SU[ID:%s, Name: %s] is done", su.getId(), su.getName()));
        }
        
        Iterator<Future<List<MonitoringStatusParam>>> it = futureList.iterator();
        while(it.hasNext()) {
            try {
                Future<List<MonitoringStatusParam>> futureObj = it.next();
                // Each group's result is awaited for at most two minutes. A timeout or task
                // failure is logged and that group's components are left out, while the remaining
                // groups are still merged.
                List<MonitoringStatusParam> statusList = futureObj.get(2, TimeUnit.MINUTES);
                if (statusList != null) {
                    for (MonitoringStatusParam componentStatus : statusList) {
                        // The unit adopts a component's code and status when that code is higher
                        // than the current one and the component is not UNKNOWN, so it ends at the
                        // highest known code. For example, with the unit's code below 2,
                        // components reporting 2 and then 1 leave the unit at 2. UNKNOWN
                        // components never raise the code but are still attached as component
                        // statuses.
                        if (componentStatus.getStatusCode().intValue() > statusParam.getStatusCode().intValue()
                                && !MonitoringStatus.UNKNOWN.equals(componentStatus.getStatus())) {
                            statusParam.setStatusCode(componentStatus.getStatusCode());
                            statusParam.setStatus(componentStatus.getStatus());
                        }
                        statusParam.addComponentStatus(componentStatus);
                    }
                }
            } catch(Exception e) {
                logger.error("Error on retrieving monitor status for single SU", e);
            }
        }
        // if statusParam's status equals AVAILABLE, add the available message
        if (MonitoringStatus.AVAILABLE.getIntValue().equals(statusParam.getStatusCode())) {
            statusParam.merge(MonitoringStatus.AVAILABLE, this.getMessageCode4Available());
        }
        
        return statusParam;
    }
    
    @WebGet
    @WebMethod(name = "CheckServiceUnitStatusByName", parameters = {"Name", "CacheMode"})
    public List<ComponentMonitoringStatusParam> checkServiceUnitStatusByName(String name, Integer cacheMode) {
        List<ComponentMonitoringStatusParam> resultList = new ArrayList<ComponentMonitoringStatusParam>();
        List<SUnit> suList;
        if (StringUtils.isEmpty(name)) { //if the name is null or empty, try to retrieve all instead of a single one
            suList = this.suDao.findAll();
        } else {
            SUnit su = this.suDao.getByName(name);
            // A named lookup that finds nothing fails with error 3000 carrying the name, instead
            // of returning an empty list.
            if (su == null) {
                throw new ODataServiceException(3000, 
                        new ODataServiceExceptionData(name));
            }
            suList = new ArrayList<SUnit>();
            suList.add(su);
        }
        
        // An empty or null list from findAll is logged as a warning and answered with an empty
        // result.
        if (suList == null || suList.isEmpty()) {
            logger.warn("No any service unit had been found!");
            return resultList;
        }
        // A single unit is checked synchronously through the inherited updateMonitoringStatus,
        // without using the executor.
        if (suList.size() == 1) {
            //if there is just single entity found, monitor the specific entity
            MonitoringStatusParam statusResult = this.updateMonitoringStatus(suList.get(0), this.getCacheMode(cacheMode));
            resultList.add(new ComponentMonitoringStatusParam(statusResult));
            
            return resultList;
        }
        
        if (logger.isDebugEnabled()) {
            logger.debug("Multiple service units found, retrieve monitor status concurrently");
        }
        
        //If there are multiple SUs found, run tasks for each SU in parallel
        CountDownLatch counter = new CountDownLatch(suList.size());
        ConcurrentLinkedQueue<Future<MonitoringStatusParam>> futureList = new ConcurrentLinkedQueue<Future<MonitoringStatusParam>>();
        for (SUnit su : suList) {
            // Each task's command names this monitor as its target, so every unit is handled by
            // this class's own checking logic with the same converted cache mode.
            MonitorOperationThread operatorThread = new MonitorOperationThread(counter, new MonitorCommand(this, su, this.getCacheMode(cacheMode)));
            Future<MonitoringStatusParam> future = ExecutionManager.getInstance().submit(operatorThread);
            futureList.add(future);
        }
        try {
            counter.await();
        } catch (InterruptedException interruptedException) {
            logger.error(interruptedException.getMessage(), interruptedException);
        }
        logger.debug("Sub tasks for each SU had been finished; start to retrieve status");
        // Results follow the order of suList because the queue iterates in insertion order. A unit
        // whose future fails or takes longer than two minutes is logged and left out of the list;
        // the call itself does not fail.
        Iterator<Future<MonitoringStatusParam>> it = futureList.iterator();
        while(it.hasNext()) {
            try {
                Future<MonitoringStatusParam> futureObj = it.next();
                MonitoringStatusParam singleResult = futureObj.get(2, TimeUnit.MINUTES);
                resultList.add(new ComponentMonitoringStatusParam(singleResult));
            } catch(Exception e) {
                logger.error("Error on retrieving monitor status for single SU", e);
            }
        }
        
        return resultList;
    }
    
    @WebGet
    @WebMethod(name = "CheckServiceUnitStatusByID", parameters = {"ID", "CacheMode"})
    public List<ComponentMonitoringStatusParam> checkServiceUnitStatusById(String id, Integer cacheMode) {
        // Lookup by ID goes through the inherited helper, and each resulting status is wrapped in
        // a ComponentMonitoringStatusParam to match the return type of the name-based operation.
        List<MonitoringStatusParam> statusParams = this.updateMonitoringStatusById(SUnit.class, id, this.getCacheMode(cacheMode));
        List<ComponentMonitoringStatusParam> resultList = new ArrayList<ComponentMonitoringStatusParam>();
        for (MonitoringStatusParam statusParam : statusParams) {
            resultList.add(new ComponentMonitoringStatusParam(statusParam));
        }
        
        return resultList;
    }
    
}
