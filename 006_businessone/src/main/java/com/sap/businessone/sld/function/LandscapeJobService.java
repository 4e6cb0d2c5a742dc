/*
 * Starts and completes SLD agent jobs (uninstall, upgrade and start) that run as GenericAgentTask
 * executor tasks. Each begin method builds a provisioning Event, then validates the request and
 * submits a task under a shared lock, returning the task id. The matching finish method takes that
 * TaskId plus ErrorCode and ErrorInfo. It records errors on the Task, updates or removes the
 * LogicalMachine, and closes the task through TaskUtil.finishTask. Database writes go through
 * useTransaction.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.base.UserInfo;
import com.sap.businessone.installer.utils.Properties;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.producer.jpa.IdGenerator;
import com.sap.businessone.sld.dao.impl.B1CentralLogRepositoryDaoImpl;
import com.sap.businessone.sld.dao.impl.B1InstallationPackageRepositoryDaoImpl;
import com.sap.businessone.sld.dao.impl.ComponentDetectionLogsDaoImpl;
import com.sap.businessone.sld.dao.impl.LogicalMachineDaoImpl;
import com.sap.businessone.sld.model.B1CentralLogRepositories;
import com.sap.businessone.sld.model.B1InstallationPackageRepository;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.Event;
import com.sap.businessone.sld.model.LogicalMachine;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.taskframework.core.ExecutorTask;
import com.sap.businessone.sld.taskframework.core.ExecutorTaskProviderFactory;
import com.sap.businessone.sld.taskframework.core.TaskManager;
import com.sap.businessone.sld.taskframework.remote.Command;
import com.sap.businessone.sld.taskframework.remote.Workstation;
import com.sap.businessone.sld.taskframework.remote.WorkstationManager;
import com.sap.businessone.sld.taskframework.util.TaskUtil;
import com.sap.businessone.sld.utils.EventLogger;
import com.sap.businessone.sld.utils.UserInfoHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;
import java.util.stream.Stream;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("LandscapeJobService")
public final class LandscapeJobService {
    /**
     * Holds lock objects keyed by id; executeSynchronized creates them lazily.
     */
    private static final Map<Integer, Object> LOCKS = Collections.synchronizedMap(new HashMap<>());
    private static final AtomicLong NEXT_ID = new AtomicLong(0);

    @Autowired
    private LogicalMachineDaoImpl daoLogicalMachines;
    @Autowired
    private ComponentDetectionLogsDaoImpl daoComponents;
    @Autowired
    private B1InstallationPackageRepositoryDaoImpl daoSoftwareRepository;
    @Autowired
    private B1CentralLogRepositoryDaoImpl daoLogRepository;

    /**
     * Begins a transaction only when none is active, then commits whatever transaction is active
     * after context runs. A transaction the caller opened earlier is therefore committed here as
     * well.
     */
    private static void useTransaction(Runnable context) {
        EntityManager em = JPASession.getEntityManager();

        if (!em.getTransaction().isActive()) {
            em.getTransaction().begin();
        }

        context.run();

        if (em.getTransaction().isActive())
            em.getTransaction().commit();
    }

    /**
     * Follows the same begin and commit rule as the Runnable overload, but hands the session's
     * EntityManager to the callback.
     */
    private static void useTransaction(Consumer<EntityManager> manager) {
        EntityManager em = JPASession.getEntityManager();

        if (!em.getTransaction().isActive()) {
            em.getTransaction().begin();
        }

        manager.accept(em);

        if (em.getTransaction().isActive())
            em.getTransaction().commit();
    }

    /**
     * Every call reads the same id from NEXT_ID, so all calls share one lock object, and LOCKS
     * holds a single entry.
     */
    private <T> T executeSynchronized(Supplier<T> context) {
        // The map is read again inside the class-level lock, so two threads cannot store different
        // lock objects for the same id.
        Integer id = (int)NEXT_ID.get();
        Object synchronizedObject = LOCKS.get(id);
        if (synchronizedObject == null) {
            synchronized (LandscapeDesignerService.class) {
                synchronizedObject = LOCKS.get(id);
                if (synchronizedObject == null) {
                    synchronizedObject = new Object();
                    LOCKS.put(id, synchronizedObject);
                }
            }
        }

        T result = null;
        // Holding the lock serialises doTask calls, including the repository lookups and the task
        // submission.
        synchronized (synchronizedObject) {
            result = context.get();
        }
        return result;
    }

    /**
     * Throws error 503 naming the first key whose value is null or empty; later keys are not
     * checked. For example, with Hostname set and OSType empty, the error names OSType.
     */
    private void checkNotEmpty(Properties properties, String... keys) {
        Stream.of(keys).filter(key -> StringUtils.isEmpty(properties.get(key))).findFirst().ifPresent(key -> {
            throw new ODataServiceException(503, new Object[]{"", key});
        });
    }

    private int doTask(Properties properties, String taskType, Event event) {
        // Every begin method passes through here, so a request missing any of these four keys
        // submits no task.
        checkNotEmpty(properties, "Hostname", "OSType", "InternalLogFolderPath", "InternalLogFilePath");

        // The first installation package repository and the first repository with status active
        // are used. Error 12113 is raised when either is absent.
        String softwareRepositoryId = daoSoftwareRepository.getFirst().map(B1InstallationPackageRepository::getId).map(Object::toString).orElseThrow(() -> new ODataServiceException(12113));
        String logRepositoryId = daoLogRepository.queryByStatus("active").stream().findFirst().map(B1CentralLogRepositories::getId).map(Object::toString).orElseThrow(() -> new ODataServiceException(12113));

        // The repository ids are written into the caller's properties before their data is handed
        // to the task provider.
        properties.set("SoftwareRepository", softwareRepositoryId);
        properties.set("CentralLogFolder", logRepositoryId);

        // Without current user info, the task is created with user id -1.
        int userId = Optional.ofNullable(UserInfoHelper.getUserInfo()).map(UserInfo::getId).orElse(-1);

        ExecutorTask task = ExecutorTaskProviderFactory.getProvider(taskType).newExecutorTask(properties.getData(), userId);
        // Links event and task both ways before submission: the event stores the task id as its
        // trans id, and the task stores the event id.
        event.setTransId(task.getTaskId());
        task.setEventId(event.getId());
        TaskManager.INSTANCE.submitExecutorTask(task);
        return task.getTaskId();
    }

    /**
     * The event gets its id from the shared IdGenerator at creation, so doTask can copy it onto
     * the task.
     */
    private static Event createEvent(Class<?> source, EventLogger.Category category, String description) {
        Event event = new Event();
        event.setSource(source.toString());
        event.setCategory(category.toString());
        event.setDescription(description);
        event.setId(IdGenerator.getIdGenerator().getNextId(Event.class));
        return event;
    }

    /**
     * Returns the submitted task's id; finishAgentUninstall reads it back from the TaskId
     * property.
     */
    public int beginAgentUninstall(Properties properties) {
        Event event = createEvent(CommonDB.class, EventLogger.Category.Provisioning, "Uninstall SLD Agent");
        return executeSynchronized(() -> this.doTask(properties, "GenericAgentTask", event));
    }

    public void finishAgentUninstall(Properties properties) {
        // When keys are missing, TaskId becomes -1, ErrorCode becomes 0 (success), and ErrorInfo
        // and Hostname become empty strings.
        int taskId = properties.asInteger("TaskId", -1);
        int errorCode = properties.asInteger("ErrorCode", 0);
        String errorInfo = properties.getOrDefault("ErrorInfo", "");
        String hostname = properties.getOrDefault("Hostname", "");

        // Without a task id only the machine is removed, and an empty hostname makes even that a
        // no-op.
        if (taskId < 0) {
            removeLogicalMachine(hostname);
            return;
        }

        // When error text is present, the task is refreshed first and the text is stored as its
        // result description in a separate transaction.
        if (!errorInfo.isEmpty()) {
            Task task = TaskUtil.getTask(taskId);
            TaskUtil.refreshTask(task);
            task.setResultDescription(errorInfo);
            useTransaction(manager -> {
                manager.merge(task);
            });
        }

        // The machine is removed only for error code 0, while the task is finished in every case.
        if (errorCode == 0)
            removeLogicalMachine(hostname);

        TaskUtil.finishTask(taskId, errorCode, properties.getData());
    }

    public int beginAgentUpgrade(Properties properties) {
        Event event = createEvent(CommonDB.class, EventLogger.Category.Provisioning, "Upgrade SLD Agent");
        return executeSynchronized(() -> this.doTask(properties, "GenericAgentTask", event));
    }

    public void finishAgentUpgrade(Properties properties) {
        int taskId = properties.asInteger("TaskId", -1);
        int errorCode = properties.asInteger("ErrorCode", 0);

        // An upgrade without a task id does nothing; otherwise the task is refreshed and then
        // finished with the given code and data.
        if (taskId < 0)
            return;

        Task task = TaskUtil.getTask(taskId);
        TaskUtil.refreshTask(task);

        TaskUtil.finishTask(taskId, errorCode, properties.getData());
    }

    private void removeLogicalMachine(String identifier) {
        // A null or empty identifier removes nothing.
        if (identifier == null || identifier.isEmpty())
            return;

        LogicalMachine machine = daoLogicalMachines.get(identifier);

        Integer machineId = machine.getId();

        // The machine's workstation is removed from WorkstationManager before any database change.
        Workstation workstation = WorkstationManager.INSTANCE.getWorkstation(machineId, -1, false);
        WorkstationManager.INSTANCE.removeWorkstation(workstation, new Command(null, null));

        // Marking the machine Removed and deleting its component detection logs happen within a
        // single useTransaction call.
        useTransaction(() -> {
            machine.setLifeCycleStatus("Removed");
            daoLogicalMachines.merge(machine);

            daoComponents.getAll(machineId).stream().forEach(daoComponents::delete);
        });
    }

    public int beginAgentStart(Properties properties) {
        String hostname = properties.get("Hostname");
        Event event = createEvent(CommonDB.class, EventLogger.Category.Provisioning, "Start SLD Agent");
        // The machine is marked STARTING and committed before the task is submitted, so that
        // status persists even if doTask then throws, for example on a missing property.
        LogicalMachine machine = daoLogicalMachines.get(hostname);
        machine.setStatus(LogicalMachine.MachineStatus.STARTING.toString());
        useTransaction(() ->{
            daoLogicalMachines.merge(machine);
        });
        return executeSynchronized(() -> this.doTask(properties, "GenericAgentTask", event));
    }

    public void finishAgentStart(Properties properties) {
        int taskId = properties.asInteger("TaskId", -1);
        int errorCode = properties.asInteger("ErrorCode", 0);
        String errorInfo = properties.getOrDefault("ErrorInfo", "");
        String hostname = properties.get("Hostname");

        if (taskId < 0) {
            return;
        }

        if (!errorInfo.isEmpty()) {
            Task task = TaskUtil.getTask(taskId);
            TaskUtil.refreshTask(task);
            task.setResultDescription(errorInfo);
            useTransaction(manager -> manager.merge(task));
        }

        // AgentInstalled defaults to true, so only a false value marks the machine NOT_FOUND.
        if (!properties.asBoolean("AgentInstalled", true)) {
            LogicalMachine machine = daoLogicalMachines.get(hostname);
            machine.setStatus(LogicalMachine.MachineStatus.NOT_FOUND.toString());
            useTransaction(() ->{
                daoLogicalMachines.merge(machine);
            });
        }

        // The task is finished with the given code whether or not the machine status changed.
        TaskUtil.finishTask(taskId, errorCode, properties.getData());
    }
}
