/*
 * Filters query results through a predicate that the selector provides for each entity class. The
 * predicate narrows either the result collection or the single JPA entity on the context. execute
 * runs the collection filter first and the single-entity check second. Each step returns early
 * when there is nothing to filter or when the class has no interceptor. A filtered collection that
 * ends up empty becomes an empty list. A single entity that fails the predicate raises a
 * BusinessException carrying its Java type and key.
 */
package com.sap.odataframework.core.command.support.convert;

import com.sap.businessone.odata4j.enhance.MethodExecutor;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.EntityContextImpl;
import com.sap.odataframework.core.command.enums.CommandType;
import com.sap.odataframework.core.command.support.CommandSupport;
import com.sap.sbo.common.exception.BusinessException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.core4j.Enumerable;
import org.core4j.Predicate1;

public class QueryInterceptorCommand extends CommandSupport implements Command {

	@Override
	public boolean execute(CommandContext context) {
		handeEntitis(context);
		handeEntity(context);
		return false;
	}

	@SuppressWarnings("rawtypes")
	private void handeEntity(CommandContext commandContext) {
		EntityContext context = (EntityContext)commandContext;
		// A GET_ENTITIES request that targets a property or navigation skips the single-entity
		// check.
		if(context.getCommandType() == CommandType.GET_ENTITIES
				&& context.getEdmPropertyBase() != null) {
			return;
		}
		
		final Object object = context.getJpaEntity();
		if(object == null) return;
		
		// The interceptor is looked up by the entity's runtime class; executing it with no
		// arguments yields the predicate applied below.
		MethodExecutor<Object[]> me = getSelector().getQueryInterceptorMethodExecutor(object.getClass());
		if(me == null){
			return;
		}
		
		// Wraps the entity in a one-element sequence so the same predicate applies; an empty
		// result means the entity was filtered out.
		List<Object> results = Enumerable.create(new Object[]{object})
				.where((Predicate1)me.executeMethod(new Object[]{}))
				.toList();
		
		if(results == null || results.isEmpty()){
			throw new BusinessException("P132B500", 
					new Object[]{context.getJPAEntityType().getJavaType(),
					context.getTypeSafeEntityKey()});
		}
		((EntityContextImpl)context).setJpaEntity(object);
	}

	@SuppressWarnings("rawtypes")
	private void handeEntitis(CommandContext commandContext) {
		EntityContext context = (EntityContext)commandContext;
		
		Collection<Object> results =  (Collection<Object>) context.getResults();
		if(results == null || results.size() == 0) return;
		
		// Copied into a list first; the first element's class is then taken as the type of the
		// whole collection.
		results = convertCommonList(results);
		
		MethodExecutor<Object[]> me = getSelector().getQueryInterceptorMethodExecutor(results.iterator().next().getClass());
		if(me == null){
			return;
		}
		
		results = Enumerable.create(results)
				.where((Predicate1)me.executeMethod(new Object[]{}))
				.toList();
		// The filtered list replaces the context results even when the predicate removed
		// everything.
		if(results == null || results.isEmpty()){
			results = Collections.emptyList();
		}
		
		((EntityContextImpl)commandContext).setResults(results);
	}

	/**
	 * Copies the elements in iteration order into a new list sized to the input.
	 */
	private Collection<Object> convertCommonList(Collection<Object> results) {
		List<Object> values = new ArrayList<Object>(results.size());
		for(Object o: results) {
			values.add(o);
		}
		return values;
	}

}
