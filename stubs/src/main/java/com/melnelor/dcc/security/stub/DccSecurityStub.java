// Stands in for the DCC security server (not to be had here): an in-memory directory loaded from a JSON
// seed file, serving AccountPubService and AuthorizationPubService over Spring's HTTP invoker protocol.
package com.melnelor.dcc.security.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.melnelor.dcc.security.api.TreeNodeDTO;
import com.melnelor.dcc.security.api.account.AccountPubService;
import com.melnelor.dcc.security.api.account.OrgDTO;
import com.melnelor.dcc.security.api.account.PwdChangeDTO;
import com.melnelor.dcc.security.api.account.UserDTO;
import com.melnelor.dcc.security.api.account.UserSecretKey;
import com.melnelor.dcc.security.api.authorization.AuthorizationPubService;
import com.melnelor.dcc.security.api.authorization.FunctionDTO;
import com.melnelor.dcc.security.api.authorization.RealmDTO;
import com.melnelor.dcc.security.api.authorization.RoleDTO;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import lombok.Data;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageImpl;
import org.springframework.data.domain.PageRequest;
import org.springframework.remoting.httpinvoker.SimpleHttpInvokerServiceExporter;

public class DccSecurityStub implements AccountPubService, AuthorizationPubService {

    /**
     * The seed file's shape; it stays the live directory that the calls read and change.
     */
    @Data
    public static class Seed {
        private List<RealmDTO> realms;
        private Map<String, List<String>> realmManagers;
        private List<OrgDTO> orgs;
        private Integer mainBureauId;
        private List<UserDTO> users;
        private Map<String, List<Integer>> userOrgs;
        private Map<String, String> loginPwds;
        private Map<String, String> signPwds;
        private List<RoleDTO> roles;
        private Map<String, List<String>> roleMembers;
        private Map<String, List<FunctionDTO>> appFunctions;
        private Map<String, List<String>> roleFunctions;
        private List<UserSecretKey> secretKeys;
    }

    private final Seed d;

    public DccSecurityStub(Seed seed) {
        this.d = seed;
    }

    /**
     * Arguments: the seed file, and the port (8090 when not given).
     */
    public static void main(String[] args) throws IOException {
        HttpServer server = start(args[0], args.length > 1 ? Integer.parseInt(args[1]) : 8090);
        System.out.println("DCC security stand-in listening on http://127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Exports both services on 127.0.0.1; port 0 takes a free one.
     */
    public static HttpServer start(String seedFile, int port) throws IOException {
        DccSecurityStub stub = new DccSecurityStub(new ObjectMapper().readValue(new File(seedFile), Seed.class));
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        for (Class<?> api : new Class<?>[]{AccountPubService.class, AuthorizationPubService.class}) {
            SimpleHttpInvokerServiceExporter exporter = new SimpleHttpInvokerServiceExporter();
            exporter.setService(stub);
            exporter.setServiceInterface(api);
            exporter.afterPropertiesSet();
            server.createContext("/" + api.getSimpleName(), exporter);
        }
        server.start();
        return server;
    }

    private static <T> List<T> filter(Collection<T> list, Predicate<T> keep) {
        return list.stream().filter(keep).collect(Collectors.toList());
    }

    private static <T> T one(Collection<T> list, Predicate<T> keep) {
        return list.stream().filter(keep).findFirst().orElse(null);
    }

    private static <T> boolean replace(List<T> list, T entry, Predicate<T> same) {
        int i = list.indexOf(one(list, same));
        if (i >= 0) {
            list.set(i, entry);
        }
        return i >= 0;
    }

    private static Integer nextId(Stream<Integer> ids) {
        return ids.max(Integer::compare).orElse(0) + 1;
    }

    private static String guidOr(String guid) {
        return guid == null || guid.isEmpty() ? UUID.randomUUID().toString() : guid;
    }

    /**
     * Null values keep all. Hosts may pass immutable lists, which refuse contains(null).
     */
    private static boolean in(Collection<?> values, Object value) {
        return values == null || value != null && values.contains(value);
    }

    private static boolean matches(String condition, Collection<String> realmGuids, String realmGuid, String... texts) {
        return (realmGuids == null || realmGuids.isEmpty() || in(realmGuids, realmGuid))
                && (condition == null || Stream.of(texts).anyMatch(t -> t != null && t.contains(condition)));
    }

    /**
     * pageIndex is 1-based.
     */
    private static <T> Page<T> page(List<T> all, int pageIndex, int pageSize) {
        int from = Math.min((pageIndex - 1) * pageSize, all.size());
        List<T> slice = new ArrayList<>(all.subList(from, Math.min(from + pageSize, all.size())));
        return new PageImpl<>(slice, PageRequest.of(pageIndex - 1, pageSize), all.size());
    }

    private static boolean isBureau(OrgDTO org) {
        return Integer.valueOf(1).equals(org.getOrgType());
    }

    private List<OrgDTO> orgsOf(UserDTO user) {
        return user == null ? new ArrayList<>() : getOrgs(d.userOrgs.getOrDefault(user.getGuid(), new ArrayList<>()));
    }

    /**
     * The nearest bureau (self or ancestor) of each org, once each.
     */
    private List<OrgDTO> bureausOf(List<OrgDTO> orgs) {
        List<OrgDTO> result = new ArrayList<>();
        for (OrgDTO org : orgs) {
            OrgDTO bureau = one(getBureau(org.getId()), DccSecurityStub::isBureau);
            if (bureau != null && !result.contains(bureau)) {
                result.add(bureau);
            }
        }
        return result;
    }

    private boolean within(OrgDTO org, Collection<Integer> orgIds) {
        return getBureau(org.getId()).stream().anyMatch(o -> orgIds.contains(o.getId()));
    }

    @Override
    public void addUsersToOrg(String orgGuid, List<String> userGuids) {
        Integer orgId = getOrg(orgGuid).getId();
        for (String userGuid : userGuids) {
            List<Integer> orgIds = d.userOrgs.computeIfAbsent(userGuid, k -> new ArrayList<>());
            if (!orgIds.contains(orgId)) {
                orgIds.add(orgId);
            }
        }
    }

    @Override
    public List<OrgDTO> getUserOrg(Integer userId) {
        return orgsOf(getUser(userId));
    }

    @Override
    public List<OrgDTO> getOrgsByUserId(Integer userId) {
        return orgsOf(getUser(userId));
    }

    @Override
    public OrgDTO addOrg(OrgDTO org, String parentGuid, String realmGuid) {
        org.setId(nextId(d.orgs.stream().map(OrgDTO::getId)));
        org.setGuid(guidOr(org.getGuid()));
        org.setParentId(parentGuid == null ? null : getOrg(parentGuid).getId());
        org.setRealmGuid(realmGuid);
        d.orgs.add(org);
        return org;
    }

    @Override
    public UserDTO addUser(UserDTO user, String realmGuid) {
        user.setId(nextId(d.users.stream().map(UserDTO::getId)));
        user.setGuid(guidOr(user.getGuid()));
        user.setRealmGuid(realmGuid);
        d.users.add(user);
        return user;
    }

    @Override
    public Page<UserDTO> searchUser(int pageIndex, int pageSize, Integer state, String condition, Collection<String> realmGuids) {
        return page(filter(d.users, u -> (state == null || state.equals(u.getState()))
                && matches(condition, realmGuids, u.getRealmGuid(), u.getName(), u.getLoginName())), pageIndex, pageSize);
    }

    @Override
    public UserDTO getUser(Integer userId) {
        return one(d.users, u -> u.getId().equals(userId));
    }

    @Override
    public UserDTO getUserByLoginName(String loginName) {
        return one(d.users, u -> u.getLoginName().trim().equals(loginName));
    }

    @Override
    public UserDTO getUserByGuid(String guid) {
        return one(d.users, u -> u.getGuid().equals(guid));
    }

    @Override
    public List<UserDTO> getUsers(List<Integer> userIds) {
        return filter(d.users, u -> userIds.contains(u.getId()));
    }

    @Override
    public List<UserDTO> getAllUsers() {
        return d.users;
    }

    @Override
    public List<OrgDTO> getUserUnit(Integer type, String loginName) {
        List<OrgDTO> orgs = orgsOf(getUserByLoginName(loginName));
        return Integer.valueOf(1).equals(type) ? bureausOf(orgs) : orgs;
    }

    @Override
    public List<OrgDTO> getUserUnits(Integer userId) {
        return bureausOf(orgsOf(getUser(userId)));
    }

    @Override
    public List<UserDTO> getUsersByOrgId(Integer type, Integer orgId) {
        return filter(d.users, u -> orgsOf(u).stream().anyMatch(o -> Integer.valueOf(1).equals(type)
                ? o.getId().equals(orgId) : within(o, List.of(orgId))));
    }

    @Override
    public List<OrgDTO> getAllOrgs() {
        return d.orgs;
    }

    @Override
    public List<OrgDTO> getAllBureau() {
        return filter(d.orgs, DccSecurityStub::isBureau);
    }

    @Override
    public OrgDTO getOrg(Integer orgId) {
        return one(d.orgs, o -> o.getId().equals(orgId));
    }

    @Override
    public OrgDTO getOrg(String guid) {
        return one(d.orgs, o -> o.getGuid().equals(guid));
    }

    @Override
    public List<OrgDTO> getOrgs(List<Integer> orgIds) {
        return filter(d.orgs, o -> orgIds.contains(o.getId()));
    }

    /**
     * The org followed by its ancestors, upward.
     */
    @Override
    public List<OrgDTO> getBureau(Integer orgId) {
        List<OrgDTO> result = new ArrayList<>();
        for (OrgDTO org = getOrg(orgId); org != null && !result.contains(org); org = getOrg(org.getParentId())) {
            result.add(org);
        }
        return result;
    }

    @Override
    public OrgDTO getMainBureau() {
        return getOrg(d.mainBureauId);
    }

    @Override
    public List<OrgDTO> listUnitOfRealmByGuid(String realmGuid) {
        return filter(d.orgs, o -> isBureau(o) && o.getRealmGuid().equals(realmGuid));
    }

    @Override
    public Boolean updateUser(UserDTO user) {
        return replace(d.users, user, u -> u.getId().equals(user.getId()));
    }

    @Override
    public Boolean updateOrg(OrgDTO org, String parentGuid) {
        return replace(d.orgs, org, o -> o.getId().equals(org.getId()));
    }

    /**
     * Changes the login password when a new one is given, else the sign password.
     */
    @Override
    public Boolean changePwd(PwdChangeDTO change) {
        if (getUserByGuid(change.getUserGuid()) == null) {
            return false;
        }
        boolean login = change.getNewLoginPwd() != null;
        Map<String, String> pwds = login ? d.loginPwds : d.signPwds;
        String newPwd = login ? change.getNewLoginPwd() : change.getNewSignPwd();
        if (!Objects.equals(login ? change.getOldLoginPwd() : change.getOldSignPwd(), pwds.get(change.getUserGuid()))) {
            throw new IllegalArgumentException("原密码不正确");
        }
        if (!newPwd.equals(login ? change.getConfirmLoginPwd() : change.getConfirmSignPwd())) {
            throw new IllegalArgumentException("新密码与确认密码不一致");
        }
        pwds.put(change.getUserGuid(), newPwd);
        return true;
    }

    private String pwdOf(Map<String, String> pwds, String loginName) {
        UserDTO user = getUserByLoginName(loginName);
        return user == null ? null : pwds.get(user.getGuid());
    }

    @Override
    public String getLoginPwdOfUserByLoginName(String loginName) {
        return pwdOf(d.loginPwds, loginName);
    }

    @Override
    public String getSignPwdOfUserByLoginName(String loginName) {
        return pwdOf(d.signPwds, loginName);
    }

    /**
     * Each starting org (empty: the realm's top orgs) and its descendants, parents first; resultMode 2
     * adds each org's users below it.
     */
    @Override
    public List<TreeNodeDTO> getExtOrgTree(String realmGuid, Collection orgIdOrOrgGuid, Integer resultMode) {
        List<OrgDTO> starts = orgIdOrOrgGuid == null || orgIdOrOrgGuid.isEmpty()
                ? filter(d.orgs, o -> o.getParentId() == null && o.getRealmGuid().equals(realmGuid))
                : filter(d.orgs, o -> orgIdOrOrgGuid.contains(o.getId()) || orgIdOrOrgGuid.contains(o.getGuid()));
        List<TreeNodeDTO> nodes = new ArrayList<>();
        starts.forEach(o -> addTree(nodes, o, null, resultMode));
        return nodes;
    }

    private void addTree(List<TreeNodeDTO> nodes, OrgDTO org, OrgDTO parent, Integer resultMode) {
        nodes.add(node(org.getId(), org.getGuid(), org.getName(), parent, 1, org.getOrgType(), null));
        if (Integer.valueOf(2).equals(resultMode)) {
            getUsersByOrgId(1, org.getId()).forEach(u ->
                    nodes.add(node(u.getId(), u.getGuid(), u.getName(), org, 2, null, u.getLoginName())));
        }
        filter(d.orgs, o -> org.getId().equals(o.getParentId())).forEach(o -> addTree(nodes, o, org, resultMode));
    }

    private static TreeNodeDTO node(Integer id, String guid, String name, OrgDTO parent, Integer treeNodeType,
                                    Integer objectType, String extStr) {
        TreeNodeDTO node = new TreeNodeDTO();
        node.setId(id);
        node.setGuid(guid);
        node.setName(name);
        node.setParentGuid(parent == null ? null : parent.getGuid());
        node.setParentId(parent == null ? null : parent.getId());
        node.setTreeNodeType(treeNodeType);
        node.setObjectType(objectType);
        node.setExtStr(extStr);
        return node;
    }

    @Override
    public List<UserSecretKey> getUserSecretKeysByUserGuid(String userGuid) {
        return filter(d.secretKeys, k -> k.getUserGuid().equals(userGuid));
    }

    @Override
    public List<RealmDTO> getAllRealms() {
        return d.realms;
    }

    @Override
    public RoleDTO addRole(RoleDTO role) {
        role.setGuid(guidOr(role.getGuid()));
        d.roles.add(role);
        return role;
    }

    @Override
    public RoleDTO modifyRole(RoleDTO role) {
        return replace(d.roles, role, r -> r.getGuid().equals(role.getGuid())) ? role : null;
    }

    @Override
    public void deleteRole(String roleGuid) {
        d.roles.removeIf(r -> r.getGuid().equals(roleGuid));
        d.roleMembers.remove(roleGuid);
        d.roleMembers.values().forEach(members -> members.remove(roleGuid));
    }

    @Override
    public RoleDTO getRoleByGuid(String roleGuid) {
        return one(d.roles, r -> r.getGuid().equals(roleGuid));
    }

    @Override
    public RoleDTO getRoleByName(String roleName) {
        return one(d.roles, r -> r.getName().equals(roleName));
    }

    @Override
    public List<RoleDTO> getRolesByGuids(List<String> roleGuids) {
        return filter(d.roles, r -> roleGuids.contains(r.getGuid()));
    }

    @Override
    public Page<RoleDTO> searchRole(Integer pageIndex, Integer pageSize, Integer roleType, String condition,
                                    Collection<String> realmGuids) {
        return page(filter(d.roles, r -> (roleType == null || roleType.equals(r.getRoleType()))
                && matches(condition, realmGuids, r.getRealmGuid(), r.getName())), pageIndex, pageSize);
    }

    /**
     * A member is a user or a role by whose table its guid is in, so memberType is not kept.
     */
    @Override
    public void addMembersToRole(String roleGuid, int memberType, List<String> memberGuids) {
        List<String> members = d.roleMembers.computeIfAbsent(roleGuid, k -> new ArrayList<>());
        memberGuids.stream().filter(m -> !members.contains(m)).forEach(members::add);
    }

    @Override
    public void deleteMembersFromRole(String roleGuid, List<String> memberGuids) {
        d.roleMembers.getOrDefault(roleGuid, new ArrayList<>()).removeAll(memberGuids);
    }

    /**
     * Adds to found the roles inside the role guid or, upward, the roles holding the member guid;
     * transitively when recursive.
     */
    private void collect(String guid, boolean upward, boolean recursive, Set<String> found) {
        List<String> direct = upward ? filter(d.roleMembers.keySet(), r -> d.roleMembers.get(r).contains(guid))
                : filter(d.roleMembers.getOrDefault(guid, new ArrayList<>()), m -> getRoleByGuid(m) != null);
        for (String role : direct) {
            if (found.add(role) && recursive) {
                collect(role, upward, true, found);
            }
        }
    }

    private List<RoleDTO> roles(Set<String> guids, Collection<String> effectRoleIds, List<Integer> roleTypes) {
        return filter(d.roles, r -> guids.contains(r.getGuid()) && in(effectRoleIds, r.getGuid())
                && in(roleTypes, r.getRoleType()));
    }

    private List<UserDTO> usersOf(Collection<String> roleGuids, boolean recursive, List<Integer> roleTypes,
                                  Collection<String> effectRoleIds) {
        Set<String> guids = new LinkedHashSet<>(roleGuids);
        if (recursive) {
            roleGuids.forEach(g -> collect(g, false, true, guids));
        }
        Set<String> members = new HashSet<>();
        roles(guids, effectRoleIds, roleTypes).forEach(r -> members.addAll(d.roleMembers.getOrDefault(r.getGuid(), List.of())));
        return filter(d.users, u -> members.contains(u.getGuid()));
    }

    /**
     * Keeps users in one of orgIds (or, when recursive, in a descendant), counting only orgs of orgTypes.
     */
    private List<UserDTO> inOrgs(List<UserDTO> users, Collection<Integer> orgIds, boolean recursive, List<Integer> orgTypes) {
        return orgIds == null ? users : filter(users, u -> orgsOf(u).stream().anyMatch(o ->
                in(orgTypes, o.getOrgType()) && (recursive ? within(o, orgIds) : orgIds.contains(o.getId()))));
    }

    @Override
    public List<RoleDTO> getRolesOfRoleByGuid(String roleGuid, Collection<String> effectRoleIds, boolean recursive,
                                              List<Integer> roleTypes) {
        Set<String> found = new LinkedHashSet<>();
        collect(roleGuid, false, recursive, found);
        return roles(found, effectRoleIds, roleTypes);
    }

    @Override
    public List<RoleDTO> getRolesOfMemberById(int memberType, Integer memberId, Collection<String> effectRoleIds,
                                              Collection<String> realmGuids, boolean recursive, List<Integer> roleTypes) {
        Set<String> found = new LinkedHashSet<>();
        UserDTO user = getUser(memberId);
        if (user != null) {
            collect(user.getGuid(), true, recursive, found);
        }
        return roles(found, effectRoleIds, roleTypes);
    }

    @Override
    public List<UserDTO> getUsersOfRoleByGuids(Collection<String> roleGuids, boolean recursive, List<Integer> roleTypes) {
        return usersOf(roleGuids, recursive, roleTypes, null);
    }

    @Override
    public List<UserDTO> getUsersOfRolesFilterByOrgIds(Collection<String> roleGuids, boolean roleRecursive,
            List<Integer> roleTypes, Collection<Integer> orgIds, boolean orgRecursive, List<Integer> orgTypes) {
        return inOrgs(usersOf(roleGuids, roleRecursive, roleTypes, null), orgIds, orgRecursive, orgTypes);
    }

    @Override
    public List<UserDTO> getUsersOfRoleByNameAndOrgByIds(String roleName, List<String> effectRoleIds, boolean recursive,
                                                         List<Integer> orgIds, List<Integer> orgTypes) {
        RoleDTO role = getRoleByName(roleName);
        return role == null ? new ArrayList<>()
                : inOrgs(usersOf(List.of(role.getGuid()), recursive, null, effectRoleIds), orgIds, recursive, orgTypes);
    }

    @Override
    public List<OrgDTO> getOrgsOfRealmByGuid(String realmGuid) {
        return filter(d.orgs, o -> o.getRealmGuid().equals(realmGuid));
    }

    /**
     * The app's functions granted to any role the user holds, directly or through roles in roles.
     */
    @Override
    public List<FunctionDTO> getFunctionsOfUserByGuid(String userGuid, String appGuid) {
        Set<String> roles = new LinkedHashSet<>();
        collect(userGuid, true, true, roles);
        Set<String> granted = new HashSet<>();
        roles.forEach(r -> granted.addAll(d.roleFunctions.getOrDefault(r, List.of())));
        return filter(getFunctionsOfAppByGuid(appGuid), f -> granted.contains(f.getGuid()));
    }

    @Override
    public List<FunctionDTO> getFunctionsOfAppByGuid(String appGuid) {
        return d.appFunctions.getOrDefault(appGuid, new ArrayList<>());
    }

    @Override
    public List<RealmDTO> listManagedRealmsOfUser(String userGuid) {
        return filter(d.realms, r -> d.realmManagers.getOrDefault(r.getGuid(), List.of()).contains(userGuid));
    }
}
