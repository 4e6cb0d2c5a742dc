/*
 * Stores one user's startup mode for one extension assignment as a persisted entity that is also
 * published as a data service entity set that allows inserts and deletes. The user is identified
 * by a user code and optionally by a linked user binding, and the binding-based constructor and
 * setter derive the code from the binding's user name. The startup mode starts as the default
 * constant, and validate checks that it is one of the five allowed strings. Equality and hashing
 * take every mapped field into account, including the generated id.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.base.BaseObject;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.GeneratedValue;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.SequenceGenerator;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;

/**
 * The unique constraint allows at most one row for each combination of user code, user binding and
 * extension assignment.
 */
@Entity
@Table(name = "ExtensionUserPreferences", uniqueConstraints = @UniqueConstraint(columnNames = {"B1UserCode", "B1UserBinding_Id", "ExtensionAssignment_Id"}))
@DataService(entitySetName = "ExtensionUserPreferences", entityName = "ExtensionUserPreference",
             insertable = true, deletable = true)
public class ExtensionUserPreference extends BaseObject implements Cloneable {
    private static final long serialVersionUID = -8880377540095941484L;

    // These five strings are the only values validate accepts for startupMode, and the comparison
    // is case-sensitive.
    public static final String STARTUP_MODE_MANUAL = "Manual";
    public static final String STARTUP_MODE_AUTOMATIC = "Automatic";
    public static final String STARTUP_MODE_DEFAULT = "Default";
    public static final String STARTUP_MODE_DISABLE = "Disabled";
    public static final String STARTUP_MODE_MANDATORY = "Mandatory";

    // The sequence is used with an allocation size of 1, so each insert draws its own next value
    // and no block of ids is reserved.
    @Id
    @GeneratedValue(generator = "ExtensionUserPreferences")
    @SequenceGenerator(name = "ExtensionUserPreferences", sequenceName = "SEQ_EXTENSIONUSERPREFERENCES_ID", allocationSize = 1)
    @DataServiceColumn(name = "ID")
    private Integer id;

    /**
     * (SBOUser)FK
     */
    @ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.DETACH })
    @JoinColumn(name = "B1UserBinding_Id", nullable = true)
    @DataServiceColumn(name = "SBOUser")
    private B1UserBinding userBinding;

    // The assignment is mandatory and loaded lazily, and only detach cascades to it, so persisting
    // or deleting a preference never persists or deletes the assignment.
    @ManyToOne(fetch = FetchType.LAZY, cascade = { CascadeType.DETACH })
    @JoinColumn(name = "ExtensionAssignment_Id", nullable = false)
    @DataServiceColumn(name = "ExtensionAssignment")
    private ExtensionAssignment extensionAssignment;

    /**
     * Manual/Automatic/Default/Disabled/Mandatory
     */
    @Column(nullable = false)
    @DataServiceColumn(name = "StartupMode")
    private String startupMode = STARTUP_MODE_DEFAULT;

    // The code is required even though the binding is nullable, so a preference built without a
    // binding must receive a code through the matching constructor or setB1UserCode.
    @Column(nullable = false)
    @DataServiceColumn(name = "B1UserCode")
    private String b1UserCode;

    public ExtensionUserPreference() {
    }

    public ExtensionUserPreference(String b1UserCode, ExtensionAssignment extensionAssignment) {
        super();
        this.b1UserCode = b1UserCode;
        this.extensionAssignment = extensionAssignment;
    }

    // A null binding leaves b1UserCode null, which the non-nullable column would reject when the
    // entity is saved unless a code is set afterwards.
    public ExtensionUserPreference(B1UserBinding userBinding, ExtensionAssignment extensionAssignment) {
        super();
        this.userBinding = userBinding;
        this.extensionAssignment = extensionAssignment;
        this.b1UserCode = userBinding == null ? null : userBinding.getB1UserName();
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public ExtensionAssignment getExtensionAssignment() {
        return extensionAssignment;
    }

    public void setExtensionAssignment(ExtensionAssignment extensionAssignment) {
        this.extensionAssignment = extensionAssignment;
    }

    public B1UserBinding getUserBinding() {
        return userBinding;
    }

    // The user code is kept in step with the binding here, but setB1UserCode changes only the code
    // and leaves the binding as it is.
    public void setUserBinding(B1UserBinding userBinding) {
        this.userBinding = userBinding;
        this.b1UserCode = userBinding == null ? null : userBinding.getB1UserName();
    }

    public String getStartupMode() {
        return startupMode;
    }

    public void setStartupMode(String startupMode) {
        this.startupMode = startupMode;
    }

    public String getB1UserCode() {
        return b1UserCode;
    }

    public void setB1UserCode(String b1UserCode) {
        this.b1UserCode = b1UserCode;
    }

    @Override
    public String toString() {
        // Associations are shown by their ids only, so building the string reads no other fields
        // of the lazily loaded objects, and the user code is not printed.
        return "UserPreference [id=" + id + ",userBinding=" + (userBinding == null ? null : userBinding.getId())
                + ",extensionAssignment=" + (extensionAssignment == null ? null : extensionAssignment.getId())
                + ",startupMode=" + startupMode + "]";
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        ExtensionUserPreference other = (ExtensionUserPreference)obj;
        // Two unsaved preferences with null ids can still be equal when all their other fields
        // match.
        if (id == null) {
            if (other.getId() != null)
                return false;
        } else if (!id.equals(other.getId()))
            return false;
        if (extensionAssignment == null) {
            if (other.getExtensionAssignment() != null)
                return false;
        } else if (!extensionAssignment.equals(other.getExtensionAssignment()))
            return false;
        if (userBinding == null) {
            if (other.getUserBinding() != null)
                return false;
        } else if (!userBinding.equals(other.getUserBinding()))
            return false;
        if (startupMode == null) {
            if (other.getStartupMode() != null)
                return false;
        } else if (!startupMode.equals(other.getStartupMode()))
            return false;
        if (b1UserCode == null) {
            if (other.getB1UserCode() != null)
                return false;
        } else if (!b1UserCode.equals(other.getB1UserCode()))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        // The associated objects contribute their ids, while equals compares them with their own
        // equals. With every field null the result is 31, 961, 29791, 923521 and finally 28629151.
        result = prime * result + ((id == null) ? 0 : id);
        result = prime * result + ((extensionAssignment == null) ? 0 : extensionAssignment.getId());
        result = prime * result + ((userBinding == null) ? 0 : userBinding.getId());
        result = prime * result + ((startupMode == null) ? 0 : startupMode.hashCode());
        result = prime * result + ((b1UserCode == null) ? 0 : b1UserCode.hashCode());
        return result;
    }

    // A null mode returns false before any comparison, so the equals calls below never run on
    // null. Any other string outside the five constants, such as "manual", also fails.
    public boolean validate() {
        if (startupMode == null)
            return false;
        return (startupMode.equals(ExtensionUserPreference.STARTUP_MODE_MANUAL)
                || startupMode.equals(ExtensionUserPreference.STARTUP_MODE_AUTOMATIC)
                || startupMode.equals(ExtensionUserPreference.STARTUP_MODE_DEFAULT)
                || startupMode.equals(ExtensionUserPreference.STARTUP_MODE_DISABLE) || startupMode
                    .equals(ExtensionUserPreference.STARTUP_MODE_MANDATORY));

    }
}
