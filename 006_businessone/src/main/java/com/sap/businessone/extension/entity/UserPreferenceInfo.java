/*
 * JPA entity for table ARI1 holding one row per user code and add-on id, with an add-on type and
 * an enable flag. Its composite key is declared through the nested AddOnAssignmentId class, whose
 * two fields match the entity's two @Id fields by name and type. Callers use
 * createAddOnAssignmentId to build that key for lookups. The entity's own equals and hashCode
 * compare all four columns, while the key class compares only the two key columns.
 */
package com.sap.businessone.extension.entity;

import javax.persistence.Column;
import javax.persistence.Embeddable;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.Table;

@Entity(name = "UserPreferenceInfo")
@Table(name = "ARI1")
@IdClass(UserPreferenceInfo.AddOnAssignmentId.class)
public class UserPreferenceInfo {

    /**
     * The column names are wrapped in escaped double quotes so the database treats them as quoted
     * identifiers and keeps their exact case.
     */
    @Id
    @Column(name="\"USER_CODE\"", length = 8)
    private String userCode;

    @Id
    @Column(name="\"AddOnID\"")
    private Integer addOnId;

    @Column(name="\"AddOnType\"", length = 1,nullable = false)
    private String addOnType;

    @Column(name="\"EnableFlag\"", length = 1)
    private String enableFlag = "Y";


    /**
     * JPA needs a no-argument constructor to build instances when it reads rows.
     */
    public UserPreferenceInfo(){}

    public UserPreferenceInfo(String userCode, Integer addOnId){
        this.userCode = userCode;
        this.addOnId=addOnId;
        this.addOnType="D";
    }
    public String getUserCode() {
        return userCode;
    }
    public void setUserCode(String userCode) {
        this.userCode = userCode;
    }

    public Integer getAddOnId() {
        return addOnId;
    }
    public void setAddOnId(Integer addOnId) {
        this.addOnId = addOnId;
    }

    public String getAddOnType() {
        return addOnType;
    }

    public void setAddOnType(String addOnType) {
        this.addOnType = addOnType;
    }

    public String getEnableFlag() {
        return enableFlag;
    }
    public void setEnableFlag(String enableFlag) {
        this.enableFlag = enableFlag;
    }

    /**
     * Hashes all four fields in the same order that equals compares them. Changing addOnType or
     * enableFlag while an instance sits in a hash-based collection therefore changes its hash.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((userCode == null) ? 0 : userCode.hashCode());
        result = prime * result + ((addOnId == null) ? 0 : addOnId.hashCode());
        result = prime * result + ((addOnType == null) ? 0 : addOnType.hashCode());
        result = prime * result + ((enableFlag == null) ? 0 : enableFlag.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        UserPreferenceInfo addOnAssi = (UserPreferenceInfo) obj;
        if (userCode == null) {
            if (addOnAssi.getUserCode() != null)
                return false;
        } else if (!userCode.equals(addOnAssi.getUserCode()))
            return false;
        if (addOnId == null) {
            if (addOnAssi.getAddOnId() != null)
                return false;
        } else if (!addOnId.equals(addOnAssi.getAddOnId()))
            return false;
        if (addOnType == null) {
            if (addOnAssi.getAddOnType() != null)
                return false;
        } else if (!addOnType.equals(addOnAssi.getAddOnType()))
            return false;
        if (enableFlag == null) {
            if (addOnAssi.getEnableFlag() != null)
                return false;
        } else if (!enableFlag.equals(addOnAssi.getEnableFlag()))
            return false;
        return true;
    }

    @Override
    public String toString() {
        return "ARI1 [userCode=" + userCode + ",addOnId=" + addOnId + ",addOnType="+addOnType+",enableFlage="  + enableFlag + "]";
    }

    /**
     * Sets the package-private key fields directly, because the key class has no constructor or
     * setters.
     */
    public static AddOnAssignmentId createAddOnAssignmentId(String userCode, Integer addOnId){
        AddOnAssignmentId id = new AddOnAssignmentId();
        id.userCode=userCode;
        id.addOnId=addOnId;
        return id;
    }

    /**
     * Equality and hash cover only userCode and addOnId, so two keys are equal exactly when both
     * parts match, with null equal to null.
     */
    @Embeddable
    public static class AddOnAssignmentId {
        String userCode;
        Integer addOnId;
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((userCode == null) ? 0 : userCode.hashCode());
            result = prime * result + ((addOnId == null) ? 0 : addOnId.hashCode());
            return result;
        }
        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;
            if (obj == null)
                return false;
            if (getClass() != obj.getClass())
                return false;
            AddOnAssignmentId assid = (AddOnAssignmentId) obj;
            return (userCode == assid.userCode || (userCode != null && userCode.equals(assid.userCode))) &&
                    (addOnId == assid.addOnId || (addOnId != null && addOnId.equals(assid.addOnId)));
        }

        public String getUserCode() {
            return userCode;
        }
        public Integer getAddOnId() {
            return addOnId;
        }
    }
}
