package com.sap.businessone.sld.changelog;

import com.sap.businessone.sld.model.ChangeLog;

/**
 * A general interface for processor in chain of responsibility.
 * 
 */
public interface IProcessor {

	/**
	 * A processor, and  impletement this interface can process a changeLog,  and this processor will add it in 
	 * chain of responsibility.
	 * @param changeLog
	 * @return
	 */
    ChangeLog process(ChangeLog changeLog);

}
