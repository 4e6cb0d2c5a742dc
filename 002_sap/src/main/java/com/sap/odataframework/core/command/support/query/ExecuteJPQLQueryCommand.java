/*
 * Runs the context's JPQL query for an entity list and stores one page of results, the page limits
 * and an optional inline count on the context. The page limit comes from getMaxResults, lowered by
 * the query's top, and skip sets the first row.
 */
package com.sap.odataframework.core.command.support.query;

import com.sap.businessone.odata4j.producer.InlineCount;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;
import com.sap.odataframework.core.command.support.CommandSupport;

import java.util.Collections;
import java.util.List;

import javax.persistence.Query;

public class ExecuteJPQLQueryCommand extends CommandSupport implements Command {

    @Override
    public boolean execute(CommandContext context) {
        executeJPQL(context);
        return false;
    }

    private void executeJPQL(CommandContext _context) {
        AbstractCommandContext context = (AbstractCommandContext)_context;
        String jpql = context.getJPQLQuery();
        context.setReturnType("RESULT_TYPE_ENTITY_LIST");
        Query tq = context.getEntityManager().createQuery(jpql);
        // An ALLPAGES inline count runs the full query without limits and counts the rows in
        // memory, before any paging is applied.
        Integer inlineCount =
            (context.getQueryInfo() != null && context.getQueryInfo().inlineCount == InlineCount.ALLPAGES) ? tq
                    .getResultList().size() : null;
        int queryMaxResults = getMaxResults();
        if ((context.getQueryInfo() != null && (context.getQueryInfo().top != null))) {
            // With top 0, an empty list is returned at once with the inline count, and the max
            // results are not set on the context.
            if (context.getQueryInfo().top.equals(0)) {
                context.setInlineCount(inlineCount);
                context.setResults(Collections.emptyList());
                return;
            } else if (context.getQueryInfo().top < getMaxResults()) {
                queryMaxResults = context.getQueryInfo().top;
            }
        }
        context.setMaxResults(getMaxResults());
        context.setQueryMaxResults(queryMaxResults);

        context.setInlineCount(inlineCount);
        // One row beyond the page limit is requested, so a page of 5 may return 6 rows; the
        // results stored on the context are not trimmed here.
        tq = tq.setMaxResults(queryMaxResults + 1);
        if (context.getQueryInfo() != null && context.getQueryInfo().skip != null) {
            tq = tq.setFirstResult(context.getQueryInfo().skip);
        }
        List<Object> results = tq.getResultList();
        context.setResults(results);
    }
}
