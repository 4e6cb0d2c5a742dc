/*
 * Builds entity definitions for classes that carry both the JPA Entity and the DataService
 * annotations. Entity-level settings come from DataService. Each DataServiceColumn field becomes a
 * property whose length and nullability are taken from JPA Column, Basic and JoinColumn.
 * Primary-key names come from the JPA metamodel through the injected EntityTypeManager, and a type
 * with no Id or IdClass field among its DataServiceColumn fields is rejected.
 */
package com.sap.odataframework.config.parser;

import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.config.EntityTypeManager;
import com.sap.odataframework.config.definition.EntityDefinition;
import com.sap.odataframework.config.definition.EntityPropertyDefinition;
import com.sap.odataframework.config.reader.ODataReadContext;
import com.sap.odataframework.core.enums.GlobalConfig;
import com.sap.sbo.common.exception.SystemException;

import java.lang.reflect.Field;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.IdClass;
import javax.persistence.JoinColumn;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.SingularAttribute;
import javax.persistence.metamodel.Type;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.factory.annotation.Autowired;

public class EntityParser implements TypeParser {
	
	@Autowired
	private EntityTypeManager entityTypeManager;
	
	@Override
	public void parse(ODataReadContext context, Class<?> type) {
		Entity entity = type.getAnnotation(Entity.class);
		DataService ds = type.getAnnotation(DataService.class);
		if (entity == null || ds == null) {
			return;
		}
		EntityDefinition.Builder builder = getEntityDefinition(type);
		
		// The metamodel entry is looked up once and reused for the key. parsePrimaryKey runs once
		// per qualifying Id field, so with several such fields the same key names are added again
		// each time.
		EntityType<?> et = entityTypeManager.findEntityType(type);
		boolean hasOpenPK = false;
		for (Field field : ClassUtil.getVisibleFields(type)) {
			DataServiceColumn dsc = field.getAnnotation(DataServiceColumn.class);
			if (dsc == null) {
				continue;
			}
			// Only fields that also carry DataServiceColumn reach this check, so an Id field
			// without it does not count toward hasOpenPK.
			if ((field.getAnnotation(Id.class) != null) ||
					(field.getAnnotation(IdClass.class) != null)) {
				parsePrimaryKey(builder, et);
				hasOpenPK = true;
			}
			builder.addPropertyDefinition(getEntityPropertyDefinition(field, dsc).build());
		}
		if (!hasOpenPK) {
			throw new SystemException("P132S351", new Object[]{type});
		}
		context.addEntityDefinition(builder.build());
	}
	
	private void parsePrimaryKey(EntityDefinition.Builder builder, EntityType<?> et) {
		// A single id attribute yields one key name, found by the id's Java type. Otherwise every
		// IdClass attribute becomes a key.
		if (et.hasSingleIdAttribute()) {
			Type<?> idType = et.getIdType();
			if (idType.getPersistenceType() == Type.PersistenceType.EMBEDDABLE) {
			}
			SingularAttribute<?, ?> attr = et.getId(idType.getJavaType());
			builder.addPrimaryKey(attr.getName());
		} else {
			for (SingularAttribute<?, ?> attr : et.getIdClassAttributes()) {
				builder.addPrimaryKey(attr.getName());
			}
		}
	}
	
	protected EntityPropertyDefinition.Builder getEntityPropertyDefinition(Field field, DataServiceColumn dsc) {
		EntityPropertyDefinition.Builder pBuilder = EntityPropertyDefinition.newBuilder();
		Column col = field.getAnnotation(Column.class);
		Basic basic = field.getAnnotation(Basic.class);
		JoinColumn jc = field.getAnnotation(JoinColumn.class);
		String name = field.getName();
		String serviceName = StringUtils.isBlank(dsc.name()) ? name : dsc.name();
		int maxLength = col == null ? GlobalConfig.MAX_LENGTH : col.length();
		// Nullability starts at true, and each present annotation can only turn it false, in the
		// order JoinColumn, Column, Basic. Example: JoinColumn(nullable=true) with
		// Column(nullable=false) gives false, and Basic is then not consulted.
		boolean nullable = jc == null ? true : jc.nullable();
		if (nullable) {
			nullable = col == null ? nullable : col.nullable();
		}
		if (nullable) {
			nullable = basic == null ? nullable : basic.optional();
		}
		
		boolean isUnique = col == null ? false : col.unique();
		if (!isUnique) {
			isUnique = jc == null ? false : jc.unique();
		}
		pBuilder.setType(field.getType());
		pBuilder.setComponentType(ClassUtil.getComponentType(field));
		pBuilder.setMaxLength(maxLength);
		pBuilder.setServiceName(serviceName);
		pBuilder.setNullable(nullable);
		pBuilder.setUpdatable(dsc.updatable());
		pBuilder.setName(name);
		
		return pBuilder;
	}
	
	private EntityDefinition.Builder getEntityDefinition(Class<?> type) {
		EntityDefinition.Builder builder = EntityDefinition.newBuilder();
		builder.setType(type);
		DataService ds = type.getAnnotation(DataService.class);
		// parse has already checked for DataService, so when called from parse this branch always
		// runs.
		if (ds != null) {
			builder.setDeleteable(ds.deletable());
			builder.setEntityName(ds.entityName());
			builder.setEntitySetName(ds.entitySetName());
			builder.setInsertable(ds.insertable());
			builder.setUpdatable(ds.updatable());
			builder.setPersistenceType(ds.persistType());
		}
		return builder;
	}
	
}
