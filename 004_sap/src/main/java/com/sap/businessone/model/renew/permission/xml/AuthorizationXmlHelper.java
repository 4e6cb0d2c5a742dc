/*
 * Turns an authorization XML document into permissions grouped by user, and writes service results
 * back out as XML. parse unmarshals the text into an AuthorizationControl, then _parse walks each
 * User node, resolves its id through the user provider and builds one ModelPermission per Model
 * child. The schema name given to the constructor does two jobs: it scopes the user lookups and is
 * stamped on every permission as the company name. User ids that the provider cannot resolve are
 * skipped, so their permissions are dropped.
 */
package com.sap.businessone.model.renew.permission.xml;

import com.sap.b1.common.utils.XmlMarshaller;
import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;
import com.sap.businessone.model.renew.connection.ConnectionProvider;
import com.sap.businessone.model.renew.exception.ModelException;
import com.sap.businessone.model.renew.permission.B1UserProvider;
import com.sap.businessone.model.renew.permission.ModelPermission;
import com.sap.businessone.model.renew.permission.ModelUserInfo;
import com.sap.businessone.model.renew.permission.PermissionType;
import com.sap.businessone.model.renew.permission.impl.UserProviderImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class AuthorizationXmlHelper {
    private static final Log logger = LogFactory.getLogger(AuthorizationXmlHelper.class);
    private static final String MODULE_SEPARATOR = "/";
    private B1UserProvider userProvider;
    private String schemaName;
    /**
     * The provider is built once here, so every parse call resolves users against the same
     * connection and schema.
     */
    public AuthorizationXmlHelper(ConnectionProvider cp, String schemaName) {
        userProvider = new UserProviderImpl(cp, schemaName);
        this.schemaName = schemaName;
    }

    public Map<ModelUserInfo, List<ModelPermission>> parse(String xml) throws ModelException {
        XmlMarshaller<AuthorizationControl> marshaller = new XmlMarshaller<AuthorizationControl>(AuthorizationControl.class);
        AuthorizationControl control = null;
        try {
            control = marshaller.unmarshall(xml);
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
            throw new ModelException(e);
        }
        return _parse(schemaName, control);
    }

    private Map<ModelUserInfo, List<ModelPermission>> _parse(String companyName, AuthorizationControl control) {
        // Reached only when unmarshalling yields no object; callers then get null rather than an
        // empty map.
        if (control == null) {
            return null;
        }
        Map<ModelUserInfo, List<ModelPermission>> permissions = new HashMap<ModelUserInfo, List<ModelPermission>>();
        List<UserNode> userNodes = control.getUsers();
        for (UserNode userNode : userNodes) {
            int userId = userNode.getUserId();
            ModelUserInfo user = userProvider.getUserById(userId);
            // A user id with no match yields null, and the whole User node is skipped along with
            // its models.
            if (user != null) {
                List<ModelNode> modelNodes = userNode.getModels();
                List<ModelPermission> userPermission = new ArrayList<ModelPermission>();
                for (ModelNode model : modelNodes) {
                    ModelPermission perm = new ModelPermission();
                    int permissionCode = model.getPermissionCode();
                    PermissionType type = PermissionType.valueOf(permissionCode);
                    perm.setPermission(type);
                    perm.setCompanyName(companyName);
                    perm.setUserInfo(user);
                    String name = model.getName();
                    // The separator is a plain slash, so split treats it literally: "Sales/Orders"
                    // gives module "Sales" and view "Orders", while "Orders" gives one token, a
                    // null module and view "Orders".
                    String[] tokens = name.split(MODULE_SEPARATOR);
                    if (tokens.length == 1) { // no module prefix
                        perm.setModuleName(null);
                        perm.setViewName(name);
                    } else if (tokens.length == 2) {
                        perm.setModuleName(tokens[0]); // module name
                        perm.setViewName(tokens[1]); // view name
                    }
                    userPermission.add(perm);
                }
                // Keyed by the resolved user object; if two User nodes resolve to equal keys, the
                // later list replaces the earlier one.
                permissions.put(user, userPermission);
            }
        }
        return permissions;
    }
    
    /**
     * Static, so it uses no instance state; the output is encoded as UTF-8, and any marshalling
     * exception propagates unchanged.
     */
    public static String marshallResponse(ServiceResult result) throws Exception {
        XmlMarshaller<ServiceResult> marshaller = new XmlMarshaller<ServiceResult>(ServiceResult.class);
        marshaller.setEncoding("UTF-8");
        return marshaller.marshall(result);
    }
}
