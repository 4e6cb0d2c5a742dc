/*
 * Brings the "CompanyDB" rows of the Component table in a server's first common database in line
 * with a given list of company databases. It reads the stored rows inside one transaction, keys
 * them and the given companies by name, and works out which names need a new row and which rows no
 * longer have a company. Each insert or delete is written together with a ServerEvent row that
 * records it, and the whole batch commits or rolls back as one. Nothing is done when the server is
 * null or its common database is still deploying.
 */
package com.sap.businessone.sbo;

import com.sap.businessone.sbo.entity.commondb.Component;
import com.sap.businessone.sbo.entity.commondb.ServerEvent;
import com.sap.businessone.sbo.entitymanager.SBOEntityManagerFactory;
import com.sap.businessone.sbo.entitymanager.SBOEntityProfile;
import com.sap.businessone.sld.model.CommonDB;
import com.sap.businessone.sld.model.CompanyDB;
import com.sap.businessone.sld.model.DBServerInstance;

import java.sql.Date;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.persistence.EntityManager;
import javax.persistence.EntityTransaction;

import org.springframework.stereotype.Service;

@Service
public class SBOLandscape {
    /**
     * The same value filters the query and types new rows, so rows added here are matched again by
     * the next call.
     */
    private static final String COMP_TYPE = "CompanyDB";
    
    public static void refreshLandscapeList(DBServerInstance dbserver, List<CompanyDB> companyDBs) {
        if (dbserver == null) return;
        
        // Only the first common database is used; the list must hold at least one entry or get(0)
        // throws.
        CommonDB commonDB = dbserver.getCommonDBs().get(0);
        if (commonDB.getStatus().equals("Deploying")) 
            return;
        
        EntityManager em = SBOEntityManagerFactory.createEntityManager(SBOEntityProfile.CommonEntityProfile, dbserver, commonDB.getName());
        EntityTransaction et = em.getTransaction();
        // The transaction begins before the read so the query, inserts and deletes all run inside
        // it.
        et.begin();
        
        List<Component> result = null;
        try {
            result = em.createQuery("SELECT c FROM Component c WHERE c.compType=:type", Component.class).setParameter("type", COMP_TYPE).getResultList();
        } catch (Exception e) {
            et.rollback();
            em.close();
        }
        
        if (result == null) {
            return;
        }
        
        Map<String, Component> components = new HashMap<String, Component>();
        // If two rows share a CompIdent, the later one replaces the earlier in the map and only it
        // can be deleted.
        for (Component component : result) {
            components.put(component.getCompIdent(), component);
        }
        
        Map<String, CompanyDB> companies = new HashMap<String, CompanyDB>();
        SimpleDateFormat stampFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        // One stamp in 24-hour "yyyy-MM-dd HH:mm:ss" form is shared by every new row and event of
        // this call.
        String stamp = stampFormat.format(new Date(System.currentTimeMillis()));
        
        List<Component> compToInsert = new ArrayList<Component>();
        List<Component> compToDelete = new ArrayList<Component>(); 
        
        // Example: stored rows A and B with companies B and C give one insert (C) and one delete
        // (A); B is left alone.
        for (CompanyDB companyDB : companyDBs) {
            companies.put(companyDB.getName(), companyDB);
            if(!components.containsKey(companyDB.getName())) {
                Component comp = new Component();
                comp.setCompType(COMP_TYPE);
                comp.setCompIdent(companyDB.getName());
                // A fresh random UUID becomes the CompID, which the matching event carries as its
                // key value.
                comp.setCompID(UUID.randomUUID().toString());
                comp.setTimestamp(stamp);
                compToInsert.add(comp);
            }
        }
        
        for (Map.Entry<String, Component> entry : components.entrySet()) {
            if (!companies.containsKey(entry.getKey())) {
                compToDelete.add(entry.getValue());
            }
        }
        
        
        try {
            for (Component component : compToInsert) {
                em.persist(component);
                
                // Each persisted component gets an event with TransType "A" whose single key
                // field, CompID, holds the new ID.
                ServerEvent event = new ServerEvent();
                event.setSourceDB(commonDB.getName());
                event.setTimestamp(stamp);
                event.setStatus("New");
                event.setRetry(0);
                event.setObjectType("500");
                event.setTransType("A");
                event.setFieldsInKey(1);
                event.setFieldNames("CompID");
                event.setFieldValue(component.getCompID());
                event.setUserID("manager");
                em.persist(event);
            }
            
            for (Component component : compToDelete) {
                em.remove(component);
                
                // Deletions get the same event shape, with TransType "D" and the removed row's
                // CompID.
                ServerEvent event = new ServerEvent();
                event.setSourceDB(commonDB.getName());
                event.setTimestamp(stamp);
                event.setStatus("New");
                event.setRetry(0);
                event.setObjectType("500");
                event.setTransType("D");
                event.setFieldsInKey(1);
                event.setFieldNames("CompID");
                event.setFieldValue(component.getCompID());
                event.setUserID("manager");
                em.persist(event);
            }
            
            // Inserts, deletes and events commit together; any exception rolls all of them back,
            // and finally always closes the manager.
            et.commit();
        } catch (Exception e) {
            e.printStackTrace();
            et.rollback();
        } finally {
            em.close();
        }
        
    }
}
