/*
 * Encrypts string values in incoming OData requests (the posted entity and the string literals in
 * $filter) and decrypts string values in outgoing responses, for entity fields carrying both
 * CryptoDataAdapter and DataServiceColumn. encryptParameters and decryptParameters are the entry
 * points, and each stores the request's ODataService in a per-thread slot. getNewOEntity later
 * reads that slot to find the Java class behind each entity set, so it must be set before any
 * entity is rebuilt. Entities are copied rather than changed: properties go through
 * getNewPropertiesList and inline links through getLinks, which recurses back into getNewOEntity.
 * Every value ends up in getCipherValue, which matches property names to column names.
 */
package com.sap.businessone.sld.cipher;

import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.config.EntityTypeInfo;
import com.sap.businessone.odata4j.config.ODataService;
import com.sap.businessone.odata4j.core.AtomInfo;
import com.sap.businessone.odata4j.core.OEntities;
import com.sap.businessone.odata4j.core.OEntity;
import com.sap.businessone.odata4j.core.OEntityKey;
import com.sap.businessone.odata4j.core.OLink;
import com.sap.businessone.odata4j.core.OLinks;
import com.sap.businessone.odata4j.core.OProperties;
import com.sap.businessone.odata4j.core.OProperty;
import com.sap.businessone.odata4j.core.ORelatedEntitiesLinkInline;
import com.sap.businessone.odata4j.core.ORelatedEntityLinkInline;
import com.sap.businessone.odata4j.edm.EdmEntitySet;
import com.sap.businessone.odata4j.edm.EdmEntityType;
import com.sap.businessone.odata4j.edm.EdmFunctionImport;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.edm.EdmType;
import com.sap.businessone.odata4j.enhance.ODataServiceException;
import com.sap.businessone.odata4j.expression.AddExpression;
import com.sap.businessone.odata4j.expression.AndExpression;
import com.sap.businessone.odata4j.expression.BinaryCommonExpression;
import com.sap.businessone.odata4j.expression.BoolCommonExpression;
import com.sap.businessone.odata4j.expression.CommonExpression;
import com.sap.businessone.odata4j.expression.DivExpression;
import com.sap.businessone.odata4j.expression.EntitySimpleProperty;
import com.sap.businessone.odata4j.expression.EqExpression;
import com.sap.businessone.odata4j.expression.Expression;
import com.sap.businessone.odata4j.expression.GeExpression;
import com.sap.businessone.odata4j.expression.GtExpression;
import com.sap.businessone.odata4j.expression.LeExpression;
import com.sap.businessone.odata4j.expression.LiteralExpression;
import com.sap.businessone.odata4j.expression.LtExpression;
import com.sap.businessone.odata4j.expression.ModExpression;
import com.sap.businessone.odata4j.expression.MulExpression;
import com.sap.businessone.odata4j.expression.NeExpression;
import com.sap.businessone.odata4j.expression.OrExpression;
import com.sap.businessone.odata4j.expression.OrderByExpression;
import com.sap.businessone.odata4j.expression.StringLiteral;
import com.sap.businessone.odata4j.expression.SubExpression;
import com.sap.businessone.odata4j.producer.BaseResponse;
import com.sap.businessone.odata4j.producer.CollectionResponse;
import com.sap.businessone.odata4j.producer.ComplexObjectResponse;
import com.sap.businessone.odata4j.producer.CountResponse;
import com.sap.businessone.odata4j.producer.EntitiesResponse;
import com.sap.businessone.odata4j.producer.EntityResponse;
import com.sap.businessone.odata4j.producer.InlineCount;
import com.sap.businessone.odata4j.producer.PropertyResponse;
import com.sap.businessone.odata4j.producer.QueryInfo;
import com.sap.businessone.odata4j.producer.Responses;
import com.sap.businessone.odata4j.producer.ValueResponse;
import com.sap.businessone.sld.cipher.annotation.CryptoDataAdapter;
import com.sap.businessone.sld.cipher.utils.CipherHelper;
import com.sap.odataframework.core.command.context.CommandContext;
import com.sap.odataframework.core.command.context.support.AbstractCommandContext;
import com.sap.odataframework.core.command.context.support.EntityContext;
import com.sap.odataframework.core.command.context.support.EntityContextImpl;
import com.sap.odataframework.core.command.context.support.FunctionContext;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.persistence.Column;
import javax.persistence.metamodel.EntityType;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CipherService {
	
	private static final Logger log = LoggerFactory.getLogger(CipherService.class);
	
	/**
	 * Set at the start of both entry points and read by getNewOEntity; each call overwrites it,
	 * and nothing here removes it.
	 */
	private static final ThreadLocal<ODataService> currentODataService = new ThreadLocal<ODataService>();

	/**
	 * Request side: replaces the context's entity with an encrypted copy and its query info with
	 * one whose filter literals are encrypted.
	 */
	public static void encryptParameters(CommandContext commandContext) {
		// This is stored per thread for getNewOEntity to read, so it must be assigned before
		// setEntity or setResponse runs.
		currentODataService.set(commandContext.getMetadata().getODataService());
		// A function-import call has no entity or query to rewrite, so it returns before the
		// EntityContext cast below.
		if( commandContext instanceof FunctionContext){
			FunctionContext context = (FunctionContext) commandContext;
			EdmFunctionImport functionImport = context.getFunctionImport();
			if(functionImport != null){
				return ;
			}		
		}
		EntityContext context = (EntityContext) commandContext;
		EntityType<?> entityType = context.getJPAEntityType();
		Class<?> entityClass = entityType.getJavaType();
		// getDeclaredFields returns only fields declared on this class, so annotated fields
		// inherited from a superclass are never matched.
		Field[] fields = entityClass.getDeclaredFields();
		QueryInfo queryInfo = context.getQueryInfo();
		String navProp = context.getNavProp();
		OEntity entity = context.getEntity();
		setEntity(context, entity);
		// setQueryInfo returns null when there was no query info, and that null is then stored on
		// the context.
		QueryInfo  newQueryInfo = setQueryInfo(queryInfo,navProp,entityType,fields);
		((AbstractCommandContext) context).setQueryInfo(newQueryInfo);

	}

	/**
	 * Response side: decrypts marked string values in the context's response. Every
	 * FunctionContext returns early here, while encryptParameters skips only those that have a
	 * function import.
	 */
	public static void decryptParameters(CommandContext commandContext) {
		currentODataService.set(commandContext.getMetadata().getODataService());
		if (commandContext instanceof FunctionContext) {
			return;
		}
		EntityContext context = (EntityContext) commandContext;
		EntityType<?> entityType = context.getJPAEntityType();
		Class<?> entityClass = entityType.getJavaType();
		Field[] fields = entityClass.getDeclaredFields();
		setResponse(context,entityType,fields);

	}

	/**
	 * Swaps the request entity for its encrypted copy; a null entity leaves the context unchanged.
	 */
	private static void setEntity(EntityContext context, OEntity entity) {
		if(entity == null)
			return ;
		OEntity newOEntity = getNewOEntity(entity,true);
		if(newOEntity == null){
			return;
		}
		((EntityContextImpl)context).setOEntity(newOEntity);
	}


	private static void setOtherEntity(CommandContext context, OEntity entity) {
		if(entity == null)
			return ;
		OEntity newOEntity = getNewOEntity(entity,true);
		if(newOEntity == null){
			return;
		}
	}


	 /**
	  * Copies every query option unchanged except the filter, which is rebuilt with encrypted
	  * literals. The cast to BoolCommonExpression holds because getfilter returns a boolean
	  * expression whenever it is given one.
	  */
	 private static QueryInfo setQueryInfo(QueryInfo queryInfo, String navProperty, EntityType<?> entityType, Field[] fields) {
		if(queryInfo == null)
			return null;
		InlineCount inlineCount = queryInfo.inlineCount;
		Integer top = queryInfo.top;
		Integer skip = queryInfo.skip;
		CommonExpression filter = getfilter(fields,queryInfo.filter);
		List<OrderByExpression> orderBy = queryInfo.orderBy;
		String skipToken = queryInfo.skipToken;
		Map<String, String> customOptionsMap = queryInfo.customOptions;
		List<EntitySimpleProperty> expand = queryInfo.expand;
		List<EntitySimpleProperty> select = queryInfo.select;
		
		return new QueryInfo(inlineCount,top,skip,(BoolCommonExpression) filter,orderBy,skipToken,customOptionsMap,expand,select);
	}
	
	/**
	 * Walks a binary filter tree depth-first and rebuilds each node with the same operator over
	 * its rewritten operands. Only a comparison with a property on the left and a string literal
	 * on the right has its literal encrypted. For example, Name eq 'Admin' on a marked Name field
	 * becomes Name eq <cipher of "admin">. 'Admin' eq Name, or a comparison on an unmarked field,
	 * keeps its literal.
	 */
	private static CommonExpression getfilter(Field[] fields,CommonExpression filter) {
		if(filter == null)
			return null;
		// Recursion reaches property and literal operands here, and anything that is not boolean
		// comes back unchanged.
		if(!(filter instanceof BoolCommonExpression)){
			return filter;
		}
		CommonExpression key = filter;
		CommonExpression lhs = null;
		CommonExpression rhs = null;
		
		if(key instanceof BinaryCommonExpression){
			BinaryCommonExpression oper = (BinaryCommonExpression) filter;
			lhs = oper.getLHS();
			rhs = oper.getRHS();
			// A node with a missing operand is returned as it is.
			if(rhs == null || lhs == null)
				return key;
			// String literals are leaves and skip recursion; the other operands may come back
			// rebuilt.
			if(!(lhs instanceof StringLiteral)){
				lhs = getfilter(fields, lhs);
			}
			if(!(rhs instanceof StringLiteral)){
				rhs = getfilter(fields, rhs);
			}
			if(rhs instanceof StringLiteral && lhs instanceof EntitySimpleProperty){
				String key_ = ((EntitySimpleProperty)lhs).getPropertyName();
				String value = (String) Expression.literalValue((LiteralExpression) rhs);
				// getCipherValue returns the literal unchanged when the property is not a marked
				// column, and it may throw if the value is too long.
				String new_value = getCipherValue(fields,key_,value,true);
				rhs = Expression.literal(new_value);
			}
			// Chooses the factory matching the original node's operator and feeds it the rewritten
			// operands; a binary type missing from this chain is returned as the original node.
			if(key instanceof OrExpression){
				key = Expression.or((BoolCommonExpression)lhs,(BoolCommonExpression)rhs);
			}
			if(key instanceof AndExpression){
				key = Expression.and((BoolCommonExpression)lhs,(BoolCommonExpression)rhs);
			}
			if(key instanceof EqExpression){
				key = Expression.eq(lhs,rhs);
			}
			if(key instanceof NeExpression){
				key = Expression.ne(lhs,rhs);
			}
			if(key instanceof LtExpression){
				key = Expression.lt(lhs,rhs);
			}
			if(key instanceof GtExpression){
				key = Expression.gt(lhs,rhs);
			}
			if(key instanceof LeExpression){
				key = Expression.le(lhs,rhs);
			}
			if(key instanceof GeExpression){
				key = Expression.ge(lhs,rhs);
			}
			if(key instanceof AddExpression){
				key = Expression.add(lhs,rhs);
			}
			if(key instanceof SubExpression){
				key = Expression.sub(lhs,rhs);
			}
			if(key instanceof MulExpression){
				key = Expression.mul(lhs,rhs);
			}
			if(key instanceof DivExpression){
				key = Expression.div(lhs,rhs);
			}
			if(key instanceof ModExpression){
				key = Expression.mod(lhs,rhs);
			}
		}

		return key;
	}

	/**
	 * Only entity-list, single-entity, single-property and raw-value responses are decrypted;
	 * collection, complex-object and count responses pass through unchanged.
	 */
	private static void setResponse(EntityContext context, EntityType<?> entityType, Field[] fields) {
		if(context.getResponse() == null)
			return ;
		BaseResponse response = context.getResponse();
		if(response instanceof CollectionResponse){
			return ;
		}else if (response instanceof ComplexObjectResponse) {
			return ;
		}else if (response instanceof CountResponse) {
			return ;
		}else if (response instanceof EntitiesResponse) {
			EntitiesResponse res = (EntitiesResponse)response;
			List<OEntity> entiyList = res.getEntities();
			if(entiyList == null || entiyList.isEmpty()){
				return ;
			}
			// A new list is needed because the response is recreated with the same entity set,
			// inline count, skip token and binding functions.
			List<OEntity> new_entiyList = new ArrayList<OEntity>();
			for(OEntity entity : entiyList){
				OEntity newOEntity = getNewOEntity(entity,false);
				if(newOEntity == null){
					new_entiyList.add(entity);
				}else{
					new_entiyList.add(newOEntity);
				}
			}
			if(new_entiyList== null || new_entiyList.isEmpty()){
				return ;
			}
		    response = Responses.entities(new_entiyList,((EntitiesResponse) response).getEntitySet(),
					((EntitiesResponse) response).getInlineCount(),
					((EntitiesResponse) response).getSkipToken(),
					((EntitiesResponse) response).getBindingFunctions());
			((AbstractCommandContext) context).setResponse(response);
			return ;
		}else if(response instanceof EntityResponse){
			EntityResponse res = (EntityResponse)response;
			OEntity entiy = res.getEntity();
			if(entiy == null){
				return ;
			}
			OEntity newOEntity = getNewOEntity(entiy,false);
			if(newOEntity ==null){
				return ;
			}
			// The replacement response is built from the new entity alone.
			response = Responses.entity(newOEntity);
			((AbstractCommandContext) context).setResponse(response);
			return;
		}else if(response instanceof PropertyResponse){
			PropertyResponse res = (PropertyResponse)response;
 			OProperty<?> opr = res.getProperty();
			// Only string values are decrypted, and the property's own name is the key matched
			// against the column names.
			if(opr.getValue() instanceof String){
				String key = opr.getName();
				String value = (String) opr.getValue();
				String new_value = getCipherValue(fields,key,value,false);
				OProperty property = OProperties.simple(key, new_value);
				response = Responses.property(property);
				((AbstractCommandContext) context).setResponse(response);
			}
			return;
		}else if(response instanceof ValueResponse){
			// A raw value carries no name, so the context's navigation property name is used as
			// the column key.
			String key = context.getNavProp();
			ValueResponse res = (ValueResponse)response;
			if(res.getValue() instanceof String){
				String value = (String) res.getValue();
				String new_value = getCipherValue(fields,key,value,false);
				response = Responses.value(new_value);
				((AbstractCommandContext) context).setResponse(response);
			}
			return;
		}
	}

	/**
	 * Looks up the entity set's Java class through the thread's ODataService, then rebuilds the
	 * entity with cipher-processed properties and links in the given direction. Atom entities keep
	 * their title and category term. With a key, a full entity is created (with or without an
	 * entity type); without a key, a request entity is created.
	 */
	private static OEntity getNewOEntity(OEntity entiy,boolean isEncrypt) {
		if(entiy == null){
			return null;
		}
		// Requires currentODataService to have been set on this thread by one of the entry points.
		EntityTypeInfo sourceEti = currentODataService.get().getEntityTypeInfoByEntitySetName(entiy.getEntitySet().getName());
		Class<?> entityClass = sourceEti.getTypeInfo().getType();
		List<OProperty<?>> properties = getNewPropertiesList(entiy.getProperties(),entityClass.getDeclaredFields(),isEncrypt);
		OEntity newOEntity = null ;
		EdmEntitySet entitySet = entiy.getEntitySet();
		EdmEntityType entityType = entiy.getEntityType();
		OEntityKey oEntityKey = entiy.getEntityKey();
		List<OLink> links = getLinks(entiy ,isEncrypt);
		if(entiy instanceof AtomInfo){
			AtomInfo atom = (AtomInfo) entiy ;
			if(oEntityKey !=null){
				newOEntity = OEntities.create(entitySet, entityType, oEntityKey, properties, links, entiy.getBindingFunctions(),atom.getTitle(),atom.getCategoryTerm());
			}else{
				newOEntity = OEntities.createRequest(entitySet, properties, links, atom.getTitle(),atom.getCategoryTerm());
			}
		}else {
			if(entityType != null && oEntityKey != null){
				newOEntity = OEntities.create(entitySet, entityType, oEntityKey, properties, links, entiy.getBindingFunctions());
			}else if(oEntityKey != null){
				newOEntity = OEntities.create(entitySet, oEntityKey, properties, links, entiy.getBindingFunctions(),new Object[]{});
			}else{
				newOEntity = OEntities.createRequest(entitySet, properties, links);
			}

		}
		// Falls back to the input entity if no copy was built.
		return newOEntity == null ? entiy : newOEntity;
	}
	
	/**
	 * Inline links are rebuilt with their related entity or entities passed through getNewOEntity
	 * in the same direction, so expanded nested entities are handled too. Any other link is kept
	 * as it is.
	 */
	private static List<OLink> getLinks(OEntity entiy,boolean isEncrypt) {
		if(entiy.getLinks() == null){
			return null;
		}
		List<OLink> links = new ArrayList<>(entiy.getLinks().size());
		for(OLink oLink : entiy.getLinks()){
			OEntity oentity = oLink.getRelatedEntity();
			if(oLink instanceof ORelatedEntityLinkInline){
				links.add(OLinks.relatedEntityInline(oLink.getRelation(), oLink.getTitle(), oLink.getHref(), getNewOEntity(oentity,isEncrypt)));
			}else if(oLink instanceof ORelatedEntitiesLinkInline){
				List<OEntity> relatedEntities = new ArrayList<OEntity>();
				for(OEntity oEntity : oLink.getRelatedEntities()){
					relatedEntities.add(getNewOEntity(oEntity,isEncrypt));
				}
				links.add(OLinks.relatedEntitiesInline(oLink.getRelation(), oLink.getTitle(), oLink.getHref(), relatedEntities));
			}else{
				links.add(oLink);
			}
		}
		return links;
	}


	/**
	 * Only Edm.String properties with non-empty values go through getCipherValue. A new property
	 * object is created only when the value changed, so unmarked properties keep their original
	 * instances. Properties whose type is null are left out of the returned list.
	 */
	private static List<OProperty<?>> getNewPropertiesList(List<OProperty<?>> list,Field[] fields,boolean isEncrypt) {
		if(CollectionUtils.isEmpty(list)){
			return list;
		}
		List<OProperty<?>> properties = new ArrayList<OProperty<?>>();
		for(OProperty<?> pro : list){
			EdmType type = pro.getType();
			if(type==null){
				continue;
			}
			OProperty<?> proty  = pro;
			if(type instanceof EdmSimpleType 
					&& EdmSimpleType.STRING == type){
				String key = pro.getName();
				// The STRING type check above is what makes this cast to String hold.
				String value = (String) pro.getValue();
				if(StringUtils.isEmpty(value)){
					properties.add(proty);
				}else{
					String new_value = getCipherValue(fields,key,value,isEncrypt);
					if(!new_value.equals(value)){
						proty = OProperties.simple(key, EdmSimpleType.STRING, new_value);
					}
					properties.add(proty);
				}
				
			}else{
				properties.add(proty);
			}
		}
		return properties;
	}



	/**
	 * Scans the entity class's declared fields for one that has both CryptoDataAdapter and
	 * DataServiceColumn and whose column name equals key, ignoring case. The first such field
	 * decides the result, and with no match the value is returned unchanged.
	 */
	private static String getCipherValue(Field[] fields, String key, String value,boolean isEncrypt) {
		String resultValue = value;
		for (Field field : fields) {
			// Static and transient fields are never treated as columns.
			if (Modifier.isStatic(field.getModifiers())
					|| Modifier.isTransient(field.getModifiers())) {
				continue;
			}
			CryptoDataAdapter crypAnn = field.getAnnotation(CryptoDataAdapter.class);
			if (crypAnn != null && field.isAnnotationPresent(DataServiceColumn.class)) {
				DataServiceColumn colum = field.getAnnotation(DataServiceColumn.class);
				String columName = colum.name();
				if(key.equalsIgnoreCase(columName)){
					String lowerStr = value;
					if(isEncrypt){
						Column colume = field.getAnnotation(Column.class);
						// When encrypting a field that also has a JPA Column annotation, plaintext
						// longer than 8 characters is rejected with error 305, which carries the
						// column name and the limit 8. For example, a 9-character password throws
						// before any encryption.
						if(colume != null && value.length() > 8){
							throw new ODataServiceException(305, new Object[]{columName, Integer.valueOf(8)});
						}
						// Encryption lowercases the plaintext first, so 'Admin' and 'admin'
						// encrypt identically and filter literals match stored ciphertext;
						// decryption passes the stored value through unchanged.
						lowerStr = value.toLowerCase();
					}
					// The annotation tells CipherHelper which adapter to use, and isEncrypt sets
					// the direction.
					resultValue = (String) CipherHelper.useAdapter(lowerStr, crypAnn, isEncrypt);
					return resultValue ;
				}
			} 
		}
		return resultValue;
	}
}
