/*
 * Maps the Assignment kind of Property, marked by the discriminator value "Assignment", which the
 * constructor also stores in propertyType. It adds a lazily loaded many-to-one link to an
 * ExtensionAssignment through column EntityId, with no database foreign-key constraint. The link
 * is held both in the assignment field and in a value holder. _persistence_get_assignment and
 * _persistence_set_assignment keep the two in step, with the holder as the source on reads.
 * Name-based access and cloning extend the Property versions for this one extra attribute.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;

import javax.persistence.ConstraintMode;
import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.ForeignKey;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Transient;
import javax.xml.bind.annotation.XmlTransient;

import org.eclipse.persistence.indirection.ValueHolder;
import org.eclipse.persistence.indirection.WeavedAttributeValueHolderInterface;
import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedLazy;

@Entity
@DiscriminatorValue("Assignment")
@DataService(entitySetName = "AssignmentProperties", entityName = "AssignmentProperty")
public class AssignmentProperty extends Property implements PersistenceWeaved, PersistenceObject, PersistenceWeavedFetchGroups, PersistenceWeavedLazy, PersistenceWeavedChangeTracking {

	private static final long serialVersionUID = 2959281353899962729L;

	@ManyToOne(fetch = FetchType.LAZY)
	@JoinColumn(name = "EntityId", foreignKey = @ForeignKey(ConstraintMode.NO_CONSTRAINT))
	@DataServiceColumn(name = "ExtensionAssignment")
	private ExtensionAssignment assignment;

	public AssignmentProperty() {
		this.propertyType = "Assignment";
	}

	public ExtensionAssignment getAssignment() {
		return _persistence_get_assignment();
	}

	public void setAssignment(final ExtensionAssignment assignment) {
		this._persistence_set_assignment(assignment);
	}

	/**
	 * Reads name and value through Property's accessors. The assignment is left out, so printing
	 * never touches its value holder.
	 */
	@Override
	public String toString() {
		final StringBuilder sb = new StringBuilder("AssignmentProperty [");
		sb.append("name = ").append(_persistence_get_name()).append(", value = ").append(_persistence_get_value())
				.append("]");
		return sb.toString();
	}

	/**
	 * Runs Property's post-clone step first, then replaces the value holder with a clone of it, so
	 * the copy and the original do not share one holder.
	 */
	public Object _persistence_post_clone() {
		super._persistence_post_clone();
		if(_persistence_assignment_vh != null) {
		    _persistence_assignment_vh = (WeavedAttributeValueHolderInterface)_persistence_assignment_vh.clone();
		}
		this._persistence_listener = null;
	    this._persistence_fetchGroup = null;
	    this._persistence_session = null;
	    this._persistence_primaryKey = null;
	    return this;
	}

	public Object _persistence_new(PersistenceObject factory) {
	    return new AssignmentProperty();
	}

	/**
	 * Handles only the assignment name, compared by identity, and passes every other name to
	 * Property. The raw field is returned without consulting the holder.
	 */
	public Object _persistence_get(String attributeName) {
	    if ((attributeName == "assignment")) {
	        return this.assignment;
	    }
	    return super._persistence_get(attributeName);
	}

	public void _persistence_set(String attributeName, Object value) {
	    if ((attributeName == "assignment")) {
	        this.assignment = (ExtensionAssignment) value;
	        return;
	    }
	    super._persistence_set(attributeName, value);
	}

	@Transient
    
    @XmlTransient
    protected WeavedAttributeValueHolderInterface _persistence_assignment_vh;

    /**
     * Creates the holder on first use, seeded with the current field, and flags it as newly
     * created so that _persistence_get_assignment_vh resynchronizes it.
     */
    protected void _persistence_initialize_assignment_vh() {
        if (_persistence_assignment_vh == null) {
            _persistence_assignment_vh = new ValueHolder(assignment);
            _persistence_assignment_vh.setIsNewlyWeavedValueHolder(true);
        }
    }

    public WeavedAttributeValueHolderInterface _persistence_get_assignment_vh() {
        _persistence_initialize_assignment_vh();
        // For a holder flagged as newly created or coordinated with the property, this reads the
        // value through the holder and writes it back via the tracked setter when the reference
        // differs, so field and holder agree before the holder is returned.
        if ((_persistence_assignment_vh.isCoordinatedWithProperty() || _persistence_assignment_vh.isNewlyWeavedValueHolder())) {
            ExtensionAssignment assignment = _persistence_get_assignment();
            if ((assignment != _persistence_assignment_vh.getValue())) {
                _persistence_set_assignment(assignment);
            }
        }
        return _persistence_assignment_vh;
    }

    /**
     * assignment_vh must not be null. If the holder is already instantiated, its value is pushed
     * into the field through the tracked setter when the reference differs. Otherwise the field is
     * cleared, leaving the value to the holder.
     */
    public void _persistence_set_assignment_vh(WeavedAttributeValueHolderInterface assignment_vh) {
        _persistence_assignment_vh = assignment_vh;
        if (assignment_vh.isInstantiated()) {
            ExtensionAssignment assignment = _persistence_get_assignment();
            Object value = assignment_vh.getValue();
            if ((assignment != value)) {
                _persistence_set_assignment(((ExtensionAssignment) value));
            }
        } else {
            this.assignment = null;
        }
    }

    /**
     * The holder wins: every read overwrites the field with getValue(), so a value held only in
     * the field is replaced by the holder's.
     */
    public ExtensionAssignment _persistence_get_assignment() {
        this._persistence_checkFetched("assignment");
        _persistence_initialize_assignment_vh();
        this.assignment = (ExtensionAssignment) _persistence_assignment_vh.getValue();
        return this.assignment;
    }

    /**
     * Refreshes the field from the holder first, so the change event reports the holder's current
     * value as the old one. Then it stores the new value in both the field and the holder.
     */
    public void _persistence_set_assignment(ExtensionAssignment assignment) {
        this._persistence_checkFetchedForSet("assignment");
        _persistence_initialize_assignment_vh();
        this.assignment = (ExtensionAssignment) _persistence_assignment_vh.getValue();
        this._persistence_propertyChange("assignment", this.assignment, assignment);
        this.assignment = assignment;
        _persistence_assignment_vh.setValue(assignment);
    }
}
