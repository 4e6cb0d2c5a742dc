/*
 * Answers an OData count request by running the context's JPQL, which must yield a single Long,
 * trimming that total by the query's skip and top, and storing it as the count response.
 */
package com.sap.odataframework.core.command.support.query;

import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.businessone.odata4j.producer.Responses;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;
import com.sap.odataframework.core.command.support.CommandSupport;

import javax.persistence.Query;

public class ExecuteCountQueryCommand extends CommandSupport implements Command {

    @Override
    public boolean execute(CommandContext context) {
        String jpql = context.getJPQLQuery();
        Query tq = context.getEntityManager().createQuery(jpql);
        Long count = (Long)tq.getSingleResult();
        QueryInfo query = context.getQueryInfo();
        if (query != null && query.skip != null) {
            // Skip is subtracted and floored at zero before top caps the result: total 25, skip
            // 10, top 10 gives 15 and then 10; skip 30 gives 0.
            count = Math.max(0, count - query.skip);
        }
        if (query != null && query.top != null) {
            count = Math.min(count, query.top);
        }
        ((AbstractCommandContext)context).setResponse(Responses.count(count));
        return false;
    }
}
