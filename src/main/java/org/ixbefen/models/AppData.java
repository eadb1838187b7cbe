/*
 * Model subclass holding a private string-to-string map that starts empty for each instance.
 */
package org.ixbefen.models;

import java.util.HashMap;

public class AppData extends Model {

    private HashMap<String, String> data = new HashMap<String, String>();
}
