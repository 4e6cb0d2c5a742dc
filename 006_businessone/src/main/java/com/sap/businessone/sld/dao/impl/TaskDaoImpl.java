/*
 * Keeps a Task's start time fixed across saves: before persist or merge it looks up the stored row
 * with the same id and reuses that row's start time. It stamps the current time instead when there
 * is no row or no start time. A task property name and value pair can also be used to find tasks.
 */
package com.sap.businessone.sld.dao.impl;

import com.sap.businessone.sld.model.Task;
import com.sap.odataframework.dao.GenericDAOImpl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.springframework.stereotype.Repository;

@Repository("TaskDAO")
public final class TaskDaoImpl extends GenericDAOImpl<Task> {
    @Override
    public void persist(Task task) {
        // The lookup flushes pending changes first, so a task persisted earlier in the same
        // transaction is found here and its start time is reused.
        List<Task> ls = findTaskById(task.getId());
        if(ls.size()>0) {
            Task tmpTask = ls.get(0);
            if(tmpTask.getStartTime()!=null)
                task.setStartTime(tmpTask.getStartTime());
            else 
                task.setStartTime(new Date());
        } else {
            task.setStartTime(new Date());
        }
        // A non-null end time acts only as a flag: whatever value it holds is replaced by the
        // moment of saving.
        if(task.getEndTime()!=null)
            task.setEndTime(new Date());
        super.persist(task);
    }

    @Override
    public Task merge(Task task) {
        List<Task> ls = findTaskById(task.getId());
        if(ls.size()>0) {
            Task tmpTask = ls.get(0);
            if(tmpTask.getStartTime()!=null)
                task.setStartTime(tmpTask.getStartTime());
            else 
                task.setStartTime(new Date());
        } else {
            task.setStartTime(new Date());
        }
        if(task.getEndTime()!=null)
            task.setEndTime(new Date());
        return super.merge(task);
    }
    
    private List<Task> findTaskById(Integer taskId) {
        em.flush();
        return em.createQuery("select t from Task t where t.id = :id", Task.class).setParameter("id", taskId).getResultList();
    }
    
    /**
     * Both arguments go to LIKE, so % and _ act as wildcards; the result is copied into a new
     * ArrayList.
     */
    public List<Task> findByProperty(String property, String value) {
        List<Task> ls = em.createQuery("SELECT t FROM Task t INNER JOIN t.taskProperties p WHERE p.name LIKE :name and p.value LIKE :value", Task.class)
                .setParameter("name", property).setParameter("value", value).getResultList();
        return new ArrayList<Task>(ls);
    }
    
}
