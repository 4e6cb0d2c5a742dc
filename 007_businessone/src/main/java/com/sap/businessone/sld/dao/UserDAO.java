/*
 * Extends the generic User data access with a query that returns the users matching an account.
 */
package com.sap.businessone.sld.dao;

import com.sap.businessone.sld.model.User;
import com.sap.odataframework.dao.GenericDAO;

import java.util.List;

public interface UserDAO extends GenericDAO<User> {
    List<User> queryUserListByAccount(String account);//return userinfo by account
}
