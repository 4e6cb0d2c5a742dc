/*
 * Runs the sub-requests of a batch in passes. Each pass walks the batch requests in order. A
 * request's unfinished command list goes to a SimpleCommandChain, after the entity from the
 * sub-request it refers to is copied into its context. Passes repeat until every sub-context's run
 * count equals its command count. Then, if the batch has a transaction, each sub-context gets its
 * own commit and the JPA session closes. An exception ends the batch and is stored on the
 * sub-context that raised it.
 */
package com.sap.odataframework.core.command.support;

import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.core.OEntityId;
import com.sap.businessone.odata4j.core.OEntityIds;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.odataframework.core.command.Command;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;
import com.sap.odataframework.core.command.context.support.BatchContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.EntityContextImpl;
import com.sap.odataframework.core.command.context.support.LinkContext;
import com.sap.odataframework.core.command.context.support.LinkContextImpl;
import com.sap.odataframework.web.resource.definition.ODataRequest;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.beanutils.PropertyUtils;
import org.apache.commons.lang.StringUtils;

public class MultiCommandChain implements Command {

	private Logger log = LoggerFactory.getLogger(MultiCommandChain.class);
	/**
	 * Keyed by batch index; initialize replaces these with the batch context's maps and list when
	 * execute starts.
	 */
	private Map<String, List<Command>> subCommandsMap = new ConcurrentHashMap<String, List<Command>>();
	private Map<String, CommandContext> subContextMap = new ConcurrentHashMap<String, CommandContext>();
	private List<ODataRequest> batchList = new LinkedList<ODataRequest>();

	@Override
	public boolean execute(CommandContext _context) {
		// Only a BatchContext is accepted; any other context fails this cast.
		BatchContext context = (BatchContext) _context;
		initialize(context);
		doCommands(context, batchList);
		return false;
	}

	private void doCommands(BatchContext context, List<ODataRequest> batchList) {
		// Counts requests that were already finished when this pass started. For example, with 3
		// requests, the pass that runs the last commands still counts fewer than 3, so one more
		// pass runs, counts 3 and ends.
		int successNum = 0;
		boolean hasError = false;
		for (ODataRequest request : batchList) {
			boolean result;
			String index = request.getBatchIndex();
			List<Command> currentCommands = subCommandsMap.get(index);
			CommandContext currentContext = subContextMap.get(index);
			try {
				result = execute(currentCommands, currentContext, request);
				if (result) {
					successNum++;
				}
			} catch (Exception e) {
				log.error("doCommands for Batch Exception:", e);
				hasError = true;
				((AbstractCommandContext) currentContext).setThrowable(e);
				// The first exception ends this pass and all later ones, and no commit runs.
				break;
			}
		}

		if (hasError) {
			return;
		}

		// Commits only after every sub-request has finished and the batch has a transaction. A
		// finished batch without one ends with no commit and no session close.
		if (successNum == context.getSize() && context.hasTransaction()) {
			for (ODataRequest request : batchList) {
				String batchIndex = request.getBatchIndex();
				CommandContext currentContext = subContextMap.get(batchIndex);
				((AbstractCommandContext) currentContext).setCommandRuningTime(0);
				List<Command> commitCommand = new ArrayList<Command>();
				commitCommand.add(new CommitTransactionCommand());
				runSimpleCommand(commitCommand, currentContext);
			}
			JPASession.closeSession();
		} else if (successNum < context.getSize()) {
			// Another pass only while some sub-request has commands left; a batch of reads ends
			// when all have run.
			doCommands(context, batchList);
		}
	}

	public boolean execute(List<Command> currentCommands, CommandContext currentContext, ODataRequest request) {
		// A sub-request whose run count equals its command count is done: it runs nothing and
		// returns true, the only case that does.
		if (currentContext.getCommandRuningTime() == currentCommands.size()) {
			return true;
		}
		// A request with a reference index gets the referenced sub-request's entities copied in
		// before its commands run.
		if (request.getRefIndex() != null) {
			replacement(request.getRefIndex(), currentContext);
		}
		runSimpleCommand(currentCommands, currentContext);
		return false;
	}

	private boolean runSimpleCommand(List<Command> commands, CommandContext context) {
		return new SimpleCommandChain(commands).execute(context);
	}

	/**
	 * Copies the referenced sub-context's OEntity and JPA entity into the current context. For a
	 * link context it first resolves a "$"-referenced target and a missing source into entity ids
	 * of the form set(id).
	 */
	private void replacement(String refIndex, CommandContext currentContext) {
		CommandContext refContext = subContextMap.get(refIndex);
		OEntity ref_entity = ((EntityContext) refContext).getEntity();
		Object ref_jpaEntity = ((EntityContext) refContext).getJpaEntity();

		if (currentContext instanceof LinkContext) {

			if (((LinkContextImpl) currentContext).getTargetEntity() != null) {
				OEntityId currentOEntityId = ((LinkContextImpl) currentContext).getTargetEntity();
				// A target in entity set "$" names another sub-request by batch index; a key such
				// as "(2)" is cut to "2" and looked up in the sub-context map.
				if (currentOEntityId.getEntitySetName().equals("$")) {
					String key = currentOEntityId.getEntityKey().toKeyString();
					if (StringUtils.startsWith(key, "(")) {
						key = StringUtils.substringBetween(key, "(", ")");
					}
					CommandContext ref_context = subContextMap.get(key);
					String ref_entitySetName = ((EntityContext) ref_context).getEntity().getEntitySetName();
					EntityTypeInfo eti = currentContext.getMetadata().getODataService()
							.getEntityTypeInfoByEntitySetName(ref_entitySetName);
					Object ref_Object = ((EntityContext) ref_context).getJpaEntity();
					Object id = null;
					try {
						// The id is read from the referenced JPA entity by the property named in
						// the type info. If reading fails, the exception is printed and id stays
						// null.
						id = PropertyUtils.getProperty(ref_Object, eti.getIdName());
					} catch (Exception e) {
						e.printStackTrace();
					}
					// For example, entity set Orders with id 5 gives "Orders(5)", which is parsed
					// into an entity id.
					String uri = eti.getEntitySetName() + "(" + id + ")";
					OEntityId targetEntity = OEntityIds.parse(uri);
					((LinkContextImpl) currentContext).setTargetEntity(targetEntity);
				}
			}

			// A link without a source takes the entity produced by the referenced request, with
			// its id built the same way as the target's.
			if (((LinkContextImpl) currentContext).getSourceEntity() == null) {
				String refEntitySetName = ref_entity.getEntitySetName();
				EntityTypeInfo eti = currentContext.getMetadata().getODataService()
						.getEntityTypeInfoByEntitySetName(refEntitySetName);
				Object id = null;
				try {
					id = PropertyUtils.getProperty(((EntityContext) refContext).getJpaEntity(), eti.getIdName());
				} catch (Exception e) {
					e.printStackTrace();
				}
				String uri = eti.getEntitySetName() + "(" + id + ")";
				OEntityId targetEntity = OEntityIds.parse(uri);
				((LinkContextImpl) currentContext).setSourceEntity(targetEntity);
			}

		}
		((EntityContextImpl) currentContext).setOEntity(ref_entity);
		((EntityContextImpl) currentContext).setJpaEntity(ref_jpaEntity);
	}

	private void initialize(BatchContext context) {
		subCommandsMap = context.getCommandsMap();
		subContextMap = context.getCommandContextMap();
		batchList = context.getBatchRequestList();
	}

}
