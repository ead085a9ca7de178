package com.torvizo.wkcast.dbmodel;

import com.orm.SugarRecord;

/**
 * Base of the app's stored models; its tables are made at start by CastApplication.
 */
public class WkSugarRecord extends SugarRecord {
}
