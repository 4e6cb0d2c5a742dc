/*
 * Copies mail template and template-assignment data between persisted model objects and the UI
 * adapter's parameter objects, and sends templated mail for a mailing event. The conversion
 * methods return false when either side is null and otherwise copy fields across. Sending goes
 * through the public sendTemplateMail. It uses the current JPA EntityManager to gather recipients
 * from the event's stored addresses, the custom parameters and an optional extra address list. It
 * then hands placeholder values and recipients to the private overload, which sends once for each
 * template assigned to the event.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.sld.mailer.MailingEventsEnum;
import com.sap.businessone.sld.mailer.TemplatePlaceholders;
import com.sap.businessone.sld.model.MailAddress;
import com.sap.businessone.sld.model.MailEvent;
import com.sap.businessone.sld.model.MailTemplate;
import com.sap.businessone.sld.model.MailTemplateAssignment;
import com.sap.businessone.sld.model.User;
import com.sap.businessone.sld.uiadapter.MailTemplateAssignmentParam;
import com.sap.businessone.sld.uiadapter.MailTemplateParam;
import com.sap.businessone.sld.utils.MailingUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import javax.persistence.EntityManager;

import org.apache.commons.lang.StringUtils;
import org.springframework.stereotype.Service;

@Service("MailBaseService")
public class MailBaseService {

    /**
     * Reads every template assignment whose event name matches the given name through a JPQL LIKE.
     * An event with no assignments gives an empty list, and then no mail goes out.
     */
    private static List<MailTemplateAssignment> getAssignments(String mailEventName) {
        EntityManager em = JPASession.currentEntityManager();
        String query = "select mta from MailTemplateAssignment mta where mta.mailEventName like :mailEventName";
        return em.createQuery(query, MailTemplateAssignment.class)
                .setParameter("mailEventName", mailEventName).getResultList();
    }

    /* *********************************************************
     * *********************************************************
     * *********************************************************
     * *********************************************************
     * 
     * Model Conversion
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

    public boolean setMailTemplate(MailTemplateParam from, MailTemplate to) {

        return setMailTemplate(from, to, true);

    }

    /**
     * With setId false the target's id is cleared rather than copied, giving a template object
     * without an id. Name, folder and localization are copied either way.
     */
    public boolean setMailTemplate(MailTemplateParam from, MailTemplate to, boolean setId) {

        if (from == null || to == null) {
            return false;
        }

        if (setId)
            to.setId(from.getId());
        else
            to.setId(null);
        to.setName(from.getName());
        to.setFolder(from.getFolder());
        to.setLocalization(from.getLocalization());

        return true;

    }

    /**
     * The param side carries a list of templates, so the assignment's single template is wrapped
     * in a one-element list. A null template still adds an empty param, because setMailTemplate
     * returns false without copying anything.
     */
    public boolean setMailTemplateAssingment(MailTemplateAssignment from, MailTemplateAssignmentParam to) {

        if (from == null || to == null) {
            return false;
        }

        to.setId(from.getId());
        to.setMailEventName(from.getMailEventName());
        MailTemplateParam mtParam = new MailTemplateParam();
        setMailTemplate(from.getMailTemplate(), mtParam);
        ArrayList<MailTemplateParam> mailTemplates = new ArrayList<MailTemplateParam>();
        mailTemplates.add(mtParam);
        to.setMailTemplates(mailTemplates);

        return true;

    }

    public boolean setMailTemplateAssingment(MailTemplateAssignmentParam from, MailTemplateAssignment to) {

        if (from == null || to == null) {
            return false;
        }

        to.setId(from.getId());
        to.setMailEventName(from.getMailEventName());
        to.setMailTemplate(null);
        // Only a list of exactly one template is carried over. An empty list or several templates
        // leave the assignment without a template, since it was set to null just above.
        if (from.getMailTemplates().size() == 1) {
            MailTemplate mt = new MailTemplate();
            setMailTemplate(from.getMailTemplates().get(0), mt);
            to.setMailTemplate(mt);
        }
        return true;

    }

    public boolean setMailTemplateAssingment(List<MailTemplateAssignment> from, MailTemplateAssignmentParam to) {

        if (from == null || to == null) {
            return false;
        }

        // An empty list counts as success.
        if (from.size() == 0) {
            to = new MailTemplateAssignmentParam();
            return true;
        }

        // Every assignment must share the first one's event name, because the param holds a single
        // id and event name. Any mismatch returns false before the param is written. For example,
        // two assignments for one event with templates A and B give the first assignment's id and
        // a two-entry template list.
        String mailEventName = from.get(0).getMailEventName();
        for (MailTemplateAssignment mta : from) {
            if (!mta.getMailEventName().equals(mailEventName))
                return false;
        }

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

    /* ***************************************************
     * ***************************************************
     * ***************************************************
     * ***************************************************
     * 
     * 
     * 
     * Helper
     */

    public void sendTemplateMail(MailingEventsEnum e, User u, Map<TemplatePlaceholders, String> customParams, Locale locale,
            Set<String> listOfEmails) {
        // Recipients are kept in a set, so an address supplied by the event, by the parameters and
        // by the extra list is mailed only once.
        EntityManager em = JPASession.currentEntityManager();
        Map<String, String> placeholderValues = new HashMap<String, String>();
        Set<String> recipients = new HashSet<>();
        // getSingleResult expects exactly one MailEvent whose name matches the enum constant's
        // name.
        MailEvent event = em.createQuery("select event from MailEvent event where event.name like :eventName ", MailEvent.class)
                .setParameter("eventName", e.name()).getSingleResult();

        if (event != null) {

            // Add recipients from mail event
            List<MailAddress> addresses = em
                    .createQuery(
                            "select address from MailAddress address where address.mailEventId = :eventId", MailAddress.class)
                    .setParameter("eventId", event.getId()).getResultList();

            for (MailAddress mailAddress : addresses) {
                recipients.add(mailAddress.getAddress());
            }
        }

        for (Map.Entry<TemplatePlaceholders, String> entry : customParams.entrySet()) {

            // A _MAIL_RECIPIENT entry adds an address instead of a placeholder value. Any other
            // key becomes a placeholder, keyed by its toString(), unless its type is _NoType or
            // _Recipient, in which case it is dropped.
            switch (entry.getKey()) {

            case _MAIL_RECIPIENT:
                recipients.add(entry.getValue());
                break;
            default:
                if (entry.getKey().getType() != TemplatePlaceholders.PlaceholderType._NoType
                        && entry.getKey().getType() != TemplatePlaceholders.PlaceholderType._Recipient)
                    placeholderValues.put(entry.getKey().toString(), entry.getValue());
                break;
            }
        }

        // Add list of emails
        if (listOfEmails != null) {
            // Empty entries are skipped and the rest are trimmed before joining the set, so padded
            // and unpadded copies of one address count once.
            for (String email : listOfEmails) {
                if (StringUtils.isNotEmpty(email)) {
                    recipients.add(email.trim());
                }
            }
        }

        // When no recipient was collected, nothing is sent at all.
        if (recipients.size() > 0)
            sendTemplateMail(e, placeholderValues, recipients, locale);

    }

    /**
     * Behaves like the five-argument form with no extra address list.
     */
    public void sendTemplateMail(MailingEventsEnum e, User u, Map<TemplatePlaceholders, String> customParams, Locale locale) {

        sendTemplateMail(e, u, customParams, locale, null);

    }

    private void sendTemplateMail(MailingEventsEnum e, Map<String, String> placeholderValues, Set<String> recipients,
            Locale locale) {

        // is template assigned to this event?
        List<MailTemplateAssignment> resultAssignedEvents = getAssignments(e.name());

        // Each assignment sends its own mail from its template's folder, with the same
        // placeholders, recipients and locale. An event with two assigned templates therefore
        // mails every recipient twice.
        for (MailTemplateAssignment mtaRes : resultAssignedEvents) {
            MailingUtils.sendTemplateMail(mtaRes.getMailTemplate().getFolder(), placeholderValues, recipients, locale);
        }
    }

}
