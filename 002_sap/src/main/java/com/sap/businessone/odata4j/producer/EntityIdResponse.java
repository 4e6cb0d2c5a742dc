/*
 * Response listing entity ids with a multiplicity; unlike its neighbours, it does not extend
 * BaseResponse.
 */
package com.sap.businessone.odata4j.producer;

import com.sap.businessone.odata4j.core.OEntityId;
import com.sap.businessone.odata4j.edm.EdmMultiplicity;

import java.util.Collection;

public interface EntityIdResponse {
  EdmMultiplicity getMultiplicity();
  Collection<OEntityId> getEntities();

}
