/*
 * Contract that host code calls to read and change organisations, users, roles, functions,
 * privileges and realms, expressed in the shared VO types. Roles hold users and other roles as
 * members, and several lookups follow that nesting when asked to recurse. Orgs form a chain of
 * parents that the bureau lookups walk upward. The tests run this contract through an
 * implementation that forwards each call over HTTP to a service at orup.rpc.url.
 */
package com.melnelor.orup.service;

import com.melnelor.common.security.vo.FunctionVO;
import com.melnelor.common.security.vo.OrgVO;
import com.melnelor.common.security.vo.PrivilegeNodeDTO;
import com.melnelor.common.security.vo.RealmVO;
import com.melnelor.common.security.vo.RoleVO;
import com.melnelor.common.security.vo.UserSecretKeyVO;
import com.melnelor.common.security.vo.UserVO;
import com.melnelor.common.util.tree.TreeNodeVO;

import java.util.Collection;
import java.util.List;

import org.springframework.data.domain.Page;

/**
 * The organisation / user / role / privilege adapter that host applications call.
 */
public interface OrupAdapterService {

    /**
     * In the tests, the role role-approver with both recursive flags true and org 1 gives two
     * users; both type lists are passed as null there.
     */
    List<UserVO> getUsersOfRolesFilterByOrgIds(Collection<String> roleGuids, boolean roleRecursive,
            List<Integer> roleTypes, Collection<Integer> orgIds, boolean orgRecursive, List<Integer> orgTypes);

    /**
     * The tests show that an empty guid adds the role and fills in mutexType 0, a known guid
     * modifies that role, and a guid that matches no role gives null.
     */
    RoleVO save(RoleVO distRole);

    /**
     * Stores the role under the guid it already carries; listRoleById and deleteRole then find it
     * by that guid.
     */
    RoleVO saveRoleDirct(RoleVO distRole);

    void addUsersToOrg(String orgGuid, List<String> userGuids);

    /**
     * The tests expect getOrgansByUserId and listUserOrg to give the same orgs, in the same order.
     */
    List<OrgVO> getOrgsByUserId(int userId);

    void addUserMembersToRole(String targetRoleGuid, String... userMemberGuids);

    /**
     * Members are given by guid, in the same way addUserMembersToRole takes them.
     */
    void deleteMembersFromRole(String roleGuid, String... memberGuids);

    List<RoleVO> listRoleById(List<String> roleIdList);

    OrgVO addOrg(OrgVO org, String parentGuid, String realmGuid);

    UserVO addUser(UserVO userVO, String realmGuid);

    /**
     * pageIndex starts at 1. In the tests, index 2 with size 2 over four matching roles gives the
     * third and fourth role, and the Page reports Spring's zero-based number 1.
     */
    Page<RoleVO> searchRole(Integer roleType, String condition, Integer pageIndex, Integer pageSize,
            Collection<String> realmGuids);

    List<RoleVO> getStationRolesOfRole(String roleGuid);

    List<RoleVO> getSysRolesOfRole(String roleGuid);

    RoleVO getRoleByGuid(String roleGuid);

    List<RoleVO> getStationRoleByBusinessRole(String roleGuid);

    List<UserVO> getUserByBusinessRole(String roleGuid);

    List<UserVO> getUserByBusinessRole(Collection<String> roleGuids);

    List<UserVO> getUsersOfRole(String roleGuid);

    /**
     * Pages the same way as searchRole.
     */
    Page<UserVO> searchUser(Integer state, String condition, int pageIndex, int pageSize,
            Collection<String> realmGuids);

    UserVO getUserById(Integer userId);

    /**
     * In the tests, org id 5 limits the result to that org's users, and no org ids give all of the
     * role's users.
     */
    List<UserVO> listBusinessRoleUserFilterByOrganId(String businessRoleName, List<String> effectRoleIds,
            Integer... organIds);

    List<OrgVO> getUserUnit(Integer type, String loginName);

    List<UserVO> getUsersByOrgId(Integer type, Integer organizationId);

    List<OrgVO> getOrgansByUserId(int userId);

    /**
     * Gives the first element of getUserUnit for the same arguments, or null when the user has no
     * such unit.
     */
    OrgVO getUserFirstUnit(Integer type, String loginName);

    List<OrgVO> listUserOrg(Integer userId);

    List<OrgVO> getOrgsOfRealmByGuid(String realmGuid);

    List<RoleVO> listBusinessRoleByUser(Integer userId, List<String> effectRoleIds);

    List<RoleVO> listRoleByUserId(Integer userId);

    List<RoleVO> listRoleWithBIZRoleByUserId(Integer userId);

    List<RoleVO> listRoleWithBIZRoleByUserId(Integer userId, Collection<String> effectRoleIds);

    List<UserVO> listAllUser();

    List<OrgVO> listAllOrg();

    List<OrgVO> listAllUnit();

    UserVO getUser(String loginName);

    UserVO getUser(Integer userId);

    UserVO getUserByGuid(String guid);

    List<UserVO> listUserByIdList(List<Integer> userIds);

    OrgVO getOrgById(Integer unitId);

    OrgVO getOrg(String guid);

    /**
     * Gives the last org of the chain that getBureauById returns.
     */
    OrgVO getBureau(Integer orgId);

    /**
     * In the tests, org 4 gives itself, then its parent, then Main Bureau.
     */
    List<OrgVO> getBureauById(Integer orgId);

    /**
     * In the tests, type 1 gives the user's bureaus and type 2 the same list as getOrgsByUserId; a
     * type the service does not know, such as 9, gives an empty list.
     */
    List<OrgVO> listOrgByUserId(Integer userId, int type);

    /**
     * The org whose id is set in orup.mainbureau.id, if that org exists; an id that matches no org
     * falls back to Main Bureau.
     */
    OrgVO getMainBureau();

    List<UserVO> getAllUser();

    List<FunctionVO> getFunctionsOfUserByGuid(String userGuid, String appGuid);

    List<FunctionVO> getFunctionsOfUserByGuids(String userGuid, List<String> appGuids);

    List<PrivilegeNodeDTO> getUserPrivilegesOfUserByGuid(String userGuid, String appGuid);

    List<PrivilegeNodeDTO> getUserPrivilegesOfUserByGuids(String userGuid, List<String> appGuids);

    List<PrivilegeNodeDTO> getPrivilegeNodeOfAppByGuid(String appGuid);

    List<FunctionVO> getFunctionsOfAppByGuid(String appGuid);

    /**
     * In the tests, realm-a with an empty id list and mode 1 gives the realm's orgs depth first,
     * each parent before its children.
     */
    List<TreeNodeVO> getExtOrgTree(String realmGuid, Collection orgIdOrOrgGuid, int resultMode);

    /**
     * In the tests this reads back the value that changePwd stored.
     */
    String getLoginPwdOfUserByLoginName(String username);

    String getSignPwdOfUserByLoginName(String username);

    List<OrgVO> listUserUnit(Integer userId);

    List<RealmVO> listManagedRealmsOfUser(String userGuid);

    List<OrgVO> listUnitOfRealmByGuid(String realmGuid);

    List<UserSecretKeyVO> getUserSecretKeysByUserGuid(String userGuid);

    /**
     * Returns true on success in the tests.
     */
    Boolean updateUser(UserVO userVO);

    Boolean updateOrg(OrgVO orgVO);

    List<RealmVO> getAllRealms();

    RoleVO getRoleByName(String roleName);

    RoleVO addRole(RoleVO roleVO);

    void deleteRole(String roleGuid);

    RoleVO modifyRole(RoleVO roleVO);
}
