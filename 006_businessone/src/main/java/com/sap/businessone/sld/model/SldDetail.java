/*
 * Registers the SLD kind of ComponentDetail as its own entity and OData set, with its rows marked
 * by the discriminator value SLD. It adds no stored fields. Equality and hashing add a constant
 * type key on top of the parent's, cloning clears the same weaving state, and by-name access is
 * passed straight to the parent.
 */
package com.sap.businessone.sld.model;

import com.sap.businessone.odata4j.annotation.DataService;

import javax.persistence.DiscriminatorValue;
import javax.persistence.Entity;
import javax.persistence.Transient;

import org.eclipse.persistence.internal.descriptors.PersistenceObject;
import org.eclipse.persistence.internal.weaving.PersistenceWeaved;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedChangeTracking;
import org.eclipse.persistence.internal.weaving.PersistenceWeavedFetchGroups;

@Entity
@DiscriminatorValue("SLD")
@DataService(entitySetName = "SldDetails", entityName = "SldDetail")
public class SldDetail extends ComponentDetail implements PersistenceWeaved, PersistenceObject,
    PersistenceWeavedFetchGroups, PersistenceWeavedChangeTracking {

  private static final long serialVersionUID = 4806748258646725481L;

  /**
   * A constant that is never persisted; hashCode and equals add it to the parent's result.
   */
  @Transient
  private final String typeKey = "SLD";

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#hashCode()
   */
  @Override
  public int hashCode() {
    final int prime = 31;
    // Gives 31 * super.hashCode() + "SLD".hashCode().
    return prime * super.hashCode() + typeKey.hashCode();
  }

  /*
   * (non-Javadoc)
   * 
   * @see java.lang.Object#equals(java.lang.Object)
   */
  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null) {
      return false;
    }
    if (getClass() != obj.getClass()) {
      return false;
    }
    SldDetail other = (SldDetail) obj;
    // typeKey is SLD in every instance, so once the class check passes, the result rests on
    // super.equals.
    if (typeKey == null) {
      if (other.typeKey != null) {
        return false;
      }
    } else if (!typeKey.equals(other.typeKey)) {
      return false;
    }
    return super.equals(obj);
  }

  @Override
  public Object _persistence_post_clone() {
    // The parent's reset runs first and the same four fields are cleared again here; its return
    // value is discarded and this is returned.
    super._persistence_post_clone();
    _persistence_listener = null;
    _persistence_fetchGroup = null;
    _persistence_session = null;
    _persistence_primaryKey = null;
    return this;
  }

  @Override
  public Object _persistence_new(PersistenceObject object) {
    // Makes EclipseLink create an SldDetail, not a parent instance, when it needs a blank copy of
    // this type.
    return new SldDetail();
  }

  @Override
  public Object _persistence_get(String attributeName) {
    return super._persistence_get(attributeName);
  }

  @Override
  public void _persistence_set(String attributeName, Object value) {
    super._persistence_set(attributeName, value);
  }

}
