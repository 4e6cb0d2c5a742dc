/*
 * Names the mail events the mailer can send notifications for.
 */
package com.sap.businessone.sld.mailer;

public enum MailingEventsEnum {
    TaskFailureNotification
}
