/*
 * Front end for templated mail and for failure notices on top-level tasks. The sendTemplateMail
 * overloads pass straight to MailBaseService and default to English when no locale is given.
 * sendTaskFailureNotification uses the static taskVector, shared by every instance, as a
 * one-element marker of the last task handled. The first call only records the newest top-level
 * task. Later calls mail each failed top-level task after the marker and move the marker forward
 * to it.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.mailer.MailingEventsEnum;
import com.sap.businessone.sld.mailer.TemplatePlaceholders;
import com.sap.businessone.sld.model.Task;
import com.sap.businessone.sld.model.User;

import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service("MailService")
public class MailService {

    @Autowired
    private MailBaseService mailBaseService;

    @PersistenceContext
    protected EntityManager em;

    /*
     * **************** Task vector to keep track of the latest task and
     * send an email notification if any new task which is created and fails
     */
    public static Vector<Task> taskVector = new Vector<Task>();

    /*
     * *******************************************************
     * *******************************************************
     * *******************************************************
     * *******************************************************
     * 
     * Mail Teplate Processing
     */

    public void sendTemplateMail(MailingEventsEnum e, User u, Map<TemplatePlaceholders, String> customParams)
            throws ODataServiceException {
        // English is used whenever the caller gives no locale.
        Locale english = Locale.ENGLISH;
        sendTemplateMail(e, u, customParams, english);

    }

    /**
     * @param e emailEvent
     * @param u user
     * @param customParams Map<TemplatePlaceholders, String> customParams
     * @param locale to set the language for the template
     * @throws ODataServiceException
     */
    public void sendTemplateMail(MailingEventsEnum e, User u, Map<TemplatePlaceholders, String> customParams, Locale locale)
            throws ODataServiceException {
        mailBaseService.sendTemplateMail(e, u, customParams, locale);
    }

    /**
     * 
     * Sends a notification for each failed top-level task newer than the tracked one;
     * if no task is tracked yet, the latest top-level task is recorded.
     * 
     */
    public void sendTaskFailureNotification() {

        // While there is no marker, no mail is sent; the newest top-level task by id becomes the
        // marker. When there are no top-level tasks, the vector stays empty and the next call
        // tries again.
        if (taskVector.isEmpty()) {

            List<Task> latestTasks = em
                    .createQuery("select task from Task task where task.parentTask is null order by task.id desc", Task.class)
                    .setMaxResults(1).getResultList();

            if (latestTasks.size() > 0) {

                Task task = latestTasks.get(0);

                taskVector.addElement(task);

            }

        } else {

            // Reads only failed top-level tasks with a larger id than the marker, oldest first,
            // matching the literal status string Failed.
            Task firstTask = taskVector.firstElement();

            List<Task> tasks = em
                    .createQuery(
                            "select task from Task task where task.id > :taskId and task.status =:status and task.parentTask is null order by task.id asc", Task.class)
                    .setParameter("taskId", firstTask.getId()).setParameter("status", "Failed").getResultList();

            // Each failed task gets its own mail for its creator, carrying its id, description,
            // status and type, and then becomes the marker, so the next call does not report it
            // again. For example, marker 10 with failures 12 and 15 sends two mails and leaves 15
            // as the marker. Tasks that did not fail never move the marker.
            for (Task task : tasks) {

                Map<TemplatePlaceholders, String> mailParams = new HashMap<TemplatePlaceholders, String>();

                mailParams.put(TemplatePlaceholders.TASK_NOTIFICATION_TASK_ID, task.getId().toString());
                mailParams.put(TemplatePlaceholders.TASK_NOTIFICATION_DESCRIPTION, task.getDescription());
                mailParams.put(TemplatePlaceholders.TASK_NOTIFICATION_STATUS, task.getStatus());
                mailParams.put(TemplatePlaceholders.TASK_NOTIFICATION_TASKTYPE, task.getTaskType());

                sendTemplateMail(MailingEventsEnum.TaskFailureNotification, task.getCreatedBy(), mailParams);

                // Clearing before adding keeps exactly one element, which firstElement reads on
                // the next call.
                taskVector.clear();

                taskVector.addElement(task);

            }

        }

    }

}
