/*
 * Contract for tracking landscape execution: web thread contexts created, made current and
 * released by integer id, plus jobs started in three forms, finished, or closed all at once.
 * Component is a JAXB-mapped value holding one component's id, name, dependency ids, config
 * parameter, status and parameter list, all read-only after construction.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.installer.utils.Properties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;

public interface ILandscapeExecution {

    int createWebThreadContext();

    void setWebThreadContext(int threadId);

    void releaseWebThreadContext(int threadId);

    int jobStart(String id, String text, List<Component> components);

    int jobStart(String text, List<Component> components);

    int jobStart(String text, Properties properties);

    void jobDone(String text, Properties properties);

    void closeAllJobs();

    /**
     * JAXB reads and writes the fields directly, under the element names given on each field.
     */
    @XmlRootElement(name = "Component")
    @XmlAccessorType(XmlAccessType.FIELD)
    public final class Component {

        @XmlElement(name = "Id")
        private final String id;

        @XmlElement(name = "Name")
        private final String name;

        @XmlElement(name = "DependencyIds")
        private final List<String> dependencyIds;

        @XmlElement(name = "ConfigParam")
        private final String configParam;

        @XmlElement(name = "Status")
        private final String status;

        @XmlElement(name = "Parameters")
        private final Collection<String> parameters;

        /**
         * The lists are stored as passed, not copied, so later changes by the caller show through
         * the getters.
         */
        public Component(String id, String name, List<String> dependencyIds, String configParam, final String status,
                         final Collection<String> parameters) {
            super();
            this.id = id;
            this.name = name;
            this.dependencyIds = dependencyIds;
            this.configParam = configParam;
            this.status = status;
            this.parameters = parameters;
        }

        /**
         * Parameters default to Collections.emptyList(), which rejects additions.
         */
        public Component(String id, String name, List<String> dependencyIds, String configParam, final String status) {
            this(id, name, dependencyIds, configParam, status, Collections.emptyList());
        }

        /**
         * Dependencies start as a new empty ArrayList and status as an empty string.
         */
        public Component(String id, String name, String configParam) {
            this(id, name, new ArrayList<>(), configParam, "", Collections.emptyList());
        }

        /**
         * JAXB needs a no-argument constructor to create instances when unmarshalling; every field
         * here is set to an empty value.
         */
        public Component() {
            this("", "", new ArrayList<>(), "", "");
        }

        public String getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        /**
         * The stored list itself is returned, so callers can change it when it is mutable.
         */
        public List<String> getDependencyIds() {
            return dependencyIds;
        }

        public String getConfigParam() {
            return configParam;
        }

        public String getStatus() {
            return status;
        }

        public Collection<String> getParameters() {
            return parameters;
        }

        @Override
        public String toString() {
            // Only id, name and status are shown; for example id "a", name "b" and status "" give
            // "Component [id = a; name = b; status = ]".
            return String.format("Component [id = %s; name = %s; status = %s]", id, name, status);
        }
    }
}
