package com.dallanex.sso.ws;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dallanex.sso.StandInUrp;
import com.dallanex.sso.UserHolder;
import com.dallanex.sso.org.User;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.ClassRule;
import org.junit.Test;

public class WsClientsTest {

	@ClassRule
	public static final StandInUrp URP = new StandInUrp();

	private static final String ADMIN = "8a8aa656396bd50201396bd66c1c0001";

	private static final String ZHANGSAN = "8a8aa6563b179ca9013b18a935850002";

	/** the names of the entries that an answer lists */
	private static List<Object> names(List<?> entries) {
		List<Object> names = new ArrayList<Object>();
		for (Object entry : entries) {
			// Each entry must be a Map; an entry of any other type throws ClassCastException.
			names.add(((Map<?, ?>) entry).get("name"));
		}
		return names;
	}

	@Test
	public void users() {
		// Lists are compared element by element, so this also checks the order the server answers
		// in.
		assertEquals(Arrays.asList("管理员", "张三"), names(WsUserClient.findAll("8a8aa6563ada3ceb013addcbf7470003")));
		// A DN search at the root finds all three users in the data file.
		assertEquals(3, WsUserClient.findAllByDN("o=dallanex").size());
		assertEquals("admin", WsUserClient.findById(ADMIN).get("loginName"));
		assertEquals(Arrays.asList("张三", "李四"), names(WsUserClient.findByDN("ou=业务部,o=dallanex")));
		assertEquals(Arrays.asList("张三", "李四"), names(WsUserClient.findByRoleId("r3")));
		assertEquals(Arrays.asList("管理员"), names(WsUserClient.findByDepartmentId("d1")));
		assertEquals(Arrays.asList("张三"), names(WsUserClient.findByPositionId("p2")));
		assertEquals(Arrays.asList("张三", "李四"), names(WsUserClient.findByGroupId("g2")));
		// State "0" matches only one user.
		assertEquals(Arrays.asList("李四"), names(WsUserClient.findByState("0")));
		User user = WsUserClient.findByLoginName("zhangsan");
		assertEquals(ZHANGSAN, user.getId());
		assertEquals("业务部", user.getDepartmentName());
		assertEquals(Integer.valueOf(1), user.getGender());
		assertEquals(3, WsUserClient.findAllTest().size());
		// findByIdTest returns Object, so the answer must be cast before it can be read by key.
		assertEquals("admin", ((Map<?, ?>) WsUserClient.findByIdTest(ADMIN)).get("loginName"));
	}

	@Test
	public void roles() {
		assertEquals(3, WsRoleClient.findAll().size());
		assertEquals("系统管理员", WsRoleClient.findById("r1").get("name"));
		assertEquals(Arrays.asList("审核员"), names(WsRoleClient.findByDN("role=业务员,o=dallanex")));
		// findByRoleName returns a list even when one role matches.
		assertEquals("r2", ((Map<?, ?>) WsRoleClient.findByRoleName("业务员").get(0)).get("id"));
		assertEquals(Arrays.asList("业务员", "审核员"), names(WsRoleClient.findByUserId(ZHANGSAN)));
	}

	@Test
	public void departmentsPositionsGroups() {
		assertEquals(3, WsDepartmentClient.findAll().size());
		assertEquals("信息中心", WsDepartmentClient.findById("d1").get("name"));
		assertEquals(Arrays.asList("销售组"), names(WsDepartmentClient.findByDN("ou=业务部,o=dallanex")));
		assertEquals(Arrays.asList("信息中心", "业务部"), names(WsDepartmentClient.findByOrgId("o1")));
		assertEquals(2, WsPositionClient.findAll().size());
		assertEquals("主任", WsPositionClient.findById("p1").get("name"));
		assertEquals(Arrays.asList("业务经理"), names(WsPositionClient.findByDN("ou=业务部,o=dallanex")));
		assertEquals(2, WsGroupClient.findAll().size());
		assertEquals("测试组", WsGroupClient.findById("g2").get("name"));
		assertEquals(Arrays.asList("测试组"), names(WsGroupClient.findByDN("group=项目组,o=dallanex")));
	}

	@Test
	public void permissions() {
		// A page that the data file lets ZHANGSAN open.
		String url = "http://127.0.0.1:8888/hfMngBusi/goodsinf/index.do";
		assertTrue(WsPermissionClient.hasPermission(ZHANGSAN, url));
		assertFalse(WsPermissionClient.hasPermission(ZHANGSAN, "http://localhost:8080/app/index.jsp"));
		// With no user in UserHolder, the one-argument form answers false rather than throwing.
		UserHolder.putUser(null);
		assertFalse(WsPermissionClient.hasPermission(url));
		User user = new User();
		user.setId(ADMIN);
		// A User with only its id set is enough for the check.
		UserHolder.putUser(user);
		assertTrue(WsPermissionClient.hasPermission("http://localhost:8080/app/index.jsp"));
	}
}
