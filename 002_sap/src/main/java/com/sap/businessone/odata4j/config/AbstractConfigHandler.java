/*
 * Builds OData service metadata from annotated Java classes by reflection, and answers service
 * lookups. The helpers turn @WebMethod methods into parameter lists and @DataServiceColumn fields
 * into property descriptors. They also turn the parameter and return types of function imports
 * into complex types. The protected maps hold the loaded services, entities, functions,
 * entity-type lists and parent links that these helpers read. combineParentFunImportInfos and
 * combineParentEntityTypeInfos copy function imports, complex types and entity types down each
 * extendsLevels chain from parent to child. The ConfigHandler lookups read only the concrete
 * oDataServices map.
 */
package com.sap.businessone.odata4j.config;

import com.sap.businessone.odata4j.annotation.ComplexType;
import com.sap.businessone.odata4j.annotation.DataServiceColumn;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.edm.EdmSimpleType;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.core.enums.GlobalConfig;
import com.sap.odataframework.dao.GenericDAO;
import com.sap.sbo.common.config.PropertiesResources;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javassist.NotFoundException;

import javax.persistence.Basic;
import javax.persistence.Column;
import javax.persistence.JoinColumn;

import org.apache.commons.lang.StringUtils;

public abstract class AbstractConfigHandler implements ConfigHandler {

	private static final Logger LOG = LoggerFactory
			.getLogger(AbstractConfigHandler.class);
	/**
	 * Configuration source. parseComplexTypeInfo reads the odata4j.complex.id.throwing flag from
	 * it, so it must be set before any complex type is parsed.
	 */
	protected PropertiesResources props;
	/**
	 * Concrete services keyed by service id; this is the only map the ConfigHandler lookups read.
	 */
	protected Map<String, ODataService> oDataServices = new HashMap<String, ODataService>();
	protected Map<String, ClassInfo> entities = new HashMap<String, ClassInfo>();
	protected Map<String, ClassInfo> functions = new HashMap<String, ClassInfo>();

	/**
	 * Services consulted only as parents when function imports are combined; the lookups never
	 * return them.
	 */
	protected Map<String, ODataService> abstractODataServices = new HashMap<String, ODataService>();

	/**
	 * Entity types per service id. combineParentEntityTypeInfos extends these lists in place with
	 * the entries of the service's ancestors.
	 */
	protected Map<String, List<EntityTypeInfo>> entityTypeInfoMaps = new HashMap<String, List<EntityTypeInfo>>();
	/**
	 * Entries removed from a service's list after its ancestors' entity types are merged in,
	 * matched with Set.contains.
	 */
	protected Map<String, Set<EntityTypeInfo>> excludeEntityTypeInfoMaps = new HashMap<String, Set<EntityTypeInfo>>();

	/**
	 * Maps a child service id to its parent service id; an id with no key has no parent and ends
	 * every inheritance walk.
	 */
	protected Map<String, String> extendsLevels = new HashMap<String, String>();

	protected Map<String, Class<? extends GenericDAO<?>>> operators = new HashMap<String, Class<? extends GenericDAO<?>>>();

	/**
	 * Ids of services whose parent function imports are already merged. The set is kept across
	 * calls, so a repeated combine adds nothing twice and a parent cycle stops recursing.
	 */
	private final Set<String> combinedFunImportServiceIds = new HashSet<String>();

	public void setProps(PropertiesResources props) {
		this.props = props;
	}

	// 根据类名 className 转换成一个类
	protected Class<?> toClass(String className) {
		// A blank name is rejected before any lookup, with the same message as a missing class.
		if (StringUtils.isBlank(className)) {
			LOG.error("Class<{}> can't be found!", className);
			throw new RuntimeException("Class<" + className
					+ "> can't be found!");
		}

		try {
			LOG.debug("Convert Class<{}>", className);
			// Class.forName uses the caller's class loader and initialises the class, which runs
			// its static initialisers on first load.
			return Class.forName(className);
		} catch (ClassNotFoundException e) {
			LOG.error("Class<{}> can't be found!", className);
			throw new RuntimeException(e);
		}
	}

	/**
	 * 获取接口方法的参数
	 * 
	 * @param funInfo
	 *            : 接口类
	 * @param methodName
	 *            : 接口方法名
	 * @return
	 */
	protected List<ParamInfo> getParamInfosFromAnnotation(ClassInfo funInfo,
			String methodName) {
		List<ParamInfo> paramInfos = new ArrayList<ParamInfo>();

		// getMethods covers public methods, including inherited ones. With overloads, the first
		// match in reflection order wins, and that order is unspecified.
		Method serviceMethod = null;
		// 先根据 methodName 从接口中找到该方法
		for (Method method : funInfo.getType().getMethods()) {
			// 方法名相同且带有 @WebMethod 注解
			if (method.getName().equals(methodName)
					&& method.getAnnotation(WebMethod.class) != null) {
				serviceMethod = method;
				break;
			}
		}

		if (serviceMethod == null) {
			throw new RuntimeException("Method Name<" + methodName
					+ "> not in class<" + funInfo.getType().getName() + ">");
		}
		// 获取方法中的注解 @WebMethod
		WebMethod webMethod = serviceMethod.getAnnotation(WebMethod.class);
		// 从 WebMethod 注解中获取参数信息
		String[] parameters = webMethod.parameters();
		// Names given in the annotation must cover every parameter. For a two-parameter method,
		// parameters = {"code"} is rejected, while an empty array falls through to reading the
		// names from the class.
		if (parameters.length > 0
				&& parameters.length != serviceMethod.getParameterTypes().length) {
			throw new IllegalArgumentException("Webmethod<"
					+ funInfo.getType() + "." + methodName
					+ ">annotation error, " + "parameters size"
					+ " not equals method parameters size");
		}
		// If ClassUtil fails to read the names, a method without parameters keeps the empty array
		// and yields an empty list; any other method rethrows.
		if (parameters.length <= 0) {
			try {
				parameters = ClassUtil.getMethodParamNames(funInfo.getType(),
						methodName, serviceMethod.getParameterTypes());
			} catch (IllegalAccessException e) {
				LOG.error(
						"getMethodParamNames illegal access functionType:{},methodName:{},parameter:{}",
						funInfo.getType(), methodName,
						serviceMethod.getParameterTypes());
				if (serviceMethod.getParameterTypes().length > 0) {
					throw new RuntimeException(e);
				}
			} catch (NotFoundException e) {
				LOG.error(
						"getMethodParamNames NotFound Exception functionType:{},methodName:{},parameter:{}",
						funInfo.getType(), methodName,
						serviceMethod.getParameterTypes());
				if (serviceMethod.getParameterTypes().length > 0) {
					throw new RuntimeException(e);
				}
			}
		}

		// Each name serves as both the Java name and the service name.
		for (String param : parameters) {
			ParamInfo paramInfo = new ParamInfo(param, param);
			paramInfos.add(paramInfo);
		}
		return paramInfos;

	}

	/**
	 * Properties come in the field order that ClassUtil.getVisibleFields returns; fields that
	 * getPropInfo rejects with null are left out.
	 */
	protected List<PropInfo> getPropInfosFromAnnotation(ClassInfo entityInfo) {
		List<PropInfo> propInfos = new ArrayList<PropInfo>();
		// 获取该实体类所有的字段
		for (Field field : ClassUtil.getVisibleFields(entityInfo.getType())) {
			// 如果修饰符包含 static 或者transient
			if (Modifier.isStatic(field.getModifiers())
					|| Modifier.isTransient(field.getModifiers())) {
				continue;
			}

			// 将该 FIELD 以及其他一些属性转换为 PropInfo类
			PropInfo propInfo = getPropInfo(field, null, null, null);
			// 如果不为空.则加入到返回的 集合里面
			if (propInfo != null) {
				propInfos.add(getPropInfo(field, null, null, null));
			}

		}
		return propInfos;
	}

	protected PropInfo getPropInfo(Field field, String _serviceName,
			String defValue, String _updatable) {
		// 判断该字段上面是否加上了 @DataServiceColumn 注解
		DataServiceColumn c = field.getAnnotation(DataServiceColumn.class);
		// 如果 没有 @dataservice注解的 则不作处理
		if (c == null) {
			return null;
		}
		// 获取该字段上面的 Column 注解
		Column col = field.getAnnotation(Column.class);
		// 获取该字段上面的 Basic 注解
		Basic basic = field.getAnnotation(Basic.class);
		// 获取注解 JoinColumn : 一对一，一对多，多对多的时候使用
		JoinColumn jc = field.getAnnotation(JoinColumn.class);

		String name = field.getName();

		// Precedence is: a non-blank _serviceName, then a non-blank @DataServiceColumn name, then
		// the field name.
		String serviceName = StringUtils.isBlank(_serviceName) ? StringUtils
				.isBlank(c.name()) ? name : c.name() : _serviceName;

		// 最大长度
		int maxLength = col == null ? GlobalConfig.MAX_LENGTH : col.length();

		// 是否可以为 null
		boolean nullable = jc == null ? true : jc.nullable();
		// Any present annotation that forbids null wins. JoinColumn.nullable, Column.nullable and
		// Basic.optional can each only turn true into false; for example, @Column(nullable = true)
		// together with @Basic(optional = false) gives false.
		if (nullable) {
			nullable = col == null ? nullable : col.nullable();
		}
		if (nullable) {
			nullable = basic == null ? nullable : basic.optional();
		}

		// 是否唯一
		boolean isUnique = col == null ? false : col.unique();
		// The property is unique if either Column or JoinColumn declares it unique.
		if (!isUnique) {
			isUnique = jc == null ? false : jc.unique();
		}

		// 是否可更新
		boolean updatable = StringUtils.isBlank(_updatable) ? c == null ? true
				: c.updatable() : Boolean.parseBoolean(_updatable);

		// 创建 PropInfo 类
		PropInfo info = new PropInfo(name, serviceName, defValue, maxLength,
				isUnique, nullable, updatable);

		info.setType(field.getType());
		return info;

	}

	/**
	 * 根据 功能返回 型ServiceMethod方法
	 * 
	 * @param classInfo
	 * @param _params
	 *            获取方法的参数
	 * @param methodName
	 *            :方法名
	 * @return ： 对应的方法
	 */
	protected Method getServiceMethod(ClassInfo classInfo,
			List<ParamInfo> _params, String methodName) {
		// 获取该类所有的方法
		for (Method method : classInfo.getType().getDeclaredMethods()) {
			// Unlike getParamInfosFromAnnotation, this scans only methods declared on the class
			// itself, not inherited ones. It also requires the parameter count to equal
			// _params.size(). The first match in reflection order is returned.
			if (method.getName().equals(methodName)
					&& _params.size() == method.getParameterTypes().length
					&& method.getAnnotation(WebMethod.class) != null) {
				return method;
			}
		}

		throw new RuntimeException("Method Name<" + methodName
				+ "> can't be found in " + classInfo.getType());
	}

	protected Field getField(ClassInfo entityInfo, String fieldName) {
		// getDeclaredFields leaves out inherited fields, so a field declared in a superclass is
		// reported as not found.
		Field[] fields = entityInfo.getType().getDeclaredFields();
		for (Field field : fields) {
			if (field.getName().equals(fieldName)) {
				return field;
			}
		}
		throw new RuntimeException("Field<" + fieldName + "> can't be found"
				+ " in class<" + entityInfo.getType() + ">");
	}

	/**
	 * Finds the DAO's entity type argument. If the first interface is a raw class, the search
	 * moves into that interface. Otherwise the first type argument of the first interface is
	 * returned; for example, OrderDao implements Dao<Order> gives Order. With no interfaces,
	 * GenericDAO itself gives Object, and any other class reads the first type argument of its
	 * generic superclass. The argument reached must be a plain class, and the superclass must be
	 * parameterized, or the casts fail.
	 */
	protected Class<?> getDaoGenericType(Class<?> type) {
		// 从顶层查找
		Type[] genericInterfaces = type.getGenericInterfaces();
		if (genericInterfaces.length > 0
				&& genericInterfaces[0] instanceof Class<?>) {
			return getDaoGenericType((Class<?>) genericInterfaces[0]);
		}

		for (Type oneType : genericInterfaces) {
			ParameterizedType pt = (ParameterizedType) oneType;
			return (Class<?>) pt.getActualTypeArguments()[0];
		}

		if (type == GenericDAO.class) {
			return Object.class;
		}
		ParameterizedType pt = (ParameterizedType) type.getGenericSuperclass();
		// 注意这里的 getActualTypeArguments()，得到一个 Type 数组，
		// 因为 GenericDAO<T> 的声明中的 T 可能有多个，所以这里返回的是数组

		return (Class<?>) pt.getActualTypeArguments()[0];

	}

	/**
	 * Walks the method's parameters in order, so paramInfos must hold an entry at every parameter
	 * index. A collection takes its element type from the generic declaration: List<Order> gives
	 * Order with the flag set. An array takes its component type: String[] gives String. Anything
	 * else is its own component type with the flag clear. A collection declared without a type
	 * argument fails the ParameterizedType cast.
	 */
	protected void setParamInfoComponentType(List<ParamInfo> paramInfos,
			Method method) {
		int index = 0;
		for (Class<?> clazz : method.getParameterTypes()) {
			if (Collection.class.isAssignableFrom(clazz)) {
				ParameterizedType pType = (ParameterizedType) method
						.getGenericParameterTypes()[index];
				paramInfos.get(index).setComponentType(
						(Class<?>) pType.getActualTypeArguments()[0], clazz,
						true);
			} else if (clazz.isArray()) {
				paramInfos.get(index).setComponentType(
						clazz.getComponentType(), clazz,
						true);
			} else {
				paramInfos.get(index).setComponentType(clazz, clazz, false);
			}
			index++;
		}
	}

	protected List<ComplexTypeInfo> parseComplexTypesFromClass(
			List<FunImportInfo> funImportInfos) {
		List<ComplexTypeInfo> complexTypeInfos = new ArrayList<ComplexTypeInfo>();
		// Types whose parse has started, shared across the whole run, so a type that refers to
		// itself is not parsed again while it is in progress.
		Set<Class<?>> complexTypeCaches = new HashSet<Class<?>>();
		for (FunImportInfo funImportInfo : funImportInfos) {
			for (ParamInfo paramInfo : funImportInfo.getParamInfos()) {
				Class<?> type = paramInfo.getComponentType();
				if (isNotExistComplexType(type, complexTypeInfos)) {
					complexTypeInfos.add(parseComplexTypeInfo(type,
							complexTypeInfos, complexTypeCaches));
				}
			}

			Class<?> returnType = funImportInfo.getReturnType();
			if (returnType != void.class
					&& isNotExistComplexType(returnType, complexTypeInfos)) {
				complexTypeInfos.add(parseComplexTypeInfo(returnType,
						complexTypeInfos, complexTypeCaches));
			}
		}
		return complexTypeInfos;
	}

	/**
	 * Compares by class identity against every configured entity, with a linear scan on each call.
	 */
	private boolean isEntityType(Class<?> type) {
		for (ClassInfo classInfo : entities.values()) {
			if (classInfo.getType() == type) {
				return true;
			}
		}

		return false;
	}

	private boolean isNotExistComplexType(Class<?> type,
			List<ComplexTypeInfo> complexTypeInfos) {
		if (EdmSimpleType.forJavaType(type) == null && !isEntityType(type)
				&& !isExistComplexType(complexTypeInfos, type)) {
			return true;
		}
		return false;
	}

	/**
	 * The type enters complexTypeCaches before its fields are walked, so a field of this type, or
	 * of a type still being parsed higher up, does not recurse again. Nested types are added to
	 * complexTypeInfos directly; the caller adds this one.
	 */
	private ComplexTypeInfo parseComplexTypeInfo(Class<?> type,
			List<ComplexTypeInfo> complexTypeInfos,
			Set<Class<?>> complexTypeCaches) {
		complexTypeCaches.add(type);
		ClassInfo classInfo = new ClassInfo(null, type);
		List<PropInfo> properties = new ArrayList<PropInfo>();
		for (Field field : ClassUtil.getVisibleFields(type)) {
			if (Modifier.isStatic(field.getModifiers())
					|| Modifier.isTransient(field.getModifiers())) {
				continue;
			}
			DataServiceColumn dc = field
					.getAnnotation(DataServiceColumn.class);
			if (dc == null) {
				continue;
			}

			// Name, maxLength and nullable come only from @DataServiceColumn, never from JPA
			// annotations.
			PropInfo propInfo = new PropInfo(field.getName(), field.getName(),
					500, false);
			String serviceName = StringUtils.isBlank(dc.name()) ? field
					.getName() : dc.name();
			propInfo = new PropInfo(field.getName(), serviceName,
					dc.maxLength(), dc.nullable());
			// When the setting is true, a field named id in any letter case aborts with
			// SystemException P132S336; otherwise it is only logged as a warning.
			boolean isComplexIdThrowing = props.getBoolean(
					"odata4j.complex.id.throwing", new Object[0]);
			if (propInfo.getName().equalsIgnoreCase("id")) {
				if (isComplexIdThrowing) {
					throw new SystemException("P132S336", new Object[] { type });
				} else {
					LOG.warn("One field can't be named "
							+ " as 'id' in ComplexType<{}>"
							+ ", please change the name", type);
				}
			}

			propInfo.setType(field.getType());
			// The type that ClassUtil.getComponentType reports, not the declared field type, is
			// what may become a nested complex type, and it is recorded with the collection flag.
			Class<?> propType = ClassUtil.getComponentType(field);
			if (isNotExistComplexType(propType, complexTypeInfos)
					&& !complexTypeCaches.contains(propType)) {
				complexTypeInfos.add(parseComplexTypeInfo(propType,
						complexTypeInfos, complexTypeCaches));
			}
			propInfo.setComponentType(propType,
					ClassUtil.isCollection(field.getType()));
			properties.add(propInfo);
		}
		ComplexType ct = type.getAnnotation(ComplexType.class);
		// The simple class name is used unless @ComplexType gives a non-blank name.
		String serviceName = type.getSimpleName();
		if (ct != null && StringUtils.isNotBlank(ct.name())) {
			serviceName = ct.name();
		}
		return new ComplexTypeInfo(serviceName, classInfo, properties);
	}

	private boolean isExistComplexType(List<ComplexTypeInfo> complexTypeInfos,
			Class<?> type) {
		for (ComplexTypeInfo ct : complexTypeInfos) {
			if (ct.getTypeInfo().getType() == type) {
				return true;
			}
		}

		return false;
	}

	/**
	 * Only concrete services receive inherited imports; abstract ones serve only as parents.
	 * Because combinedFunImportServiceIds persists, a service with a parent is merged only on the
	 * first call.
	 */
	protected void combineParentFunImportInfos() {
		for (ODataService oDataService : oDataServices.values()) {
			handleParentFunImportInfos(oDataService,
					oDataService.getFunImportInfos());
		}
	}

	private void handleParentFunImportInfos(ODataService oDataService,
			Collection<FunImportInfo> funImportInfos) {
		// Ids are marked before recursing, so each service merges once, even when it is first
		// reached as another service's parent. The parent is searched among concrete services
		// first, then among abstract ones.
		String parentId = extendsLevels.get(oDataService.getServiceId());
		if (parentId == null) {
			return;
		}
		// Each service takes its parent's function imports only once.
		if (!combinedFunImportServiceIds.add(oDataService.getServiceId())) {
			return;
		}

		ODataService pODataService = oDataServices.get(parentId);
		if (pODataService == null) {
			pODataService = abstractODataServices.get(parentId);
		}

		// The parent is completed from its own ancestors first.
		handleParentFunImportInfos(pODataService,
				pODataService.getFunImportInfos());

		// This is read after the recursive call. So for C extends B extends A, C receives B's
		// imports already merged with A's.
		Collection<FunImportInfo> pFunImportInfos = pODataService
				.getFunImportInfos();
		if (pFunImportInfos != null) {
			oDataService.addFunImportInfos(pFunImportInfos);
		}

		Collection<ComplexTypeInfo> complexTypeInfos = pODataService
				.getComplexTypeInfos();

		// Null collections from the parent are skipped. Complex types are copied along with the
		// imports that use them.
		if (complexTypeInfos != null) {
			oDataService.addComplexTypeInfos(complexTypeInfos);
		}

	}

	/**
	 * For every service that has a parent, appends each ancestor's entity types up the chain, then
	 * drops that service's excluded entries. A fresh roots set per service detects a cycle such as
	 * A to B to A, which fails with SystemException P132S337. Each child id needs both an entity
	 * list and an exclude set.
	 */
	protected void combineParentEntityTypeInfos() {
		for (String id : extendsLevels.keySet()) {
			Set<String> roots = new HashSet<String>();
			handleParentEntityTypeInfos(id, entityTypeInfoMaps.get(id), roots);
			Set<EntityTypeInfo> excludeEntityTypeInfos = excludeEntityTypeInfoMaps
					.get(id);
			Iterator<EntityTypeInfo> iter = entityTypeInfoMaps.get(id)
					.iterator();
			while (iter.hasNext()) {
				if (excludeEntityTypeInfos.contains(iter.next())) {
					iter.remove();
				}
			}
		}
	}

	/**
	 * Entries are added only when no entry of the same class is already present. So the child's
	 * own entry for a class beats an ancestor's, and a nearer ancestor beats a farther one.
	 */
	private void handleParentEntityTypeInfos(String id,
			List<EntityTypeInfo> entityTypeInfos, Set<String> roots) {
		String parentId = extendsLevels.get(id);
		if (roots.contains(id)) {
			throw new SystemException("P132S337");
		}
		roots.add(id);

		if (parentId == null) {
			return;
		}

		// A parent without its own list contributes nothing, but the walk still goes on to that
		// parent's parent.
		List<EntityTypeInfo> pEntityTypeInfos = entityTypeInfoMaps.get(parentId);

		if (pEntityTypeInfos != null) {
			for (EntityTypeInfo oneEti : pEntityTypeInfos) {
				if (!isExistEntityTypeInfo(entityTypeInfos, oneEti)) {
					entityTypeInfos.add(oneEti);
				}
			}
		}

		handleParentEntityTypeInfos(parentId, entityTypeInfos, roots);

	}

	private boolean isExistEntityTypeInfo(
			List<EntityTypeInfo> entityTypeInfos, EntityTypeInfo eti) {
		for (EntityTypeInfo oneEti : entityTypeInfos) {
			if (oneEti.getTypeInfo().getType() == eti.getTypeInfo().getType()) {
				return true;
			}
		}
		return false;
	}

	@Override
	public ODataService getODataService(String serviceId) {
		return oDataServices.get(serviceId);
	}

	@Override
	public Collection<ODataService> getODataServices() {
		// The view is read-only but live, so services added to the map later appear in it.
		return Collections.unmodifiableCollection(oDataServices.values());
	}

}
