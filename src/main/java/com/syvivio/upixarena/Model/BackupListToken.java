package com.syvivio.upixarena.Model;

import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;

/**
 * Gson type token that keeps Backup as the element type of the s3.json list.
 */
class BackupListToken extends TypeToken<ArrayList<Backup>> {
    public BackupListToken() {
    }
}
