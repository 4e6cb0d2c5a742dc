/*
 * Exposes OData operations over mail templates, their assignments to mail events and the list of
 * mail events, all through the entity manager of the current JPA session. Reads go through
 * getTemplates, which builds a filtered query from whichever fields of a probe MailTemplate are
 * set, and getAssignments, which matches event names with LIKE. Writes first check the parameter
 * object, then use those helpers to reject duplicates or missing targets with error codes, and
 * only then persist, merge or remove entities. The setMailTemplate overloads and
 * setMailTemplateAssingment copy fields between entities and the parameter types exchanged with
 * callers. syncEmailTemplates reconciles template rows with the template folders on disk.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.sld.constants.ErrorConstant;
import com.sap.businessone.sld.model.MailEvent;
import com.sap.businessone.sld.model.MailTemplate;
import com.sap.businessone.sld.model.MailTemplateAssignment;
import com.sap.businessone.sld.uiadapter.MailEventParam;
import com.sap.businessone.sld.uiadapter.MailTemplateAssignmentParam;
import com.sap.businessone.sld.uiadapter.MailTemplateParam;
import com.sap.businessone.sld.utils.LogUtils;
import com.sap.businessone.sld.utils.MailingUtils;

import java.io.File;
import java.io.IOException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import javax.persistence.EntityManager;
import javax.persistence.TypedQuery;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("MailTemplatingService")
public class MailTemplatingService {
    private final static Logger logger = LoggerFactory.getLogger(MailTemplatingService.class);

    /**
     * Passing null to getTemplates returns every template without a filter, and each one is copied
     * into a new parameter object, so callers receive parameter objects and never the entities
     * themselves.
     */
    @WebMethod(name="GetMailTemplates", isSideEffecting=false)
    public List<MailTemplateParam> getMailTemplates() {
        List<MailTemplate> templates = getTemplates(null);
        List<MailTemplateParam> mtpList = new ArrayList<MailTemplateParam>();
        for (MailTemplate mt : templates) {
            MailTemplateParam mtp = new MailTemplateParam();
            setMailTemplate(mt, mtp);
            mtpList.add(mtp);
        }
        return mtpList;
    }

    /**
     * Adds a template row for each qualifying folder under the mail templates path whose name
     * matches no existing template folder, ignoring case. For example, a folder Welcome counts as
     * synced when a template has the folder welcome. A new row gets the folder name as both its
     * name and its folder, and its localization is en. Rows whose folder is gone are kept, unless
     * no qualifying folder exists at all; in that case every assignment and every template is
     * deleted.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "SyncEmailTemplates",
            isBindable = false, isSideEffecting = true)
    public void syncEmailTemplates() {
        final String TEMPLATE_FILE = "template.html";
        List<MailTemplate> templates = getTemplates(null);
		Path templatesPath = MailingUtils.getMailTemplatesPath();
        EntityManager em = JPASession.currentEntityManager();
        // Only directories that contain template.html pass the filter, so plain files and folders
        // without that file never become templates.
        DirectoryStream.Filter<Path> filter =
                new DirectoryStream.Filter<Path>() {
            public boolean accept(Path file) throws IOException {
                File templateFile = Paths.get(file.toString(), TEMPLATE_FILE).toFile();
                return (Files.isDirectory(file)) && (templateFile.exists());
            }
        };
        try (DirectoryStream<Path> dirStream = Files.newDirectoryStream(templatesPath, filter)) {
            List<Path> fileList = new ArrayList<Path>();
            for (Path directory : dirStream) {
                fileList.add(directory);
                // Stays false when there are no templates, so in that case every qualifying folder
                // becomes a new row.
                boolean synced = false;
                for (MailTemplate template : templates) {
                    synced = (directory.getFileName().toString().toLowerCase().equals(
                            template.getFolder().toLowerCase()));
                    if (synced) {
                        break;
                    }
                }
                if (!synced) {
                    MailTemplate mt = new MailTemplate();
                    mt.setName(directory.getFileName().toString());
                    mt.setFolder(directory.getFileName().toString());
                    mt.setLocalization("en");
                    em.persist(mt);
                }
            }
            // fileList serves only this emptiness check.
            if (fileList.size() == 0) {
                // Assignments are deleted before templates because each assignment refers to a
                // template.
                String removeMailTemplateAssignment = "DELETE FROM MailTemplateAssignment";
                em.createQuery(removeMailTemplateAssignment).executeUpdate();
                String removeMailTemplate = "DELETE FROM MailTemplate";
                em.createQuery(removeMailTemplate).executeUpdate();
            }
        } catch (IOException e) {
            // A failure to list the directory is logged and reported to the caller as OData error
            // 500.
            logger.error(LogUtils.getCurMethod() + "directory stream error::", e);
            throw new ODataServiceException(500);
        }
    }

    /**
     * Requires an event name and at least one template. The duplicate check runs over all the
     * given templates before the first persist, so a single clash rejects the whole request with
     * 506 and nothing is saved.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "AddMailTemplateAssignment",
            isBindable = false, parameters = "EventAssignment",
            isSideEffecting = true)
    public void addMailTemplateAssignment(MailTemplateAssignmentParam mtaParam) {
        if (mtaParam == null || StringUtils.isEmpty(mtaParam.getMailEventName())
                || mtaParam.getMailTemplates() == null || mtaParam.getMailTemplates().size() == 0) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        List<MailTemplateAssignment> assignments = getAssignments(mtaParam.getMailEventName());
        for (MailTemplateParam mailTemplate : mtaParam.getMailTemplates()) {
            for (MailTemplateAssignment assignment : assignments) {
                // Templates are compared by id only; name and folder play no part in the clash
                // test.
                if (Objects.equals(mailTemplate.getId(), assignment.getMailTemplate().getId())) {
                    throw new ODataServiceException(506);
                }
            }
        }
        EntityManager em = JPASession.currentEntityManager();
        for (MailTemplateParam mailTemplateParam : mtaParam.getMailTemplates()) {
            MailTemplateAssignment mta = new MailTemplateAssignment();
            mta.setMailEventName(mtaParam.getMailEventName());
            // Each assignment gets a new MailTemplate built from the parameter, including its id,
            // rather than one loaded from the database.
            MailTemplate template = new MailTemplate();
            setMailTemplate(mailTemplateParam, template);
            mta.setMailTemplate(template);
            em.persist(mta);
        }
    }

    /**
     * Removes one assignment by its primary key, which must be a positive id. An unknown id gives
     * error 500. The list holds at most one entry, the assignment that was found.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name="RemoveMailTemplateAssignment",
            isBindable=false, parameters = "EventAssignment",
            isSideEffecting = true)
    public void removeMailTemplateAssignment(MailTemplateAssignmentParam mtaParam) {
        if (mtaParam == null || !isValidID(mtaParam.getId())) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        EntityManager em = JPASession.currentEntityManager();
        MailTemplateAssignment mta = em.find(MailTemplateAssignment.class, mtaParam.getId());
        List<MailTemplateAssignment> resultAssignedEvents = new ArrayList<MailTemplateAssignment>();
        if (mta != null) {
            resultAssignedEvents.add(mta);
        }
        if (resultAssignedEvents.isEmpty()) {
            throw new ODataServiceException(500);
        }
        for (MailTemplateAssignment mtaRes : resultAssignedEvents) {
            em.remove(mtaRes);
        }
    }

    /**
     * Name, folder and localization must all be non-empty, otherwise the call fails with
     * ParameterNotFound.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "AddTemplate",
            isBindable=false, parameters = {"Template", "TemplateZip"},
            isSideEffecting = true)
    public void addTemplate(MailTemplateParam templateParam, String templateZip) {
        if (templateParam == null || StringUtils.isEmpty(templateParam.getName())
                || StringUtils.isEmpty(templateParam.getFolder())
                || StringUtils.isEmpty(templateParam.getLocalization())) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        MailTemplate mt = new MailTemplate();
        mt.setName(templateParam.getName());
        // Uniqueness is checked by name alone. Any match gives 501.
        List<MailTemplate> templates = getTemplates(mt);
        if (!templates.isEmpty()) {
            throw new ODataServiceException(501);
        }
        // Fields are copied only after the uniqueness check, so the probe used for that check is
        // not narrowed by folder or localization. The id from the parameter is copied as well.
        setMailTemplate(templateParam, mt);
        EntityManager em = JPASession.currentEntityManager();
        em.persist(mt);
    }

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "DeleteTemplate",
            isBindable=false, parameters={"Template"},
            isSideEffecting = true)
    public void deleteTemplate(MailTemplateParam templateParam) {
        // Needs either a name or a positive id.
        if (templateParam == null || (StringUtils.isEmpty(templateParam.getName()) && !isValidID(templateParam.getId()))) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        MailTemplate mt = new MailTemplate();
        mt.setId(templateParam.getId());
        mt.setName(templateParam.getName());
        // When both fields are given they are ANDed. Every match is removed.
        List<MailTemplate> templates = getTemplates(mt);
        // No match gives error 500. With name X and id 7, only the template that has id 7 and is
        // named X is removed; a template named X with id 3 stays.
        if (templates.isEmpty()) {
            throw new ODataServiceException(500);
        }
        EntityManager em = JPASession.currentEntityManager();
        for (MailTemplate template : templates) {
            em.remove(template);
        }
    }

    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "UpdateTemplate",
            isBindable=false, parameters={"Template"},
            isSideEffecting = true)
    public void updateTemplate(MailTemplateParam templateParam) {
        // Finds the template by name, by id, or by both, then overwrites its name, folder and
        // localization from the parameter.
        if (templateParam == null || (StringUtils.isEmpty(templateParam.getName()) && !isValidID(templateParam.getId()))) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }
        MailTemplate mt = new MailTemplate();
        mt.setId(templateParam.getId());
        mt.setName(templateParam.getName());
        List<MailTemplate> templates = getTemplates(mt);
        // templates must exist, and updated name must be unique
        if (templates.isEmpty() || templates.size() > 1) {
            throw new ODataServiceException(501);
        }

        EntityManager em = JPASession.currentEntityManager();
        // The loaded entity is changed, not the probe. A folder or localization left empty in the
        // parameter is copied as it is and replaces the stored value.
        mt = templates.get(0);
        mt.setName(templateParam.getName());
        mt.setFolder(templateParam.getFolder());
        mt.setLocalization(templateParam.getLocalization());
        em.merge(mt);
    }

    /**
     * Returns every MailEvent, with no filter, copying its id, name and description into parameter
     * objects.
     */
    @WebMethod(name="GetMailEvents", isSideEffecting=false)
    public List<MailEventParam> getMailEvents() {
        EntityManager em = JPASession.currentEntityManager();
        List<MailEvent> results = em.createQuery("select event from MailEvent event", MailEvent.class).getResultList();
        List<MailEventParam> paramsList = new ArrayList<MailEventParam>();
        for (MailEvent template : results) {
            MailEventParam param = new MailEventParam();
            param.setId(template.getId());
            param.setName(template.getName());
            param.setDescription(template.getDescription());
            paramsList.add(param);
        }
        return paramsList;
    }

    /**
     * Folds the assignments found for the event name into one parameter object that carries the
     * first assignment's id and event name plus all of their templates. If the matches span more
     * than one event name, setMailTemplateAssingment returns false and the call fails with 501.
     */
    @WebInvoke(method = HttpMethod.POST)
    @WebMethod(name = "GetMailTemplateAssignments",
            isBindable = false, parameters = {"Event"},
            isSideEffecting = false)
    public MailTemplateAssignmentParam getMailTemplateAssignments(MailEventParam mtaParam) {
        if (mtaParam == null || StringUtils.isEmpty(mtaParam.getName())) {
            throw new ODataServiceException(ErrorConstant.ParameterNotFound);
        }

        List<MailTemplateAssignment> assignedTemplates = getAssignments(mtaParam.getName());
        MailTemplateAssignmentParam mtap = new MailTemplateAssignmentParam();
        if (setMailTemplateAssingment(assignedTemplates, mtap)) {
            return mtap;
        } else {
            throw new ODataServiceException(501);
        }
    }

    /**
     * Returns false on null input, or when the assignments do not all share the first one's event
     * name, and true otherwise. An empty list returns true and leaves the caller's object
     * unfilled.
     */
    public boolean setMailTemplateAssingment(List<MailTemplateAssignment> from, MailTemplateAssignmentParam to) {
        if (from == null || to == null) {
            return false;
        }
        if (from.size() == 0) {
            to = new MailTemplateAssignmentParam();
            return true;
        }
        // Event names must be equal exactly, case included; for example, Order and order make the
        // method return false.
        String mailEventName = from.get(0).getMailEventName();
        for (MailTemplateAssignment mta : from) {
            if (!mta.getMailEventName().equals(mailEventName)) {
                return false;
            }
        }
        // The id of the first assignment stands for the whole group.
        to.setId(from.get(0).getId());
        to.setMailEventName(from.get(0).getMailEventName());
        ArrayList<MailTemplateParam> mailTemplates = new ArrayList<MailTemplateParam>();
        for (MailTemplateAssignment mta : from) {
            MailTemplateParam mtParam = new MailTemplateParam();
            setMailTemplate(mta.getMailTemplate(), mtParam);
            mailTemplates.add(mtParam);
        }
        to.setMailTemplates(mailTemplates);
        return true;
    }

    /**
     * Copies entity fields into a parameter object. A false result means one argument was null and
     * nothing was copied.
     */
    public boolean setMailTemplate(MailTemplate from, MailTemplateParam to) {
        if (from == null || to == null) {
            return false;
        }
        to.setId(from.getId());
        to.setName(from.getName());
        to.setFolder(from.getFolder());
        to.setLocalization(from.getLocalization());
        return true;
    }

    /**
     * The event name is bound as a LIKE pattern, so a name with no wildcards matches only itself,
     * while % or _ in the name can pull in assignments of other events.
     */
    private List<MailTemplateAssignment> getAssignments(String mailEventName) {
        EntityManager em = JPASession.currentEntityManager();
        String query = "select mta from MailTemplateAssignment mta where " +
                "mta.mailEventName like :mailEventName";
        return em.createQuery(query, MailTemplateAssignment.class).
                setParameter("mailEventName", mailEventName).
                getResultList();
    }

    /**
     * Only positive ids count. Callers and the query builder treat null, 0 and negative values as
     * an absent id.
     */
    private boolean isValidID(Integer id) {
        return (id != null && id > 0) ;
    }

    public boolean setMailTemplate(MailTemplateParam from, MailTemplate to) {
        return setMailTemplate(from, to, true);
    }

    /**
     * With setId false, the target id is set to null rather than left as it was.
     */
    public boolean setMailTemplate(MailTemplateParam from, MailTemplate to, boolean setId) {
        if (from == null || to == null) {
            return false;
        }
        if (setId) {
            to.setId(from.getId());
        } else {
            to.setId(null);
        }
        to.setName(from.getName());
        to.setFolder(from.getFolder());
        to.setLocalization(from.getLocalization());
        return true;
    }

    /**
     * Builds a WHERE clause from only the set fields, joined by AND. The name must match exactly;
     * folder and localization use LIKE.
     */
    private List<MailTemplate> getTemplates(MailTemplate mt) {
        String query = "select mt from MailTemplate mt";
        EntityManager em = JPASession.currentEntityManager();
        TypedQuery<MailTemplate> q = null;
        // With no probe, or with a probe whose id is not positive and whose other fields are all
        // empty, the else branch returns every template.
        if (mt != null && (isValidID(mt.getId()) ||
                !StringUtils.isEmpty(mt.getName()) || !StringUtils.isEmpty(mt.getFolder()) || !StringUtils.isEmpty(mt.getLocalization()))) {
            query += " where ";
            if (isValidID(mt.getId())) {
                query += " mt.id = :id and ";
            }
            if (!StringUtils.isEmpty(mt.getName())) {
                query += " mt.name = :name and ";
            }
            if (!StringUtils.isEmpty(mt.getFolder())) {
                query += " mt.folder like :folder and ";
            }
            if (!StringUtils.isEmpty(mt.getLocalization())) {
                query += " mt.localization like :localization and ";
            }
            // Example: with id and name set, the query ends "mt.name = :name and ". Cutting the
            // last 4 characters ("and ") leaves "mt.name = :name ".
            query = query.substring(0, query.length() - "and ".length());
            // Each parameter is bound under the same test that added its clause, so every named
            // parameter in the query string gets a value.
            q = em.createQuery(query, MailTemplate.class);
            if (isValidID(mt.getId())) {
                q.setParameter("id", mt.getId());
            }
            if (!StringUtils.isEmpty(mt.getName())) {
                q.setParameter("name", mt.getName());
            }
            if (!StringUtils.isEmpty(mt.getFolder())) {
                q.setParameter("folder", mt.getFolder());
            }
            if (!StringUtils.isEmpty(mt.getLocalization())) {
                q.setParameter("localization", mt.getLocalization());
            }
        } else {
            q = em.createQuery(query, MailTemplate.class);
        }
        return q.getResultList();
    }
}
