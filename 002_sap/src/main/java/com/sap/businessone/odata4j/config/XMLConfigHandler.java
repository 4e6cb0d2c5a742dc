/*
 * Builds the OData service configuration from XML resource files listed in the property
 * odata4j.service.conf, together with the JPA metamodel and the Spring beans annotated @Repository
 * or @Service. init reads the files three times: first the global entities, functions, operators
 * and change-log persistence; then each service's entity types and its extends parent; then each
 * service's function imports, which become ODataService objects. Every pass fills maps held by the
 * base handler, and later passes look up what earlier passes stored, so the order of steps in init
 * must be kept. props, the persistence unit and the bean factory must all be set before init runs.
 */
package com.sap.businessone.odata4j.config;

import com.sap.businessone.odata4j.annotation.ComplexType;
import com.sap.businessone.odata4j.annotation.DataService;
import com.sap.businessone.odata4j.annotation.WebMethod;
import com.sap.businessone.odata4j.enhance.JPASession;
import com.sap.businessone.odata4j.enhance.changelog.IChangeLogPersistence;
import com.sap.businessone.odata4j.stax2.Attribute2;
import com.sap.businessone.odata4j.stax2.StartElement2;
import com.sap.businessone.odata4j.stax2.XMLEvent2;
import com.sap.businessone.odata4j.stax2.XMLEventReader2;
import com.sap.businessone.odata4j.stax2.XMLFactoryProvider2;
import com.sap.businessone.odata4j.stax2.XMLInputFactory2;
import com.sap.businessone.odata4j.utils.ClassUtil;
import com.sap.odataframework.dao.GenericDAO;
import com.sap.sbo.common.config.PropertiesResources;
import com.sap.sbo.common.exception.SystemException;
import com.sap.sbo.common.log.Logger;
import com.sap.sbo.common.log.LoggerFactory;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.annotation.Annotation;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

import javax.persistence.EntityManagerFactory;
import javax.persistence.PersistenceUnit;
import javax.persistence.metamodel.EntityType;
import javax.persistence.metamodel.Metamodel;

import org.apache.commons.lang.StringUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanFactory;
import org.springframework.beans.factory.BeanFactoryAware;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.stereotype.Repository;
import org.springframework.stereotype.Service;

public class XMLConfigHandler extends AbstractConfigHandler implements BeanFactoryAware {
	
	/**
	 * Shared by all instances; used for the file list and for failed change-log persistence
	 * creation.
	 */
	private static Logger log = LoggerFactory.getLogger(XMLConfigHandler.class); 	
	/**
	 * Built in init from the JPA metamodel and handed to every ODataService created in
	 * parseServices.
	 */
	private EntityTypeFinder finder;
	/**
	 * Set by Spring through setBeanFactory; used for the annotation scans and for resolving DAO
	 * beans by name, including "defaultDAO".
	 */
	private BeanFactory beanFactory;
	
	/**
	 * Injected by the container; init reads its metamodel, so it must be present before init is
	 * called.
	 */
	@PersistenceUnit
	protected EntityManagerFactory factory;	
	
	@Override
	public void setProps(PropertiesResources props) {
		// Stored on the base handler, where init reads the list of XML files.
		super.props = props;
	}
		
	/*
	 * Init all config from xml file
	 */
	public void init() {		
		// A list of classpath resource names separated by commas or semicolons.
		String xmlFiles = props.getString("odata4j.service.conf");
		
		Metamodel metamodel = factory.getMetamodel();
		// Created before any service is parsed, because each ODataService receives this finder.
		finder = new EntityTypeFinder(metamodel);
		
		log.info("Initial OData Files, File List:{}", new Object[]{xmlFiles});
		
		// Each pass opens fresh streams, because one pass reads a stream to its end and it cannot
		// be read again.
		for(InputStream is : getInputStreams(xmlFiles)) {
			loadGlobalConfigFromFile(is);
		}
		//initial entities
		initEntities(metamodel);
		//find dao map from bean factory
		initDaoFromBeanFactory();
		//find service map from bean factory
		initServiceFromBeanFactory();
		
		// Runs only after XML entities, metamodel entities, DAO beans and service beans are
		// registered, because parseEntityTypes resolves entityId against entities and default DAOs
		// against operators.
		for(InputStream is : getInputStreams(xmlFiles)) {
			loadGlobalEntityInfosFromFile(is);
		}		
		
		//combine mapping entities
		combineParentEntityTypeInfos();
		
		// Needs the entity type lists from the previous pass (looked up by service id) and the
		// functions map filled by pass one and the service beans.
		for (InputStream is : getInputStreams(xmlFiles)) {
			loadConfigFromFile(is);
		}		
		//combine mapping funcImports
		combineParentFunImportInfos();
		//combine Joined entity infos
		initJoined();
	}
	
	private void initEntities(Metamodel mm) {
		for(EntityType<?> et : mm.getEntities()) {
			if(!entities.containsKey(et.getJavaType().getSimpleName())) {
				Class<?> type = et.getJavaType();
				ComplexType cType = type.getAnnotation(ComplexType.class);
				if(cType != null) {
					continue;
				}
				ClassInfo classInfo = new ClassInfo(type.getSimpleName(), type);
				entities.put(type.getSimpleName(), classInfo);
			}
		}
	}
	
	private void initJoined() {
		
	}
	
	@SuppressWarnings("unchecked")	
	private void initDaoFromBeanFactory() {
		// The key is the @Repository value, or else the DAO's generic entity type name plus "DAO":
		// a bean extending GenericDAO<Order> with no value becomes "OrderDAO". Operators already
		// declared in XML keep their entry.
		Map<String, Object> beans = beansWithAnnotation(Repository.class);
		for(Object o : beans.values()) {
			Repository repos = o.getClass().getAnnotation(Repository.class);
			if(repos != null) {
				String name = repos.value();
				if(StringUtils.isBlank(name)) {
					Class<?> type = getGenericType(o.getClass());
					name = type.getSimpleName() + "DAO";
				}
				if(operators.containsKey(name)) {
					continue;
				}
				operators.put(name, (Class<GenericDAO<?>>)o.getClass());
			}
		}
	}

	private Map<String, Object> beansWithAnnotation(Class<? extends Annotation> annotationType) {
		// Assumes the bean factory is a ListableBeanFactory; any other kind makes this cast throw
		// ClassCastException.
		return ((ListableBeanFactory) beanFactory).getBeansWithAnnotation(annotationType);
	}
	
	/**
	 * Appends the declared fields of every superclass, but not of type itself, into the given
	 * list, walking up until a class has no superclass.
	 */
	private List<Field> getVisibleFields(List<Field> fields, Class<?> type) {
		if(type.getSuperclass() != null) {
			fields.addAll(Arrays.asList(type.getSuperclass().getDeclaredFields()));
			return getVisibleFields(fields, type.getSuperclass());
		}
		return fields;
	}
	
	private void initServiceFromBeanFactory() {
		// The class is first passed through ClassUtil.toPureTypeIfDynaEnhance before its @Service
		// annotation is read. The key is the annotation value, or else that class's simple name,
		// and functions already declared in XML keep their entry.
		Map<String, Object> beans = beansWithAnnotation(Service.class);
		for(Object o : beans.values()) {
			Class<?> type = ClassUtil.toPureTypeIfDynaEnhance(o.getClass());
			Service service = type.getAnnotation(Service.class);
			if(service != null) {
				String name = service.value();
				if(StringUtils.isBlank(name)) {
					name = type.getSimpleName();
				}
				if(functions.containsKey(name)) {
					continue;
				}
				ClassInfo info = new ClassInfo(name, type);
				functions.put(name, info);
			}
		}		
	}
	
	private List<InputStream> getInputStreams(String xmlFiles) {
		// Tokens are not trimmed: "a.xml, b.xml" gives " b.xml" with a leading space. Names
		// resolve relative to this class's package unless they start with "/".
		StringTokenizer tokenizer = new StringTokenizer(xmlFiles, ",;");
		List<InputStream> isList = new ArrayList<InputStream>();
		while(tokenizer.hasMoreTokens()) {
			// A name that resolves to nothing adds null, and building the InputStreamReader on it
			// later throws NullPointerException.
			isList.add(this.getClass().getResourceAsStream(tokenizer.nextToken()));
		} 
		return isList;
	}
	
	/*
	 * load global config, pramaters:file inputStream
	 */
	private void loadGlobalConfigFromFile(InputStream is) {	
		XMLInputFactory2 f = XMLFactoryProvider2.getInstance().newXMLInputFactory2();
		// The reader decodes with the platform default charset.
		XMLEventReader2 reader = f.createXMLEventReader(new InputStreamReader(is));
		// Each sub-parser consumes events up to its block's closing tag, so this loop resumes
		// after that block.
		while(reader.hasNext()) {
			XMLEvent2 event = reader.nextEvent();
			if(isStartElement(event, "entities")) {
				parseClassInfo(reader, entities, "entities");
			} 
			if(isStartElement(event, "functions")) {
				parseClassInfo(reader, functions, "functions");
			} 
			if(isStartElement(event, "operators")) {
				parseOperator(reader, "operators");
			} 
			if(isStartElement(event, "changelogpersistence")) {
				parseChangeLogPersistence(event);
			} 
		}		
	}
	
	/*
	 * load entity mapping
	 */
	private void loadGlobalEntityInfosFromFile(InputStream is) {	
		XMLInputFactory2 f = XMLFactoryProvider2.getInstance().newXMLInputFactory2();
		XMLEventReader2 reader = f.createXMLEventReader(new InputStreamReader(is));
		
		while(reader.hasNext()) {
			XMLEvent2 event = reader.nextEvent();
			if(isStartElement(event, "services")) {
				parseODataServiceEntityTypeInfos(reader);
			}
		}
	}
	
	/*
	 * read services detail config
	 */
	private void loadConfigFromFile(InputStream is) {	
		XMLInputFactory2 f = XMLFactoryProvider2.getInstance().newXMLInputFactory2();
		XMLEventReader2 reader = f.createXMLEventReader(new InputStreamReader(is));
		
		while(reader.hasNext()) {
			XMLEvent2 event = reader.nextEvent();
			if(isStartElement(event, "services")) {
				parseServices(reader);
			}
		}
	}	
	
	/**
	 * Matches the local name only; any namespace prefix is ignored.
	 */
	private boolean isStartElement(XMLEvent2 event, String name) {
		if(event.isStartElement() && event.asStartElement().getName().getLocalPart().equals(name)) {
			return true;
		} 
		return false;
	}
	
	private boolean isEndElement(XMLEvent2 event, String name) {
		if(event.isEndElement() && event.asEndElement().getName().getLocalPart().equals(name)) {
			return true;
		} 
		return false;		
	}
	
	/**
	 * Returns null when the attribute is absent, so callers treat a missing attribute as blank.
	 */
	private String getElementAttrValue(XMLEvent2 event, String name) {
		Attribute2 attr = event.asStartElement().getAttributeByName(name);
		if(attr == null) {
			return null;
		}
		return attr.getValue();
	}
	
	private void parseChangeLogPersistence(XMLEvent2 event) {
		String className = event.asStartElement().getAttributeByName("class").getValue();
		// When toClass yields null no instance is made; the class needs a public no-argument
		// constructor, and creation failures are logged while configuration loading continues.
		Class<?> type = toClass(className);
		if(type != null) {
			try {
				IChangeLogPersistence changeLogPersistece = (IChangeLogPersistence)type.newInstance();
				JPASession.setChangeLogPersistence(changeLogPersistece);
			} catch (InstantiationException e) {
				log.error("create change log persistence instance failed, ", e);
			} catch (IllegalAccessException e) {
				log.error("create change log persistence instance failed, ", e);
			}
		}
	}

	/**
	 * Each start element inside the block is read as one entry with id and class attributes, and
	 * child end tags are skipped. The map is shared by all files, so a repeated id, in the same
	 * file or in another one, throws SystemException P132S340 naming the block.
	 */
	private void parseClassInfo(XMLEventReader2 reader, Map<String, ClassInfo> classInfos, String name) {
		String id, className;
		while(reader.hasNext()) {
			XMLEvent2 event = reader.nextEvent();
			if(event.isStartElement() || event.isEndElement()) {
				if(isEndElement(event, name)) {
					break;
				}
				if(event.isEndElement()) {
					continue;
				}
				id = event.asStartElement().getAttributeByName("id").getValue();
				className = event.asStartElement().getAttributeByName("class").getValue();
				if(classInfos.containsKey(id)) {
					throw new SystemException("P132S340", new Object[]{name});
				}
				ClassInfo classInfo = new ClassInfo(id, toClass(className));
				classInfos.put(id, classInfo);
			}
		}
	}
	
	/**
	 * Reads each start element up to the closing block tag as a DAO class, which must be a
	 * GenericDAO subtype or a RuntimeException is thrown.
	 */
	private void parseOperator(XMLEventReader2 reader, String name) {
		while(reader.hasNext()) {
			XMLEvent2 event = reader.nextEvent();
			if(event.isStartElement() || event.isEndElement()) {
				if(isEndElement(event, name)) {
					break;
				}
				if(event.isEndElement()) {
					continue;
				}
				
				String className = event.asStartElement().getAttributeByName("class").getValue();
				Class<?> type = toClass(className);
				//类型必须继承自GenericDAO，一般公开给SF使用，为了方便开发人员识别,因此加此判断
				if(!GenericDAO.class.isAssignableFrom(type)) {
					throw new RuntimeException("Operator Class Type <" + className + "> error, it must extend com.sap.odataframework.dao.GenericDAO");
				}
				Class<? extends GenericDAO<?>> operatorDao = (Class<? extends GenericDAO<?>>)type;
				Class<?> clazz = getGenericType(type);			
				//id is optional, defaults to the generic type's simple name + "DAO"
				Attribute2 attr = event.asStartElement().getAttributeByName("id");
				String id = clazz.getSimpleName() + "DAO";
				if(attr != null ) {
					id = attr.getValue();
				}				
				// An id seen before is overwritten here, unlike entities and functions, where a
				// repeated id throws.
				operators.put(id, operatorDao);
			}
		}
	}
	
	/**
	 * Finds the entity type a DAO class is declared for. If the first generic interface is a plain
	 * class, the search moves into that interface. If it is parameterized, its first type argument
	 * is returned when that argument is a class, and Object otherwise. GenericDAO itself gives
	 * Object. In all other cases the first type argument of the generic superclass is used:
	 * OrderDAO extends GenericDAO<Order> with no interfaces gives Order.
	 */
	private Class<?> getGenericType(Class<?> type) {
		Type[] genericInterfaces = type.getGenericInterfaces();
		if(genericInterfaces.length > 0 && genericInterfaces[0] instanceof Class) {
			return getGenericType((Class<?>)genericInterfaces[0]);
		} else 
			for(Type oneType : genericInterfaces) {
				ParameterizedType pt = (ParameterizedType)oneType;
				if(pt.getActualTypeArguments()[0] instanceof Class) {
					return (Class<?>)pt.getActualTypeArguments()[0];	
				} else {
					return Object.class;
				}
			}
		if(type == GenericDAO.class) {
			return Object.class;
		}
		ParameterizedType pt = (ParameterizedType)type.getGenericSuperclass();
		return (Class<?>)pt.getActualTypeArguments()[0];
	}
	
	/**
	 * Stops at the closing services tag. Every service found gets its included entity type list,
	 * its excluded set and its parent id stored under its id.
	 */
	private void parseODataServiceEntityTypeInfos(XMLEventReader2 reader) {
		while(reader.hasNext()) {
			XMLEvent2 event = reader.nextEvent();
			if(event.isStartElement() &&
				event.asStartElement().getName().getLocalPart().equals("service")) {
				String id = event.asStartElement().getAttributeByName("id").getValue();
				// extendsLevels gets a key for every parsed service, even one without a parent, so
				// it detects ids repeated across all files (SystemException P132S341).
				if(extendsLevels.containsKey(id)) {
					throw new SystemException("P132S341", new Object[]{id});
				}
				Set<EntityTypeInfo> excludeEntityTypeInfos = new HashSet<EntityTypeInfo>();
				List<EntityTypeInfo> entityTypeInfos = parseEntityTypes(reader, excludeEntityTypeInfos);
				//设置当前ODataService父id
				String parentId = getElementAttrValue(event, "extends");
				// The parent id is null when the service has no extends attribute.
				extendsLevels.put(id, parentId);
				entityTypeInfoMaps.put(id, entityTypeInfos);
				excludeEntityTypeInfoMaps.put(id, excludeEntityTypeInfos);
			}
			if(event.isStartElement() ||
				event.isEndElement()) {
				if(isEndElement(event, "services")) {
					break;
				}
			}
		}
	}
	
	/**
	 * Revisits the same service elements as the previous pass and pairs each one with its stored
	 * entity type list, using the service id.
	 */
	private void parseServices(XMLEventReader2 reader) {
		while(reader.hasNext()) {
			XMLEvent2 event = reader.nextEvent();
			if(event.isStartElement() &&
				event.asStartElement().getName().getLocalPart().equals("service")) {
				String id = event.asStartElement().getAttributeByName("id").getValue();
				String sIsAbstract = getElementAttrValue(event, "abstract");
				// A blank attribute means false; parseBoolean is true only for "true" in any
				// letter case, so "yes" also means false.
				Boolean isAbstract = StringUtils.isBlank(sIsAbstract) ? false : Boolean.parseBoolean(sIsAbstract);
				List<EntityTypeInfo> entityTypeInfos = entityTypeInfoMaps.get(id);
				List<FunImportInfo> funImportInfos = parseFunImports(reader, entityTypeInfos);
				// Complex types are derived from the function imports' classes, so the function
				// imports are parsed first.
				ODataService service = new ODataService(id, entityTypeInfos,
											parseComplexTypes(funImportInfos),
											funImportInfos, 
											finder, 
											beanFactory, this);
				//非abstract的service必须要运行期存在
				if(isAbstract) { 	
					// Abstract services are kept apart, and getODataService never returns them.
					abstractODataServices.put(id, service);
				} else {
					oDataServices.put(id, service);
				}
			}
			if(event.isStartElement() ||
				event.isEndElement()) {
				if(isEndElement(event, "services")) {
					break;
				}
			}
		}
	}	
	
	private List<ComplexTypeInfo> parseComplexTypes(List<FunImportInfo> funImportInfos) {
		return parseComplexTypesFromClass(funImportInfos);
	}
	
	private List<EntityTypeInfo> parseEntityTypes(XMLEventReader2 reader, Set<EntityTypeInfo> excludeEntityInfos) {
		List<EntityTypeInfo> entityInfos = new ArrayList<EntityTypeInfo>();
		while(reader.hasNext()) {
			XMLEvent2 event = reader.nextEvent();
			if(event.isStartElement() || event.isEndElement()) {
				if(isEndElement(event, "entityTypes")) {
					break;
				}
				if(isStartElement(event, "entityTypes")) {
					continue;
				}
				String entityId = getStartValue(event, "entityId");
				String name = getStartValue(event, "name");
				String entitySetName = getStartValue(event, "entitySetName");
				ClassInfo ci = entities.get(entityId);
				if(ci == null) {
					throw new RuntimeException("entityId<" + entityId + "> be not contained.");
				}
				DataService dataService = getDataService(ci.getType());
				// Every referenced entity class must carry @DataService, even when the XML
				// supplies the names.
				if(dataService == null) {
					throw new IllegalArgumentException(ci.getType() + " name and entitySetName required!");
				} 
				
				Boolean insertable = dataService.insertable();
				Boolean updatable = dataService.updatable();
				Boolean deletable = dataService.deletable();
				
				if(StringUtils.isBlank(name)) {
					name = StringUtils.isBlank(dataService.entityName())? ci.getType().getSimpleName() : dataService.entityName();
				}
				if(StringUtils.isBlank(entitySetName)) {
					entitySetName = StringUtils.isBlank(dataService.entitySetName())? ci.getType().getSimpleName() : dataService.entitySetName();
				} 
				//此处要看xml中有木有自己指定的DAO，如果有则看是否为对象的DAO，如果不是，初始化DAO父类配置
				String operatorId = getStartValue(event, "operator");
				// The default DAO is looked up by entity name plus "DAO". An operator attribute
				// replaces it with the class of the bean of that name, and when neither is found
				// the class of the "defaultDAO" bean is used.
				Class<? extends GenericDAO<?>> daoType = operators.get(entities.get(entityId).getType().getSimpleName() + "DAO");
				if(StringUtils.isNotBlank(operatorId)) {
					daoType = (Class<? extends GenericDAO<?>>)beanFactory.getBean(operatorId).getClass();
				}
				if(daoType == null) {
					daoType = (Class<? extends GenericDAO<?>>) beanFactory.getBean("defaultDAO").getClass();
				}
				
				List<PropInfo> props = parseEntityProps(reader, entities.get(entityId));	
				if(props.size() == 0) {
					// With no property elements in the XML, the properties come from the entity
					// class annotations.
					props = getPropInfosFromAnnotation(entities.get(entityId));
				}
				String _insert = getStartValue(event, "insertable");
				String _update = getStartValue(event, "updatable");
				String _delete = getStartValue(event, "deletable");
				// A non-blank XML flag overrides the @DataService value; Boolean.valueOf is true
				// only for "true" in any letter case, so any other text gives false.
				insertable = StringUtils.isBlank(_insert) ? insertable : Boolean.valueOf(_insert);
				updatable = StringUtils.isBlank(_update) ? updatable : Boolean.valueOf(_update);
				deletable = StringUtils.isBlank(_delete) ? deletable : Boolean.valueOf(_delete);
				// Absent inMemory gives false. Absent enableChangeLog defaults to true, while
				// absent enableReadLog defaults to false.
				Boolean inMemory = Boolean.valueOf(getStartValue(event, "inMemory"));
				String _enableChangeLog = getStartValue(event, "enableChangeLog");
				Boolean isEnableChangeLog = StringUtils.isBlank(_enableChangeLog) ? true : Boolean.valueOf(_enableChangeLog);				
				String _enableReadLog = getStartValue(event, "enableReadLog");
				Boolean isEnableReadLog = StringUtils.isBlank(_enableReadLog) ? false : Boolean.valueOf(_enableReadLog);
				EntityTypeInfo eti = new EntityTypeInfo(name, entitySetName, entities.get(entityId),
								daoType, props, insertable, updatable, deletable, inMemory, isEnableChangeLog, isEnableReadLog);
				eti.setOperatorId(operatorId);
				String sExclude = getElementAttrValue(event, "exclude");
				Boolean exclude = StringUtils.isBlank(sExclude) ? false : Boolean.parseBoolean(sExclude);
				//如果不被包含在运行时，则放入备份列表
				if(exclude) {
					// Excluded entity types stay out of the runtime list and are only kept in the
					// set stored for the service.
					excludeEntityInfos.add(eti);
				} else {
					entityInfos.add(eti);
				}
			}
		}		
		return entityInfos;
	}
	
	private DataService getDataService(Class<?> entityClass) {
		return entityClass.getAnnotation(DataService.class);
	}
	
	private List<FunImportInfo> parseFunImports(XMLEventReader2 reader, List<EntityTypeInfo> entityTypeInfos) {
		List<FunImportInfo> funImports = new ArrayList<FunImportInfo>();
		while(reader.hasNext()) {
			XMLEvent2 event = reader.nextEvent();
			if(event.isStartElement() || event.isEndElement()) {
				if(isEndElement(event, "funImports") || isEndElement(event, "service")) {
					break;
				}
				if(isEndElement(event, "funImport") || isStartElement(event, "funImports")) {
					continue;
				}
				if(isStartElement(event, "funImport")) {
					String funId = getStartValue(event, "funId");
					String methodName = getStartValue(event, "method");
					String serviceName = getStartValue(event, "serviceName");
					// funId must name a function from the functions blocks or a @Service bean, or
					// a RuntimeException is thrown.
					if(!functions.containsKey(funId)) {
						throw new RuntimeException("funId<" + funId + "> be not contained.");
					}
					ClassInfo classInfo = functions.get(funId);
					//没有定义方法，就是直接访问类当中得定义的函数
					if(StringUtils.isBlank(methodName)) {
						parseFunImportInfosFromFunClass(funImports, entityTypeInfos, classInfo);
					} else {
						List<ParamInfo> params = parseParamInfos(reader);
						if(params.size() == 0) {
							//no params in the xml, read them from the method's annotations
							params = getParamInfosFromAnnotation(functions.get(funId), methodName);
						} 
						Method serviceMethod = getServiceMethod(classInfo, params, methodName);
						WebMethod webMethod = serviceMethod.getAnnotation(WebMethod.class);							

						// The service name falls back from the XML attribute to WebMethod.name and
						// then to the Java method name.
						if(StringUtils.isBlank(serviceName)) {
							serviceName = StringUtils.isBlank(webMethod.name())?
									serviceMethod.getName() : webMethod.name();
						}

						setParamInfoComponentType(params, serviceMethod);							
						Class<?> entityType = webMethod.entityType(); 
						String entitySetName = getEntitySetName(serviceMethod, entityTypeInfos, entityType);
						FunImportInfo fii = new FunImportInfo(functions.get(funId), serviceMethod, serviceName, 
								entitySetName,
								webMethod.isBindable(),
								webMethod.isSideEffecting(),
								webMethod.ignoreRowAccessControl(),
								params);	
						funImports.add(fii);
					}
				}
			}
		}
		return funImports;
	}

	private void parseFunImportInfosFromFunClass(List<FunImportInfo> funImports,
			List<EntityTypeInfo> entityTypeInfos, ClassInfo classInfo) {
		Class<?> funClass = classInfo.getType();
		// getMethods includes inherited public methods, and its order is not defined, so the order
		// of these imports is not fixed.
		for(Method method : funClass.getMethods()) {
			WebMethod webMethod = method.getAnnotation(WebMethod.class);
			//只有定义了webMethod的才是可以被调用的方法
			if(webMethod != null) {
				List<ParamInfo> params = getParamInfosFromAnnotation(classInfo, method.getName());
				String serviceName = StringUtils.isNotBlank(webMethod.name())? webMethod.name() : method.getName();
				Class<?> entityType = webMethod.entityType(); 
				String entitySetName = getEntitySetName(method, entityTypeInfos, entityType);
				setParamInfoComponentType(params, method);
				FunImportInfo fii = new FunImportInfo(classInfo, method, serviceName, 
						entitySetName,
						webMethod.isBindable(),
						webMethod.isSideEffecting(),
						webMethod.ignoreRowAccessControl(),
						params);	
				funImports.add(fii);				
			}
		}
	}
	
	/*
	 * Without an explicit entityType, the entity set is looked up by the type of the
	 * method's first parameter; an explicit entityType must match a configured entity.
	 */
	private String getEntitySetName(Method serviceMethod, List<EntityTypeInfo> entityTypeInfos, Class<?> entityType) {
		// Types are compared with ==, so a subclass parameter does not match. The first matching
		// entry in list order wins, and excluded entity types are never searched because only the
		// included list is passed in.
		if(entityType == Object.class) {
			Class<?>[] parameterTypes = serviceMethod.getParameterTypes();
			if(parameterTypes.length == 0) {
				return null;
			}
			for(EntityTypeInfo eti : entityTypeInfos) {
				if(eti.getTypeInfo().getType() == parameterTypes[0]) {
					return eti.getEntitySetName();
				}
			}
			return null;
		} 
		for(EntityTypeInfo eti : entityTypeInfos) {
			if(eti.getTypeInfo().getType() == entityType) {
				return eti.getEntitySetName();
			}
		}
		throw new SystemException("P132S342", new Object[]{serviceMethod, entityType});
	}
	
	/**
	 * Every start element before the closing funImport tag becomes one parameter, in document
	 * order.
	 */
	private List<ParamInfo> parseParamInfos(XMLEventReader2 reader) {
		List<ParamInfo> paramInfos = new ArrayList<ParamInfo>();
		while(reader.hasNext()) {
			XMLEvent2 event = reader.nextEvent();
			if(event.isStartElement() || event.isEndElement()) {
				if(event.isEndElement() && 
					event.asEndElement().getName().getLocalPart().equals("funImport")) {
					break;
				}
				if(event.isEndElement()) {
					continue;
				}
				String name = getStartValue(event, "name");
				String serviceName = getStartValue(event, "serviceName");
				paramInfos.add(new ParamInfo(name, serviceName));
			}
		}
		return paramInfos;
	}
	
	/**
	 * Every start element before the closing entityType tag names an entity field; each field is
	 * resolved on the entity class and turned into a PropInfo.
	 */
	private List<PropInfo> parseEntityProps(XMLEventReader2 reader, ClassInfo entityInfo) {
		List<PropInfo> propInfos = new ArrayList<PropInfo>();
		while(reader.hasNext()) {
			XMLEvent2 event = reader.nextEvent();
			if(event.isStartElement() || event.isEndElement()) {
				if(event.isEndElement() && 
					event.asEndElement().getName().getLocalPart().equals("entityType")) {
					break;
				}
				if(event.isEndElement()) {
					continue;
				}
				String name = getStartValue(event, "name");
				String serviceName = getStartValue(event, "serviceName");
				String defValue = getStartValue(event, "defValue");
				String updatable = getStartValue(event, "updatable");
				Field field = getField(entityInfo, name);
				propInfos.add(getPropInfo(field, serviceName, defValue, updatable));
			}
		}		
		return propInfos;
	}
	
	
	/**
	 * Same result as getElementAttrValue: null when the attribute is missing.
	 */
	private String getStartValue(XMLEvent2 event, String name) {
		StartElement2 element = event.asStartElement();
		Attribute2 attr = element.getAttributeByName(name);
		return attr == null ? null : attr.getValue();
	}	
	
	@Override
	public ODataService getODataService(String serviceId) {
		// Returns null for an unknown id and also for an abstract service's id.
		return oDataServices.get(serviceId);
	}

	@Override
	public void setBeanFactory(BeanFactory beanFactory) throws BeansException {
		this.beanFactory = beanFactory;
	}

}
