/*
 * Exposes AbortInProcessTrialRequest as an OData POST action that passes the trial request
 * straight to ProvisioningMgr; the class holds no state.
 */
package com.sap.businessone.sld.function;

import com.sap.businessone.odata4j.annotation.WebInvoke;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.sld.model.od.TrialRequest;
import com.sap.businessone.sld.uiadapter.ProvisioningMgr;

import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Service;

@Service("TrialRequestService")
public class TrialRequestService {

	@WebInvoke(method = HttpMethod.POST)
	@WebMethod(name = "AbortInProcessTrialRequest", parameters = "TrialRequest", isBindable = true, isSideEffecting = true)
	public void abortInProcessTrialRequest(TrialRequest trialRequest) {
		// Nothing is checked here before the request is passed on.
		ProvisioningMgr.abortInProcessTrialRequest(trialRequest);
	}
}
