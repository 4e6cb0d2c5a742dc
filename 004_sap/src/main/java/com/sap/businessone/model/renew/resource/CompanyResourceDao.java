/*
 * Synchronises the menu entries in OCMN and the permission items in CDPM with the views listed in
 * HMM1, for the configured package id or for every package when none is set. HMM1 supplies the
 * wanted resources and CDPM the deployed ones; the two lists are compared by CompanyResource
 * equality, and the differences drive deletes, updates and inserts. Each public update or clean
 * call opens one connection from the DeployContext and turns off auto-commit. It then runs its
 * steps and commits, rolling back on SQLException. Every SQL string goes through
 * NativeQueryTransformer for the source database type.
 */
package com.sap.businessone.model.renew.resource;

import com.sap.businessone.jdbc.JDBCUtil;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.config.ModelLanguage;
import com.sap.businessone.model.renew.context.DeployContext;
import com.sap.businessone.model.renew.util.ContentPackageUtil;
import com.sap.businessone.model.renew.util.NativeQueryTransformer;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * 完成资源相关的操作，包括录入comppdp以及同步菜单和授权资源。<br>
 * 使用native sql实现，SQL中采用占位符（%placeholder%），使用<br>
 * NativeQueryTransformer进行转化
 * 
 * @see NativeQueryTransformer
 */
public class CompanyResourceDao {
    private static final Log logger = LogFactory
	    .getLogger(CompanyResourceDao.class);

    /**
     * Supplies connections, the source database type, the config and the schema name to every
     * method.
     */
    private DeployContext context;
    /**
     * Package id as text. When it is null, the reads apply no DocEntry filter. When it is set, it
     * must parse as an int, or Integer.parseInt throws.
     */
    private String absEntry;
    /**
     * Content package directory, used to look up the descriptions that become permission folder
     * names.
     */
    private String contentPath;

    public CompanyResourceDao(DeployContext context) {
	this.context = context;
	absEntry = context.getConfig().getPackageId();
	// An explicit MODLE_PACKAGE_PATH parameter wins. An absent or empty value falls back to the
	// path derived from the schema name and the package id.
	contentPath = context.getContextParam("MODLE_PACKAGE_PATH",
		String.class);
	if (contentPath == null || "".equalsIgnoreCase(contentPath))
	    contentPath = ContentPackageUtil.getContentPackagePath(
		    context.getSchemaName(), absEntry);
    }

    /**
     * 更新B1端COMPPDP里面的资源数据，包括菜单和权限。
     * 
     * 更新过程中如果有新资源加入，会相应的创建菜单和授权资源；如果有资源从application之中去除，则会相应的删除COMPPDP中对应的数据；
     * 其他content不变的资源，会根据最新的定义更新对应的数据。
     * 
     * @return 是否更新成功
     */
    public boolean updateResourceInB1() {
	Connection conn = null;
	try {
	    conn = context.getSourceConnection();
	    // All three steps share one transaction, so a failure in any of them leaves CDPM, OCMN and
	    // HMM1 as they were before the call.
	    conn.setAutoCommit(false);
	    _updateLegacyPermOption(conn);
	    _upgradePermFolderName(conn);
	    _updateResource(conn);
	    conn.commit();
	} catch (SQLException e) {
	    logger.error(e.getMessage());
	    if (conn != null) {
		try {
		    conn.rollback();
		} catch (SQLException e1) {
		    logger.error(e1.getMessage(), e1);
		}
	    }
	    return false;
	} finally {
	    JDBCUtil.close(conn);
	}

	return true;
    }

    /**
     * 清理B1中该package对应的资源，包括菜单和授权项。
     * 
     * @return 是否清理成功
     */
    public boolean cleanResourceInB1() {
	Connection conn = null;
	try {
	    conn = context.getSourceConnection();
	    conn.setAutoCommit(false);
	    // No base resources are compared here, so every deployed resource of the package is
	    // treated as deprecated and has its permissions, menus and items removed.
	    List<CompanyResource> deployedResources = getDeployedResources(conn);
	    _deleteDeprecatedResources(conn, deployedResources);
	    conn.commit();
	} catch (SQLException e) {
	    logger.error(e.getMessage(), e);
	    if (conn != null) {
		try {
		    conn.rollback();
		} catch (SQLException e1) {
		    logger.error(e1.getMessage(), e1);
		}
	    }
	    return false;
	} finally {
	    JDBCUtil.close(conn);
	}
	return true;
    }

    /**
     * 得到resource对应的资源列表，其中包括所有的基础资源和它们的父文件夹资源
     * 
     * @param conn
     *            表示数据库连接
     * @return 代表资源列表
     * @throws SQLException
     */
    public List<CompanyResource> getBaseResources(Connection conn)
	    throws SQLException {
	String sql;
	// With a package id, only that DocEntry's rows are read. The bound parameter is set further
	// down under the same null test, so the two branches must stay in step.
	if (absEntry != null) {
		sql = NativeQueryTransformer.toNative(
		  "select %DocEntry%, %LineNum%, %ViewType%, %ViewName%, %MenuDesc%, %IAEnable% from HMM1 where %ViewType% in ('Y', 'C') and (%IAEnable%='Y' OR %ViewName% Like '$Query') and %DocEntry%=? ORDER BY %ViewName%",
		  context.getSourceDBType());
	} else {
		sql = NativeQueryTransformer.toNative(
		  "select %DocEntry%, %LineNum%, %ViewType%, %ViewName%, %MenuDesc%, %IAEnable% from HMM1 where %ViewType% in ('Y', 'C') and (%IAEnable%='Y' OR %ViewName% Like '$Query') ORDER BY %ViewName%",
		  context.getSourceDBType());
	} 

	logger.info("execute query: " + sql);
	PreparedStatement ps = null;
	ResultSet rs = null;
	List<CompanyResource> resources = new ArrayList<CompanyResource>();
	// A HashSet keeps a folder shared by several views from being added twice, given
	// CompanyResource's equality. The folders are appended after all views.
	Set<CompanyResource> folders = new HashSet<CompanyResource>();
	try {
	    ps = conn.prepareStatement(sql);
	    if (absEntry != null)
		ps.setInt(1, Integer.parseInt(absEntry));
	    rs = ps.executeQuery();
	    while (rs.next()) {
		CompanyResource resource = new CompanyResource();
		resource.setPackageEntry(rs.getInt(1));
		resource.setLineNum(rs.getInt(2));
		resource.setResourceType(rs.getString(3));
		resource.setResourceName(rs.getString(4));
		resource.setMenuDesc(rs.getString(5));
		resource.setIAEnabled(rs.getString(6));
		resources.add(resource);
		String parentFolder = resource.getParentFolder();
		// Folder keys are built from the row's DocEntry, which shadows the field inside
		// _addParentFolder.
		_addParentFolder(rs.getInt(1), parentFolder, folders);
	    }
	    resources.addAll(folders);
	} finally {
	    JDBCUtil.close(ps, rs);
	}

	return resources;
    }

    /**
     * 添加父文件夹到资源列表，递归添加使用内部方式实现，外界不可调用
     */
    private void _addParentFolder(int absEntry, String parentFolder,
	    Set<CompanyResource> folders) {
	// Recursion stops at DEFAULT_FOLDER, which is itself added as a folder. For example, a view in
	// folder B, whose parent is A directly under DEFAULT_FOLDER, adds B, A and DEFAULT_FOLDER.
	if (parentFolder.equalsIgnoreCase("DEFAULT_FOLDER")) {
	    String key = CompanyResource.generateResourceKey(
		    String.valueOf(absEntry), B1ResourceType.FOLDER,
		    parentFolder);
	    folders.add(CompanyResource.fromKey(key));
	} else {
	    String key = CompanyResource.generateResourceKey(
		    String.valueOf(absEntry), B1ResourceType.FOLDER,
		    parentFolder);
	    CompanyResource folder = CompanyResource.fromKey(key);
	    folders.add(folder);
	    _addParentFolder(absEntry, folder.getParentFolder(), folders);
	}
    }

    /**
     * 得到COMPPDP中该package的资源配置列表
     * 
     * @param conn
     *            表示数据库连接
     * @return 代表资源列表
     * @throws SQLException
     */
    public List<CompanyResource> getDeployedResources(Connection conn)
	    throws SQLException {
	String sql = NativeQueryTransformer
		.toNative(
			"select %ObjectKey% from CDPM where %ObjectType%=1740000001",
			context.getSourceDBType());
	logger.info("execute query: " + sql);
	PreparedStatement ps = null;
	ResultSet rs = null;
	List<CompanyResource> resources = new ArrayList<CompanyResource>();
	try {
	    ps = conn.prepareStatement(sql);
	    rs = ps.executeQuery();
	    while (rs.next()) {
		String key = rs.getString(1);
		// Keys that CompanyResource.fromKey cannot parse come back as null and are skipped.
		CompanyResource resource = CompanyResource.fromKey(key);
		if (resource != null) {
		    // With a package id, keys belonging to other packages are dropped; without one, every
		    // parsed key is kept.
		    if (absEntry != null) {
			if (resource.getPackageEntry() == Integer
				.parseInt(absEntry))
			    resources.add(resource);
		    } else
			resources.add(resource);
		}
	    }
	} finally {
	    JDBCUtil.close(ps, rs);
	}
	return resources;
    }

    /**
     * Deployed resources narrowed to folders; used only to refresh folder names.
     */
    public List<CompanyResource> getPermFolders(Connection conn)
	    throws SQLException {
	List<CompanyResource> deployedResources = getDeployedResources(conn);
	List<CompanyResource> folders = new ArrayList<CompanyResource>();
	for (CompanyResource resource : deployedResources)
	    if (resource.isFolder())
		folders.add(resource);

	return folders;
    }

    private void _updateResource(Connection conn) throws SQLException {
	// get base resources, deployed resources
	List<CompanyResource> baseResources = getBaseResources(conn);
	// List.contains relies on CompanyResource.equals, so each of the three splits below costs base
	// times deployed comparisons.
	List<CompanyResource> deployedResources = getDeployedResources(conn);

	List<CompanyResource> newAddedResources = _populateNewAddedResource(
		baseResources, deployedResources);
	List<CompanyResource> deprecatedResources = _populateDeprecatedResource(
		baseResources, deployedResources);
	List<CompanyResource> intersectionResources = _populateExistedResource(
		baseResources, deployedResources);

	// The order is delete, then update, then add. Any menus the update step creates are therefore
	// counted in the OCMN maximum sort order that _addNewResources reads afterwards.
	_deleteDeprecatedResources(conn, deprecatedResources);
	_updateExistingResource(conn, intersectionResources);
	_addNewResources(conn, newAddedResources);
    }

    private void _deleteDeprecatedResources(Connection conn,
	    List<CompanyResource> resources) throws SQLException {
	// USR3 and UGR1 rows are found by joining CDPM on the object key, so the CDPM rows must still
	// exist at that point; that is why they are deleted last.
	_deleteDynamicUserPermissions(conn, resources);
	_deleteDynamicUserGroupPermissions(conn, resources);
	_deleteMenus(conn, resources);
	_deletePermissionItems(conn, resources);
    }

    /**
     * Delete DynamicUserPermissions
     * 
     * @param conn
     *            表示数据库连接
     * @throws SQLException
     */
    private void _deleteDynamicUserPermissions(Connection conn,
	    List<CompanyResource> resources) throws SQLException {
	// Deletes USR3 rows whose PermId matches the PermId of the CDPM row with the given object key.
	// The CDPM column is converted by toStrCol so the two columns can be compared. The statement
	// is prepared once and re-run for each resource.
	String delDynamicPermSql = NativeQueryTransformer.toNative(
		"delete from USR3 where %PermId% in (select "
			+ NativeQueryTransformer.toStrCol("b", "PermId",
				context.getSourceDBType())
			+ " from USR3 a, CDPM b"
			+ " where a.%PermId% = "
			+ NativeQueryTransformer.toStrCol("b", "PermId",
				context.getSourceDBType())
			+ " and b.%ObjectKey% = ?)", context.getSourceDBType());

	logger.debug(delDynamicPermSql);

	PreparedStatement ps = conn.prepareStatement(delDynamicPermSql);
	for (CompanyResource resource : resources) {
	    ps.setString(1, resource.getResourceKey());
	    ps.executeUpdate();
	}
	ps.close();
    }

    /**
     * Delete DynamicUserGroupPermissions
     * 
     * @param conn
     *            表示数据库连接
     */
    private void _deleteDynamicUserGroupPermissions(Connection conn,
	    List<CompanyResource> resources) {
	// Unlike the user version, SQL errors here are logged and not thrown, so the remaining deletes
	// still run.
	PreparedStatement ps = null;
	try {
	    String delDynamicPermSql = NativeQueryTransformer.toNative(
		    "delete from UGR1 where %PermId% in (select "
			    + NativeQueryTransformer.toStrCol("b", "PermId",
				    context.getSourceDBType())
			    + " from UGR1 a, CDPM b"
			    + " where a.%PermId% = "
			    + NativeQueryTransformer.toStrCol("b", "PermId",
				    context.getSourceDBType())
			    + " and b.%ObjectKey% = ?)", context.getSourceDBType());

	    logger.debug(delDynamicPermSql);

	    ps = conn.prepareStatement(delDynamicPermSql);
	    for (CompanyResource resource : resources) {
		ps.setString(1, resource.getResourceKey());
		ps.executeUpdate();
	    }
	} catch (SQLException e) {
	    logger.error(e.getMessage(), e);
	} finally {
	    JDBCUtil.close(ps);
	}
    }

    private void _deleteMenus(Connection conn, List<CompanyResource> resources)
	    throws SQLException {
	String delMenuSql = NativeQueryTransformer.toNative(
		"delete from OCMN WHERE %ObjectType% = 1740000001 and %ObjectKey% = ?", context.getSourceDBType());

	logger.debug(delMenuSql);
	PreparedStatement ps = conn.prepareStatement(delMenuSql);
	for (CompanyResource resource : resources) {
	    ps.setString(1, resource.getResourceKey());
	    ps.executeUpdate();
	    // Each removed menu also resets the MenuEnable flag of its HMM1 view to N.
	    _setHMM1MenuFlag(conn, resource, false);
	}
	ps.close();
    }

    private void _deletePermissionItems(Connection conn,
	    List<CompanyResource> resources) throws SQLException {
	String delPermSql = NativeQueryTransformer.toNative(
		"delete from CDPM where %ObjectType% = 1740000001 and %ObjectKey% = ?", context.getSourceDBType());
	logger.debug(delPermSql);

	PreparedStatement ps = conn.prepareStatement(delPermSql);
	for (CompanyResource resource : resources) {
	    ps.setString(1, resource.getResourceKey());
	    ps.executeUpdate();
	}
	ps.close();
    }

    private void _addNewResources(Connection conn,
	    List<CompanyResource> newAddedResources) throws SQLException {
	// The new resources are turned into a tree by CompanyResourceUtil.toTree. That tree is walked
	// twice, first for menus and then for permission items.
	CompanyResource rootResource = CompanyResourceUtil.toTree(absEntry,
		newAddedResources);
	// Both roots come from the OCMN row whose MenuUID is 44544. If that row is absent, both read
	// as 0.
	int rootMenuId = _getRootMenuId(conn);
	int rootPermFolder = _getRootPermissonId(conn);

	int permSortOrder = _getMaxSortOrder(conn, "CDPM");
	int menuSortOrder = _getMaxSortOrder(conn, "OCMN");
	// The maximum is taken over all CDPM rows of any object type, so new ids start above every
	// existing one. On an empty table MAX is NULL, read as 0, so the first id is 1.
	int maxExistPermID = _getMaxExistPermID(conn);
	int companyVersion = _getCompanyVersion(conn);

	// The AtomicInteger objects act as mutable counters passed through the recursion, not as
	// thread guards.
	_createMenusInB1(conn, rootMenuId, companyVersion,
		new AtomicInteger(menuSortOrder), rootResource);
	_createPermItemInB1(conn, rootPermFolder, new AtomicInteger(
		maxExistPermID), new AtomicInteger(permSortOrder), rootResource);
    }

    /**
     * 递归添加新的资源，其中本类内部调用
     */
    private void _createMenusInB1(Connection conn, int parentMenuId,
	    int companyVersion, AtomicInteger sortGenerator,
	    CompanyResource parentResource) throws SQLException {
	for (CompanyResource resource : parentResource.getChildren()) {
	    if (resource.isView() && resource.canMenuEnabled()) {
		_createMenu(conn, companyVersion, sortGenerator.incrementAndGet(),
			parentMenuId, resource);
	    } else if (resource.isFolder()) {
		// Folders create no menu and pass the same parentMenuId down, so every view menu lands
		// directly under the root. For example, with an OCMN maximum of 40, the first three menus
		// get sort orders 41, 42 and 43.
		_createMenusInB1(conn, parentMenuId, companyVersion,
			sortGenerator, resource);
	    }
	}
    }

    private void _createMenu(Connection conn, int companyVersion, int id,
	    int parentMenuId, CompanyResource resource) throws SQLException {
	// The parent menu id and object type are formatted into the SQL text, and the remaining values
	// are bound. With no column list, values follow the table's column order.
	String insertOCMN = String.format(
		"insert into OCMN values(?, ?, %s, 'C', 'N', ?,  %d, ?, NULL, ?)", 
		String.valueOf(parentMenuId), Long.valueOf(1740000001L));

	logger.debug(insertOCMN);
	PreparedStatement ps = conn.prepareStatement(insertOCMN);
	// A random UUID without dashes gives a 32-character hex id, bound to both the first and the
	// third column.
	String menuID = UUID.randomUUID().toString().replace("-", "");
	ps.setString(1, menuID);
	ps.setString(2, _getMappedMenuName(companyVersion, resource.getMenuDesc()));
	ps.setString(3, menuID);
	ps.setString(4, resource.getResourceKey());
	ps.setInt(5, id);
	ps.executeUpdate();
	ps.close();
	// Marks the HMM1 view as menu-enabled, mirroring the reset done in _deleteMenus.
	_setHMM1MenuFlag(conn, resource, true);
    }

    private void _createPermItemInB1(Connection conn, int parentFolderId,
	    AtomicInteger permIdGenerator, AtomicInteger sortOrderGenerator,
	    CompanyResource parentResource) throws SQLException {
	String insertCDPM = String.format(
		"insert into CDPM values(?, ?, %d, ?, ?, 1, 'N', 'N', ?)", 
		Long.valueOf(1740000001L));

	logger.debug(insertCDPM);
	PreparedStatement permPS = conn.prepareStatement(insertCDPM);
	// Unlike menus, permission items keep the folder hierarchy, because each folder's id becomes
	// the parent id of its children.
	for (CompanyResource resource : parentResource.getChildren()) {
	    if (resource.isView()) {
		permPS.setInt(1, permIdGenerator.incrementAndGet());
		permPS.setString(2, _getMappedPermName(resource.getMenuDesc()));
		permPS.setString(3, resource.getResourceKey());
		permPS.setInt(4, parentFolderId);
		// The sort base is read but never incremented here, so an item's order is the CDPM maximum
		// plus its own sort order. For example, a base of 100 and a sort order of 3 give 103.
		permPS.setInt(5, sortOrderGenerator.get()
			+ resource.getSortOrder());
		permPS.executeUpdate();
	    } else if (resource.isFolder()) {
		// A folder already in CDPM, found by its key, is reused. The value -1 means it is absent;
		// a new folder row is then inserted with the next perm id, named after the package
		// description.
		int folderId = _getPermFolderId(conn,
			resource.getResourceName());
		if (folderId == -1) {
		    folderId = permIdGenerator.incrementAndGet();
		    String folderDesc = ContentPackageUtil.getPackageDesc(
			    contentPath, resource.getResourceName(),
			    ModelLanguage.DEFAULT);
		    permPS.setInt(1, folderId);
		    permPS.setString(2, folderDesc);
		    permPS.setString(
			    3,
			    CompanyResource.generateResourceKey(absEntry,
				    B1ResourceType.FOLDER,
				    resource.getResourceName()));
		    permPS.setInt(4, parentFolderId);
		    permPS.setInt(5, sortOrderGenerator.get()
			    + resource.getSortOrder());
		    permPS.executeUpdate();
		}
		// Children of this folder are created beneath the folder id just found or inserted.
		_createPermItemInB1(conn, folderId, permIdGenerator,
			sortOrderGenerator, resource);
	    }
	}
    }

    private boolean _updateExistingResource(Connection conn,
	    List<CompanyResource> existedResource) throws SQLException {
	// The menu sort order starts from the current OCMN maximum and is raised once per menu created
	// in this loop.
	int companyVersion = _getCompanyVersion(conn);
	int sortOrder = _getMaxSortOrder(conn, "OCMN");
	int rootMenuId = _getRootMenuId(conn);
	String script = NativeQueryTransformer
		.toNative(
			"UPDATE CDPM SET %Name%=? WHERE %ObjectType%=1740000001 AND %ObjectKey%=?",
			context.getSourceDBType());

	PreparedStatement pst = conn.prepareStatement(script);
	for (CompanyResource resource : existedResource) {
	    // Folders are skipped here; their names are refreshed separately in
	    // _upgradePermFolderName.
	    if (resource.isFolder())
		continue;
	    // A menu-enabled view with an OCMN row only gets its HMM1 flag set. One without a row gets
	    // a new menu under the root. Menus of views that are no longer menu-enabled are left
	    // untouched.
	    if (resource.canMenuEnabled()) {
		if (_isMenuExist(conn, resource)) {
		    _setHMM1MenuFlag(conn, resource, true);
		} else {
		    sortOrder++;
		    _createMenu(conn, companyVersion, sortOrder, rootMenuId,
			    resource);
		}
	    }

	    // Every surviving view's CDPM name is rewritten from the id-to-name mapping.
	    pst.setString(1, _getMappedPermName(resource.getMenuDesc()));
	    pst.setString(2, resource.getResourceKey());
	    pst.executeUpdate();
	}
	pst.close();
	// Returns true in every case; failures surface as SQLException.
	return true;
    }

    private boolean _isMenuExist(Connection conn, CompanyResource resource)
	    throws SQLException {
	String menuCheckScript = NativeQueryTransformer.toNative(
		"SELECT COUNT(1) FROM OCMN WHERE %ObjectType%=1740000001 AND %ObjectKey%=?", context.getSourceDBType());

	logger.debug(menuCheckScript);
	PreparedStatement ps = conn.prepareStatement(menuCheckScript);
	ps.setString(1, resource.getResourceKey());
	ResultSet rs = ps.executeQuery();
	boolean exists = false;
	if (rs.next()) {
	    // A count of one or more means the menu exists.
	    exists = rs.getInt(1) >= 1;
	}
	rs.close();
	ps.close();

	return exists;
    }

    private boolean _setHMM1MenuFlag(Connection conn, CompanyResource resource,
	    boolean isEnabled) throws SQLException {
	String updateHMM1 = NativeQueryTransformer
		.toNative(
			"update HMM1 set %MenuEnable% = ? where %ViewName% = ? AND %DocEntry% = ?", context.getSourceDBType());
	// Matches the HMM1 row by view name and by the resource's package entry; the result is always
	// true.
	PreparedStatement ps = conn.prepareStatement(updateHMM1);
	ps.setString(1, isEnabled ? "Y" : "N");
	ps.setString(2, resource.getResourceName());
	ps.setInt(3, resource.getPackageEntry());
	ps.executeUpdate();
	ps.close();
	return true;
    }

    private List<CompanyResource> _populateNewAddedResource(
	    List<CompanyResource> baseResources,
	    List<CompanyResource> deployedResources) throws SQLException {
	// get new added resources
	List<CompanyResource> newAddedResources = new ArrayList<CompanyResource>();
	// Resources wanted in HMM1 but absent from CDPM.
	for (CompanyResource resource : baseResources)
	    if (!deployedResources.contains(resource))
		newAddedResources.add(resource);
	return newAddedResources;
    }

    private List<CompanyResource> _populateDeprecatedResource(
	    List<CompanyResource> baseResources,
	    List<CompanyResource> deployedResources) {
	// find deprecated resources
	List<CompanyResource> deprecatedResources = new ArrayList<CompanyResource>();
	// Resources in CDPM that HMM1 no longer lists.
	for (CompanyResource resource : deployedResources)
	    if (!baseResources.contains(resource))
		deprecatedResources.add(resource);
	return deprecatedResources;
    }

    private List<CompanyResource> _populateExistedResource(
	    List<CompanyResource> baseResources,
	    List<CompanyResource> deployedResources) {
	// find existed resources
	List<CompanyResource> existedResources = new ArrayList<CompanyResource>();
	// Resources present in both lists, taken in base order.
	for (CompanyResource resource : baseResources)
	    if (deployedResources.contains(resource))
		existedResources.add(resource);
	return existedResources;
    }

    private void _updateLegacyPermOption(Connection conn) throws SQLException {
	// Sets PermOption to 1 on every CDPM row of this object type, across all packages, not only
	// the configured one.
	String updateSql = NativeQueryTransformer.toNative(
		"UPDATE CDPM SET %PermOption%=1 WHERE %ObjectType%=1740000001", context.getSourceDBType());
	logger.debug(updateSql);
	try {
	    PreparedStatement updatePermOption = conn.prepareStatement(updateSql);
	    updatePermOption.executeUpdate();
	    updatePermOption.close();
	} catch (SQLException e) {
	    throw e;
	}
    }

    private void _upgradePermFolderName(Connection conn) throws SQLException {
	// Updates match on ObjectKey alone, with no object type filter.
	String updatePermFolder = NativeQueryTransformer.toNative(
		"UPDATE CDPM SET %Name%=? WHERE %ObjectKey%=?", context.getSourceDBType());
	logger.info(updatePermFolder);
	List<CompanyResource> folders = getPermFolders(conn);
	PreparedStatement ps = conn.prepareStatement(updatePermFolder);
	// Each deployed folder is renamed to its current description from the content package.
	for (CompanyResource resource : folders) {
	    String name = resource.getResourceName();
	    String desc = ContentPackageUtil.getPackageDesc(contentPath, name,
		    ModelLanguage.DEFAULT);
	    ps.setString(1, desc);
	    ps.setString(2, resource.getResourceKey());
	    ps.executeUpdate();
	}
	ps.close();
    }

    private int _getPermFolderId(Connection conn, String folderName)
	    throws SQLException {
	String query = NativeQueryTransformer.toNative(
		"SELECT %PermId% FROM CDPM WHERE %ObjectType%=1740000001 AND %ObjectKey%=?", context.getSourceDBType());

	PreparedStatement ps = conn.prepareStatement(query);
	String resourceKey = CompanyResource.generateResourceKey(absEntry,
		B1ResourceType.FOLDER, folderName);
	ps.setString(1, resourceKey);
	ResultSet rs = ps.executeQuery();

	// The value -1 marks not found and is the sentinel checked in _createPermItemInB1.
	int permId = -1;
	if (rs.next())
	    permId = rs.getInt(1);
	rs.close();
	ps.close();
	return permId;
    }

    private int _getMaxExistPermID(Connection conn) throws SQLException {
	String maxExistPermIDSQL = NativeQueryTransformer.toNative(
		"select MAX(%PermId%) from CDPM", context.getSourceDBType());

	int maxExistPermID = 0;
	PreparedStatement ps = conn.prepareStatement(maxExistPermIDSQL);
	ResultSet rs = ps.executeQuery();
	if (rs.next())
	    maxExistPermID = rs.getInt(1);
	rs.close();
	ps.close();
	return maxExistPermID;
    }

    private int _getCompanyVersion(Connection conn) throws SQLException {
	// Reads the first CINF row. If the table is empty, the version stays 0, which takes the
	// mapping branch in _getMappedMenuName.
	int companyVersion = 0;
	String versionSql = NativeQueryTransformer.toNative("select %Version% from CINF",context.getSourceDBType());
	PreparedStatement ps = conn.prepareStatement(versionSql);
	ResultSet rs = ps.executeQuery();
	if (rs.next()) {
	    companyVersion = rs.getInt(1);
	    logger.info(String.format("version of company db : %s",
		    companyVersion));
	}
	rs.close();
	ps.close();

	return companyVersion;
    }

    private int _getMaxSortOrder(Connection conn, String table)
	    throws SQLException {
	// The table name is concatenated into the SQL; callers pass only CDPM and OCMN. A NULL
	// maximum, meaning no rows of this type, reads as 0.
	String maxSQL = NativeQueryTransformer
		.toNative(
			"SELECT MAX(%SortOrder%) FROM " + table
				+ " WHERE %ObjectType%=1740000001", context.getSourceDBType());
	logger.info(maxSQL);
	PreparedStatement ps = conn.prepareStatement(maxSQL);
	ResultSet rs = ps.executeQuery();
	int maxOrder = 0;
	if (rs.next()) {
	    maxOrder = rs.getInt(1);
	}
	rs.close();
	ps.close();
	return maxOrder;
    }

    /**
     * Maps menu string ids to English names. Both name mappers use it and fall back to the id
     * itself when an id has no entry.
     */
    private static final Map<String, String> MENU_ID_TO_NAME_MAP = new HashMap<String, String>();
    static {
	MENU_ID_TO_NAME_MAP.put("#1430000030#1", "Cost Center Analysis");
	MENU_ID_TO_NAME_MAP.put("#1430000030#5",
		"Cost Account Versus Financial Accounting");
	MENU_ID_TO_NAME_MAP.put("#1430000030#8", "Sales Revenue Analysis");
	MENU_ID_TO_NAME_MAP.put("#1430000030#7", "Sales Opportunity Analysis");
	MENU_ID_TO_NAME_MAP.put("#1430000030#2", "Budget Analysis");

	MENU_ID_TO_NAME_MAP.put("#1430000030#10", "Budget Analysis Query");
	MENU_ID_TO_NAME_MAP.put("#1430000030#11",
		"Cost Accounting Analysis Query");
	MENU_ID_TO_NAME_MAP.put("#1430000030#12",
		"Cost Center Budget VS Actual Query");
	MENU_ID_TO_NAME_MAP.put("#1430000030#13",
		"G/L Account Period Amount Query");
	MENU_ID_TO_NAME_MAP.put("#1430000030#14",
		"G/L Account Period Balance Query");
	MENU_ID_TO_NAME_MAP.put("#1430000030#15", "Tax Report Query");
	MENU_ID_TO_NAME_MAP.put("#1430000030#16", "VAT Report Query");
	MENU_ID_TO_NAME_MAP.put("#1430000030#17",
		"Cost Center Analysis (Compatible)");
	MENU_ID_TO_NAME_MAP
		.put("#1430000030#18", "Budget Analysis (Compatible)");
	MENU_ID_TO_NAME_MAP.put("#1430000030#19",
		"Cost Account Versus Financial Accounting (Compatible)");
	MENU_ID_TO_NAME_MAP.put("#1430000030#21",
		"Sales Revenue Analysis (Compatible)");
	MENU_ID_TO_NAME_MAP.put("#1430000030#22", "Purchase Analysis");
	MENU_ID_TO_NAME_MAP.put("#1430000030#23", "Vendor Payment Aging");
	MENU_ID_TO_NAME_MAP.put("#1430000030#24",
		"Customer Receivables Aging");
	MENU_ID_TO_NAME_MAP.put("#1430000030#25", "Profitability Analysis");
	MENU_ID_TO_NAME_MAP.put("#1430000030#26", "Financial Analysis");
	MENU_ID_TO_NAME_MAP.put("#1430000030#27",
		"Purchase Analysis by Document");
	MENU_ID_TO_NAME_MAP.put("#1430000030#28",
		"Sales Analysis by Document");
	MENU_ID_TO_NAME_MAP.put("#1430000030#29", "Opportunities");
	MENU_ID_TO_NAME_MAP.put("#1430000030#30",
		"Opportunity Win Rate Analysis");
	MENU_ID_TO_NAME_MAP.put("#1430000030#31",
		"Inventory Transaction Documents");
    }

    private String _getMappedMenuName(int companyVersion, String menuStringID) {
	// Versions from 882073 to 889999, and from 890002 upward, keep the raw id; every other version
	// is mapped. For example, version 890001 turns #1430000030#2 into Budget Analysis, while
	// version 890002 returns #1430000030#2 unchanged.
	if ((companyVersion >= 882073 && companyVersion < 890000)
		|| (companyVersion >= 890002))
	    return menuStringID;

	String menuString = MENU_ID_TO_NAME_MAP.get(menuStringID);
	if (menuString == null)
	    menuString = menuStringID;

	return menuString;
    }

    private String _getMappedPermName(String menuStringID) {
	// The same lookup with no version check, so CDPM names are mapped whenever an entry exists.
	String menuString = MENU_ID_TO_NAME_MAP.get(menuStringID);
	if (menuString == null)
	    menuString = menuStringID;

	return menuString;
    }

    private int _getRootMenuId(Connection conn) throws SQLException {
	// The GUID column is read as an int; 0 when no row matches.
	String getGUIDSql = NativeQueryTransformer.toNative(
		"select GUID from OCMN where %MenuUID% = '44544'", context.getSourceDBType());
	logger.debug(getGUIDSql);

	int rootMenuId = 0;

	PreparedStatement ps = conn.prepareStatement(getGUIDSql);
	ResultSet rs = ps.executeQuery();
	if (rs.next())
	    rootMenuId = rs.getInt(1);
	rs.close();
	ps.close();

	return rootMenuId;
    }

    private int _getRootPermissonId(Connection conn) throws SQLException {
	// The permission root is the PermFolder of the same menu row that gives the root menu id.
	String getGUIDSql = NativeQueryTransformer.toNative(
		"select %PermFolder% from OCMN where %MenuUID% = '44544'", context.getSourceDBType());
	logger.debug(getGUIDSql);

	int rootPermFolder = 0;

	PreparedStatement ps = conn.prepareStatement(getGUIDSql);
	ResultSet rs = ps.executeQuery();
	if (rs.next())
	    rootPermFolder = rs.getInt(1);
	rs.close();
	ps.close();

	return rootPermFolder;
    }
}
