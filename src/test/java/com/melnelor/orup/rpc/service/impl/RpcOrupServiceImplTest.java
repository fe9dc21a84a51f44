/*
 * Exercises each adapter operation through the RpcOrupServiceImpl bean in a full Spring Boot
 * context built from the example host. Calls go over HTTP to a local server loaded from the seed
 * JSON. The server starts inside @DynamicPropertySource, so its port is known before the context
 * reads orup.rpc.url. All tests share one context and one server, so data one test changes is
 * still there for the next. The assertions compare the names of the returned beans as ordered
 * lists, so they also fix the order in which the service returns them.
 */
package com.melnelor.orup.rpc.service.impl;

import com.melnelor.common.security.vo.OrgVO;
import com.melnelor.common.security.vo.PrivilegeNodeDTO;
import com.melnelor.common.security.vo.RoleVO;
import com.melnelor.common.security.vo.UserVO;
import com.melnelor.common.util.CodeUtil;
import com.melnelor.dcc.security.stub.DccSecurityStub;
import com.melnelor.orup.rpc.example.OrupExample;
import com.sun.net.httpserver.HttpServer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.BeanWrapperImpl;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.data.domain.Page;
import org.springframework.test.context.DynamicPropertyRegistry;
import org.springframework.test.context.DynamicPropertySource;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * The adapter's operations through the bean as the example host joins it, against the stand-in started on the seed. Tests
 * that change data work on roles, users and orgs of their own, or on data no other test reads.
 */
@SpringBootTest(classes = OrupExample.class)
class RpcOrupServiceImplTest {

    /**
     * Set while Spring builds the context, before any test runs, and stopped after the last test.
     */
    static HttpServer stub;

    /**
     * Typed as the concrete class rather than the interface, so tests can call
     * addRoleMembersToRole, changePwd, verifySign, getSignPwdByName, updateMobilephone and
     * getOrgTreeWithUser, none of which OrupAdapterService declares.
     */
    @Autowired
    RpcOrupServiceImpl orup;

    @DynamicPropertySource
    static void startStub(DynamicPropertyRegistry registry) throws Exception {
        // The supplier below reads the real port when the property is resolved, which happens
        // after this line has assigned the server.
        stub = DccSecurityStub.start("stubs/dcc-security-seed.json", 0);
        registry.add("orup.rpc.url", () -> "http://127.0.0.1:" + stub.getAddress().getPort());
    }

    @AfterAll
    static void stopStub() {
        stub.stop(0);
    }

    /**
     * Reads the name property of each bean through a BeanWrapper, so one helper serves lists of
     * roles, users, orgs, functions and privilege nodes. A bean with no readable name property
     * throws.
     */
    static List<Object> names(List<?> beans) {
        return beans.stream().map(b -> new BeanWrapperImpl(b).getPropertyValue("name")).collect(Collectors.toList());
    }

    /**
     * Builds a role that is not yet saved; a null or empty guid marks it as new, and a set guid
     * points at an existing role.
     */
    static RoleVO role(String name, Integer roleType, String guid) {
        RoleVO role = new RoleVO();
        role.setName(name);
        role.setRoleType(roleType);
        role.setGuid(guid);
        return role;
    }

    @Test
    void saveAddsWithoutGuidAndModifiesWithOne() {
        // The empty guid makes save add the role, and the returned role comes back with its guid
        // set and mutexType 0.
        RoleVO added = orup.save(role("Temps", 2, ""));
        assertEquals(0, added.getMutexType());
        added.setName("Temporaries");
        // The guid is now set, so the same call modifies the role instead of adding a new one.
        orup.save(added);
        assertEquals("Temporaries", orup.getRoleByGuid(added.getGuid()).getName());
        // This guid names no role, so save neither adds nor modifies and returns null.
        assertNull(orup.save(role("Ghosts", 2, "role-none")));
        orup.saveRoleDirct(role("Direct", 3, "role-direct"));
        RoleVO other = orup.addRole(role("Others", 1, null));
        other.setRoleType(3);
        orup.modifyRole(other);
        assertEquals(3, orup.getRoleByName("Others").getRoleType());
        // The roles are expected in the order of the guids asked for.
        assertEquals(List.of("Temporaries", "Direct", "Others"),
                names(orup.listRoleById(List.of(added.getGuid(), "role-direct", other.getGuid()))));
        // All three roles are deleted so the seed's roles stay as the other tests expect, and a
        // deleted guid then gives null.
        List.of(added.getGuid(), "role-direct", other.getGuid()).forEach(orup::deleteRole);
        assertNull(orup.getRoleByGuid("role-direct"));
    }

    @Test
    void searchesGiveTheRequestedPage() {
        // A null type and an empty condition match all four roles of realm-a here. Page 2 of size
        // 2 therefore holds the third and fourth of them.
        Page<RoleVO> roles = orup.searchRole(null, "", 2, 2, List.of("realm-a"));
        assertEquals(List.of("Cashiers", "Approvers"), names(roles.getContent()));
        // 4L is needed because getTotalElements returns a long, and an int 4 would not be equal to
        // it.
        assertEquals(List.of(1, 2, 4L), List.of(roles.getNumber(), roles.getSize(), roles.getTotalElements()));
        Page<UserVO> users = orup.searchUser(null, "", 2, 2, List.of("realm-a"));
        assertEquals(List.of("Li Si", "Wang Wu"), names(users.getContent()));
        assertEquals(List.of(1, 2, 4L), List.of(users.getNumber(), users.getSize(), users.getTotalElements()));
    }

    @Test
    void roleMembersAndTheirUsers() {
        // A new role of type 3, so adding and removing members leaves the seed roles that other
        // tests read unchanged.
        String night = orup.addRole(role("Night Shift", 3, null)).getGuid();
        orup.addUserMembersToRole(night, "u-wang", "u-chen");
        orup.addRoleMembersToRole(night, "role-cashier");
        assertEquals(List.of("Cashiers"), names(orup.getStationRolesOfRole(night)));
        // Only the two direct user members come back here.
        assertEquals(List.of("Wang Wu", "Chen Liu"), names(orup.getUsersOfRole(night)));
        orup.deleteMembersFromRole(night, "u-chen");
        assertEquals(List.of("Wang Wu"), names(orup.getUserByBusinessRole(night)));
        // Asking for role-cashier as well adds that role's own user, which the night role alone
        // did not give through its nested member.
        assertEquals(List.of("Li Si", "Wang Wu"), names(orup.getUserByBusinessRole(List.of(night, "role-cashier"))));
        orup.deleteRole(night);
        // Users of Approvers, with recursion, limited to org 1 and the orgs under it.
        assertEquals(List.of("Admin", "Zhang San"), names(orup.getUsersOfRolesFilterByOrgIds(
                List.of("role-approver"), true, null, List.of(1), true, null)));
        assertEquals(List.of("Zhang San", "Li Si"), names(orup.listBusinessRoleUserFilterByOrganId("Approvers", null, 5)));
        // With no org ids the varargs array is empty, and all three of the role's users come back.
        assertEquals(List.of("Admin", "Zhang San", "Li Si"), names(orup.listBusinessRoleUserFilterByOrganId("Approvers", null)));
    }

    @Test
    void rolesInARole() {
        // The roles inside Approvers are split by kind: the station getter gives Clerks and the
        // system getter gives System Admins.
        assertEquals(List.of("Clerks"), names(orup.getStationRolesOfRole("role-approver")));
        assertEquals(List.of("System Admins"), names(orup.getSysRolesOfRole("role-approver")));
        assertEquals(List.of("Cashiers"), names(orup.getStationRoleByBusinessRole("role-auditor")));
    }

    @Test
    void rolesOfAUserThroughRolesInRoles() {
        assertEquals(List.of("Clerks", "Cashiers", "Approvers", "Auditors"), names(orup.listRoleByUserId(3)));
        // Passing effectRoleIds narrows the result, so with only role-auditor only Auditors comes
        // back.
        assertEquals(List.of("Auditors"), names(orup.listBusinessRoleByUser(3, List.of("role-auditor"))));
        // Without effect ids, only Approvers and Auditors of the user's four roles come back.
        assertEquals(List.of("Approvers", "Auditors"), names(orup.listRoleWithBIZRoleByUserId(3)));
        assertEquals(List.of("Approvers"), names(orup.listRoleWithBIZRoleByUserId(3, List.of("role-approver"))));
    }

    @Test
    void users() {
        UserVO user = new UserVO();
        user.setLoginName("zhao");
        user.setName("Zhao Qi");
        // addUser returns the saved user with its guid set. Putting the user in realm-c keeps it
        // out of the realm-a user search, which expects four users.
        UserVO added = orup.addUser(user, "realm-c");
        added.setName("Zhao Ba");
        assertTrue(orup.updateUser(added));
        assertEquals("Zhao Ba", orup.getUserByGuid(added.getGuid()).getName());
        assertTrue(names(orup.listAllUser()).contains("Zhao Ba"));
        // Both calls give the same users in the same order.
        assertEquals(names(orup.listAllUser()), names(orup.getAllUser()));
        assertEquals("li", orup.getUser("li").getLoginName());
        // An unknown login name gives null rather than an exception.
        assertNull(orup.getUser("nobody"));
        assertEquals("Zhang San", orup.getUser(2).getName());
        assertEquals("Zhang San", orup.getUserById(2).getName());
        // Ids 1 and 3 come back in that order; an empty or null id list gives an empty list, not
        // null.
        assertEquals(List.of("Admin", "Li Si"), names(orup.listUserByIdList(List.of(1, 3))));
        assertEquals(List.of(), orup.listUserByIdList(List.of()));
        assertEquals(List.of(), orup.listUserByIdList(null));
        // Org 1 gives no users for type 1 but two users for type 2.
        assertEquals(List.of(), orup.getUsersByOrgId(1, 1));
        assertEquals(List.of("Admin", "Zhang San"), names(orup.getUsersByOrgId(2, 1)));
    }

    @Test
    void orgs() {
        OrgVO west = new OrgVO();
        west.setName("West Bureau");
        west.setOrgType(1);
        // The return value is ignored, because addOrg fills the guid and id into the object passed
        // in, and west's guid and id are read below.
        orup.addOrg(west, null, "realm-c");
        OrgVO ops = new OrgVO();
        ops.setName("West Ops");
        ops.setOrgType(2);
        // The parent is given by guid, and the service sets ops.parentId to west's id.
        orup.addOrg(ops, west.getGuid(), "realm-c");
        assertEquals(west.getId(), ops.getParentId());
        ops.setName("West Operations");
        assertTrue(orup.updateOrg(ops));
        orup.addUsersToOrg(ops.getGuid(), List.of("u-chen"));
        assertEquals(List.of("Chen Liu"), names(orup.getUsersByOrgId(1, ops.getId())));
        assertEquals("West Operations", orup.getOrg(ops.getGuid()).getName());
        assertEquals("West Bureau", orup.getOrgById(west.getId()).getName());
        assertTrue(names(orup.listAllOrg()).containsAll(List.of("Office", "West Operations")));
        // Only bureaus are listed, from all realms, with the new West Bureau last.
        assertEquals(List.of("Main Bureau", "North Bureau", "East Bureau", "West Bureau"), names(orup.listAllUnit()));
        // Within the realm, the parent comes before its child.
        assertEquals(List.of("West Bureau", "West Operations"), names(orup.getOrgsOfRealmByGuid("realm-c")));
        assertEquals(List.of("East Bureau"), names(orup.listUnitOfRealmByGuid("realm-b")));
    }

    @Test
    void orgsOfAUser() {
        assertEquals(List.of("Development", "North Sales"), names(orup.getOrgsByUserId(2)));
        assertEquals(List.of("Development", "North Sales"), names(orup.getOrgansByUserId(2)));
        assertEquals(List.of("Development", "North Sales"), names(orup.listUserOrg(2)));
        // getUserUnit takes a type and a login name, listUserUnit a user id; both give the same
        // two bureaus for this user.
        assertEquals(List.of("Main Bureau", "North Bureau"), names(orup.getUserUnit(1, "zhang")));
        assertEquals("Main Bureau", orup.getUserFirstUnit(1, "zhang").getName());
        assertEquals(List.of("Main Bureau", "North Bureau"), names(orup.listUserUnit(2)));
    }

    @Test
    void bureausWalkUpFromAnOrg() {
        assertEquals("Main Bureau", orup.getBureau(4).getName());
        // Org 4 first, then its parent, then the bureau above it; getBureau in the line before
        // gives the last of these.
        assertEquals(List.of("Development", "Technology", "Main Bureau"), names(orup.getBureauById(4)));
        assertEquals("Main Bureau", orup.getMainBureau().getName());
    }

    @Test
    void listOrgByUserIdByType() {
        assertEquals(List.of("Main Bureau", "North Bureau"), names(orup.listOrgByUserId(2, 1)));
        assertEquals(List.of("Development", "North Sales"), names(orup.listOrgByUserId(2, 2)));
        // Type 3 gives a third set of orgs for the same user, different from both the bureaus and
        // the direct orgs.
        assertEquals(List.of("Technology", "North Bureau"), names(orup.listOrgByUserId(2, 3)));
    }

    @Test
    void userOrgBranches() {
        assertEquals(List.of("North Bureau"), names(orup.listOrgByUserId(3, 3)));
        // For user 1, type 3 gives Office.
        assertEquals(List.of("Office"), names(orup.listOrgByUserId(1, 3)));
        // A type outside 1 to 3 gives an empty list.
        assertEquals(List.of(), orup.listOrgByUserId(2, 9));
        // This user has no type 1 unit, so the first unit is null.
        assertNull(orup.getUserFirstUnit(1, "wang"));
        // User 4 belongs to no org and gets an empty list, not null.
        assertEquals(List.of(), orup.getOrgsByUserId(4));
    }

    @Test
    void passwords() {
        UserVO li = orup.getUser("li");
        // Type 0 changes the login password after the old one matches, and the answer 修改成功! means
        // "changed successfully". Only li's passwords change, so the refusal test on zhang still
        // sees the seed values.
        assertEquals("修改成功!", orup.changePwd("li123", "li456", 0, li));
        assertEquals("li456", orup.getLoginPwdOfUserByLoginName("li"));
        // Type 1 changes the sign password instead.
        assertEquals("修改成功!", orup.changePwd("sign-li", "sign-li2", 1, li));
        assertEquals("sign-li2", orup.getSignPwdOfUserByLoginName("li"));
        // getSignPwdByName gives the sign password in the form CodeUtil.aes256 produces, AES-256
        // encrypted and Base64 encoded, so the two strings must be equal.
        assertEquals(CodeUtil.aes256("sign-li2"), orup.getSignPwdByName("li"));
        // verifySign takes that encoded form and answers 正确, meaning "correct".
        assertEquals("正确", orup.verifySign("li", CodeUtil.aes256("sign-li2")));
    }

    @Test
    void wrongOldValuesAndUnknownUsersAreRefused() {
        // A wrong old password gives 原始密码不对!, meaning "the original password is wrong".
        assertEquals("原始密码不对!", orup.changePwd("wrong", "x", 0, orup.getUser("zhang")));
        // A user with no guid gives 修改失败!, meaning "change failed".
        assertEquals("修改失败!", orup.changePwd("zhang123", "x", 0, new UserVO()));
        // This value is refused with 错误, meaning "wrong".
        assertEquals("错误", orup.verifySign("zhang", "sign-zhang"));
        // A wrong old number gives 原始手机号有误!, and the stored number stays as it was, as the next
        // line checks.
        assertEquals("原始手机号有误!", orup.updateMobilephone("000", "13900000002", 2));
        assertEquals("13800000002", orup.getUserById(2).getMobilephone());
    }

    @Test
    void updateMobilephone() {
        // The old number matches user 1's stored number, so the change goes through.
        assertEquals("修改成功!", orup.updateMobilephone("13800000001", "13900000001", 1));
        assertEquals("13900000001", orup.getUserById(1).getMobilephone());
    }

    @Test
    void orgTrees() {
        // Gives nested maps rooted at the given org guid, and in this call users appear as nodes
        // as well as orgs.
        List<Map<String, Object>> tree = orup.getOrgTreeWithUser(null, List.of("org-main"), 2);
        assertEquals(List.of("Main Bureau"), tree.stream().map(n -> n.get("name")).collect(Collectors.toList()));
        // The children come out of the map as Object, so they are cast to a list of maps without a
        // check.
        List<Map<String, Object>> children = (List<Map<String, Object>>) tree.get(0).get("children");
        assertEquals(List.of("Office", "Technology"), children.stream().map(n -> n.get("name")).collect(Collectors.toList()));
        Map<String, Object> admin = ((List<Map<String, Object>>) children.get(0).get("children")).get(0);
        // A user node carries treeNodeType 2 and the user's login name in extStr.
        assertEquals(List.of("Admin", 2, "admin"), List.of(admin.get("name"), admin.get("treeNodeType"), admin.get("extStr")));
        // Unlike the nested tree, this gives a flat list in depth-first order.
        assertEquals(List.of("Main Bureau", "Office", "Technology", "Development", "North Bureau", "North Sales"),
                names(orup.getExtOrgTree("realm-a", List.of(), 1)));
    }

    @Test
    void functionsAndPrivileges() {
        assertEquals(List.of("Approve"), names(orup.getFunctionsOfUserByGuid("u-zhang", "app-oa")));
        // The plural form joins the results for both apps, in the order of the app guids.
        assertEquals(List.of("Approve", "Staff"), names(orup.getFunctionsOfUserByGuids("u-zhang", List.of("app-oa", "app-hr"))));
        assertEquals(List.of("Home", "Approve", "Audit"), names(orup.getUserPrivilegesOfUserByGuid("u-li", "app-oa")));
        assertEquals(List.of("Approve", "Staff"), names(orup.getUserPrivilegesOfUserByGuids("u-zhang", List.of("app-oa", "app-hr"))));
        // Checks that the id, guid, internal type, sort number and remark survive the mapping into
        // PrivilegeNodeDTO, not just the name.
        PrivilegeNodeDTO home = orup.getPrivilegeNodeOfAppByGuid("app-oa").get(0);
        assertEquals(List.of(1, "f-oa-home", 1, 1, "start page"),
                List.of(home.getId(), home.getGuid(), home.getInternalType(), home.getSortNo(), home.getRemark()));
        assertEquals(List.of("Staff", "Salary"), names(orup.getFunctionsOfAppByGuid("app-hr")));
    }

    @Test
    void realmsAndKeys() {
        assertEquals(List.of("Realm A", "Realm B"), names(orup.getAllRealms()));
        assertEquals(List.of("Realm A"), names(orup.listManagedRealmsOfUser("u-admin")));
        // Only the first of the user's secret keys is checked.
        assertEquals("k-3f9a1c", orup.getUserSecretKeysByUserGuid("u-admin").get(0).getSecretKey());
    }
}
