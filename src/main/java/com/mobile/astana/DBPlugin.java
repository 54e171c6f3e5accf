/*
 * Exposes the DBAdapter queries to Cordova's JavaScript side. execute maps each action name to a
 * private method, which reads its arguments from args, calls the matching adapter query and sends
 * the result through the callback. The action "openDb" must run first, because it builds the
 * adapter, which recopies the database from the assets, and opens it. Each private method catches
 * any exception and answers with success and an empty JSON value, so the JavaScript side gets no
 * error callback from them.
 */
package com.mobile.astana;

import android.util.Log;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DBPlugin extends CordovaPlugin {
	/**
	 * Replaced by every openDb call. A query action before the first openDb throws inside its
	 * method and is answered with an empty result.
	 */
	DBAdapter dba = null;

	@Override
	public boolean execute (String action, JSONArray args, CallbackContext callbackContext) throws JSONException {
		// Each branch runs on the thread Cordova calls execute on. The exception is
		// getOrganizationById, which is posted to the activity's UI thread and answered after
		// execute has returned.
		if (action.equals("getMenuCategories")) {
			String parentMenu = args.getString(0);
			getMenuCategories(parentMenu, callbackContext);
		} else if (action.equals("openDb")) {
			// Each openDb call deletes and recopies the database file inside the DBAdapter
			// constructor, then open() stores a new handle in the shared static field.
			dba = new DBAdapter(cordova.getActivity().getApplicationContext());
			dba.open();
			callbackContext.success("");
		} else if (action.equals("getOrganizationsByCategory")) {
			String category = args.getString(0);
			getOrganizations(category, callbackContext);
		} else if (action.equals("getOrganizationById")) {
			final String id = args.getString(0);
			final CallbackContext context = callbackContext;
			cordova.getActivity().runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getOrganizationById(id, context);
					context.success();
				} // run
			});
		} else if (action.equals("getOrgCategories")) {
			String parentId = args.getString(0);
			getOrgCategories(parentId, callbackContext);
		} else  if (action.equals("getTrainSchedules")) {
			getTrainSchedules(callbackContext);
		} else  if (action.equals("getBusShedules")) {
			getBusShedules(callbackContext);
		} else  if (action.equals("getOrganizationsByKeyword")) {
			String keyword = args.getString(0);
			getOrganizationsByKeyword(keyword, callbackContext);
		} else if (action.equals("getBanks")) {
			getBanks(callbackContext);
		} else {
			if (action.equals("getBanksBranches")) {
				String bankId = args.getString(0);
				getBanksBranches(bankId, callbackContext);
			} else {
				if (action.equals("getBanksTerminals")) {
					String bankId = args.getString(0);
					getBanksTerminals(bankId, callbackContext);
				} else {
					if (action.equals("getBanksProductsTypes")) {
						String bankId = args.getString(0);
						getBanksProductsTypes(bankId, callbackContext);
					} else {
						if (action.equals("getBanksProducts")) {
							// This action takes a single string argument that holds a JSON object,
							// such as {"bankId":"3","type":"2"}. Malformed JSON or a missing key
							// makes execute throw JSONException back to Cordova.
							JSONObject obj = new JSONObject(args.getString(0));
							String bankId = obj.getString("bankId");
							String type = obj.getString("type");
							getBanksProducts(bankId, type, callbackContext);
						} else {
							if (action.equals("getCompanyType")) {
								String id = args.getString(0);
								getCompanyType(id, callbackContext);
							} else if(action.equals("getOrgCategoryName")) {
								String id = args.getString(0);
								getOrgCategoryName(id, callbackContext);
							} else {
								// Returning false tells Cordova the action is unknown; true means
								// a branch has taken the request.
								return false;
							}
						}
					}
				}
			}
		}
		return true;
	}

	/**
	 * The normal result is a string. Any exception, such as dba still being null, is answered with
	 * an empty JSON array instead, and getCompanyType below does the same.
	 */
	private void getOrgCategoryName(String id, CallbackContext context) {
		Log.i("PLUGIN", "getOrgCategoryName execute");

		try {
			String rslt = dba.getOrgCategoryName(id);
			context.success(rslt);
		} catch (Exception e) {
			context.success(new JSONArray());
		}
	}

	private void getCompanyType(String id, CallbackContext context) {
		try {
			String rslt = dba.getCompanyType(id);
			context.success(rslt);
		} catch (Exception e) {
			context.success(new JSONArray());
		}
	}

	private void getBanksProducts(String bankId, String type, CallbackContext context) {
		try {
			JSONArray rslt = dba.getBanksProducts(bankId, type);
			context.success(rslt);
		} catch (Exception e) {
			context.success(new JSONArray());
		}
	}

	private void getBanksProductsTypes(String bankId, CallbackContext context) {
		try {
			JSONArray rslt = dba.getBanksProductsTypes(bankId);
			context.success(rslt);
		} catch (Exception e) {
			context.success(new JSONArray());
		}
	}

	private void getBanksTerminals(String bankId, CallbackContext context) {
		try {
			JSONArray rslt = dba.getBanksTerminals(bankId);
			context.success(rslt);
		} catch (Exception e) {
			context.success(new JSONArray());
		}
	}

	private void getBanksBranches(String bankId, CallbackContext context) {
		try {
			JSONArray rslt = dba.getBanksBranches(bankId);
			context.success(rslt);
		} catch (Exception e) {
			context.success(new JSONArray());
		}
	}

	private void getBanks(CallbackContext context) {
		try {
			JSONArray rslt = dba.getBanks();
			context.success(rslt);
		} catch (Exception e) {
			context.success(new JSONArray());
		}
	}
	
	private void getMenuCategories(String parentMenu,
			CallbackContext callbackContext) {
		try {
			JSONArray rslt = dba.getMenuCategories(parentMenu);
			callbackContext.success(rslt);
		} catch (Exception e) {
			callbackContext.success(new JSONArray());
		}
	}

	private void getOrganizations(String category,
			CallbackContext callbackContext) {
		try {
			JSONArray rslt = dba.getOrganizations(category);
			callbackContext.success(rslt);
		} catch (Exception e) {
			callbackContext.success(new JSONArray());
		}
	}
	
	private void getOrganizationById(String id, CallbackContext callbackContext) {
		try {
			JSONObject rslt = dba.getOrganizationById(id);
			// On failure the adapter returns null rather than throwing. success(null) then throws,
			// so a missing organization is reported as a successful empty object.
			callbackContext.success(rslt);
		} catch (Exception e) {
			callbackContext.success(new JSONObject());
		}
	}
	
	/**
	 * parentId is passed on unchanged; the adapter turns an empty string into "0".
	 */
	private void getOrgCategories(String parentId, CallbackContext callbackContext) {
		try {
			JSONArray rslt = dba.getOrgCategories(parentId);
			callbackContext.success(rslt);
		} catch (Exception e) {
			callbackContext.success(new JSONArray());
		}
	}
	
	private void getTrainSchedules(CallbackContext callbackContext) {
		try {
			JSONArray rslt = dba.getTrainSchedules();
			callbackContext.success(rslt);
		} catch (Exception e) {
			callbackContext.success(new JSONArray());
		}
	}
	
	private void getBusShedules(CallbackContext callbackContext) {
		try {
			JSONArray rslt = dba.getBusShedules();
			callbackContext.success(rslt);
		} catch (Exception e) {
			callbackContext.success(new JSONArray());
		}
	}

	/**
	 * The keyword is passed on as typed; the adapter builds the wildcard pattern and its case
	 * variants.
	 */
	private void getOrganizationsByKeyword(String keyword,
			CallbackContext callbackContext) {
		try {
			JSONArray rslt = dba.getOrganizationsByKeyword(keyword);
			callbackContext.success(rslt);
		} catch (Exception e) {
			callbackContext.success(new JSONArray());
		}
	}

	
}
