/*
 * Assembles a flat list of company resources into a folder tree under a synthetic root, then
 * numbers each level for display. toTree seeds a pool keyed by folder name with the root and sends
 * every view through build, which walks up the derived parent chain and creates missing folders;
 * it then calls sortTree. The pool is shared by all build calls of one toTree run, so each folder
 * name maps to a single node.
 */
package com.sap.businessone.model.renew.resource;

import com.sap.businessone.log.Log;
import com.sap.businessone.log.LogFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CompanyResourceUtil {
    private static final Log logger = LogFactory.getLogger(CompanyResourceUtil.class);

    /**
     * Folders in the input list are ignored; folder nodes come only from the names of views and of
     * their parents.
     */
    public static CompanyResource toTree(String absEntry, List<CompanyResource> resources) {
        Map<String, CompanyResource> pool = new HashMap<String, CompanyResource>();

        CompanyResource rootFolder = new CompanyResource();
        rootFolder.setResourceType(B1ResourceType.FOLDER);
        rootFolder.setResourceName(CompanyResource.ROOT_PERM_FOLDER);
        pool.put(rootFolder.getResourceName(), rootFolder);

        for (CompanyResource resource : resources) {
            if (resource.isView()) {
                build(pool, rootFolder, absEntry, resource);
            }
        }

        sortTree(rootFolder);
        return rootFolder;
    }

    /**
     * Recurses from a resource to its parent until a child of the root is reached. Example: view
     * "a.b/V1" joins folder "a.b", then "a.b" joins "a", and "a" is added to the root. New folders
     * take absEntry as package entry, so absEntry must parse as an int.
     */
    public static void build(Map<String, CompanyResource> pool, CompanyResource rootFolder, String absEntry,
            CompanyResource resource) {
        if (resource.isSonOfRootFolder()) {
            // contains uses CompanyResource.equals, so a repeat of the same package entry, type
            // and name is added only once.
            if (!rootFolder.getChildren().contains(resource)) {
                rootFolder.addChild(resource);
            }
        } else {
            String parentFolderName = resource.getParentFolder();
            logger.debug("parent folder name : " + parentFolderName);

            CompanyResource parent = pool.get(parentFolderName);
            if (parent == null) {
                parent = new CompanyResource();
                parent.setPackageEntry(Integer.parseInt(absEntry));
                parent.setResourceName(parentFolderName);
                parent.setResourceType(B1ResourceType.FOLDER);
                // A new folder already holds the resource at this point, so the contains check
                // below skips a second add.
                parent.addChild(resource);
                pool.put(parent.getResourceName(), parent);
            }

            if (!parent.getChildren().contains(resource)) {
                parent.addChild(resource);
            }

            // Recursion continues even when the parent was already in the pool; the contains
            // checks keep repeated links from duplicating children.
            build(pool, rootFolder, absEntry, parent);
        }
    }

    /**
     * Sets sortOrder without reordering the child lists: folders take 1 to n and views n+1 onward,
     * each in list order. Example with two folders and one view: 1, 2 and 3. The root's own
     * sortOrder is not changed.
     */
    public static void sortTree(CompanyResource parentResource) {
        int offset = 0;

        List<CompanyResource> views = new ArrayList<CompanyResource>();
        List<CompanyResource> folders = new ArrayList<CompanyResource>();

        for (CompanyResource child : parentResource.getChildren()) {
            if (child.isView()) {
                views.add(child);
            } else if (child.isFolder()) {
                folders.add(child);
            }
        }

        for (CompanyResource resource : folders) {
            offset++;
            resource.setSortOrder(offset);
            sortTree(resource);
        }

        for (CompanyResource resource : views) {
            offset++;
            resource.setSortOrder(offset);
        }
    }
}
