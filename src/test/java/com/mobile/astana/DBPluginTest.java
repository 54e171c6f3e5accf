/*
 * Runs DBPlugin's actions under Robolectric and checks the exact JSON that each one replies with.
 * setUp starts a fresh MainActivity for each test and takes the plug-in that Cordova built. Most
 * tests first call openDb, then insert a small fixed set of rows straight through the static
 * DBAdapter.db. Each action goes through call, which returns the first result that the plug-in
 * sends. Every cell comes back as a JSON string, numbers included, so an assertion depends on both
 * the column order and the row order.
 */
package com.mobile.astana;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.PluginResult;
import org.apache.cordova.engine.SystemWebView;
import org.json.JSONArray;
import org.json.JSONException;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Calls DBPlugin as the web app does: through the plug-in that Cordova created from config.xml
 * when MainActivity started, on the database that openDb copied from the assets.
 */
@RunWith(RobolectricTestRunner.class)
public class DBPluginTest {
	/**
	 * Set again in setUp before every test, so no test sees another test's plug-in object.
	 */
	DBPlugin plugin;

	/** Keeps the first result, as Cordova delivers only that one to the web app. */
	static class Reply extends CallbackContext {
		PluginResult result;

		Reply() {
			// The web view argument is null, but this class overrides sendPluginResult, so results
			// stay here and are not passed on.
			super("test", null);
		}

		@Override
		public void sendPluginResult(PluginResult pluginResult) {
			// A later result sent for the same call is dropped, so tests see only what the web app
			// would receive.
			if (result == null) result = pluginResult;
		}
	}

	@Before
	public void setUp() {
		// Robolectric's setup() runs the activity through its start-up steps, so Cordova has
		// loaded its plug-ins before the lookup below.
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		SystemWebView view = activity.findViewById(100);
		plugin = (DBPlugin) view.getCordovaWebView().getPluginManager().getPlugin("DBPlugin");
	}

	/**
	 * The tests depend on the plug-in sending its reply before execute returns. If it did not,
	 * result would still be null and callers would fail when they read it.
	 */
	PluginResult call(String action, String arg) throws JSONException {
		Reply reply = new Reply();
		JSONArray args = new JSONArray();
		// A null arg gives an empty argument array, for actions that need no argument.
		if (arg != null) args.put(arg);
		assertTrue(plugin.execute(action, args, reply));
		return reply.result;
	}

	/** Asserts the reply's JSON, written with ' for ". */
	void expect(String json, String action, String arg) throws JSONException {
		// For example, "''" becomes "\"\"", the JSON of an empty string, and "'Shops'" becomes the
		// quoted string Shops.
		assertEquals(json.replace('\'', '"'), call(action, arg).getMessage());
	}

	void openWithRows() throws JSONException {
		expect("''", "openDb", null);
		// Organizations columns run id, name, tel, description, address, workHours, email, LonLat,
		// category, vip. Organizations 1, 2 and 4 are in category 5 and only Cafe has vip set.
		// Category 7 is a child of category 5, and menu 3 is a child of menu 1.
		String[] rows = {
			"Organizations values (1,'Bank','t1','Money','a1','9-18','e1','1,2',5,0),"
				+ "(2,'Cafe','t2','кофе','a2','8-22','e2','3,4',5,1),(3,'АПТЕКА','t3',null,'a3','24h','e3','5,6',6,0),"
				+ "(4,'Atlas','t4','Maps','a4','9-17','e4','7,8',5,0)",
			"OrganizationsCategories values (5,'Shops',0,'Retail'),(6,'Health',0,null),(7,'Food',5,'Eat')",
			"MenuCategories values (1,'Eat','orgs',5,0),(2,'Care','orgs',6,0),(3,'Sub','orgs',7,1)",
			"trainSchedule values (1,'T1','08:30:00','09:00:00','daily'),(2,'T2','10:15:00','10:45:00','mon')",
			"busSchedule values (1,'R1','S1','07:00:00','07:30:00','100','daily'),(2,'R2','S2','12:00:00','12:20:00','150','sat')",
			"Banks values (1,'B1','ba1','bt1'),(2,'B2','ba2','bt2')",
			"BanksBranches values (1,1,'r1','rt1','1,1'),(2,1,'r2','rt2','2,2'),(3,2,'r3','rt3','3,3')",
			"BanksTerminals values (1,1,'m1','1,1'),(2,1,'m2','2,2'),(3,2,'m3','3,3')",
			"BanksProductstypes values (1,1,'Cards','c'),(2,1,'Loans','l'),(3,2,'Cards','c')",
			"BanksProducts values (1,1,1,'Gold','g'),(2,1,1,'Silver','s'),(3,1,2,'Home','h')" };
		// The rows go straight into the database the plug-in reads, so its queries see them.
		for (String row : rows) DBAdapter.db.execSQL("insert into " + row);
	}

	@Test
	public void getMenuCategories() throws JSONException {
		openWithRows();
		// Menu 3 has parentMenu 1, so it is left out when the argument is 0.
		expect("[{'id':'1','name':'Eat','itemsType':'orgs','categoryID':'5','parentMenu':'0'},"
				+ "{'id':'2','name':'Care','itemsType':'orgs','categoryID':'6','parentMenu':'0'}]", "getMenuCategories", "0");
	}

	@Test
	public void getOrganizationsByCategoryPutsVipFirstThenSortsByName() throws JSONException {
		openWithRows();
		// Cafe comes first because vip is 1. Atlas and Bank follow in name order, and organization
		// 3 is left out because it is in category 6.
		expect("[{'id':'2','name':'Cafe','address':'a2','tel':'t2','vip':'1','LonLat':'3,4'},"
				+ "{'id':'4','name':'Atlas','address':'a4','tel':'t4','vip':'0','LonLat':'7,8'},"
				+ "{'id':'1','name':'Bank','address':'a1','tel':'t1','vip':'0','LonLat':'1,2'}]", "getOrganizationsByCategory", "5");
	}

	@Test
	public void getOrganizationById() throws JSONException {
		openWithRows();
		expect("{'id':'1','name':'Bank','tel':'t1','description':'Money','address':'a1','workHours':'9-18','email':'e1','LonLat':'1,2'}",
				"getOrganizationById", "1");
	}

	@Test
	public void getOrgCategories() throws JSONException {
		openWithRows();
		// Food is left out because its parent is 5, and the others come back in name order.
		expect("[{'id':'6','name':'Health'},{'id':'5','name':'Shops'}]", "getOrgCategories", "0");
	}

	@Test
	public void getOrgCategoryName() throws JSONException {
		openWithRows();
		expect("'Shops'", "getOrgCategoryName", "5");
	}

	@Test
	public void getCompanyType() throws JSONException {
		openWithRows();
		// Organization 1 is in category 5, and category 5's type is Retail.
		expect("'Retail'", "getCompanyType", "1");
	}

	@Test
	public void getTrainSchedules() throws JSONException {
		openWithRows();
		// Seconds are cut off, so 08:30:00 becomes 08:30.
		expect("[{'id':'1','trainNo':'T1','arrivalTime':'08:30','departureTime':'09:00','plyingDays':'daily'},"
				+ "{'id':'2','trainNo':'T2','arrivalTime':'10:15','departureTime':'10:45','plyingDays':'mon'}]", "getTrainSchedules", null);
	}

	@Test
	public void getBusShedules() throws JSONException {
		openWithRows();
		expect("[{'id':'1','route':'R1','stationName':'S1','arrivalTime':'07:00','departureTime':'07:30','price':'100','plyingDays':'daily'},"
				+ "{'id':'2','route':'R2','stationName':'S2','arrivalTime':'12:00','departureTime':'12:20','price':'150','plyingDays':'sat'}]",
				"getBusShedules", null);
	}

	@Test
	public void getOrganizationsByKeyword() throws JSONException {
		openWithRows();
		// Only Latin letters match here. АПТЕКА begins with a Cyrillic letter and so does not
		// match a.
		expect("[{'id':'1','name':'Bank','address':'a1','tel':'t1','LonLat':'1,2'},"
				+ "{'id':'2','name':'Cafe','address':'a2','tel':'t2','LonLat':'3,4'},{'id':'4','name':'Atlas','address':'a4','tel':'t4','LonLat':'7,8'}]", "getOrganizationsByKeyword", "a");
	}

	@Test
	public void getBanks() throws JSONException {
		openWithRows();
		expect("[{'id':'1','name':'B1','address':'ba1','tel':'bt1'},{'id':'2','name':'B2','address':'ba2','tel':'bt2'}]", "getBanks", null);
	}

	@Test
	public void getBanksBranchesTerminalsAndProductsTypes() throws JSONException {
		openWithRows();
		expect("[{'id':'1','bankId':'1','address':'r1','tel':'rt1','lonLat':'1,1'},"
				+ "{'id':'2','bankId':'1','address':'r2','tel':'rt2','lonLat':'2,2'}]", "getBanksBranches", "1");
		expect("[{'id':'1','bankId':'1','address':'m1','lonLat':'1,1'},{'id':'2','bankId':'1','address':'m2','lonLat':'2,2'}]",
				"getBanksTerminals", "1");
		expect("[{'id':'1','name':'Cards','description':'c'},{'id':'2','name':'Loans','description':'l'}]", "getBanksProductsTypes", "1");
	}

	@Test
	public void getBanksProducts() throws JSONException {
		openWithRows();
		// Product 3 has type 2, so it is left out.
		expect("[{'id':'1','bankId':'1','type':'1','name':'Gold','description':'g'},"
				+ "{'id':'2','bankId':'1','type':'1','name':'Silver','description':'s'}]", "getBanksProducts", "{\"bankId\":\"1\",\"type\":\"1\"}");
	}

	@Test
	public void unknownActionIsNotHandled() throws JSONException {
		assertFalse(plugin.execute("dropDb", new JSONArray(), new Reply()));
	}

	@Test
	public void adapterFindsParentCategoryAndCloses() throws JSONException {
		openWithRows();
		// Organization 1's category 5 comes back as a string.
		assertEquals("5", plugin.dba.getOrgParentCategoryId("1"));
		plugin.dba.close();
		// Once the database is closed, the reply is an empty array and no error is thrown.
		expect("[]", "getBanks", null);
	}

	@Test
	public void queryRules() throws JSONException {
		openWithRows();
		// An empty argument gives the same result as 0.
		expect("[{'id':'6','name':'Health'},{'id':'5','name':'Shops'}]", "getOrgCategories", "");
		// Case is ignored for Cyrillic letters too.
		expect("[{'id':'3','name':'АПТЕКА','address':'a3','tel':'t3','LonLat':'5,6'}]", "getOrganizationsByKeyword", "аптека");
		// Matches Cafe through its description, кофе, so the search reaches descriptions as well
		// as names.
		expect("[{'id':'2','name':'Cafe','address':'a2','tel':'t2','LonLat':'3,4'}]", "getOrganizationsByKeyword", "КОФЕ");
		// Category 6 has a null type, which comes back as an empty string.
		expect("''", "getCompanyType", "3");
		// After a second openDb the inserted banks are gone, so it gives a fresh database rather
		// than keeping the open one.
		expect("''", "openDb", null);
		expect("[]", "getBanks", null);
	}

	@Test
	public void errorPaths() throws JSONException {
		expect("[]", "getBanks", null); // before openDb
		openWithRows();
		// A missing id gives an empty object, but a missing category name gives a null-typed
		// result.
		expect("{}", "getOrganizationById", "99");
		assertEquals(PluginResult.MESSAGE_TYPE_NULL, call("getOrgCategoryName", "99").getMessageType());
		// A time that is not in HH:MM:SS form empties the whole reply, so even the two valid
		// trains are dropped.
		DBAdapter.db.execSQL("insert into trainSchedule values (3,'T3','8:30','09:00','sun')");
		expect("[]", "getTrainSchedules", null);
		// Without a type key, the JSONException comes out of execute itself and no reply is sent.
		assertThrows(JSONException.class, () -> call("getBanksProducts", "{\"bankId\":\"1\"}"));
	}
}
